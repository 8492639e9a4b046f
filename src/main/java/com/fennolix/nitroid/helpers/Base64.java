package com.fennolix.nitroid.helpers;

import java.io.IOException;
import java.io.Writer;

/**
 * Base64 for MIME bodies: plain, or broken into 76-character lines ended by CRLF.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return encode(data, false);
	}

	public static String encode(byte[] data, boolean lineBreaks) {
		return lineBreaks ? java.util.Base64.getMimeEncoder().encodeToString(data)
				: java.util.Base64.getEncoder().encodeToString(data);
	}

	public static void encode(byte[] data, Writer out, boolean lineBreaks) throws IOException {
		out.write(encode(data, lineBreaks));
	}
}
