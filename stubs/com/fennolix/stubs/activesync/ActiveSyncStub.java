// Stand-in for an Exchange ActiveSync server, for tests and tries (no Exchange server can be had
// here). It answers /Microsoft-Server-ActiveSync on 127.0.0.1 for protocol 2.5 (plain query and
// MS-ASProtocolVersion header) and 12.1 (Base64 query), with Basic authentication against one
// configured user, and computes every answer from its in-memory Mailbox and the request:
// OPTIONS, Provision, FolderSync, Sync, GetItemEstimate, Ping, SendMail/SmartReply/SmartForward,
// GetAttachment, MoveItems, MeetingResponse, Search (GAL and Mailbox) and Settings (Oof).
// By hand: java com.fennolix.stubs.activesync.ActiveSyncStub [port [user password [email]]]
// prints the port it listens on (a free one for 0 or none) and runs with a few sample items.
package com.fennolix.stubs.activesync;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActiveSyncStub
{
	/** Command codes of the 12.1 Base64 query, by index. */
	private static final String[] COMMANDS = {"Sync", "SendMail", "SmartForward", "SmartReply", "GetAttachment",
			"GetHierarchy", "CreateCollection", "DeleteCollection", "MoveCollection", "FolderSync", "FolderCreate",
			"FolderDelete", "FolderUpdate", "MoveItems", "GetItemEstimate", "MeetingResponse", "Search", "Settings",
			"Ping", "ItemOperations", "Provision", "ResolveRecipients", "ValidateCert"};
	private static final String WBXML = "application/vnd.ms-sync.wbxml";
	private static final String[] AUDIENCES = {"AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown"};
	/** Body sizes of the 2.5 Truncation codes 0-8 (9 = everything). */
	private static final int[] TRUNCATION = {0, 512, 1024, 2048, 5120, 10240, 20480, 51200, 102400};

	public final Mailbox mailbox;
	/** The policy handed out by Provision, by EASProvisionDoc setting name; the 2.5 XML form is derived from it. */
	public final Map<String, String> policy = new LinkedHashMap<>();
	private final String user, password;
	private final Random random = new Random();
	private HttpServer server;
	private ExecutorService pool;
	private volatile String versions = "2.0,2.5,12.0,12.1";
	private volatile boolean policyEnabled = true, wipePending, wipeAcknowledged, stopped;
	private volatile int pingLimitSeconds = 60;
	private String policyKey, tempKey;

	/** Ends a request with a bare HTTP status. */
	private static final class HttpStatus extends RuntimeException
	{
		final int code;

		HttpStatus(int code)
		{
			super("HTTP " + code, null, false, false);
			this.code = code;
		}
	}

	/** Command, protocol, policy key and parameters of a request's query. */
	private static final class Query
	{
		String cmd = "", policyKey;
		boolean v12;
		final Map<String, String> plain = new HashMap<>();
		final Map<Integer, byte[]> binary = new HashMap<>();

		/** A parameter by its 2.5 name or its 12.1 tag. */
		String get(String name, int tag)
		{
			byte[] b = binary.get(tag);
			return !v12 ? plain.get(name) : b == null ? null : new String(b, StandardCharsets.UTF_8);
		}
	}

	public ActiveSyncStub()
	{
		this("user", "password", "user@example.com");
	}

	public ActiveSyncStub(String user, String password, String email)
	{
		this.user = user;
		this.password = password;
		mailbox = new Mailbox(email);
		for (String kv : ("DevicePasswordEnabled=0 AlphanumericDevicePasswordRequired=0 PasswordRecoveryEnabled=0"
				+ " RequireStorageCardEncryption=0 AttachmentsEnabled=1 MinDevicePasswordLength=4"
				+ " MaxInactivityTimeDeviceLock=900 MaxDevicePasswordFailedAttempts=8 AllowSimpleDevicePassword=1"
				+ " DevicePasswordExpiration=0 DevicePasswordHistory=0 AllowStorageCard=1 AllowCamera=1"
				+ " RequireDeviceEncryption=0 AllowUnsignedApplications=1 AllowUnsignedInstallationPackages=1"
				+ " MinDevicePasswordComplexCharacters=1 AllowWiFi=1 AllowTextMessaging=1 AllowPOPIMAPEmail=1"
				+ " AllowIrDA=1 RequireManualSyncWhenRoaming=0 AllowDesktopSync=1 MaxCalendarAgeFilter=0 AllowHTMLEmail=1"
				+ " MaxEmailAgeFilter=0 MaxEmailBodyTruncationSize=-1 MaxEmailHTMLBodyTruncationSize=-1"
				+ " RequireSignedSMIMEMessages=0 RequireEncryptedSMIMEMessages=0 AllowSMIMESoftCerts=1 AllowBrowser=1"
				+ " AllowConsumerEmail=1 AllowRemoteDesktop=1 AllowInternetSharing=1").split(" "))
			policy.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
	}

	public ActiveSyncStub start() throws IOException
	{
		return start(0);
	}

	/** Listens on 127.0.0.1 at the port, or at a free one for 0. */
	public synchronized ActiveSyncStub start(int port) throws IOException
	{
		// Serves plain HTTP only, with no TLS, whereas an Exchange server can also be reached over
		// HTTPS.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/Microsoft-Server-ActiveSync", this::handle);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		return this;
	}

	public synchronized void stop()
	{
		stopped = true;
		wakePings();
		server.stop(0);
		pool.shutdownNow();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The server name an account is given: "127.0.0.1:PORT". */
	public String getServerName()
	{
		return "127.0.0.1:" + getPort();
	}

	/** The MS-ASProtocolVersions header, e.g. "2.0,2.5" for a 2.5-only server; other versions get HTTP 400. */
	public void setProtocolVersions(String versions)
	{
		this.versions = versions;
	}

	/** Without a policy, Provision answers "no policy for this client" and no policy key is required. */
	public void setPolicyEnabled(boolean enabled)
	{
		policyEnabled = enabled;
	}

	public synchronized String getPolicyKey()
	{
		return policyKey;
	}

	/** The longest a Ping is held before it reports an expired heartbeat (default 60 s). */
	public void setPingLimitSeconds(int seconds)
	{
		pingLimitSeconds = seconds;
	}

	/** Every further command gets HTTP 449 until the client provisions, receives RemoteWipe and acknowledges it. */
	public void requestRemoteWipe()
	{
		wipeAcknowledged = false;
		wipePending = true;
		wakePings();
	}

	public boolean isWipeAcknowledged()
	{
		return wipeAcknowledged;
	}

	private void wakePings()
	{
		synchronized (mailbox)
		{
			mailbox.notifyAll();
		}
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!authorized(ex.getRequestHeaders().getFirst("Authorization")))
			{
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ActiveSync\"");
				throw new HttpStatus(401);
			}
			if (ex.getRequestMethod().equalsIgnoreCase("OPTIONS"))
			{
				Headers h = ex.getResponseHeaders();
				h.set("MS-ASProtocolVersions", versions);
				h.set("MS-ASProtocolCommands", "Sync,SendMail,SmartForward,SmartReply,GetAttachment,FolderSync,"
						+ "MoveItems,GetItemEstimate,MeetingResponse,Search,Settings,Ping,Provision");
				h.set("MS-Server-ActiveSync", "8.1");
				h.set("Allow", "OPTIONS,POST");
				send(ex, 200, null, null);
				return;
			}
			if (!ex.getRequestMethod().equalsIgnoreCase("POST"))
				throw new HttpStatus(405);
			Query q = query(ex);
			// Only 2.5 and 12.1 are checked here. A 2.0 request is handled as 2.5, and any
			// MS-ASProtocolVersion starting with "12" (12.0 included) is handled as 12.1. Exchange
			// answers each protocol version in that version's own form.
			if (!Arrays.asList(versions.split(",")).contains(q.v12 ? "12.1" : "2.5"))
				throw new HttpStatus(400);
			Wbxml.Node req = null;
			if (q.cmd.isEmpty() && body.length > 0)		// 2.5 has no query name for GetItemEstimate
				q.cmd = (req = Wbxml.decode(body)).name;
			if (!q.cmd.equals("Provision") && !policyOk(q.policyKey))
				throw new HttpStatus(449);
			if (q.cmd.equals("SendMail") || q.cmd.equals("SmartReply") || q.cmd.equals("SmartForward"))
			{
				sendMail(q, body);
				send(ex, 200, null, null);
				return;
			}
			if (q.cmd.equals("GetAttachment"))
			{
				Mailbox.Attachment a = mailbox.attachment(q.get("AttachmentName", 0));
				if (a == null)
					throw new HttpStatus(500);
				send(ex, 200, "application/octet-stream", a.data);
				return;
			}
			if (req == null)
				req = Wbxml.decode(body);
			byte[] res;
			switch (q.cmd)
			{
				case "Provision": res = provision(req); break;
				case "FolderSync": res = folderSync(req); break;
				case "Sync": res = sync(req, q.v12); break;
				case "GetItemEstimate": res = estimate(req); break;
				case "Ping": res = ping(req); break;
				case "MoveItems": res = moveItems(req); break;
				case "MeetingResponse": res = meetingResponse(req); break;
				case "Search": res = search(req); break;
				case "Settings": res = settings(req); break;
				default: throw new HttpStatus(501);
			}
			send(ex, 200, WBXML, res);
		}
		catch (HttpStatus s)
		{
			send(ex, s.code, null, null);
		}
		catch (Exception e)
		{
			System.err.println("ActiveSyncStub: " + ex.getRequestURI() + ": " + e);
			try
			{
				send(ex, e instanceof IOException ? 400 : 500, null, null);
			}
			catch (IOException ignored)
			{
			}
		}
		finally
		{
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0)
			ex.getResponseBody().write(body);
	}

	/** Basic "[domain\]user:password"; the user may also be given as the mailbox address. */
	private boolean authorized(String header)
	{
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		String s;
		try
		{
			s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		int c = s.indexOf(':');
		String u = c < 0 ? "" : s.substring(s.lastIndexOf('\\', c) + 1, c);
		return c >= 0 && (u.equalsIgnoreCase(user) || u.equalsIgnoreCase(mailbox.email)) && s.substring(c + 1).equals(password);
	}

	/**
	 * 2.5: "User=..&Cmd=..&DeviceId=..&DeviceType=..[&more]" with the MS-ASProtocolVersion and
	 * X-MS-PolicyKey headers. 12.1: Base64 of version, command, locale, device id, policy key
	 * (uint32 little-endian), device type, then {tag, length, value} parameters.
	 */
	private static Query query(HttpExchange ex)
	{
		Query q = new Query();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null || raw.isEmpty())
			throw new HttpStatus(400);
		if (raw.contains("Cmd=") || raw.contains("DeviceId="))
		{
			for (String kv : raw.split("&"))
				if (kv.indexOf('=') > 0)
					q.plain.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
			q.cmd = q.plain.getOrDefault("Cmd", "");
			String v = ex.getRequestHeaders().getFirst("MS-ASProtocolVersion");
			q.v12 = v != null && v.startsWith("12");
			q.policyKey = ex.getRequestHeaders().getFirst("X-MS-PolicyKey");
			return q;
		}
		byte[] b = Base64.getDecoder().decode(raw.contains("%") ? URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8) : raw);
		q.v12 = (b[0] & 0xFF) >= 120;
		q.cmd = b[1] >= 0 && b[1] < COMMANDS.length ? COMMANDS[b[1]] : "?";
		int i = 4;
		i += 1 + (b[i] & 0xFF);			// device id
		int n = b[i++] & 0xFF;
		if (n == 4)
			q.policyKey = String.valueOf((b[i] & 0xFFL) | (b[i + 1] & 0xFFL) << 8 | (b[i + 2] & 0xFFL) << 16 | (b[i + 3] & 0xFFL) << 24);
		i += n;
		i += 1 + (b[i] & 0xFF);			// device type
		while (i + 1 < b.length)
		{
			int tag = b[i++] & 0xFF;
			n = b[i++] & 0xFF;
			q.binary.put(tag, Arrays.copyOfRange(b, i, i + n));
			i += n;
		}
		return q;
	}

	private synchronized boolean policyOk(String key)
	{
		return !policyEnabled || (!wipePending && policyKey != null && policyKey.equals(key));
	}

	/**
	 * Download (Policy without key): a temporary key, the policy in the requested form and, when
	 * asked for, RemoteWipe. Acknowledgement (Policy with that key and Status 1): the final key.
	 * RemoteWipe/Status 1 acknowledges a wipe.
	 */
	private synchronized byte[] provision(Wbxml.Node req)
	{
		Wbxml.Writer w = new Wbxml.Writer().page(Wbxml.PROVISION).open("Provision");
		Wbxml.Node wipe = req.child("RemoteWipe"), pols = req.child("Policies");
		Wbxml.Node pol = pols == null ? null : pols.child("Policy");
		if (wipe != null)
		{
			if ("1".equals(wipe.text("Status")))
			{
				wipeAcknowledged = true;
				wipePending = false;
			}
			w.text("Status", "1");
		}
		else if (pol == null)
			w.text("Status", "2");
		else
		{
			String type = pol.text("PolicyType"), key = pol.text("PolicyKey");
			boolean xml = "MS-WAP-Provisioning-XML".equals(type);
			w.text("Status", "1").open("Policies").open("Policy").text("PolicyType", type);
			if (!xml && !"MS-EAS-Provisioning-WBXML".equals(type))
				w.text("Status", "3");
			else if (!policyEnabled)
				w.text("Status", "2");
			else if (key == null)
			{
				tempKey = String.valueOf(1 + random.nextInt(Integer.MAX_VALUE - 1));
				w.text("Status", "1").text("PolicyKey", tempKey);
				if (xml)
					w.text("Data", wapProvisioningDoc());
				else
				{
					w.open("Data").open("EASProvisionDoc");
					for (Map.Entry<String, String> e : policy.entrySet())
						if (Wbxml.token(Wbxml.PROVISION, e.getKey()) > 0)
							w.text(e.getKey(), e.getValue());
					w.close().close();
				}
			}
			else if (key.equals(tempKey) && "1".equals(pol.text("Status")))
			{
				policyKey = String.valueOf(1 + random.nextInt(Integer.MAX_VALUE - 1));
				tempKey = null;
				w.text("Status", "1").text("PolicyKey", policyKey);
			}
			else
				w.text("Status", "5");
			w.close().close();
			if (wipePending && key == null)
				w.empty("RemoteWipe");
		}
		return w.close().bytes();
	}

	/** The policy as the 2.5 "MS-WAP-Provisioning-XML" document. */
	private String wapProvisioningDoc()
	{
		String lassd = "HKLM\\Comm\\Security\\Policy\\LASSD";
		int lock = Integer.parseInt(policy.getOrDefault("MaxInactivityTimeDeviceLock", "0"));
		return "<wap-provisioningdoc><characteristic type=\"SecurityPolicy\">"
				+ parm("4131", "1".equals(policy.get("DevicePasswordEnabled")) ? "0" : "1")
				+ "</characteristic><characteristic type=\"Registry\">"
				+ "<characteristic type=\"" + lassd + "\\AE\\{50C13377-C66D-400C-889E-C316FC4AB374}\">"
				+ parm("AEFrequencyType", lock > 0 ? "1" : "0") + parm("AEFrequencyValue", String.valueOf(lock / 60))
				+ "</characteristic><characteristic type=\"" + lassd + "\">"
				+ parm("DeviceWipeThreshold", policy.getOrDefault("MaxDevicePasswordFailedAttempts", "-1"))
				+ "</characteristic><characteristic type=\"" + lassd + "\\LAP\\lap_pw\">"
				+ parm("MinimumPasswordLength", policy.getOrDefault("MinDevicePasswordLength", "1"))
				+ parm("PasswordComplexity", "1".equals(policy.get("AlphanumericDevicePasswordRequired")) ? "0" : "2")
				+ "</characteristic></characteristic></wap-provisioningdoc>";
	}

	private static String parm(String name, String value)
	{
		return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	/** Key 0 sends the whole hierarchy, the current key the folders added since. */
	private byte[] folderSync(Wbxml.Node req)
	{
		String key = req.text("SyncKey");
		Wbxml.Writer w = new Wbxml.Writer().page(Wbxml.FOLDERS).open("FolderSync");
		synchronized (mailbox)
		{
			if (!"0".equals(key) && !Objects.equals(key, mailbox.folderSyncKey))
				return w.text("Status", "9").close().bytes();
			int since = "0".equals(key) ? 0 : mailbox.hierarchySynced;
			List<Mailbox.Folder> added = new ArrayList<>();
			for (Mailbox.Folder f : mailbox.folders.values())
				if (f.created > since)
					added.add(f);
			mailbox.folderSyncKey = String.valueOf(++mailbox.folderKeys);
			mailbox.hierarchySynced = mailbox.hierarchyVersion;
			w.text("Status", "1").text("SyncKey", mailbox.folderSyncKey).open("Changes").text("Count", String.valueOf(added.size()));
			// Only folders created since the last FolderSync are reported, each as an Add.
			// ActiveSync FolderSync also carries Update and Delete changes, which this stub never
			// sends.
			for (Mailbox.Folder f : added)
				w.open("Add").text("ServerId", f.id).text("ParentId", f.parentId).text("DisplayName", f.name)
						.text("Type", String.valueOf(f.type)).close();
			return w.close().close().bytes();
		}
	}

	private byte[] sync(Wbxml.Node req, boolean v12)
	{
		Wbxml.Writer w = new Wbxml.Writer().page(Wbxml.AIRSYNC).open("Sync");
		Wbxml.Node cols = req.child("Collections");
		if (cols == null)
			return w.text("Status", "4").close().bytes();
		w.open("Collections");
		synchronized (mailbox)
		{
			for (Wbxml.Node c : cols.all("Collection"))
			{
				String key = c.text("SyncKey"), id = c.text("CollectionId");
				Mailbox.Folder f = id == null ? null : mailbox.folders.get(id);
				w.page(Wbxml.AIRSYNC).open("Collection");
				if (f != null && !v12)
					w.text("Class", f.itemClass());
				if (f == null || key == null)
					w.text("SyncKey", key).text("CollectionId", id).text("Status", "8").close();
				else if (key.equals("0"))
					w.text("SyncKey", mailbox.resetSync(f)).text("CollectionId", id).text("Status", "1").close();
				else if (!key.equals(f.syncKey))
					w.text("SyncKey", "0").text("CollectionId", id).text("Status", "3").close();
				else
					syncCollection(w, c, f, v12);
			}
		}
		return w.close().close().bytes();
	}

	/** Applies the client's Add/Change/Delete, then sends up to WindowSize server changes. */
	private void syncCollection(Wbxml.Writer w, Wbxml.Node c, Mailbox.Folder f, boolean v12)
	{
		Wbxml.Node opt = c.child("Options"), cmds = c.child("Commands");
		f.filter = opt == null || opt.text("FilterType") == null ? 0 : Integer.parseInt(opt.text("FilterType"));
		int window = c.text("WindowSize") == null ? 100 : Integer.parseInt(c.text("WindowSize"));
		int limit = truncation(opt);
		List<String[]> responses = new ArrayList<>();
		for (Wbxml.Node k : cmds == null ? new ArrayList<Wbxml.Node>() : cmds.kids)
		{
			String sid = k.text("ServerId");
			Mailbox.Item it = sid == null ? null : f.items.get(sid);
			if (k.name.equals("Add"))
			{
				it = mailbox.addItem(f.id, new HashMap<>());
				mailbox.apply(it, k.child("ApplicationData"));
				f.known.put(it.serverId, it.version);
				responses.add(new String[] {"Add", k.text("ClientId"), it.serverId, "1"});
			}
			else if (it == null)
				responses.add(new String[] {k.name, null, sid, "8"});
			else if (k.name.equals("Change"))
			{
				mailbox.apply(it, k.child("ApplicationData"));
				f.known.put(sid, it.version);
			}
			else if (k.name.equals("Delete"))
			{
				Mailbox.Folder trash = mailbox.folderOfType(Mailbox.DELETED_ITEMS);
				if (f.itemClass().equals("Email") && f != trash && !"0".equals(c.text("DeletesAsMoves")))
					mailbox.move(it, trash);
				else
					mailbox.delete(it);
				f.known.remove(sid);
			}
		}
		List<Object[]> pending = mailbox.pending(f);
		w.text("SyncKey", mailbox.nextSyncKey(f)).text("CollectionId", f.id).text("Status", "1");
		if (pending.size() > window)
			w.empty("MoreAvailable");
		if (!pending.isEmpty() && window > 0)
		{
			w.open("Commands");
			for (Object[] p : pending.subList(0, Math.min(window, pending.size())))
			{
				if (p[0].equals("Delete"))
				{
					w.page(Wbxml.AIRSYNC).open("Delete").text("ServerId", (String) p[1]).close();
					f.known.remove(p[1]);
					continue;
				}
				Mailbox.Item it = (Mailbox.Item) p[1];
				w.page(Wbxml.AIRSYNC).open((String) p[0]).text("ServerId", it.serverId);
				writeItem(w, it, v12, limit);
				w.close();
				f.known.put(it.serverId, it.version);
			}
			w.close();
		}
		if (!responses.isEmpty())
		{
			w.page(Wbxml.AIRSYNC).open("Responses");
			for (String[] r : responses)
				w.open(r[0]).text("ClientId", r[1]).text("ServerId", r[2]).text("Status", r[3]).close();
			w.close();
		}
		w.close();
	}

	/** The body size limit the Options ask for, -1 for none. */
	private static int truncation(Wbxml.Node opt)
	{
		Wbxml.Node pref = opt == null ? null : opt.child("BodyPreference");
		if (pref != null)
			return pref.text("TruncationSize") == null ? -1 : Integer.parseInt(pref.text("TruncationSize"));
		String t = opt == null ? null : opt.text("Truncation");
		int i = t == null ? 9 : Integer.parseInt(t);
		return i >= 0 && i < TRUNCATION.length ? TRUNCATION[i] : -1;
	}

	/** Calendar fields go out time zone first, start time and organizer name early, reminder last. */
	private static int rank(String field)
	{
		switch (field)
		{
			case "TimeZone": return 0;
			case "StartTime": case "OrganizerName": return 1;
			case "Reminder": return 3;
			default: return 2;
		}
	}

	/** ApplicationData of an item; the body is AirSyncBase for 12.1 and the class's own Body for 2.5. */
	private void writeItem(Wbxml.Writer w, Mailbox.Item it, boolean v12, int limit)
	{
		int page = it.folder.page();
		w.page(Wbxml.AIRSYNC).open("ApplicationData").page(page);
		if (page == Wbxml.CALENDAR && !it.fields.containsKey("TimeZone"))
			w.text("TimeZone", Mailbox.UTC_TIMEZONE);
		List<String> keys = new ArrayList<>(it.fields.keySet());
		keys.sort(Comparator.comparingInt(ActiveSyncStub::rank));
		for (String k : keys)
			if (!k.startsWith("Body") && Wbxml.token(page, k) > 0)
				w.text(k, it.get(k));
		String uid = it.get("meeting.UID");
		if (page == Wbxml.EMAIL && uid != null)
			w.open("MeetingRequest").text("AllDayEvent", "0").text("StartTime", it.get("meeting.StartTime"))
					.text("EndTime", it.get("meeting.EndTime")).text("InstanceType", "0")
					.text("Location", it.get("meeting.Location")).text("Organizer", it.get("meeting.Organizer"))
					.text("GlobalObjId", Base64.getEncoder().encodeToString(uid.getBytes(StandardCharsets.UTF_8))).close();
		if (page == Wbxml.CALENDAR && it.get("Recurrence.Type") != null)
		{
			w.open("Recurrence");
			for (String k : new String[] {"Type", "Occurrences", "Interval", "WeekOfMonth", "DayOfWeek", "MonthOfYear", "Until", "DayOfMonth"})
				w.text(k, it.get("Recurrence." + k));
			w.close();
		}
		if (page == Wbxml.CALENDAR && !it.attendees.isEmpty())
		{
			w.open("Attendees");
			for (String[] a : it.attendees)
			{
				w.open("Attendee").text("Email", a[0]).text("Name", a[1]);
				if (v12)
					w.text("AttendeeType", "2".equals(a[2]) || "3".equals(a[2]) ? a[2] : "1");
				w.close();
			}
			w.close();
		}
		if (!it.attachments.isEmpty())
		{
			w.page(v12 ? Wbxml.BASE : Wbxml.EMAIL).open("Attachments");
			for (Mailbox.Attachment a : it.attachments)
				if (v12)
					w.open("Attachment").text("DisplayName", a.fileName).text("FileReference", a.name).text("Method", "1")
							.text("EstimatedDataSize", String.valueOf(a.data.length)).close();
				else
					w.open("Attachment").text("AttMethod", "1").text("AttSize", String.valueOf(a.data.length))
							.text("DisplayName", a.fileName).text("AttName", a.name).close();
			w.close();
		}
		String body = it.get("Body");
		if (body != null)
		{
			boolean cut = limit >= 0 && body.length() > limit;
			String text = cut ? body.substring(0, limit) : body;
			if (v12)
				w.page(Wbxml.BASE).open("Body").text("Type", it.fields.getOrDefault("BodyType", "1"))
						.text("EstimatedDataSize", String.valueOf(body.length())).text("Truncated", cut ? "1" : "0")
						.text("Data", text).close();
			else
				w.page(page).text("Body", text).text("BodyTruncated", cut ? "1" : "0");
		}
		w.page(Wbxml.AIRSYNC).close();
	}

	private byte[] estimate(Wbxml.Node req)
	{
		Wbxml.Writer w = new Wbxml.Writer().page(Wbxml.ESTIMATE).open("GetItemEstimate");
		Wbxml.Node cols = req.child("Collections");
		synchronized (mailbox)
		{
			for (Wbxml.Node c : cols == null ? new ArrayList<Wbxml.Node>() : cols.all("Collection"))
			{
				String id = c.text("CollectionId");
				Mailbox.Folder f = id == null ? null : mailbox.folders.get(id);
				String status = f == null ? "2" : f.known == null ? "3" : !f.syncKey.equals(c.text("SyncKey")) ? "4" : "1";
				w.page(Wbxml.ESTIMATE).open("Response").text("Status", status).open("Collection");
				if (f != null)
					w.text("Class", f.itemClass());
				w.text("CollectionId", id);
				if (status.equals("1"))
					w.text("Estimate", String.valueOf(mailbox.pending(f).size()));
				w.close().close();
			}
		}
		return w.close().bytes();
	}

	/**
	 * Holds the request until a watched folder has changes for the client (Status 2), the folder
	 * hierarchy changes (7) or the heartbeat, capped at the ping limit, runs out (1).
	 */
	private byte[] ping(Wbxml.Node req) throws InterruptedException
	{
		Wbxml.Writer w = new Wbxml.Writer().page(Wbxml.PING).open("Ping");
		String hb = req.text("HeartbeatInterval");
		int beat = hb == null ? 480 : Integer.parseInt(hb);
		Wbxml.Node folders = req.child("Folders");
		if (beat < 60 || beat > 3540)
			return w.text("Status", "5").text("HeartbeatInterval", beat < 60 ? "60" : "3540").close().bytes();
		if (folders == null || folders.kids.isEmpty())
			return w.text("Status", "3").close().bytes();
		// The wait lasts at most the ping limit (60 s by default), not the full heartbeat the
		// client asked for as an Exchange server would hold it. Example: heartbeat 480 with the
		// default limit returns Status 1 after 60 s. stop() also ends every waiting Ping early
		// with Status 1.
		long end = System.currentTimeMillis() + Math.min(beat, pingLimitSeconds) * 1000L;
		synchronized (mailbox)
		{
			List<Mailbox.Folder> watched = new ArrayList<>();
			for (Wbxml.Node n : folders.all("Folder"))
				watched.add(mailbox.folders.get(n.text("Id")));
			while (true)
			{
				if (wipePending)
					throw new HttpStatus(449);
				if (watched.contains(null) || mailbox.hierarchySynced != mailbox.hierarchyVersion)
					return w.text("Status", "7").close().bytes();
				List<String> changed = new ArrayList<>();
				for (Mailbox.Folder f : watched)
					if (mailbox.changed(f))
						changed.add(f.id);
				if (!changed.isEmpty())
				{
					w.text("Status", "2").open("Folders");
					for (String id : changed)
						w.text("Folder", id);
					return w.close().close().bytes();
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0 || stopped)
					return w.text("Status", "1").close().bytes();
				mailbox.wait(left);
			}
		}
	}

	/**
	 * Files the MIME mail in Sent Items (SaveInSent) and in the Inbox when the user is among its
	 * recipients. SmartReply/SmartForward add the original's body, SmartForward its attachments.
	 */
	private void sendMail(Query q, byte[] body)
	{
		Mime m = Mime.parse(body);
		String text = m.text != null ? m.text : m.html != null ? m.html : "";
		String importance = String.valueOf(m.header("importance")).toLowerCase();
		boolean save = q.v12 ? q.binary.containsKey(7) && (q.binary.get(7)[0] & 1) != 0 : "T".equalsIgnoreCase(q.plain.get("SaveInSent"));
		String recipients = (m.header("to") + "," + m.header("cc") + "," + m.header("bcc")).toLowerCase();
		synchronized (mailbox)
		{
			Mailbox.Item orig = q.cmd.equals("SendMail") ? null : mailbox.item(q.get("CollectionId", 1), q.get("ItemId", 3));
			if (orig != null && orig.get("Body") != null)
				text += "\r\n\r\n-----Original Message-----\r\n" + orig.get("Body");
			List<Mailbox.Folder> targets = new ArrayList<>();
			if (save)
				targets.add(mailbox.folderOfType(Mailbox.SENT_ITEMS));
			// Only this one mailbox exists. A mail to anyone else is stored, at most, in Sent
			// Items and reaches no other mailbox, unlike Exchange, which delivers it.
			if (recipients.contains(mailbox.email.toLowerCase()))
				targets.add(mailbox.folderOfType(Mailbox.INBOX));
			for (Mailbox.Folder f : targets)
			{
				Mailbox.Item it = mailbox.addMail(f.id, m.header("from") == null ? mailbox.email : m.header("from"),
						Objects.toString(m.header("to"), ""), Objects.toString(m.header("subject"), ""), text);
				if (m.header("cc") != null)
					it.fields.put("Cc", m.header("cc"));
				it.fields.put("Importance", importance.equals("high") ? "2" : importance.equals("low") ? "0" : "1");
				it.fields.put("Read", f.type == Mailbox.SENT_ITEMS ? "1" : "0");
				it.fields.put("BodyType", m.text == null && m.html != null ? "2" : "1");
				if ("REQUEST".equalsIgnoreCase(m.calendarMethod))		// as Exchange files a calendar part: by its method and the attendee's answer
					it.fields.put("MessageClass", "IPM.Schedule.Meeting.Request");
				else if ("REPLY".equalsIgnoreCase(m.calendarMethod))
					it.fields.put("MessageClass", "IPM.Schedule.Meeting.Resp." + (m.calendar.contains("PARTSTAT=DECLINED") ? "Neg"
							: m.calendar.contains("PARTSTAT=TENTATIVE") ? "Tent" : "Pos"));
				for (Object[] a : m.attachments)
					mailbox.addAttachment(it, (String) a[0], (byte[]) a[1]);
				if (orig != null && q.cmd.equals("SmartForward"))
					for (Mailbox.Attachment a : orig.attachments)
						mailbox.addAttachment(it, a.fileName, a.data);
			}
		}
	}

	private byte[] moveItems(Wbxml.Node req)
	{
		Wbxml.Writer w = new Wbxml.Writer().page(Wbxml.MOVE).open("MoveItems");
		synchronized (mailbox)
		{
			for (Wbxml.Node m : req.all("Move"))
			{
				String src = m.text("SrcMsgId"), sf = m.text("SrcFldId"), df = m.text("DstFldId");
				Mailbox.Folder from = sf == null ? null : mailbox.folders.get(sf), to = df == null ? null : mailbox.folders.get(df);
				Mailbox.Item it = from == null || src == null ? null : from.items.get(src);
				String status = it == null ? "1" : to == null ? "2" : from == to ? "4" : "3";
				w.open("Response").text("SrcMsgId", src).text("Status", status);
				if (status.equals("3"))
					w.text("DstMsgId", mailbox.move(it, to).serverId);
				w.close();
			}
		}
		return w.close().bytes();
	}

	/**
	 * Accept (1) or tentative (2) books the requested meeting into the Calendar, decline (3) takes
	 * it out; the request mail goes to Deleted Items.
	 */
	private byte[] meetingResponse(Wbxml.Node req)
	{
		Wbxml.Writer w = new Wbxml.Writer().page(Wbxml.MEETING).open("MeetingResponse");
		synchronized (mailbox)
		{
			for (Wbxml.Node r : req.all("Request"))
			{
				String answer = r.text("UserResponse"), reqId = r.text("RequestId");
				Mailbox.Item mail = reqId == null ? null : mailbox.item(r.text("CollectionId"), reqId);
				String uid = mail == null ? null : mail.get("meeting.UID");
				w.open("Result").text("RequestId", reqId).text("Status", uid == null ? "2" : "1");
				if (uid != null)
				{
					Mailbox.Item event = null;
					for (Mailbox.Folder f : mailbox.folders.values())
						for (Mailbox.Item it : f.items.values())
							if (uid.equals(it.get("UID")))
								event = it;
					if ("3".equals(answer))
					{
						if (event != null)
							mailbox.delete(event);
					}
					else
					{
						if (event == null)
							event = mailbox.addEvent(mailbox.folderOfType(Mailbox.CALENDAR).id, mail.get("Subject"),
									Mailbox.parse(mail.get("meeting.StartTime")), Mailbox.parse(mail.get("meeting.EndTime")),
									mail.get("meeting.Location"));
						event.fields.put("UID", uid);
						event.fields.put("OrganizerEmail", mail.get("From"));
						event.fields.put("MeetingStatus", "3");
						mailbox.change(event, "BusyStatus", "1".equals(answer) ? "2" : "1");
						w.text("CalendarId", event.serverId);
					}
					mailbox.move(mail, mailbox.folderOfType(Mailbox.DELETED_ITEMS));
				}
				w.close();
			}
		}
		return w.close().bytes();
	}

	/** GAL search over the mailbox's contacts, or a search of the Mailbox store's mails. */
	private byte[] search(Wbxml.Node req)
	{
		Wbxml.Node store = req.child("Store");
		Wbxml.Writer w = new Wbxml.Writer().page(Wbxml.SEARCH).open("Search");
		if (store != null && "Mailbox".equalsIgnoreCase(store.text("Name")))
			return searchMailbox(w, store);
		if (store == null || !"GAL".equalsIgnoreCase(store.text("Name")))
			return w.text("Status", "2").close().bytes();
		Wbxml.Node opt = store.child("Options");
		String range = opt == null || opt.text("Range") == null ? "0-99" : opt.text("Range");
		int first = Integer.parseInt(range.substring(0, range.indexOf('-')));
		w.text("Status", "1").open("Response").open("Store").text("Status", "1");
		synchronized (mailbox)
		{
			// GAL results come from this mailbox's own contacts, not from an organisation-wide
			// address list as on Exchange.
			List<Mailbox.Item> hits = mailbox.gal(store.text("Query"));
			int last = Math.min(Integer.parseInt(range.substring(range.indexOf('-') + 1)), hits.size() - 1);
			for (int i = first; i <= last; i++)
			{
				Mailbox.Item c = hits.get(i);
				String name = (Objects.toString(c.get("FirstName"), "") + " " + Objects.toString(c.get("LastName"), "")).trim();
				String mail = c.get("Email1Address");
				w.page(Wbxml.SEARCH).open("Result").open("Properties").page(Wbxml.GAL)
						.text("DisplayName", name.isEmpty() ? c.get("FileAs") : name).text("Phone", c.get("BusinessPhoneNumber"))
						.text("Office", c.get("OfficeLocation")).text("Title", c.get("JobTitle")).text("Company", c.get("CompanyName"))
						.text("Alias", mail == null ? null : mail.replaceAll("@.*", "")).text("FirstName", c.get("FirstName"))
						.text("LastName", c.get("LastName")).text("HomePhone", c.get("HomePhoneNumber"))
						.text("MobilePhone", c.get("MobilePhoneNumber")).text("EmailAddress", mail).close().close();
			}
			w.page(Wbxml.SEARCH);
			if (last >= first)
				w.text("Range", first + "-" + last);
			w.text("Total", String.valueOf(hits.size()));
		}
		return w.close().close().close().bytes();
	}

	/**
	 * Mailbox search: the mails of the queried collection (and of the folders below it with
	 * DeepTraversal) whose subject or body holds the FreeText, ignoring case, and that were
	 * received after the GreaterThan value when there is one; newest first.
	 */
	private byte[] searchMailbox(Wbxml.Writer w, Wbxml.Node store)
	{
		Wbxml.Node and = store.child("Query") == null ? null : store.child("Query").child("And");
		Wbxml.Node opt = store.child("Options");
		w.text("Status", "1").open("Response").open("Store");
		if (and == null || and.text("FreeText") == null || and.text("CollectionId") == null)
			return w.text("Status", "2").close().close().close().bytes();
		String text = and.text("FreeText").toLowerCase();
		Wbxml.Node gt = and.child("GreaterThan");
		Date since = gt == null ? null : Mailbox.parse(gt.text("Value"));
		boolean deep = opt != null && opt.child("DeepTraversal") != null;
		String range = opt == null || opt.text("Range") == null ? "0-99" : opt.text("Range");
		int first = Integer.parseInt(range.substring(0, range.indexOf('-'))), limit = truncation(opt);
		w.text("Status", "1");
		synchronized (mailbox)
		{
			List<Mailbox.Item> hits = new ArrayList<>();
			for (Mailbox.Folder f : mailbox.folders.values())
			{
				boolean in = f.id.equals(and.text("CollectionId"));
				for (Mailbox.Folder p = f; deep && !in && p != null; p = mailbox.folders.get(p.parentId))
					in = p.id.equals(and.text("CollectionId"));
				if (in && f.itemClass().equals("Email"))
					for (Mailbox.Item it : f.items.values())
						if ((Objects.toString(it.get("Subject"), "").toLowerCase().contains(text) || Objects.toString(it.get("Body"), "").toLowerCase().contains(text))
								&& (since == null || Mailbox.parse(it.get("DateReceived")) != null && Mailbox.parse(it.get("DateReceived")).after(since)))
							hits.add(it);
			}
			hits.sort(Comparator.comparing((Mailbox.Item it) -> Objects.toString(it.get("DateReceived"), "")).reversed());
			int last = Math.min(Integer.parseInt(range.substring(range.indexOf('-') + 1)), hits.size() - 1);
			for (int i = first; i <= last; i++)
			{
				Mailbox.Item it = hits.get(i);
				w.page(Wbxml.SEARCH).open("Result").page(Wbxml.AIRSYNC).text("Class", "Email").page(Wbxml.SEARCH)
						.text("LongId", "long:" + it.serverId).page(Wbxml.AIRSYNC).text("CollectionId", it.folder.id)
						.page(Wbxml.SEARCH).open("Properties").page(Wbxml.EMAIL);
				for (Map.Entry<String, String> e : it.fields.entrySet())
					if (!e.getKey().startsWith("Body") && Wbxml.token(Wbxml.EMAIL, e.getKey()) > 0)
						w.text(e.getKey(), e.getValue());
				String body = Objects.toString(it.get("Body"), "");
				w.page(Wbxml.BASE).open("Body").text("Type", it.fields.getOrDefault("BodyType", "1"))
						.text("Data", limit >= 0 && body.length() > limit ? body.substring(0, limit) : body).close().close().close();
			}
			w.page(Wbxml.SEARCH);
			if (last >= first)
				w.text("Range", first + "-" + last);
			w.text("Total", String.valueOf(hits.size()));
		}
		return w.close().close().close().bytes();
	}

	/** Oof Get and Set over the mailbox's out-of-office settings. */
	private byte[] settings(Wbxml.Node req)
	{
		Wbxml.Writer w = new Wbxml.Writer().page(Wbxml.SETTINGS).open("Settings").text("Status", "1");
		Wbxml.Node oof = req.child("Oof");
		if (oof != null)
			synchronized (mailbox)
			{
				Map<String, String> o = mailbox.oof;
				Wbxml.Node set = oof.child("Set");
				w.open("Oof").text("Status", "1");
				if (set != null)
				{
					for (String k : new String[] {"OofState", "StartTime", "EndTime"})
						if (set.text(k) != null)
							o.put(k, set.text(k));
					for (Wbxml.Node m : set.all("OofMessage"))
						for (String a : AUDIENCES)
							if (m.child(a) != null)
								for (String k : new String[] {"Enabled", "ReplyMessage", "BodyType"})
									if (m.text(k) != null)
										o.put(a + "." + k, m.text(k));
				}
				else if (oof.child("Get") != null)
				{
					String state = o.getOrDefault("OofState", "0");
					w.open("Get").text("OofState", state);
					if (state.equals("2"))
						w.text("StartTime", o.get("StartTime")).text("EndTime", o.get("EndTime"));
					for (String a : AUDIENCES)
					{
						w.open("OofMessage").empty(a).text("Enabled", o.getOrDefault(a + ".Enabled", "0"));
						if (o.get(a + ".ReplyMessage") != null)
							w.text("ReplyMessage", o.get(a + ".ReplyMessage")).text("BodyType", o.getOrDefault(a + ".BodyType", "HTML"));
						w.close();
					}
					w.close();
				}
				w.close();
			}
		return w.close().bytes();
	}

	/** Starts a stand-in with a few sample items: [port [user password [email]]]; prints the port. */
	public static void main(String[] args) throws IOException
	{
		ActiveSyncStub stub = args.length >= 3
				? new ActiveSyncStub(args[1], args[2], args.length > 3 ? args[3] : args[1] + "@example.com")
				: new ActiveSyncStub();
		Mailbox m = stub.mailbox;
		long now = System.currentTimeMillis();
		m.addMail("Inbox", "Sample Sender <sender@example.com>", m.email, "Welcome", "A first mail from the ActiveSync stand-in.");
		m.addEvent("Calendar", "Team meeting", new Date(now + 3600000L), new Date(now + 7200000L), "Room 1");
		m.addContact("Contacts", "Ada", "Lovelace", "ada@example.com");
		m.addTask("Tasks", "Write report", new Date(now + 86400000L));
		stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(stub.getPort());
		System.err.println("ActiveSync stand-in on " + stub.getServerName() + " for user \"" + stub.user + "\", password \""
				+ stub.password + "\", mailbox " + m.email);
	}
}
