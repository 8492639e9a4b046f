// Stand-in for an Exchange ActiveSync server, for tests and tries: reads the MIME mail that the
// client posts with SendMail / SmartReply / SmartForward into headers, body text and attachments.
package com.fennolix.stubs.activesync;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Mime
{
	/** Top-level headers, by lower-case name. */
	final Map<String, String> headers = new LinkedHashMap<>();
	String text, html;
	/** {file name, bytes} of each part that carries a file name. */
	final List<Object[]> attachments = new ArrayList<>();
	/** The METHOD of the text/calendar part without a file name (a meeting request or response), and its text. */
	String calendarMethod, calendar;

	static Mime parse(byte[] raw)
	{
		Mime m = new Mime();
		m.part(new String(raw, StandardCharsets.ISO_8859_1), true);
		return m;
	}

	String header(String name)
	{
		return headers.get(name);
	}

	private void part(String s, boolean top)
	{
		Map<String, String> h = new LinkedHashMap<>();
		String body = s;
		if (!s.startsWith("\n") && !s.startsWith("\r\n"))
		{
			Matcher end = Pattern.compile("\r?\n\r?\n").matcher(s);
			boolean found = end.find();
			String head = found ? s.substring(0, end.start()) : s;
			body = found ? s.substring(end.end()) : "";
			for (String line : head.replaceAll("\r?\n[ \t]+", " ").split("\r?\n"))
			{
				int c = line.indexOf(':');
				if (c > 0)
					h.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
			}
		}
		if (top)
			headers.putAll(h);
		String type = h.getOrDefault("content-type", "text/plain"), lower = type.toLowerCase();
		String boundary = param(type, "boundary");
		if (lower.startsWith("multipart/") && boundary != null)
		{
			String[] parts = ("\n" + body).split("\r?\n--" + Pattern.quote(boundary));
			for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++)
				part(parts[i].substring(parts[i].indexOf('\n') + 1), false);
			return;
		}
		byte[] data = decode(body, h.getOrDefault("content-transfer-encoding", ""));
		String file = param(h.get("content-disposition"), "filename");
		if (file == null)
			file = param(type, "name");
		if (file == null && lower.startsWith("text/calendar"))
		{
			calendarMethod = param(type, "method");
			calendar = new String(data, charset(type));
		}
		else if (file != null)
			attachments.add(new Object[] {file, data});
		else if (lower.startsWith("text/html") && html == null)
			html = new String(data, charset(type)).replaceAll("[\r\n]+$", "");
		else if (lower.startsWith("text/") && text == null)
			text = new String(data, charset(type)).replaceAll("[\r\n]+$", "");
	}

	private static String param(String header, String name)
	{
		if (header == null)
			return null;
		Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + name + "\\s*=\\s*\"?([^\";]+)\"?").matcher(header);
		return m.find() ? m.group(1).trim() : null;
	}

	private static Charset charset(String type)
	{
		try
		{
			String cs = param(type, "charset");
			return cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
		}
		catch (RuntimeException e)
		{
			return StandardCharsets.UTF_8;
		}
	}

	private static byte[] decode(String body, String encoding)
	{
		String enc = encoding.toLowerCase();
		if (enc.equals("base64"))
			return Base64.getMimeDecoder().decode(body.trim());
		byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
		if (!enc.equals("quoted-printable"))
			return b;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < b.length; i++)
		{
			if (b[i] != '=')
				out.write(b[i]);
			else if (i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0)
			{
				out.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
				i += 2;
			}
			else
				while (i + 1 < b.length && (b[i + 1] == '\r' || b[i + 1] == '\n'))	// soft line break
					i++;
		}
		return out.toByteArray();
	}
}
