// Stand-in for an Exchange ActiveSync server, for tests and tries: the mailbox it keeps in memory
// (folders holding mails, events, contacts and tasks, attachments, out-of-office settings) and the
// per-folder state of what the client has been sent, from which Sync, GetItemEstimate and Ping are
// answered. Tests fill and read it through the public methods; every change wakes waiting Pings.
package com.fennolix.stubs.activesync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Mailbox
{
	/** FolderSync folder types. */
	public static final int INBOX = 2, DRAFTS = 3, DELETED_ITEMS = 4, SENT_ITEMS = 5, OUTBOX = 6, TASKS = 7,
			CALENDAR = 8, CONTACTS = 9, USER_MAIL = 12, USER_CALENDAR = 13, USER_CONTACTS = 14, USER_TASKS = 15;
	/** A TIME_ZONE_INFORMATION block of zeros: UTC without daylight saving. */
	static final String UTC_TIMEZONE = Base64.getEncoder().encodeToString(new byte[172]);
	/** Days kept by FilterType 0 (all) to 7 (six months). */
	private static final int[] FILTER_DAYS = {0, 1, 3, 7, 14, 31, 93, 186};

	public static final class Folder
	{
		public final String id, parentId, name;
		public final int type;
		final int created;
		final LinkedHashMap<String, Item> items = new LinkedHashMap<>();
		int nextItem = 1, keys;
		/** The client's sync key, and the version of each item it was last sent; null before its first Sync. */
		String syncKey;
		Map<String, Integer> known;
		int filter;

		Folder(String id, String parentId, String name, int type, int created)
		{
			this.id = id;
			this.parentId = parentId;
			this.name = name;
			this.type = type;
			this.created = created;
		}

		/** The Sync class of the folder's items: Email, Calendar, Contacts or Tasks. */
		public String itemClass()
		{
			switch (type)
			{
				case TASKS: case USER_TASKS: return "Tasks";
				case CALENDAR: case USER_CALENDAR: return "Calendar";
				case CONTACTS: case USER_CONTACTS: return "Contacts";
				default: return "Email";
			}
		}

		int page()
		{
			switch (itemClass())
			{
				case "Tasks": return Wbxml.TASKS;
				case "Calendar": return Wbxml.CALENDAR;
				case "Contacts": return Wbxml.CONTACTS;
				default: return Wbxml.EMAIL;
			}
		}
	}

	/**
	 * A mail, event, contact or task. Fields are named by their tags in the item's code page
	 * ("Subject", "To", "StartTime", "FirstName", "UtcDueDate", ...); "Body" holds the body text,
	 * "BodyType" its AirSyncBase type, "meeting.*" the meeting of a meeting request and
	 * "Recurrence.*" an event's recurrence ("Recurrence.Type", ".Interval", ".DayOfWeek", ".Until", ...).
	 */
	public static final class Item
	{
		public final String serverId;
		public final Folder folder;
		public final Map<String, String> fields = new LinkedHashMap<>();
		/** Attendees of an event: {email, name, attendee type}. */
		public final List<String[]> attendees = new ArrayList<>();
		public final List<Attachment> attachments = new ArrayList<>();
		int version = 1;

		Item(String serverId, Folder folder)
		{
			this.serverId = serverId;
			this.folder = folder;
		}

		public String get(String field)
		{
			return fields.get(field);
		}

		@Override
		public String toString()
		{
			return serverId + " " + fields;
		}
	}

	public static final class Attachment
	{
		/** The name GetAttachment fetches it by. */
		public final String name, fileName;
		public final byte[] data;

		Attachment(String name, String fileName, byte[] data)
		{
			this.name = name;
			this.fileName = fileName;
			this.data = data;
		}
	}

	public final String email;
	/** Out-of-office settings: OofState, StartTime, EndTime, and per audience (AppliesToInternal, ...) ".Enabled", ".ReplyMessage", ".BodyType". */
	public final Map<String, String> oof = new LinkedHashMap<>();
	final LinkedHashMap<String, Folder> folders = new LinkedHashMap<>();
	int hierarchyVersion, hierarchySynced = -1, folderKeys;
	String folderSyncKey;

	public Mailbox(String email)
	{
		this.email = email;
		String[] names = {"Inbox", "Drafts", "Deleted Items", "Sent Items", "Outbox", "Calendar", "Contacts", "Tasks"};
		int[] types = {INBOX, DRAFTS, DELETED_ITEMS, SENT_ITEMS, OUTBOX, CALENDAR, CONTACTS, TASKS};
		for (int i = 0; i < names.length; i++)
			addFolder(names[i], types[i], "0");
		oof.put("OofState", "0");
	}

	public synchronized Folder addFolder(String name, int type, String parentId)
	{
		Folder f = new Folder(String.valueOf(folders.size() + 1), parentId == null ? "0" : parentId, name, type, ++hierarchyVersion);
		folders.put(f.id, f);
		notifyAll();
		return f;
	}

	/** A folder by server id or by display name (ignoring case), or null. */
	public synchronized Folder folder(String idOrName)
	{
		Folder f = folders.get(idOrName);
		if (f == null)
			for (Folder g : folders.values())
				if (g.name.equalsIgnoreCase(idOrName))
					return g;
		return f;
	}

	public synchronized List<Folder> folders()
	{
		return new ArrayList<>(folders.values());
	}

	synchronized Folder folderOfType(int type)
	{
		for (Folder f : folders.values())
			if (f.type == type)
				return f;
		return null;
	}

	/** The items of a folder given by id or name. */
	public synchronized List<Item> items(String folder)
	{
		return new ArrayList<>(folder(folder).items.values());
	}

	/** The first item with this subject in any folder, or null. */
	public synchronized Item find(String subject)
	{
		for (Folder f : folders.values())
			for (Item it : f.items.values())
				if (subject.equals(it.get("Subject")))
					return it;
		return null;
	}

	public synchronized Item find(String folder, String subject)
	{
		for (Item it : folder(folder).items.values())
			if (subject.equals(it.get("Subject")))
				return it;
		return null;
	}

	/** An item by server id, looked for in the given folder first, then everywhere. */
	public synchronized Item item(String folderId, String serverId)
	{
		Folder f = folderId == null ? null : folders.get(folderId);
		if (f != null && f.items.containsKey(serverId))
			return f.items.get(serverId);
		for (Folder g : folders.values())
			if (g.items.containsKey(serverId))
				return g.items.get(serverId);
		return null;
	}

	public synchronized Item addItem(String folder, Map<String, String> fields)
	{
		Folder f = folder(folder);
		Item it = new Item(f.id + ":" + f.nextItem++, f);
		it.fields.putAll(fields);
		f.items.put(it.serverId, it);
		notifyAll();
		return it;
	}

	public Item addMail(String folder, String from, String to, String subject, String body)
	{
		Map<String, String> m = new LinkedHashMap<>();
		m.put("To", to);
		m.put("From", from);
		m.put("Subject", subject);
		m.put("DateReceived", date(new Date()));
		m.put("DisplayTo", to);
		m.put("ThreadTopic", subject);
		m.put("Importance", "1");
		m.put("Read", "0");
		m.put("MessageClass", "IPM.Note");
		m.put("Body", body);
		m.put("BodyType", "1");
		return addItem(folder, m);
	}

	/** A meeting request mail; MeetingResponse books it into the calendar. */
	public synchronized Item addMeetingRequest(String folder, String from, String subject, Date start, Date end, String location)
	{
		Item it = addMail(folder, from, email, subject, "");
		it.fields.put("MessageClass", "IPM.Schedule.Meeting.Request");
		it.fields.put("meeting.StartTime", compact(start));
		it.fields.put("meeting.EndTime", compact(end));
		it.fields.put("meeting.Location", location);
		it.fields.put("meeting.Organizer", from);
		it.fields.put("meeting.UID", UUID.randomUUID().toString());
		return it;
	}

	public Item addEvent(String folder, String subject, Date start, Date end, String location)
	{
		Map<String, String> m = new LinkedHashMap<>();
		m.put("TimeZone", UTC_TIMEZONE);
		m.put("AllDayEvent", "0");
		m.put("BusyStatus", "2");
		m.put("DtStamp", compact(new Date()));
		m.put("StartTime", compact(start));
		m.put("EndTime", compact(end));
		m.put("Subject", subject);
		m.put("Location", location);
		m.put("UID", UUID.randomUUID().toString());
		m.put("Sensitivity", "0");
		m.put("MeetingStatus", "0");
		return addItem(folder, m);
	}

	public Item addContact(String folder, String firstName, String lastName, String email)
	{
		Map<String, String> m = new LinkedHashMap<>();
		m.put("FileAs", lastName + ", " + firstName);
		m.put("FirstName", firstName);
		m.put("LastName", lastName);
		m.put("Email1Address", email);
		return addItem(folder, m);
	}

	public Item addTask(String folder, String subject, Date due)
	{
		Map<String, String> m = new LinkedHashMap<>();
		m.put("Subject", subject);
		m.put("Importance", "1");
		if (due != null)
		{
			m.put("UtcDueDate", date(due));
			m.put("DueDate", date(due));
		}
		m.put("Complete", "0");
		m.put("ReminderSet", "0");
		m.put("Sensitivity", "0");
		return addItem(folder, m);
	}

	public synchronized Attachment addAttachment(Item mail, String fileName, byte[] data)
	{
		Attachment a = new Attachment(mail.serverId + ":" + (mail.attachments.size() + 1), fileName, data);
		mail.attachments.add(a);
		mail.version++;
		notifyAll();
		return a;
	}

	public synchronized Attachment attachment(String name)
	{
		for (Folder f : folders.values())
			for (Item it : f.items.values())
				for (Attachment a : it.attachments)
					if (a.name.equals(name))
						return a;
		return null;
	}

	/** Sets (or with null removes) a field as a server-side change. */
	public synchronized void change(Item it, String field, String value)
	{
		if (value == null)
			it.fields.remove(field);
		else
			it.fields.put(field, value);
		it.version++;
		notifyAll();
	}

	public synchronized void delete(Item it)
	{
		it.folder.items.remove(it.serverId);
		notifyAll();
	}

	/** Moves an item; it gets a new server id in the target folder. */
	public synchronized Item move(Item it, Folder to)
	{
		delete(it);
		Item moved = addItem(to.id, it.fields);
		moved.attendees.addAll(it.attendees);
		moved.attachments.addAll(it.attachments);
		return moved;
	}

	/** Stores the fields of a Sync ApplicationData element into an item. */
	synchronized void apply(Item it, Wbxml.Node data)
	{
		if (data != null)
			for (Wbxml.Node d : data.kids)
			{
				if (d.name.equals("Attendees"))
				{
					it.attendees.clear();
					for (Wbxml.Node a : d.all("Attendee"))
						it.attendees.add(new String[] {a.text("Email"), a.text("Name"), a.text("AttendeeType")});
				}
				else if (d.name.equals("Body") && !d.kids.isEmpty())
				{
					it.fields.put("Body", d.text("Data") == null ? "" : d.text("Data"));
					if (d.text("Type") != null)
						it.fields.put("BodyType", d.text("Type"));
				}
				else if (d.kids.isEmpty())
					it.fields.put(d.name, d.text);
			}
		it.version++;
		notifyAll();
	}

	/** What the client of a folder has not been sent yet: {"Add"|"Change", item} or {"Delete", server id}. */
	synchronized List<Object[]> pending(Folder f)
	{
		List<Object[]> res = new ArrayList<>();
		Set<String> present = new HashSet<>();
		for (Item it : f.items.values())
		{
			if (!visible(f, it))
				continue;
			present.add(it.serverId);
			Integer v = f.known.get(it.serverId);
			if (v == null)
				res.add(new Object[] {"Add", it});
			else if (v != it.version)
				res.add(new Object[] {"Change", it});
		}
		for (String id : f.known.keySet())
			if (!present.contains(id))
				res.add(new Object[] {"Delete", id});
		return res;
	}

	/** True once the client synced the folder and there is something it has not been sent. */
	synchronized boolean changed(Folder f)
	{
		return f.known != null && !pending(f).isEmpty();
	}

	/** Starts a folder's sync state over (sync key 0). */
	synchronized String resetSync(Folder f)
	{
		f.known = new HashMap<>();
		return nextSyncKey(f);
	}

	synchronized String nextSyncKey(Folder f)
	{
		return f.syncKey = String.valueOf(++f.keys);
	}

	/** Items older than the folder's FilterType are out of the client's view; a recurring event ends with its series. */
	private boolean visible(Folder f, Item it)
	{
		if (f.filter <= 0 || f.filter >= FILTER_DAYS.length)
			return true;
		String end = it.get("Recurrence.Type") != null ? "Recurrence.Until" : "EndTime";
		Date d = parse(it.get(f.itemClass().equals("Calendar") ? end : "DateReceived"));
		return d == null || d.getTime() >= System.currentTimeMillis() - FILTER_DAYS[f.filter] * 86400000L;
	}

	/** Contacts whose name, file-as name or e-mail address begins with the query. */
	synchronized List<Item> gal(String query)
	{
		String q = query == null ? "" : query.toLowerCase();
		List<Item> res = new ArrayList<>();
		for (Folder f : folders.values())
			if (f.itemClass().equals("Contacts"))
				for (Item it : f.items.values())
					for (String k : new String[] {"FirstName", "LastName", "FileAs", "Email1Address"})
						if (it.get(k) != null && it.get(k).toLowerCase().startsWith(q))
						{
							res.add(it);
							break;
						}
		return res;
	}

	/** "yyyy-MM-ddTHH:mm:ss.SSSZ" in UTC, the form of DateReceived and task dates. */
	public static String date(Date d)
	{
		return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", d);
	}

	/** "yyyyMMddTHHmmssZ" in UTC, the form of calendar times. */
	public static String compact(Date d)
	{
		return format("yyyyMMdd'T'HHmmss'Z'", d);
	}

	private static String format(String pattern, Date d)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	static Date parse(String s)
	{
		if (s != null)
			for (String p : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyyMMdd'T'HHmmss'Z'"})
				try
				{
					SimpleDateFormat f = new SimpleDateFormat(p);
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					return f.parse(s);
				}
				catch (ParseException e)
				{
				}
		return null;
	}
}
