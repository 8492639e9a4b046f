package com.fennolix.stubs.ews;

// Stand-in EWS server for tests and tries (not a product component): the in-memory mailbox that
// EwsStubServer answers from. Folders, items (mails, events, contacts, tasks, meeting messages)
// with their attachments, the out-of-office settings, the directory that ResolveNames searches,
// the messages sent, and the event log that pull subscriptions read.

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EwsMailbox
{
	public static final String TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types";

	public class Folder
	{
		public final String id;
		public final String parentId;
		public final String name;
		public final String folderClass;
		/** The distinguished name (inbox, calendar ...) or null. */
		public final String distinguished;
		int version = 1;

		Folder(String id, String parentId, String name, String folderClass, String distinguished)
		{
			this.id = id;
			this.parentId = parentId;
			this.name = name;
			this.folderClass = folderClass;
			this.distinguished = distinguished;
		}

		public String changeKey() { return "FCK" + version; }
	}

	public static class Attachment
	{
		public final String id;
		public final String name;
		public final byte[] content;

		Attachment(String id, String name, byte[] content)
		{
			this.id = id;
			this.name = name;
			this.content = content;
		}
	}

	/**
	 * One item. kind is its element name (Message, CalendarItem, Contact, Task, MeetingRequest,
	 * MeetingResponse); its properties are the children of data, named and shaped as in the EWS
	 * types schema (Subject, Body, ToRecipients/Mailbox, PhoneNumbers/Entry ...).
	 */
	public class Item
	{
		public final String kind;
		public String id;
		public String folderId;
		public Date received = new Date();
		public final List<Attachment> attachments = new ArrayList<Attachment>();
		final Element data;
		int version = 1;

		Item(String kind, Element data)
		{
			this.kind = kind;
			this.data = data;
		}

		public String changeKey() { return "CK" + version; }

		/** The child element named field, or null. */
		public Element child(String field) { return Xml.first(data, field); }

		/** The text of the child named field, or null. */
		public String get(String field)
		{
			Element e = child(field);
			return e == null ? null : e.getTextContent();
		}

		/** Sets the text of the child named field (added when missing); null removes it. */
		public Item set(String field, String value)
		{
			if (value == null)
			{
				remove(field);
				return this;
			}
			Element e = child(field);
			if (e == null)
				e = (Element)data.appendChild(element(field));
			e.setTextContent(value);
			return this;
		}

		public Item setBody(String text, String bodyType)
		{
			set("Body", text);
			child("Body").setAttribute("BodyType", bodyType);
			return this;
		}

		/** Sets a recipient list (ToRecipients, CcRecipients, RequiredAttendees ...) to the given addresses. */
		public Item setRecipients(String field, String... emails)
		{
			remove(field);
			Element list = (Element)data.appendChild(element(field));
			for (String email : emails)
			{
				Element box = mailbox(nameOf(email), email);
				if (field.endsWith("Attendees"))
				{
					Element att = element("Attendee");
					att.appendChild(box);
					box = att;
				}
				list.appendChild(box);
			}
			return this;
		}

		/** The addresses of a recipient list (From, ToRecipients, RequiredAttendees ...). */
		public List<String> recipients(String field)
		{
			List<String> res = new ArrayList<String>();
			Element list = child(field);
			if (list != null)
				for (Element e : Xml.descendants(list, "EmailAddress"))
					res.add(e.getTextContent());
			return res;
		}

		/** Replaces the child with the same name by a copy of e. */
		void put(Element e)
		{
			remove(e.getLocalName());
			data.appendChild(doc.importNode(e, true));
		}

		void remove(String field)
		{
			Element e = child(field);
			if (e != null)
				data.removeChild(e);
		}
	}

	static class Event
	{
		final long seq;
		final String type;
		final Date time = new Date();
		final String itemId, changeKey, folderId, oldItemId, oldFolderId;

		Event(long seq, String type, String itemId, String changeKey, String folderId, String oldItemId, String oldFolderId)
		{
			this.seq = seq;
			this.type = type;
			this.itemId = itemId;
			this.changeKey = changeKey;
			this.folderId = folderId;
			this.oldItemId = oldItemId;
			this.oldFolderId = oldFolderId;
		}
	}

	static class Subscription
	{
		final String id;
		final Set<String> folders;
		final Set<String> types;
		final long timeoutMillis;
		long lastUse = System.currentTimeMillis();

		Subscription(String id, Set<String> folders, Set<String> types, int timeoutMinutes)
		{
			this.id = id;
			this.folders = folders;
			this.types = types;
			this.timeoutMillis = timeoutMinutes * 60000L;
		}

		boolean expired() { return System.currentTimeMillis() - lastUse > timeoutMillis; }
	}

	public final String ownerName;
	public final String ownerEmail;
	public final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
	public final Map<String, Item> items = new LinkedHashMap<String, Item>();
	/** Every message, meeting request or response that left the mailbox, in order. */
	public final List<Item> sent = new ArrayList<Item>();
	/** People that ResolveNames finds besides the owner and the contacts: {name, email}. */
	public final List<String[]> directory = new ArrayList<String[]>();
	final List<Event> events = new ArrayList<Event>();
	final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
	final Document doc;
	private int nextId = 1;

	public String oofState = "Disabled";
	public String oofExternalAudience = "All";
	public Date oofStart = new Date();
	public Date oofEnd = new Date(oofStart.getTime() + 24 * 3600 * 1000L);
	public String oofInternalReply = "";
	public String oofExternalReply = "";

	public EwsMailbox(String ownerName, String ownerEmail)
	{
		this.ownerName = ownerName;
		this.ownerEmail = ownerEmail;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			doc = f.newDocumentBuilder().newDocument();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		String root = addFolder(null, "root", "", "root");
		String top = addFolder(root, "Top of Information Store", "IPF.Note", "msgfolderroot");
		addFolder(top, "Inbox", "IPF.Note", "inbox");
		addFolder(top, "Drafts", "IPF.Note", "drafts");
		addFolder(top, "Sent Items", "IPF.Note", "sentitems");
		addFolder(top, "Deleted Items", "IPF.Note", "deleteditems");
		addFolder(top, "Outbox", "IPF.Note", "outbox");
		addFolder(top, "Calendar", "IPF.Appointment", "calendar");
		addFolder(top, "Contacts", "IPF.Contact", "contacts");
		addFolder(top, "Tasks", "IPF.Task", "tasks");
	}

	// ------------------------------------------------------------ folders

	/** Adds a folder under parent (a folder id or distinguished name) and returns its id. */
	public synchronized String addFolder(String parent, String name, String folderClass)
	{
		return addFolder(folderId(parent), name, folderClass, null);
	}

	private String addFolder(String parentId, String name, String folderClass, String distinguished)
	{
		String id = distinguished != null ? "F-" + distinguished : "F" + (nextId++);
		folders.put(id, new Folder(id, parentId, name, folderClass, distinguished));
		return id;
	}

	/** The id of a folder given by id or distinguished name, or null. */
	public synchronized String folderId(String idOrName)
	{
		if (idOrName == null)
			return null;
		if (folders.containsKey(idOrName))
			return idOrName;
		for (Folder f : folders.values())
			if (idOrName.equals(f.distinguished))
				return f.id;
		return null;
	}

	public synchronized List<Folder> children(String parentId, boolean deep)
	{
		List<Folder> res = new ArrayList<Folder>();
		for (Folder f : folders.values())
		{
			if (parentId.equals(f.parentId))
			{
				res.add(f);
				if (deep)
					res.addAll(children(f.id, true));
			}
		}
		return res;
	}

	/** The items of a folder (id or distinguished name), oldest first. */
	public synchronized List<Item> items(String folder)
	{
		String id = folderId(folder);
		List<Item> res = new ArrayList<Item>();
		for (Item it : items.values())
			if (it.folderId.equals(id))
				res.add(it);
		return res;
	}

	public synchronized Item item(String id) { return items.get(id); }

	// ------------------------------------------------------------ seeding (tests and tries)

	/** A mail from someone to the owner, delivered into folder (inbox when null) with a NewMailEvent. */
	public synchronized Item addMail(String folder, String fromEmail, String subject, String body)
	{
		Item it = newItem("Message");
		it.set("Subject", subject).setBody(body, "Text").set("IsRead", "false");
		it.setRecipients("From", fromEmail).setRecipients("ToRecipients", ownerEmail);
		return deliver(it, folder == null ? "inbox" : folder);
	}

	/** A meeting request from organizer for the given (UTC) time, delivered into the inbox. */
	public synchronized Item addMeetingRequest(String organizerEmail, String subject, Date start, Date end, String location)
	{
		Item it = newItem("MeetingRequest");
		it.set("Subject", subject).setBody("", "Text").set("IsRead", "false");
		it.setRecipients("From", organizerEmail).setRecipients("ToRecipients", ownerEmail);
		it.set("Start", Xml.date(start)).set("End", Xml.date(end)).set("Location", location);
		it.setRecipients("Organizer", organizerEmail);
		// Like the server, the request arrives with a tentative calendar item that a response
		// then confirms or removes.
		Item cal = addEvent(subject, start, end, location);
		cal.set("LegacyFreeBusyStatus", "Tentative").setRecipients("Organizer", organizerEmail);
		cal.setRecipients("RequiredAttendees", ownerEmail);
		Element link = (Element)it.data.appendChild(element("AssociatedCalendarItemId"));
		link.setAttribute("Id", cal.id);
		return deliver(it, "inbox");
	}

	public synchronized Item addEvent(String subject, Date start, Date end, String location)
	{
		Item it = newItem("CalendarItem");
		it.set("Subject", subject).set("Start", Xml.date(start)).set("End", Xml.date(end)).set("Location", location);
		return create(it, "calendar");
	}

	public synchronized Item addContact(String givenName, String surname, String email, String businessPhone)
	{
		Item it = newItem("Contact");
		String full = givenName + " " + surname;
		it.set("Subject", full).set("FileAs", full).set("DisplayName", full).set("GivenName", givenName).set("Surname", surname);
		if (email != null)
			it.data.appendChild(entries("EmailAddresses", "EmailAddress1", email));
		if (businessPhone != null)
			it.data.appendChild(entries("PhoneNumbers", "BusinessPhone", businessPhone));
		return create(it, "contacts");
	}

	public synchronized Item addTask(String subject, Date due, String status)
	{
		Item it = newItem("Task");
		it.set("Subject", subject).setBody("", "Text").set("Status", status);
		if (due != null)
			it.set("DueDate", Xml.date(due));
		return create(it, "tasks");
	}

	public synchronized Attachment addAttachment(Item it, String name, byte[] content)
	{
		Attachment a = new Attachment("A" + (nextId++), name, content);
		it.attachments.add(a);
		modified(it);
		return a;
	}

	/** Someone ResolveNames finds. */
	public synchronized void addPerson(String name, String email)
	{
		directory.add(new String[] { name, email });
	}

	// ------------------------------------------------------------ changes (each logs its events)

	public Item newItem(String kind)
	{
		return new Item(kind, doc.createElementNS(TYPES_NS, kind));
	}

	/** An item made from a request element (a copy of it). */
	Item newItem(Element request, String kind)
	{
		Item it = newItem(kind);
		for (Element c : Xml.children(request))
			it.put(c);
		return it;
	}

	synchronized Item create(Item it, String folder)
	{
		defaults(it);
		it.id = "I" + (nextId++);
		it.folderId = folderId(folder);
		it.received = new Date();
		items.put(it.id, it);
		log("CreatedEvent", it, null, null);
		return it;
	}

	/** Fills in what the server always has: sensitivity, importance, free/busy, a task body ... */
	private void defaults(Item it)
	{
		fill(it, "Sensitivity", "Normal");
		fill(it, "Importance", "Normal");
		if (it.kind.equals("CalendarItem"))
		{
			fill(it, "LegacyFreeBusyStatus", "Busy");
			fill(it, "IsAllDayEvent", "false");
			fill(it, "IsRecurring", "false");
			fill(it, "CalendarItemType", "Single");
			fill(it, "ReminderIsSet", "false");
			if (it.child("Organizer") == null)
				it.setRecipients("Organizer", ownerEmail);
		}
		else if (it.kind.equals("Task"))
		{
			if (it.child("Body") == null)
				it.setBody("", "Text");
			fill(it, "Status", "NotStarted");
		}
		else if (!it.kind.equals("Contact"))
			fill(it, "IsRead", "false");
	}

	private static void fill(Item it, String field, String value)
	{
		if (it.child(field) == null)
			it.set(field, value);
	}

	/** Creates the item; a mail arriving in the inbox also raises a NewMailEvent. */
	synchronized Item deliver(Item it, String folder)
	{
		create(it, folder);
		if (it.folderId.equals(folderId("inbox")))
			log("NewMailEvent", it, null, null);
		return it;
	}

	synchronized void modified(Item it)
	{
		it.version++;
		log("ModifiedEvent", it, null, null);
	}

	/** Moves the item; like the server, the moved item gets a new id. */
	synchronized Item move(Item it, String folder)
	{
		String oldId = it.id, oldFolder = it.folderId;
		items.remove(oldId);
		it.id = "I" + (nextId++);
		it.folderId = folderId(folder);
		it.version++;
		items.put(it.id, it);
		log("MovedEvent", it, oldId, oldFolder);
		return it;
	}

	synchronized void delete(Item it)
	{
		items.remove(it.id);
		log("DeletedEvent", it, null, null);
	}

	private void log(String type, Item it, String oldId, String oldFolder)
	{
		events.add(new Event(events.size() + 1, type, it.id, it.changeKey(), it.folderId, oldId, oldFolder));
	}

	long lastWatermark() { return events.size(); }

	String newSubscriptionId() { return "S" + (nextId++); }

	String newAttachmentId() { return "A" + (nextId++); }

	// ------------------------------------------------------------ element helpers

	Element element(String name) { return doc.createElementNS(TYPES_NS, name); }

	Element mailbox(String name, String email)
	{
		Element box = element("Mailbox");
		box.appendChild(element("Name")).setTextContent(name);
		box.appendChild(element("EmailAddress")).setTextContent(email);
		box.appendChild(element("RoutingType")).setTextContent("SMTP");
		return box;
	}

	Element entries(String dictionary, String key, String value)
	{
		Element dict = element(dictionary);
		Element entry = (Element)dict.appendChild(element("Entry"));
		entry.setAttribute("Key", key);
		entry.setTextContent(value);
		return dict;
	}

	/** The display name of an address: the owner's, a directory or contact name, else the address. */
	String nameOf(String email)
	{
		if (email.equalsIgnoreCase(ownerEmail))
			return ownerName;
		for (String[] p : directory)
			if (p[1].equalsIgnoreCase(email))
				return p[0];
		return email;
	}

	/** A copy of the item (properties and attachments), not yet stored. */
	Item copy(Item it)
	{
		Item c = newItem(it.data, it.kind);
		c.attachments.addAll(it.attachments);
		return c;
	}
}
