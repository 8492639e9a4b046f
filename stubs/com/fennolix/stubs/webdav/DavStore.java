package com.fennolix.stubs.webdav;

// Stand-in Exchange 2003 WebDAV server for tests and tries (not a product component): the
// in-memory store that WebDavStubServer answers from. Mailboxes (users with their password and
// directory data), folders and items (mails, events, contacts, tasks) under /exchange/<alias>,
// each item a set of WebDAV properties plus attachments, a change counter for the
// replication searches and the record of deleted items, and the submission of mails.

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DavStore
{
	public static final String ROOT = "/exchange";
	/** Last part of the URL a mail is moved to for sending (urn:schemas:httpmail:sendmsg). */
	public static final String SUBMISSION = "##DavMailSubmissionURI##";

	public static final String DAV = "DAV:";
	public static final String MAIL = "urn:schemas:httpmail:";
	public static final String HEADER = "urn:schemas:mailheader:";
	public static final String CAL = "urn:schemas:calendar:";
	public static final String CONTACTS = "urn:schemas:contacts:";
	public static final String REPL = "http://schemas.microsoft.com/repl/";
	public static final String TASK = "http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/";
	public static final String CC = "urn:content-classes:";

	public static class User
	{
		public final String alias, email, password;
		public String firstName, lastName, displayName, title, phone;

		User(String alias, String email, String password)
		{
			this.alias = alias;
			this.email = email;
			this.password = password;
		}

		public String root() { return ROOT + "/" + alias; }
	}

	public static class Attachment
	{
		public final String name, contentType;
		public final byte[] data;

		Attachment(String name, String contentType, byte[] data)
		{
			this.name = name;
			this.contentType = contentType;
			this.data = data;
		}
	}

	/** A folder or an item. Its path is decoded, e.g. /exchange/jdoe/Sent Items/Hello.EML. */
	public static class Resource
	{
		public final String path;
		public final boolean folder;
		final Map<String, String> props = new LinkedHashMap<>();
		final Map<String, Attachment> attachments = new LinkedHashMap<>();
		String uid;
		long created, changed;

		Resource(String path, boolean folder)
		{
			this.path = path;
			this.folder = folder;
		}

		public String name() { return path.substring(path.lastIndexOf('/') + 1); }

		public String parent() { return path.substring(0, path.lastIndexOf('/')); }

		/** Stored property by full name (namespace + local name), e.g. urn:schemas:httpmail:subject. */
		public String get(String name) { return props.get(name); }

		public Map<String, String> props() { return Collections.unmodifiableMap(props); }

		public List<Attachment> attachments() { return new ArrayList<>(attachments.values()); }

		public String uid() { return uid; }
	}

	/** What is left of a deleted item for the replication searches. */
	static class Tombstone
	{
		final String path, uid, contentclass;
		final long seq;

		Tombstone(Resource r, long seq)
		{
			this.path = r.path;
			this.uid = r.uid;
			this.contentclass = r.get(DAV + "contentclass");
			this.seq = seq;
		}
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Resource> resources = new LinkedHashMap<>();
	final List<Tombstone> tombstones = new ArrayList<>();
	private long seq = 0;

	static String key(String path) { return path.toLowerCase(Locale.ROOT); }

	static String now() { return date(new Date()); }

	/** Dates as the server writes them: yyyy-MM-ddTHH:mm:ss.SSSZ in UTC. */
	public static String date(Date d)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	synchronized long seq() { return seq; }

	// ------------------------------------------------------------ users and folders

	/** Adds a mailbox with its standard folders. */
	public synchronized User addUser(String alias, String email, String password, String firstName, String lastName)
	{
		User u = new User(alias, email, password);
		u.firstName = firstName;
		u.lastName = lastName;
		u.displayName = (firstName + " " + lastName).trim();
		users.put(key(alias), u);
		create(u.root(), true).props.put(DAV + "displayname", alias);
		String[][] std = { { "Inbox", "mailfolder" }, { "Outbox", "mailfolder" }, { "Sent Items", "mailfolder" },
				{ "Deleted Items", "mailfolder" }, { "Drafts", "mailfolder" }, { "Calendar", "calendarfolder" },
				{ "Contacts", "contactfolder" }, { "Tasks", "taskfolder" }, { "Notes", "notefolder" },
				{ "Journal", "journalfolder" } };
		for (String[] f : std)
			addFolder(u.root(), f[0], CC + f[1]);
		return u;
	}

	public synchronized User user(String aliasOrEmail)
	{
		if (aliasOrEmail == null)
			return null;
		User u = users.get(key(aliasOrEmail));
		if (u != null)
			return u;
		for (User x : users.values())
			if (x.email.equalsIgnoreCase(aliasOrEmail))
				return x;
		return null;
	}

	public synchronized List<User> users() { return new ArrayList<>(users.values()); }

	public synchronized Resource addFolder(String parentPath, String name, String contentclass)
	{
		Resource f = create(canonical(parentPath) + "/" + name, true);
		f.props.put(DAV + "displayname", name);
		f.props.put(DAV + "contentclass", contentclass);
		return f;
	}

	/** A folder of the user's mailbox by its name, e.g. folder("jdoe", "Inbox"). */
	public synchronized Resource folder(String alias, String name)
	{
		return get(ROOT + "/" + alias + "/" + name);
	}

	// ------------------------------------------------------------ resources

	/**
	 * The stored form of a decoded path: the mailbox part given as an e-mail address becomes the
	 * alias, and names are taken in the case they were created with.
	 */
	public synchronized String canonical(String path)
	{
		while (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		String[] parts = path.split("/", 4);
		if (parts.length >= 3 && parts[1].equalsIgnoreCase(ROOT.substring(1)))
		{
			User u = user(parts[2]);
			if (u != null)
				path = u.root() + (parts.length > 3 ? "/" + parts[3] : "");
		}
		Resource r = resources.get(key(path));
		if (r != null)
			return r.path;
		int slash = path.lastIndexOf('/');
		if (slash > 0)
		{
			Resource p = resources.get(key(canonical(path.substring(0, slash))));
			if (p != null)
				return p.path + path.substring(slash);
		}
		return path;
	}

	public synchronized Resource get(String path)
	{
		return resources.get(key(canonical(path)));
	}

	/** The user whose mailbox holds the path, or null. */
	public synchronized User owner(String path)
	{
		String[] parts = canonical(path).split("/");
		return parts.length >= 3 && parts[1].equalsIgnoreCase(ROOT.substring(1)) ? user(parts[2]) : null;
	}

	/** Folders and items below a folder: its children, or with deep all descendants. */
	public synchronized List<Resource> children(String folderPath, boolean deep)
	{
		String k = key(canonical(folderPath)) + "/";
		List<Resource> out = new ArrayList<>();
		for (Resource r : resources.values())
			if (key(r.path).startsWith(k) && (deep || r.path.indexOf('/', k.length()) < 0))
				out.add(r);
		return out;
	}

	synchronized Resource create(String path, boolean folder)
	{
		Resource r = new Resource(canonical(path), folder);
		r.uid = "rid:" + UUID.randomUUID().toString().replace("-", "");
		r.created = r.changed = ++seq;
		resources.put(key(r.path), r);
		return r;
	}

	/** Records a change of the resource for the replication searches. */
	synchronized void touch(Resource r)
	{
		r.changed = ++seq;
	}

	/** Sets a property; null removes it. The e-mail header names also set their httpmail twins. */
	public synchronized void set(Resource r, String name, String value)
	{
		if (value == null)
			r.props.remove(name);
		else
			r.props.put(name, value);
		if (name.startsWith(HEADER) && name.matches(".*:(to|cc|bcc|from|subject)"))
			set(r, MAIL + name.substring(HEADER.length()), value);
		touch(r);
	}

	/** Removes a resource and what it holds; items are remembered for the replication searches. */
	public synchronized void delete(Resource r)
	{
		List<Resource> gone = r.folder ? children(r.path, true) : new ArrayList<>();
		gone.add(r);
		long s = ++seq;
		for (Resource x : gone)
		{
			resources.remove(key(x.path));
			if (!x.folder)
				tombstones.add(new Tombstone(x, s));
		}
	}

	/** Copies an item to a new path as a new item (new repl-uid); a move deletes the original. */
	public synchronized Resource copy(Resource src, String destPath, boolean move)
	{
		Resource old = get(destPath);
		if (old != null)
			delete(old);
		Resource d = create(destPath, false);
		d.props.putAll(src.props);
		d.attachments.putAll(src.attachments);
		if (move)
			delete(src);
		return d;
	}

	/** A path in the folder for a new item named after the text, made unique. */
	public synchronized String newItemPath(String folderPath, String text)
	{
		String base = (text == null ? "" : text).replaceAll("[/\\\\:*?\"<>|#%]", "_").trim();
		if (base.isEmpty())
			base = "Untitled";
		String folder = canonical(folderPath), p = folder + "/" + base + ".EML";
		for (int i = 2; resources.containsKey(key(p)); i++)
			p = folder + "/" + base + "-" + i + ".EML";
		return p;
	}

	public synchronized void addAttachment(Resource item, String name, String contentType, byte[] data)
	{
		item.attachments.put(key(name), new Attachment(name, contentType, data));
		touch(item);
	}

	// ------------------------------------------------------------ items for tests and tries

	/** A mail in a folder of the user's mailbox, e.g. addMail("jdoe", "Inbox", ...). */
	public synchronized Resource addMail(String alias, String folder, String from, String to, String subject, String body)
	{
		Resource m = create(newItemPath(folder(alias, folder).path, subject), false);
		m.props.put(DAV + "contentclass", CC + "message");
		m.props.put(MAIL + "from", from);
		m.props.put(MAIL + "to", to);
		m.props.put(MAIL + "subject", subject);
		m.props.put(MAIL + "textdescription", body);
		m.props.put(MAIL + "datereceived", now());
		m.props.put(MAIL + "read", "0");
		m.props.put(MAIL + "importance", "normal");
		return m;
	}

	public synchronized Resource addEvent(String alias, String subject, Date start, Date end, String location)
	{
		Resource e = create(newItemPath(folder(alias, "Calendar").path, subject), false);
		e.props.put(DAV + "contentclass", CC + "appointment");
		e.props.put(MAIL + "subject", subject);
		e.props.put(CAL + "dtstart", date(start));
		e.props.put(CAL + "dtend", date(end));
		e.props.put(CAL + "duration", "" + (end.getTime() - start.getTime()) / 1000);
		e.props.put(CAL + "location", location);
		e.props.put(CAL + "busystatus", "BUSY");
		e.props.put(CAL + "instancetype", "0");
		e.props.put(CAL + "alldayevent", "0");
		return e;
	}

	public synchronized Resource addContact(String alias, String givenName, String sn, String email)
	{
		String name = (givenName + " " + sn).trim();
		Resource c = create(newItemPath(folder(alias, "Contacts").path, name), false);
		c.props.put(DAV + "contentclass", CC + "person");
		c.props.put(CONTACTS + "givenName", givenName);
		c.props.put(CONTACTS + "sn", sn);
		c.props.put(CONTACTS + "fileas", sn + ", " + givenName);
		c.props.put(CONTACTS + "cn", name);
		c.props.put(CONTACTS + "email1", email);
		return c;
	}

	public synchronized Resource addTask(String alias, String subject, Date start, Date due)
	{
		Resource t = create(newItemPath(folder(alias, "Tasks").path, subject), false);
		t.props.put(DAV + "contentclass", CC + "task");
		t.props.put(MAIL + "subject", subject);
		t.props.put(TASK + "0x8104", date(start));
		t.props.put(TASK + "0x8105", date(due));
		t.props.put(TASK + "0x8101", "1");
		return t;
	}

	// ------------------------------------------------------------ mail content and sending

	/** Takes the headers and body of an RFC 822 text into the mail's properties. */
	synchronized void readMessage(Resource m, byte[] data)
	{
		String text = new String(data, StandardCharsets.ISO_8859_1).replace("\r\n", "\n");
		int end = text.indexOf("\n\n");
		String head = end < 0 ? text : text.substring(0, end);
		String body = end < 0 ? "" : text.substring(end + 2);
		boolean html = false;
		for (String line : head.split("\n"))
		{
			int colon = line.indexOf(':');
			if (colon <= 0 || line.substring(0, colon).contains(" "))
				continue;
			String name = line.substring(0, colon).toLowerCase(Locale.ROOT), value = line.substring(colon + 1).trim();
			if (name.matches("to|cc|bcc|from|subject"))
				m.props.put(MAIL + name, value);
			else if (name.equals("content-type"))
				html = value.toLowerCase(Locale.ROOT).startsWith("text/html");
		}
		m.props.remove(MAIL + (html ? "textdescription" : "htmldescription"));
		m.props.put(MAIL + (html ? "htmldescription" : "textdescription"), body);
		m.props.putIfAbsent(DAV + "contentclass", CC + "message");
		m.props.put(MAIL + "datereceived", now());
		m.props.put(MAIL + "read", "1");
		touch(m);
	}

	/** The RFC 822 text of a mail, made from its properties. */
	synchronized byte[] message(Resource m)
	{
		StringBuilder sb = new StringBuilder();
		for (String h : new String[] { "from", "to", "cc", "subject" })
			if (m.get(MAIL + h) != null)
				sb.append(Character.toUpperCase(h.charAt(0))).append(h.substring(1)).append(": ").append(m.get(MAIL + h)).append("\r\n");
		boolean html = m.get(MAIL + "htmldescription") != null;
		sb.append("Content-Type: text/").append(html ? "html" : "plain").append("; charset=utf-8\r\n\r\n");
		String body = m.get(MAIL + (html ? "htmldescription" : "textdescription"));
		sb.append(body == null ? "" : body);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Sends a mail: a copy goes to the sender's Sent Items and one to the Inbox of each recipient
	 * who has a mailbox here; the mail itself leaves the folder it was in. Returns the recipients'
	 * addresses.
	 */
	public synchronized List<String> submit(Resource m, User sender)
	{
		List<String> rcpts = new ArrayList<>();
		for (String h : new String[] { "to", "cc", "bcc" })
		{
			String v = m.get(MAIL + h);
			if (v != null)
				for (String a : v.split("[,;]"))
				{
					String addr = a.contains("<") ? a.substring(a.indexOf('<') + 1, a.indexOf('>', a.indexOf('<'))) : a;
					if (!addr.trim().isEmpty())
						rcpts.add(addr.replace("\"", "").trim());
				}
		}
		if (m.get(MAIL + "from") == null)
			m.props.put(MAIL + "from", sender.email);
		String subject = m.get(MAIL + "subject");
		Resource sent = copy(m, newItemPath(folder(sender.alias, "Sent Items").path, subject), true);
		sent.props.put(MAIL + "datereceived", now());
		sent.props.put(MAIL + "read", "1");
		sent.props.remove(MAIL + "bcc");
		for (String a : rcpts)
		{
			User u = user(a);
			if (u == null)
				continue;
			Resource in = copy(sent, newItemPath(folder(u.alias, "Inbox").path, subject), false);
			in.props.put(MAIL + "read", "0");
		}
		return rcpts;
	}
}
