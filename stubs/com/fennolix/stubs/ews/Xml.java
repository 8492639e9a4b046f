package com.fennolix.stubs.ews;

// Stand-in EWS server for tests and tries (not a product component): XML helpers of the stub,
// reading requests by local name and writing the stored items back out.

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Xml
{
	private Xml() {}

	static Document parse(byte[] data) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
	}

	static List<Element> children(Element parent)
	{
		List<Element> res = new ArrayList<Element>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					res.add((Element)n);
		return res;
	}

	/** The first child element with that local name, or null. */
	static Element first(Element parent, String name)
	{
		for (Element e : children(parent))
			if (e.getLocalName().equals(name))
				return e;
		return null;
	}

	static String text(Element parent, String name)
	{
		Element e = first(parent, name);
		return e == null ? null : e.getTextContent();
	}

	static List<Element> descendants(Element parent, String name)
	{
		List<Element> res = new ArrayList<Element>();
		for (Element e : children(parent))
		{
			if (e.getLocalName().equals(name))
				res.add(e);
			res.addAll(descendants(e, name));
		}
		return res;
	}

	/** The attribute value, or null when missing. */
	static String attr(Element e, String name)
	{
		return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	static String esc(String s)
	{
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Writes e and its subtree in the types namespace (prefix t:). */
	static void write(StringBuilder sb, Element e)
	{
		sb.append("<t:").append(e.getLocalName());
		NamedNodeMap atts = e.getAttributes();
		for (int i = 0; i < atts.getLength(); i++)
		{
			Node a = atts.item(i);
			if (a.getNodeName().startsWith("xmlns"))
				continue;
			sb.append(' ').append(a.getLocalName() != null ? a.getLocalName() : a.getNodeName()).append("=\"").append(esc(a.getNodeValue())).append('"');
		}
		sb.append('>');
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				write(sb, (Element)n);
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(esc(n.getNodeValue()));
		}
		sb.append("</t:").append(e.getLocalName()).append('>');
	}

	/** An element with text (escaped) or nothing when the value is null. */
	static String el(String name, Object value)
	{
		return value == null ? "" : "<" + name + ">" + esc(value.toString()) + "</" + name + ">";
	}

	static String date(Date d)
	{
		return Instant.ofEpochMilli(d.getTime()).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	/** An xs:dateTime (with Z, an offset or none, taken as UTC) or xs:date; null when unreadable. */
	static Date parseDate(String s)
	{
		if (s == null)
			return null;
		s = s.trim();
		try { return Date.from(OffsetDateTime.parse(s).toInstant()); } catch (Exception e) {}
		try { return Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC)); } catch (Exception e) {}
		try { return Date.from(LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s).atStartOfDay().toInstant(ZoneOffset.UTC)); } catch (Exception e) {}
		return null;
	}
}
