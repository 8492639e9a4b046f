package com.fennolix.stubs.ews;

// Stand-in EWS server for tests and tries (not a product component). It answers the Exchange Web
// Services SOAP operations that the client sends (Subscribe, GetEvents, GetItem, FindItem,
// FindFolder, GetFolder, CreateItem, UpdateItem, DeleteItem, SendItem, MoveItem, CreateAttachment,
// GetAttachment, ResolveNames, Get/SetUserOofSettings, GetUserAvailability) at /EWS/Exchange.asmx
// on 127.0.0.1, with Basic authentication, computing every answer from the in-memory EwsMailbox
// (and, for free/busy, the mailboxes of the other people added to the server).
// Start: java com.fennolix.stubs.ews.EwsStubServer [port [user [password [email]]]]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.fennolix.stubs.ews.EwsMailbox.Attachment;
import com.fennolix.stubs.ews.EwsMailbox.Folder;
import com.fennolix.stubs.ews.EwsMailbox.Item;

/**
 * Serves EWS SOAP over the JDK HttpServer. handle() checks the path, Basic credentials and method,
 * and dispatch() routes the first body element by its local name while holding the mailbox lock.
 * Each operation builds its response XML as a string from EwsMailbox state. Multi-part operations
 * go through each(), which turns an EwsError from one part into that part's error message while
 * the other parts still run. A Fault or any other exception becomes a SOAP fault with status 500.
 */
public class EwsStubServer
{
	public static final String PATH = "/EWS/Exchange.asmx";
	static final String MESSAGES_NS = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final int MAX_EVENTS = 50;

	/** A failed operation part: an EWS response code and its message text. */
	static class EwsError extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final String code;

		EwsError(String code, String text)
		{
			super(text);
			this.code = code;
		}
	}

	/** A request the server cannot take at all: answered with a SOAP fault. */
	static class Fault extends Exception
	{
		private static final long serialVersionUID = 1L;

		Fault(String text) { super(text); }
	}

	interface Part
	{
		String run(Element e);
	}

	private final String user;
	private final String password;
	private final EwsMailbox box;
	private final List<EwsMailbox> others = new ArrayList<EwsMailbox>();
	private HttpServer server;
	private ExecutorService executor;

	public EwsStubServer(String user, String password, String email)
	{
		this.user = user;
		this.password = password;
		this.box = new EwsMailbox(user, email);
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		EwsStubServer s = new EwsStubServer(args.length > 1 ? args[1] : "user", args.length > 2 ? args[2] : "secret",
				args.length > 3 ? args[3] : "user@example.com");
		s.start(port);
		System.out.println("EWS stand-in at " + s.getUrl() + " (server name " + s.getServerName() + ")");
	}

	/** Starts on 127.0.0.1 at port (0 picks a free one). */
	public synchronized EwsStubServer start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return this;
	}

	public synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() { return server.getAddress().getPort(); }

	/** What an account's server name is set to. */
	public String getServerName() { return "127.0.0.1:" + getPort(); }

	public String getUrl() { return "http://" + getServerName() + PATH; }

	public EwsMailbox getMailbox() { return box; }

	/** Another person's mailbox on this server, whose calendar GetUserAvailability reads. */
	public synchronized EwsMailbox addMailbox(String name, String email)
	{
		EwsMailbox m = new EwsMailbox(name, email);
		others.add(m);
		return m;
	}

	// ------------------------------------------------------------ HTTP and SOAP

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!ex.getRequestURI().getPath().equalsIgnoreCase(PATH))
			{
				reply(ex, 404, "text/plain", "Not found");
				return;
			}
			// Only Basic is accepted here, so a request with NTLM, Negotiate or Bearer
			// credentials, which Exchange can be configured to take, gets this 401.
			if (!authorized(ex.getRequestHeaders().getFirst("Authorization")))
			{
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
				reply(ex, 401, "text/plain", "Unauthorized");
				return;
			}
			if (!ex.getRequestMethod().equals("POST"))
			{
				reply(ex, 405, "text/plain", "POST only");
				return;
			}
			String xml;
			int status = 200;
			try
			{
				xml = envelope(dispatch(Xml.parse(body)));
			}
			catch (Fault f)
			{
				status = 500;
				xml = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + Xml.esc(f.getMessage()) + "</faultstring></s:Fault>");
			}
			catch (Exception e)
			{
				status = 500;
				xml = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + Xml.esc("The request failed: " + e) + "</faultstring></s:Fault>");
			}
			reply(ex, status, "text/xml; charset=utf-8", xml);
		}
		finally
		{
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(data);
		}
	}

	/** Basic credentials; the user may come as DOMAIN\\user, DOMAIN/user (how HttpClient writes NT credentials) or as the mail address. */
	private boolean authorized(String header)
	{
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		String pair;
		try
		{
			pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		int colon = pair.indexOf(':');
		if (colon < 0)
			return false;
		String name = pair.substring(0, colon);
		name = name.substring(Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/')) + 1);
		return (name.equalsIgnoreCase(user) || name.equalsIgnoreCase(box.ownerEmail)) && pair.substring(colon + 1).equals(password);
	}

	private static String envelope(String body)
	{
		// The version header is fixed at 8.1 (build 240.6) whatever RequestServerVersion the
		// request names, where Exchange reports its own build.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\""
				+ MESSAGES_NS + "\" xmlns:t=\"" + EwsMailbox.TYPES_NS + "\"><s:Header><t:ServerVersionInfo MajorVersion=\"8\" MinorVersion=\"1\""
				+ " MajorBuildNumber=\"240\" MinorBuildNumber=\"6\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private String dispatch(Document doc) throws Fault
	{
		Element env = doc.getDocumentElement();
		List<Element> parts = Xml.children(Xml.first(env, "Body"));
		if (!env.getLocalName().equals("Envelope") || parts.isEmpty())
			throw new Fault("The request is not a SOAP envelope with a body.");
		Element req = parts.get(0);
		String op = req.getLocalName().replaceFirst("Request$", "");
		synchronized (box)
		{
			switch (op)
			{
			case "Subscribe": return wrap(op, one(op, req, this::subscribe));
			case "GetEvents": return wrap(op, one(op, req, this::getEvents));
			case "GetItem": return wrap(op, getItem(req));
			case "FindItem": return wrap(op, findItem(req));
			case "FindFolder": return wrap(op, findFolder(req));
			// FolderShape is ignored: every folder comes back with the properties folderXml()
			// writes, whatever base shape or additional properties are asked for, unlike EWS,
			// which returns the requested shape.
			case "GetFolder": return wrap(op, each(op, Xml.children(Xml.first(req, "FolderIds")), e -> "<m:Folders>" + folderXml(folder(e)) + "</m:Folders>"));
			case "CreateItem": return wrap(op, createItem(req));
			case "UpdateItem": return wrap(op, updateItem(req));
			case "DeleteItem": return wrap(op, deleteItem(req));
			case "SendItem": return wrap(op, sendItem(req));
			case "MoveItem": return wrap(op, moveItem(req));
			case "CreateAttachment": return wrap(op, createAttachment(req));
			case "GetAttachment": return wrap(op, each(op, Xml.children(Xml.first(req, "AttachmentIds")), this::getAttachment));
			case "ResolveNames": return wrap(op, resolveNames(req));
			case "GetUserOofSettings": return "<m:GetUserOofSettingsResponse>" + getOof(req) + "</m:GetUserOofSettingsResponse>";
			case "SetUserOofSettings": return "<m:SetUserOofSettingsResponse>" + one("", req, this::setOof) + "</m:SetUserOofSettingsResponse>";
			case "GetUserAvailability": return "<m:GetUserAvailabilityResponse>" + availability(req) + "</m:GetUserAvailabilityResponse>";
			default: throw new Fault("The operation " + op + " is not supported by this server.");
			}
		}
	}

	private static String wrap(String op, String messages)
	{
		return "<m:" + op + "Response><m:ResponseMessages>" + messages + "</m:ResponseMessages></m:" + op + "Response>";
	}

	private static String message(String op, String code, String text, String inner)
	{
		String cls = code.equals("NoError") ? "Success" : code.equals("ErrorNameResolutionMultipleResults") ? "Warning" : "Error";
		return "<m:" + op + "ResponseMessage ResponseClass=\"" + cls + "\">" + Xml.el("m:MessageText", text) + "<m:ResponseCode>" + code
				+ "</m:ResponseCode>" + inner + "</m:" + op + "ResponseMessage>";
	}

	private static String one(String op, Element req, Part f)
	{
		try
		{
			return message(op, "NoError", null, f.run(req));
		}
		catch (EwsError x)
		{
			return message(op, x.code, x.getMessage(), "");
		}
	}

	/** One response message per part, each failing on its own. */
	private static String each(String op, List<Element> parts, Part f)
	{
		StringBuilder sb = new StringBuilder();
		for (Element e : parts)
			sb.append(one(op, e, f));
		return sb.toString();
	}

	// ------------------------------------------------------------ lookups and writers

	/** The folder of a FolderId or DistinguishedFolderId element. */
	private Folder folder(Element id)
	{
		Folder f = id == null ? null : box.folders.get(box.folderId(Xml.attr(id, "Id")));
		if (f == null)
			throw new EwsError("ErrorFolderNotFound", "The specified folder could not be found in the store.");
		return f;
	}

	/** The item of an ItemId element. */
	private Item item(Element id)
	{
		Item it = id == null ? null : box.item(Xml.attr(id, "Id"));
		if (it == null)
			throw new EwsError("ErrorItemNotFound", "The specified object was not found in the store.");
		return it;
	}

	/** The target folder inside a SavedItemFolderId or ToFolderId element, or the default. */
	private String target(Element holder, String dflt)
	{
		List<Element> ids = Xml.children(holder);
		return ids.isEmpty() ? box.folderId(dflt) : folder(ids.get(0)).id;
	}

	private static String ref(String tag, String id, String changeKey)
	{
		return "<t:" + tag + " Id=\"" + Xml.esc(id) + "\" ChangeKey=\"" + changeKey + "\"/>";
	}

	private String folderRef(String tag, String folderId)
	{
		Folder f = box.folders.get(folderId);
		return f == null ? "" : ref(tag, f.id, f.changeKey());
	}

	private static String items(Item it)
	{
		return "<m:Items><t:" + it.kind + ">" + ref("ItemId", it.id, it.changeKey()) + "</t:" + it.kind + "></m:Items>";
	}

	private String folderXml(Folder f)
	{
		String tag = f.folderClass.startsWith("IPF.Appointment") ? "CalendarFolder" : f.folderClass.startsWith("IPF.Contact") ? "ContactsFolder"
				: f.folderClass.startsWith("IPF.Task") ? "TasksFolder" : "Folder";
		List<Item> content = box.items(f.id);
		int unread = 0;
		for (Item it : content)
			if ("false".equals(it.get("IsRead")))
				unread++;
		return "<t:" + tag + ">" + ref("FolderId", f.id, f.changeKey()) + folderRef("ParentFolderId", f.parentId) + Xml.el("t:FolderClass", f.folderClass)
				+ Xml.el("t:DisplayName", f.name) + Xml.el("t:TotalCount", content.size()) + Xml.el("t:ChildFolderCount", box.children(f.id, false).size())
				+ (tag.equals("Folder") ? Xml.el("t:UnreadCount", unread) : "") + "</t:" + tag + ">";
	}

	/** An item with its id only, or with all its properties and the body in the asked type. */
	private String itemXml(Item it, boolean all, String bodyType)
	{
		StringBuilder sb = new StringBuilder("<t:").append(it.kind).append('>').append(ref("ItemId", it.id, it.changeKey()));
		if (all)
		{
			sb.append(folderRef("ParentFolderId", it.folderId));
			for (Element c : Xml.children(it.data))
			{
				if (c.getLocalName().equals("Body"))
					sb.append(body(c, bodyType));
				else
					Xml.write(sb, c);
			}
			if (!it.attachments.isEmpty())
			{
				sb.append("<t:Attachments>");
				for (Attachment a : it.attachments)
					sb.append("<t:FileAttachment><t:AttachmentId Id=\"").append(a.id).append("\"/>").append(Xml.el("t:Name", a.name))
							.append(Xml.el("t:Size", a.content.length)).append("</t:FileAttachment>");
				sb.append("</t:Attachments>");
			}
			sb.append(Xml.el("t:DateTimeReceived", Xml.date(it.received))).append(Xml.el("t:HasAttachments", !it.attachments.isEmpty()));
			if (it.kind.equals("Task"))
				sb.append(Xml.el("t:IsComplete", "Completed".equals(it.get("Status"))));
		}
		return sb.append("</t:").append(it.kind).append('>').toString();
	}

	private static String body(Element b, String want)
	{
		String type = Xml.attr(b, "BodyType"), text = b.getTextContent();
		if ("Text".equals(want) && "HTML".equals(type))
		{
			text = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
					.replace("&amp;", "&");
			type = want;
		}
		else if ("HTML".equals(want) && "Text".equals(type))
		{
			text = "<html><body>" + Xml.esc(text).replace("\n", "<br>") + "</body></html>";
			type = want;
		}
		return "<t:Body BodyType=\"" + type + "\">" + Xml.esc(text) + "</t:Body>";
	}

	private static boolean allProperties(Element shape)
	{
		String s = Xml.text(shape, "BaseShape");
		return s == null || !s.trim().equals("IdOnly");
	}

	private static int number(String s, int dflt)
	{
		try { return Integer.parseInt(s.trim()); }
		catch (Exception e) { return dflt; }
	}

	// ------------------------------------------------------------ notifications

	private long watermark(String wm)
	{
		long n = wm != null && wm.startsWith("WM") ? number(wm.substring(2), -1) : -1;
		if (n < 0 || n > box.lastWatermark())
			throw new EwsError("ErrorInvalidWatermark", "The watermark used for creating this subscription was not recognized.");
		return n;
	}

	private String subscribe(Element req)
	{
		Element pull = Xml.first(req, "PullSubscriptionRequest");
		// Only pull subscriptions are taken; a push or streaming subscription, which EWS supports,
		// is refused with ErrorInvalidSubscriptionRequest.
		if (pull == null)
			throw new EwsError("ErrorInvalidSubscriptionRequest", "Only pull subscriptions are supported.");
		Set<String> folders = new HashSet<String>(), types = new HashSet<String>();
		for (Element f : Xml.children(Xml.first(pull, "FolderIds")))
			folders.add(folder(f).id);
		for (Element t : Xml.children(Xml.first(pull, "EventTypes")))
			types.add(t.getTextContent().trim());
		String wm = Xml.text(pull, "Watermark");
		long start = wm == null ? box.lastWatermark() : watermark(wm);
		int timeout = number(Xml.text(pull, "Timeout"), 0);
		if (folders.isEmpty() || types.isEmpty() || timeout < 1 || timeout > 1440)
			throw new EwsError("ErrorInvalidSubscriptionRequest", "Folders, event types and a timeout of 1 to 1440 minutes are required.");
		EwsMailbox.Subscription s = new EwsMailbox.Subscription(box.newSubscriptionId(), folders, types, timeout);
		box.subscriptions.put(s.id, s);
		// Watermarks here are "WM" plus an event count, not the opaque strings Exchange issues.
		// With 3 events logged, a new subscription gets WM3, and GetEvents from WM3 reads the
		// events from index 3, the fourth event onward.
		return Xml.el("m:SubscriptionId", s.id) + Xml.el("m:Watermark", "WM" + start);
	}

	private String getEvents(Element req)
	{
		String id = Xml.text(req, "SubscriptionId");
		EwsMailbox.Subscription s = id == null ? null : box.subscriptions.get(id);
		if (s == null || s.expired())
		{
			box.subscriptions.remove(id);
			throw new EwsError("ErrorSubscriptionNotFound", "The specified subscription was not found.");
		}
		s.lastUse = System.currentTimeMillis();
		long from = watermark(Xml.text(req, "Watermark"));
		StringBuilder sb = new StringBuilder();
		int count = 0;
		boolean more = false;
		for (EwsMailbox.Event e : box.events.subList((int)from, box.events.size()))
		{
			if (!s.types.contains(e.type) || !(s.folders.contains(e.folderId) || (e.oldFolderId != null && s.folders.contains(e.oldFolderId))))
				continue;
			if (count++ == MAX_EVENTS)
			{
				more = true;
				break;
			}
			sb.append("<t:").append(e.type).append('>').append(Xml.el("t:Watermark", "WM" + e.seq)).append(Xml.el("t:TimeStamp", Xml.date(e.time)))
					.append(ref("ItemId", e.itemId, e.changeKey)).append(folderRef("ParentFolderId", e.folderId));
			if (e.oldItemId != null)
				sb.append(ref("OldItemId", e.oldItemId, e.changeKey)).append(folderRef("OldParentFolderId", e.oldFolderId));
			sb.append("</t:").append(e.type).append('>');
		}
		if (sb.length() == 0)
			sb.append("<t:StatusEvent>").append(Xml.el("t:Watermark", "WM" + box.lastWatermark())).append("</t:StatusEvent>");
		return "<m:Notification>" + Xml.el("t:SubscriptionId", s.id) + Xml.el("t:PreviousWatermark", "WM" + from) + Xml.el("t:MoreEvents", more) + sb
				+ "</m:Notification>";
	}

	// ------------------------------------------------------------ reading

	private String getItem(Element req)
	{
		Element shape = Xml.first(req, "ItemShape");
		boolean all = allProperties(shape);
		String bodyType = Xml.text(shape, "BodyType");
		return each("GetItem", Xml.children(Xml.first(req, "ItemIds")), e -> "<m:Items>" + itemXml(item(e), all, bodyType) + "</m:Items>");
	}

	private String findItem(Element req)
	{
		Element shape = Xml.first(req, "ItemShape");
		boolean all = allProperties(shape);
		String bodyType = Xml.text(shape, "BodyType");
		Element paged = Xml.first(req, "IndexedPageItemView"), view = Xml.first(req, "CalendarView");
		List<Element> restriction = Xml.children(Xml.first(req, "Restriction"));
		return each("FindItem", Xml.children(Xml.first(req, "ParentFolderIds")), f -> {
			List<Item> list = box.items(folder(f).id);
			if (view != null)
			{
				Date start = Xml.parseDate(Xml.attr(view, "StartDate")), end = Xml.parseDate(Xml.attr(view, "EndDate"));
				list.removeIf(it -> !it.kind.equals("CalendarItem") || Xml.parseDate(it.get("Start")) == null || Xml.parseDate(it.get("End")) == null
						|| !Xml.parseDate(it.get("Start")).before(end) || !Xml.parseDate(it.get("End")).after(start));
				list.sort(Comparator.comparing((Item it) -> Xml.parseDate(it.get("Start"))));
			}
			else
				list.sort(Comparator.comparing((Item it) -> it.received).reversed());
			if (!restriction.isEmpty())
				list.removeIf(it -> !matches(it, restriction.get(0)));
			int total = list.size(), offset = paged == null ? 0 : Math.max(0, number(Xml.attr(paged, "Offset"), 0));
			int max = number(Xml.attr(paged != null ? paged : view, "MaxEntriesReturned"), total);
			List<Item> page = list.subList(Math.min(offset, total), Math.min(offset + max, total));
			StringBuilder sb = new StringBuilder();
			for (Item it : page)
				sb.append(itemXml(it, all, bodyType));
			int next = offset + page.size();
			return "<m:RootFolder" + (paged != null ? " IndexedPagingOffset=\"" + next + "\"" : "") + " TotalItemsInView=\"" + total
					+ "\" IncludesLastItemInRange=\"" + (next >= total) + "\"><t:Items>" + sb + "</t:Items></m:RootFolder>";
		});
	}

	/** The comparisons of a restriction (IsGreaterThanOrEqualTo ...) on a field and a constant, Contains, And and Or. */
	private boolean matches(Item it, Element cond)
	{
		switch (cond.getLocalName())
		{
		case "And": return Xml.children(cond).stream().allMatch(c -> matches(it, c));
		case "Or": return Xml.children(cond).stream().anyMatch(c -> matches(it, c));
		case "Contains": return contains(it, cond);
		}
		String uri = Xml.attr(Xml.first(cond, "FieldURI"), "FieldURI");
		String value = Xml.attr(Xml.first(Xml.first(cond, "FieldURIOrConstant"), "Constant"), "Value");
		if (uri == null || value == null)
			throw new EwsError("ErrorUnsupportedQueryFilter", "Only comparisons of a field with a constant are supported.");
		String actual = uri.equals("item:DateTimeReceived") ? Xml.date(it.received) : it.get(uri.substring(uri.lastIndexOf(':') + 1));
		if (actual == null)
			return false;
		Date a = Xml.parseDate(actual), b = Xml.parseDate(value);
		// Values that both parse as dates compare as dates and anything else compares as strings,
		// so "10" counts as less than "9"; EWS compares numbers by value.
		int c = a != null && b != null ? a.compareTo(b) : actual.compareTo(value);
		switch (cond.getLocalName())
		{
		case "IsEqualTo": return c == 0;
		case "IsNotEqualTo": return c != 0;
		case "IsGreaterThan": return c > 0;
		case "IsGreaterThanOrEqualTo": return c >= 0;
		case "IsLessThan": return c < 0;
		case "IsLessThanOrEqualTo": return c <= 0;
		default: throw new EwsError("ErrorUnsupportedQueryFilter", "The restriction " + cond.getLocalName() + " is not supported.");
		}
	}

	/** Contains as the client sends it: the field's text holds the constant as a substring, ignoring case. */
	private static boolean contains(Item it, Element cond)
	{
		String uri = Xml.attr(Xml.first(cond, "FieldURI"), "FieldURI"), value = Xml.attr(Xml.first(cond, "Constant"), "Value");
		if (uri == null || value == null || !"Substring".equals(Xml.attr(cond, "ContainmentMode")) || !"IgnoreCase".equals(Xml.attr(cond, "ContainmentComparison")))
			throw new EwsError("ErrorUnsupportedQueryFilter", "Only Contains of a field with a substring, ignoring case, is supported.");
		String actual = it.get(uri.substring(uri.lastIndexOf(':') + 1));
		return actual != null && actual.toLowerCase().contains(value.toLowerCase());
	}

	private String findFolder(Element req)
	{
		boolean deep = "Deep".equals(Xml.attr(req, "Traversal"));
		return each("FindFolder", Xml.children(Xml.first(req, "ParentFolderIds")), f -> {
			List<Folder> list = box.children(folder(f).id, deep);
			StringBuilder sb = new StringBuilder();
			for (Folder fo : list)
				sb.append(folderXml(fo));
			// No paging or restriction is read here, so every child folder is returned and
			// IncludesLastItemInRange is always true, where EWS pages and filters FindFolder
			// results.
			return "<m:RootFolder TotalItemsInView=\"" + list.size() + "\" IncludesLastItemInRange=\"true\"><t:Folders>" + sb + "</t:Folders></m:RootFolder>";
		});
	}

	private String getAttachment(Element id)
	{
		String wanted = Xml.attr(id, "Id");
		for (Item it : box.items.values())
			for (Attachment a : it.attachments)
				if (a.id.equals(wanted))
					return "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + a.id + "\"/>" + Xml.el("t:Name", a.name)
							+ Xml.el("t:Content", Base64.getEncoder().encodeToString(a.content)) + "</t:FileAttachment></m:Attachments>";
		throw new EwsError("ErrorItemNotFound", "The specified attachment was not found.");
	}

	// ------------------------------------------------------------ creating and sending

	private String createItem(Element req)
	{
		String disposition = Xml.attr(req, "MessageDisposition"), invitations = Xml.attr(req, "SendMeetingInvitations");
		Element saved = Xml.first(req, "SavedItemFolderId");
		return each("CreateItem", Xml.children(Xml.first(req, "Items")), e -> {
			String kind = e.getLocalName();
			switch (kind)
			{
			case "Message":
				return sendOrSave(box.newItem(e, kind), disposition, saved);
			case "ReplyToItem":
			case "ReplyAllToItem":
			case "ForwardItem":
				return sendOrSave(reply(e), disposition, saved);
			case "AcceptItem":
			case "TentativelyAcceptItem":
			case "DeclineItem":
				return respond(e, disposition);
			case "CalendarItem":
			case "Contact":
			case "Task":
				Item it = box.create(box.newItem(e, kind), target(saved, kind.equals("CalendarItem") ? "calendar" : kind.equals("Contact") ? "contacts" : "tasks"));
				// Any value other than SendToNone, SendOnlyToAll included, only adds the request
				// to box.sent. No copy lands in Sent Items and mailboxes added with addMailbox
				// receive nothing, where Exchange delivers to attendees on the same server.
				if (invitations != null && !invitations.equals("SendToNone"))
					invite(it);
				return items(it);
			default:
				throw new EwsError("ErrorInvalidItemForOperationCreateItem", "Items of type " + kind + " cannot be created.");
			}
		});
	}

	/** A new message: saved (SaveOnly) or sent, with a copy kept (SendAndSaveCopy). */
	private String sendOrSave(Item msg, String disposition, Element saved)
	{
		if (disposition == null)
			throw new EwsError("ErrorMessageDispositionRequired", "MessageDisposition is required for messages.");
		if (disposition.equals("SaveOnly"))
			return items(box.create(msg, target(saved, "drafts")));
		send(msg);
		if (disposition.equals("SendAndSaveCopy"))
			box.create(msg.set("IsRead", "true"), target(saved, "sentitems"));
		return "<m:Items/>";
	}

	/** Records the message as sent; one addressed to the owner also arrives in the inbox. */
	private void send(Item msg)
	{
		List<String> to = new ArrayList<String>(msg.recipients("ToRecipients"));
		to.addAll(msg.recipients("CcRecipients"));
		to.addAll(msg.recipients("BccRecipients"));
		if (to.isEmpty())
			throw new EwsError("ErrorInvalidRecipients", "At least one recipient is required.");
		msg.setRecipients("From", box.ownerEmail);
		box.sent.add(box.copy(msg));
		// Delivery reaches only the owner's own inbox, once even when the address is listed twice.
		// Mailboxes added with addMailbox receive nothing, unlike on a real server, which delivers
		// to them.
		for (String address : to)
		{
			if (address.equalsIgnoreCase(box.ownerEmail))
			{
				box.deliver(box.copy(msg).set("IsRead", "false"), "inbox");
				break;
			}
		}
	}

	/** A reply or forward made from the item it refers to. */
	private Item reply(Element e)
	{
		Item orig = item(Xml.first(e, "ReferenceItemId"));
		String kind = e.getLocalName();
		Item msg = box.newItem(e, "Message");
		msg.remove("ReferenceItemId");
		Element added = msg.child("NewBodyContent");
		msg.remove("NewBodyContent");
		if (msg.get("Subject") == null)
			msg.set("Subject", (kind.equals("ForwardItem") ? "FW: " : "RE: ") + orig.get("Subject"));
		if (msg.child("ToRecipients") == null && !kind.equals("ForwardItem"))
		{
			List<String> to = orig.recipients("From"), cc = new ArrayList<String>();
			if (kind.equals("ReplyAllToItem"))
			{
				to.addAll(orig.recipients("ToRecipients"));
				cc.addAll(orig.recipients("CcRecipients"));
			}
			to.removeIf(a -> a.equalsIgnoreCase(box.ownerEmail));
			cc.removeIf(a -> a.equalsIgnoreCase(box.ownerEmail));
			msg.setRecipients("ToRecipients", to.toArray(new String[0]));
			if (!cc.isEmpty())
				msg.setRecipients("CcRecipients", cc.toArray(new String[0]));
		}
		if (added != null)
		{
			String old = orig.get("Body");
			msg.setBody(added.getTextContent() + "\n\n-----Original Message-----\n" + (old == null ? "" : old), Xml.attr(added, "BodyType"));
		}
		if (kind.equals("ForwardItem"))
			msg.attachments.addAll(orig.attachments);
		return msg;
	}

	/** Accept, tentative or decline of a meeting request: its calendar item follows, the organizer gets the response. */
	private String respond(Element e, String disposition)
	{
		Item request = item(Xml.first(e, "ReferenceItemId"));
		if (!request.kind.equals("MeetingRequest"))
			throw new EwsError("ErrorInvalidReferenceItem", "The reference item does not support the requested operation.");
		String kind = e.getLocalName();
		String answer = kind.equals("AcceptItem") ? "Accept" : kind.equals("DeclineItem") ? "Decline" : "Tentative";
		Element link = request.child("AssociatedCalendarItemId");
		Item cal = link == null ? null : box.item(Xml.attr(link, "Id"));
		if (answer.equals("Decline"))
		{
			if (cal != null)
				box.delete(cal);
		}
		else
		{
			if (cal == null)
			{
				cal = box.newItem("CalendarItem");
				for (String field : new String[] { "Subject", "Start", "End", "Location" })
					cal.set(field, request.get(field));
				cal.setRecipients("Organizer", request.recipients("From").toArray(new String[0]));
				box.create(cal, "calendar");
			}
			cal.set("LegacyFreeBusyStatus", answer.equals("Accept") ? "Busy" : "Tentative").set("MyResponseType", answer);
			box.modified(cal);
		}
		Item response = box.newItem("MeetingResponse");
		response.set("Subject", (answer.equals("Accept") ? "Accepted: " : answer.equals("Decline") ? "Declined: " : "Tentative: ") + request.get("Subject"));
		response.set("ResponseType", answer).setRecipients("ToRecipients", request.recipients("From").toArray(new String[0]));
		send(response);
		if (!"SendOnly".equals(disposition))
			box.create(response, "sentitems");
		box.move(request, "deleteditems");
		return "<m:Items/>";
	}

	/** Records the meeting request that the attendees of a calendar item are sent. */
	private void invite(Item cal)
	{
		List<String> attendees = cal.recipients("RequiredAttendees");
		attendees.addAll(cal.recipients("OptionalAttendees"));
		if (attendees.isEmpty())
			return;
		Item request = box.newItem("MeetingRequest");
		for (String field : new String[] { "Subject", "Start", "End", "Location", "Body" })
			if (cal.child(field) != null)
				request.put(cal.child(field));
		request.setRecipients("From", box.ownerEmail).setRecipients("ToRecipients", attendees.toArray(new String[0]));
		box.sent.add(request);
	}

	private String sendItem(Element req)
	{
		boolean save = "true".equals(Xml.attr(req, "SaveItemToFolder"));
		Element saved = Xml.first(req, "SavedItemFolderId");
		return each("SendItem", Xml.children(Xml.first(req, "ItemIds")), e -> {
			Item it = item(e);
			String changeKey = Xml.attr(e, "ChangeKey");
			if (changeKey != null && !changeKey.equals(it.changeKey()))
				throw new EwsError("ErrorStaleObject", "The change key passed in the request does not match the current change key for the item.");
			if (!it.kind.equals("Message"))
				throw new EwsError("ErrorInvalidItemForOperationSendItem", "Only messages can be sent.");
			send(it);
			if (save)
				box.move(it.set("IsRead", "true"), target(saved, "sentitems"));
			else
				box.delete(it);
			return "";
		});
	}

	private String createAttachment(Element req)
	{
		Element parent = Xml.first(req, "ParentItemId");
		return each("CreateAttachment", Xml.children(Xml.first(req, "Attachments")), a -> {
			Item it = item(parent);
			// Only FileAttachment is taken; an ItemAttachment, which EWS also accepts, fails with
			// ErrorInvalidRequest.
			if (!a.getLocalName().equals("FileAttachment"))
				throw new EwsError("ErrorInvalidRequest", "Only file attachments are supported.");
			String content = Xml.text(a, "Content");
			Attachment at = box.addAttachment(it, Xml.text(a, "Name"), Base64.getMimeDecoder().decode(content == null ? "" : content.trim()));
			return "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + at.id + "\" RootItemId=\"" + it.id + "\" RootItemChangeKey=\""
					+ it.changeKey() + "\"/></t:FileAttachment></m:Attachments>";
		});
	}

	// ------------------------------------------------------------ changing

	private String updateItem(Element req)
	{
		String conflict = Xml.attr(req, "ConflictResolution"), invitations = Xml.attr(req, "SendMeetingInvitationsOrCancellations");
		return each("UpdateItem", Xml.children(Xml.first(req, "ItemChanges")), change -> {
			Element id = Xml.first(change, "ItemId");
			Item it = item(id);
			String changeKey = Xml.attr(id, "ChangeKey");
			if (changeKey != null && !changeKey.equals(it.changeKey()) && !"AutoResolve".equals(conflict) && !"AlwaysOverwrite".equals(conflict))
				throw new EwsError("ErrorIrresolvableConflict", "The send or update operation could not be performed because the change key passed in the request does not match the current change key for the item.");
			for (Element update : Xml.children(Xml.first(change, "Updates")))
				update(it, update);
			box.modified(it);
			if (it.kind.equals("CalendarItem") && invitations != null && !invitations.equals("SendToNone"))
				invite(it);
			return items(it) + "<m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>";
		});
	}

	/** A SetItemField or DeleteItemField on a plain field or on one dictionary entry (or its part). */
	private void update(Item it, Element update)
	{
		List<Element> parts = Xml.children(update);
		boolean delete = update.getLocalName().equals("DeleteItemField");
		// AppendToItemField, which EWS also defines, is refused here with ErrorInvalidRequest.
		if (parts.isEmpty() || (!delete && !update.getLocalName().equals("SetItemField")))
			throw new EwsError("ErrorInvalidRequest", "Only SetItemField and DeleteItemField are supported.");
		String uri = Xml.attr(parts.get(0), "FieldURI"), index = Xml.attr(parts.get(0), "FieldIndex");
		Element value = delete || parts.size() < 2 ? null : parts.get(1);
		if (uri == null || uri.indexOf(':') < 0 || (!delete && value == null))
			throw new EwsError("ErrorIncorrectUpdatePropertyCount", "An object within a change description must contain one and only one property to modify.");
		String[] path = uri.split(":");
		if (index == null)
		{
			Element src = value == null ? null : Xml.first(value, path[1]);
			if (delete)
				it.remove(path[1]);
			else if (src == null)
				throw new EwsError("ErrorIncorrectUpdatePropertyCount", "The item does not carry the property " + uri + ".");
			else
				it.put(src);
			return;
		}
		String dictionary = path[1].endsWith("Address") ? path[1] + "es" : path[1] + "s";
		Element stored = it.child(dictionary);
		if (stored == null)
			stored = (Element)it.data.appendChild(box.element(dictionary));
		Element entry = entry(stored, index);
		Element src = value == null ? null : entry(Xml.first(value, dictionary), index);
		if (!delete && (src == null || (path.length > 2 && Xml.first(src, path[2]) == null)))
			throw new EwsError("ErrorIncorrectUpdatePropertyCount", "The item does not carry the entry " + uri + " " + index + ".");
		if (path.length == 2 || (delete && entry != null && Xml.children(entry).size() <= 1))
		{
			if (entry != null)
				stored.removeChild(entry);
			if (!delete)
				stored.appendChild(box.doc.importNode(src, true));
			return;
		}
		if (entry == null)
		{
			if (delete)
				return;
			entry = (Element)stored.appendChild(box.element("Entry"));
			entry.setAttribute("Key", index);
		}
		Element old = Xml.first(entry, path[2]);
		if (old != null)
			entry.removeChild(old);
		if (!delete)
			entry.appendChild(box.doc.importNode(Xml.first(src, path[2]), true));
	}

	private static Element entry(Element dictionary, String key)
	{
		for (Element e : Xml.children(dictionary))
			if (key.equals(Xml.attr(e, "Key")))
				return e;
		return null;
	}

	private String deleteItem(Element req)
	{
		String type = Xml.attr(req, "DeleteType");
		return each("DeleteItem", Xml.children(Xml.first(req, "ItemIds")), e -> {
			Item it = item(e);
			// SoftDelete and HardDelete both remove the item outright here, while Exchange keeps a
			// soft-deleted item recoverable.
			if ("MoveToDeletedItems".equals(type) && !it.folderId.equals(box.folderId("deleteditems")))
				box.move(it, "deleteditems");
			else
				box.delete(it);
			return "";
		});
	}

	private String moveItem(Element req)
	{
		Element to = Xml.first(req, "ToFolderId");
		return each("MoveItem", Xml.children(Xml.first(req, "ItemIds")), e -> {
			String folder = target(to, null);
			if (folder == null)
				throw new EwsError("ErrorFolderNotFound", "The target folder is missing.");
			return items(box.move(item(e), folder));
		});
	}

	// ------------------------------------------------------------ names and out of office

	private String resolveNames(Element req)
	{
		String wanted = Xml.text(req, "UnresolvedEntry");
		wanted = wanted == null ? "" : wanted.trim().replaceFirst("(?i)^smtp:", "").toLowerCase();
		boolean full = "true".equals(Xml.attr(req, "ReturnFullContactData"));
		List<String[]> people = new ArrayList<String[]>();
		people.add(new String[] { box.ownerName, box.ownerEmail, "Mailbox", null });
		for (String[] p : box.directory)
			people.add(new String[] { p[0], p[1], "Mailbox", null });
		for (Item c : box.items("contacts"))
			for (Element mail : Xml.descendants(c.data, "Entry"))
				if (mail.getParentNode().getLocalName().equals("EmailAddresses"))
					people.add(new String[] { c.get("DisplayName"), mail.getTextContent(), "Contact", c.id });
		StringBuilder sb = new StringBuilder();
		int found = 0;
		for (String[] p : people)
		{
			String name = p[0] == null ? "" : p[0];
			if (wanted.isEmpty() || !(p[1].equalsIgnoreCase(wanted) || name.toLowerCase().contains(wanted) || p[1].toLowerCase().startsWith(wanted)))
				continue;
			found++;
			sb.append("<t:Resolution><t:Mailbox>").append(Xml.el("t:Name", name)).append(Xml.el("t:EmailAddress", p[1]))
					.append("<t:RoutingType>SMTP</t:RoutingType>").append(Xml.el("t:MailboxType", p[2])).append("</t:Mailbox>");
			if (full && p[3] != null)
			{
				sb.append("<t:Contact>");
				for (Element c : Xml.children(box.item(p[3]).data))
					Xml.write(sb, c);
				sb.append("</t:Contact>");
			}
			else if (full)
			{
				int space = name.lastIndexOf(' ');
				sb.append("<t:Contact>").append(Xml.el("t:DisplayName", name)).append(Xml.el("t:GivenName", space < 0 ? name : name.substring(0, space)))
						.append(Xml.el("t:Surname", space < 0 ? null : name.substring(space + 1)))
						.append("<t:EmailAddresses><t:Entry Key=\"EmailAddress1\">").append(Xml.esc(p[1])).append("</t:Entry></t:EmailAddresses></t:Contact>");
			}
			sb.append("</t:Resolution>");
		}
		String set = found == 0 ? "" : "<m:ResolutionSet TotalItemsInView=\"" + found + "\" IncludesLastItemInRange=\"true\">" + sb + "</m:ResolutionSet>";
		if (found == 0)
			return message("ResolveNames", "ErrorNameResolutionNoResults", "No results were found.", "");
		if (found > 1)
			return message("ResolveNames", "ErrorNameResolutionMultipleResults", "Multiple results were found.", set);
		return message("ResolveNames", "NoError", null, set);
	}

	private void checkMailbox(Element req)
	{
		String address = Xml.text(Xml.first(req, "Mailbox"), "Address");
		if (address == null || !address.trim().equalsIgnoreCase(box.ownerEmail))
			throw new EwsError("ErrorMailRecipientNotFound", "The mailbox " + address + " is not on this server.");
	}

	private String getOof(Element req)
	{
		try
		{
			checkMailbox(req);
		}
		catch (EwsError x)
		{
			return message("", x.code, x.getMessage(), "");
		}
		return message("", "NoError", null, "") + "<t:OofSettings>" + Xml.el("t:OofState", box.oofState) + Xml.el("t:ExternalAudience", box.oofExternalAudience)
				+ "<t:Duration>" + Xml.el("t:StartTime", Xml.date(box.oofStart)) + Xml.el("t:EndTime", Xml.date(box.oofEnd)) + "</t:Duration><t:InternalReply>"
				+ Xml.el("t:Message", box.oofInternalReply) + "</t:InternalReply><t:ExternalReply>" + Xml.el("t:Message", box.oofExternalReply)
				+ "</t:ExternalReply></t:OofSettings><m:AllowExternalOof>All</m:AllowExternalOof>";
	}

	private String setOof(Element req)
	{
		checkMailbox(req);
		Element s = Xml.first(req, "UserOofSettings");
		String state = Xml.text(s, "OofState"), audience = Xml.text(s, "ExternalAudience");
		if (state == null || !state.matches("Enabled|Disabled|Scheduled") || (audience != null && !audience.matches("None|Known|All")))
			throw new EwsError("ErrorInvalidParameter", "OofState or ExternalAudience is not valid.");
		Element d = Xml.first(s, "Duration");
		if (d != null)
		{
			Date start = Xml.parseDate(Xml.text(d, "StartTime")), end = Xml.parseDate(Xml.text(d, "EndTime"));
			if (start == null || end == null || !end.after(start))
				throw new EwsError("ErrorInvalidScheduledOofDuration", "The end time must be later than the start time.");
			box.oofStart = start;
			box.oofEnd = end;
		}
		box.oofState = state;
		if (audience != null)
			box.oofExternalAudience = audience;
		box.oofInternalReply = Xml.text(Xml.first(s, "InternalReply"), "Message");
		box.oofExternalReply = Xml.text(Xml.first(s, "ExternalReply"), "Message");
		return "";
	}

	// ------------------------------------------------------------ free/busy

	/** The mailbox of an address on this server (the owner's or another person's), or null. */
	private synchronized EwsMailbox mailbox(String email)
	{
		if (email != null && email.trim().equalsIgnoreCase(box.ownerEmail))
			return box;
		for (EwsMailbox m : others)
			if (email != null && email.trim().equalsIgnoreCase(m.ownerEmail))
				return m;
		return null;
	}

	/**
	 * For each MailboxData, in order, the merged free/busy of that mailbox's calendar over the
	 * TimeWindow: one digit per interval, the highest status of the events in it (0 free,
	 * 1 tentative, 2 busy, 3 away); an address with no mailbox here gets an error instead.
	 */
	private String availability(Element req) throws Fault
	{
		Element options = Xml.first(req, "FreeBusyViewOptions"), window = Xml.first(options, "TimeWindow");
		Date from = Xml.parseDate(Xml.text(window, "StartTime")), to = Xml.parseDate(Xml.text(window, "EndTime"));
		long step = number(Xml.text(options, "MergedFreeBusyIntervalInMinutes"), 30) * 60000L;
		String view = Xml.text(options, "RequestedView");
		if (from == null || to == null || !to.after(from) || step <= 0 || view == null)
			throw new Fault("GetUserAvailability needs a TimeWindow, a merged interval and a RequestedView.");
		StringBuilder sb = new StringBuilder("<m:FreeBusyResponseArray>");
		for (Element data : Xml.children(Xml.first(req, "MailboxDataArray")))
		{
			String email = Xml.text(Xml.first(data, "Email"), "Address");
			EwsMailbox who = mailbox(email);
			sb.append("<m:FreeBusyResponse>");
			if (who == null)
			{
				sb.append(message("", "ErrorMailRecipientNotFound", "The mailbox " + email + " is not on this server.", "")).append("</m:FreeBusyResponse>");
				continue;
			}
			StringBuilder merged = new StringBuilder();
			for (long t = from.getTime(); t + step <= to.getTime(); t += step)
			{
				int code = 0;
				for (Item it : who.items("calendar"))
				{
					Date s = Xml.parseDate(it.get("Start")), e = Xml.parseDate(it.get("End"));
					int c = List.of("Free", "Tentative", "Busy", "OOF").indexOf(String.valueOf(it.get("LegacyFreeBusyStatus")));
					if (s != null && e != null && s.getTime() < t + step && e.getTime() > t)
						code = Math.max(code, c < 0 ? 2 : c);
				}
				merged.append(code);
			}
			// Only the merged string is returned, so a Detailed or FreeBusy view gets no
			// CalendarEventArray, which Exchange includes for those views. The requested view name
			// is echoed back unchecked.
			sb.append(message("", "NoError", null, "")).append("<m:FreeBusyView>").append(Xml.el("t:FreeBusyViewType", view))
			  .append(view.contains("Merged") ? Xml.el("t:MergedFreeBusy", merged) : "").append("</m:FreeBusyView></m:FreeBusyResponse>");
		}
		return sb.append("</m:FreeBusyResponseArray>").toString();
	}
}
