/*
 * Serves HTTP, or HTTPS through startHttps, on the loopback address, and sends every request
 * through handle. The login paths go to logon. Any other request is first signed in by
 * authenticate, which tries the session cookie, then an NTLM user remembered for the client
 * address, then Basic or an NTLM handshake. dispatch then routes it by method and query. The
 * handlers read and change the shared DavStore, most of them while holding its monitor, and build
 * multistatus XML through response, value and prop. They end a request early by throwing Failure,
 * which handle turns into a plain-text reply with that status; any other exception becomes a 400.
 */
package com.fennolix.stubs.webdav;

// Stand-in Exchange 2003 WebDAV server for tests and tries (not a product component). On
// 127.0.0.1 it answers what the client's WebDAV provider sends: the forms login
// (/exchweb/bin/auth/owaauth.dll, /owa/auth/owaauth.dll, /CookieAuth.dll) with the mailbox page
// behind it, PROPFIND, SEARCH (SQL and replication), PROPPATCH, PUT, MOVE, COPY, DELETE,
// X-MS-ENUMATTS, GET of items, attachments, the address book (?cmd=galfind) and the free/busy
// page (/public/?cmd=freebusy), and MOVE to the submission URL, which sends the mail. Users sign in by the login form (session cookie), Basic
// or NTLM. Every answer is computed from the in-memory DavStore. startHttps serves the same over
// TLS with the key and certificate the caller gives (e.g. a self-signed one made by a test).
// Start: java com.fennolix.stubs.webdav.WebDavStubServer [port [alias [password [email]]]]

import com.fennolix.stubs.webdav.DavStore.Attachment;
import com.fennolix.stubs.webdav.DavStore.Resource;
import com.fennolix.stubs.webdav.DavStore.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class WebDavStubServer
{
	private static final String[][] PREFIXES = { { "a", DavStore.DAV }, { "b", "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/" },
			{ "c", DavStore.REPL }, { "d", DavStore.MAIL }, { "e", DavStore.CAL }, { "f", DavStore.CONTACTS },
			{ "g", "http://schemas.microsoft.com/exchange/" }, { "h", DavStore.HEADER }, { "i", "http://schemas.microsoft.com/mapi/" },
			{ "j", DavStore.TASK } };
	/** Properties every resource has, for a PROPFIND of all properties. */
	private static final String[] CORE = { "DAV:href", "DAV:displayname", "DAV:parentname", "DAV:isfolder", "DAV:ishidden",
			"DAV:contentclass", "DAV:getcontentlength", DavStore.REPL + "repl-uid" };
	private static final String[] LOGON = { "/exchweb/bin/auth/owaauth.dll", "/owa/auth/owaauth.dll", "/cookieauth.dll" };

	/** An answer that ends a request early: a status and a message. */
	static class Failure extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String text)
		{
			super(text);
			this.status = status;
		}
	}

	private final DavStore store;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> sessions = new ConcurrentHashMap<>();
	/** Per connection (client address): the NTLM challenge sent, or the user it signed in. */
	private final Map<String, Object> ntlm = new ConcurrentHashMap<>();
	private boolean formsAuth = true, basicAuth = true, ntlmAuth = true;
	private String domain = "FENNOLIX";
	private HttpServer server;
	private ExecutorService executor;

	public WebDavStubServer()
	{
		this(new DavStore());
	}

	public WebDavStubServer(DavStore store)
	{
		this.store = store;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		String alias = args.length > 1 ? args[1] : "jdoe";
		WebDavStubServer s = new WebDavStubServer();
		DavStore st = s.getStore();
		st.addUser(alias, args.length > 3 ? args[3] : alias + "@example.com", args.length > 2 ? args[2] : "secret", "John", "Doe");
		long now = System.currentTimeMillis(), hour = 3600000L;
		st.addMail(alias, "Inbox", "postmaster@example.com", alias + "@example.com", "Welcome", "This mailbox is kept by the WebDAV stand-in.");
		st.addEvent(alias, "Team meeting", new Date(now + hour), new Date(now + 2 * hour), "Room 1");
		st.addContact(alias, "Ann", "Smith", "ann.smith@example.com");
		st.addTask(alias, "Write the report", new Date(now), new Date(now + 24 * hour));
		s.start(port);
		System.out.println("WebDAV stand-in at http://" + s.getServerName() + DavStore.ROOT + "/" + alias
				+ " (server name " + s.getServerName() + ", password " + st.user(alias).password + ")");
	}

	/** Starts on 127.0.0.1 at port (0 picks a free one). */
	public synchronized WebDavStubServer start(int port) throws IOException
	{
		return start(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0));
	}

	/** Starts with https on 127.0.0.1 at port, showing the key and certificate the context holds. */
	public synchronized WebDavStubServer startHttps(int port, SSLContext ssl) throws IOException
	{
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return start(s);
	}

	private WebDavStubServer start(HttpServer s)
	{
		server = s;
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

	public DavStore getStore() { return store; }

	/** Whether the login form signs users in; without it the login URL is not found. */
	public void setFormsAuth(boolean on) { formsAuth = on; }

	/** Which HTTP authentication schemes are offered and taken. */
	public void setAuthSchemes(boolean basic, boolean ntlmOn)
	{
		basicAuth = basic;
		ntlmAuth = ntlmOn;
	}

	/** The domain named in NTLM challenges. */
	public void setDomain(String d) { domain = d; }

	// ------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = decode(ex.getRequestURI().getRawPath());
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = (server instanceof HttpsServer ? "https://" : "http://") + (host != null ? host : getServerName());
			if (Arrays.asList(LOGON).contains(path.toLowerCase(Locale.ROOT)))
			{
				logon(ex, body, base);
				return;
			}
			User u = authenticate(ex);
			if (u == null)
				return;
			try
			{
				dispatch(ex, u, ex.getRequestMethod().toUpperCase(Locale.ROOT), path, body, base);
			}
			catch (Failure f)
			{
				reply(ex, f.status, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
				reply(ex, 400, "text/plain", ("The request failed: " + e).getBytes(StandardCharsets.UTF_8));
			}
		}
		finally
		{
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException
	{
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(data);
		}
	}

	private static void replyXml(HttpExchange ex, int status, String xml) throws IOException
	{
		reply(ex, status, "text/xml; charset=\"utf-8\"", xml.getBytes(StandardCharsets.UTF_8));
	}

	private void dispatch(HttpExchange ex, User u, String method, String path, byte[] body, String base) throws Exception
	{
		String query = ex.getRequestURI().getRawQuery();
		if (method.equals("GET") && query != null && query.toLowerCase(Locale.ROOT).contains("cmd=galfind"))
		{
			galFind(ex, query);
			return;
		}
		if (method.equals("GET") && query != null && query.toLowerCase(Locale.ROOT).contains("cmd=freebusy"))
		{
			freeBusy(ex, query);
			return;
		}
		if (method.equals("GET") && (path.equals("/") || store.canonical(path).equalsIgnoreCase(DavStore.ROOT)))
		{
			mailboxPage(ex, u, base);
			return;
		}
		User owner = store.owner(path);
		if (owner == null)
			throw new Failure(404, "Not found: " + path);
		// Only the mailbox's owner gets through here, and any other signed-in user gets 403 for
		// that path, unlike the real server, which can grant access to other users through folder
		// permissions.
		if (owner != u)
			throw new Failure(403, "No access to " + path);
		switch (method)
		{
			case "GET": get(ex, u, path, base); break;
			case "PROPFIND": propfind(ex, path, body, base); break;
			case "SEARCH": search(ex, u, body, base); break;
			case "PROPPATCH": proppatch(ex, path, body); break;
			case "PUT": put(ex, path, body); break;
			case "MOVE": case "COPY": moveCopy(ex, u, path, method.equals("MOVE")); break;
			case "DELETE": delete(ex, path); break;
			case "X-MS-ENUMATTS": enumAttachments(ex, path, base); break;
			// MKCOL and the batch methods such as BDELETE, BMOVE, BCOPY and BPROPPATCH fall
			// through to this 405, while the real server supports them.
			default: throw new Failure(405, method + " is not supported");
		}
	}

	// ------------------------------------------------------------ sign-in

	private void logon(HttpExchange ex, byte[] body, String base) throws IOException
	{
		if (!formsAuth)
		{
			reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
		User u = store.user(withoutDomain(form.get("username")));
		if (ex.getRequestMethod().equalsIgnoreCase("POST") && u != null && u.password.equals(form.get("password")))
		{
			String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			sessions.put(id, u);
			ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; path=/");
			ex.getResponseHeaders().add("Set-Cookie", "cadata=" + Long.toHexString(random.nextLong()) + "; path=/");
			String dest = form.get("destination");
			ex.getResponseHeaders().set("Location", dest != null && !dest.isEmpty() ? dest : base + DavStore.ROOT + "/");
			reply(ex, 302, null, new byte[0]);
			return;
		}
		String page = "<html><head><title>Log On</title></head><body>"
				+ (u == null && form.isEmpty() ? "" : "<p>You could not be logged on.</p>")
				+ "<form method=\"POST\"><input name=\"username\"><input name=\"password\" type=\"password\">"
				+ "<input type=\"submit\" name=\"SubmitCreds\" value=\"Log On\"></form></body></html>";
		reply(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	/** The signed-in user, or null after a 401 answer has been sent. */
	private User authenticate(HttpExchange ex) throws IOException
	{
		String conn = ex.getRemoteAddress().toString();
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (formsAuth && cookies != null)
		{
			Matcher m = Pattern.compile("sessionid=([0-9a-f]+)").matcher(cookies);
			if (m.find() && sessions.containsKey(m.group(1)))
				return sessions.get(m.group(1));
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null && ntlm.get(conn) instanceof User)
			return (User) ntlm.get(conn);
		try
		{
			if (auth != null && basicAuth && auth.regionMatches(true, 0, "Basic ", 0, 6))
			{
				String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = pair.indexOf(':');
				User u = colon < 0 ? null : store.user(withoutDomain(pair.substring(0, colon)));
				if (u != null && u.password.equals(pair.substring(colon + 1)))
					return u;
			}
			if (auth != null && ntlmAuth && auth.regionMatches(true, 0, "NTLM ", 0, 5))
			{
				byte[] msg = Base64.getDecoder().decode(auth.substring(5).trim());
				if (msg.length > 8 && msg[8] == 1)
				{
					byte[] challenge = new byte[8];
					random.nextBytes(challenge);
					ntlm.put(conn, challenge);
					Type2Message t2 = new Type2Message(new Type1Message(msg), challenge, domain);
					ex.getResponseHeaders().set("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(t2.toByteArray()));
					reply(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
					return null;
				}
				Object challenge = ntlm.remove(conn);
				if (msg.length > 8 && msg[8] == 3 && challenge instanceof byte[])
				{
					Type3Message t3 = new Type3Message(msg);
					User u = store.user(t3.getUser());
					if (u != null && ntlmValid(t3, (byte[]) challenge, u.password))
					{
						ntlm.put(conn, u);
						return u;
					}
				}
			}
		}
		catch (Exception e)
		{
			// a malformed header is a failed sign-in
		}
		if (ntlmAuth)
			ex.getResponseHeaders().add("WWW-Authenticate", "NTLM");
		if (basicAuth)
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + domain + "\"");
		reply(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
		return null;
	}

	/** Checks an NTLM (24 bytes) or NTLMv2 response against the user's password. */
	private static boolean ntlmValid(Type3Message t3, byte[] challenge, String password) throws Exception
	{
		byte[] nt = t3.getNTResponse();
		if (nt == null || nt.length < 24)
			return false;
		if (nt.length == 24)
			return Arrays.equals(nt, NtlmPasswordAuthentication.getNTLMResponse(password, challenge));
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(NtlmPasswordAuthentication.nTOWFv2(t3.getDomain(), t3.getUser(), password), "HmacMD5"));
		mac.update(challenge);
		mac.update(nt, 16, nt.length - 16);
		return Arrays.equals(Arrays.copyOf(mac.doFinal(), 16), Arrays.copyOf(nt, 16));
	}

	private static String withoutDomain(String name)
	{
		return name == null ? null : name.substring(Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/')) + 1);
	}

	private static Map<String, String> form(String s)
	{
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : s.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(pair.substring(0, eq).toLowerCase(Locale.ROOT), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** The mailbox page; its BASE names the user's mailbox URL, from which the client takes the alias. */
	private void mailboxPage(HttpExchange ex, User u, String base) throws IOException
	{
		String page = "<html><head><title>Outlook Web Access</title><BASE href=\"" + base + encodePath(u.root()) + "/\"></head>"
				+ "<body>" + esc(u.displayName) + "</body></html>";
		reply(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------ methods

	private void get(HttpExchange ex, User u, String path, String base) throws Exception
	{
		Resource r = store.get(path);
		if (r != null && r.folder)
		{
			mailboxPage(ex, u, base);
			return;
		}
		if (r != null)
		{
			reply(ex, 200, "message/rfc822", store.message(r));
			return;
		}
		Attachment a = attachment(path);
		reply(ex, 200, a.contentType, a.data);
	}

	private Attachment attachment(String path) throws Failure
	{
		int slash = path.lastIndexOf('/');
		Resource item = slash > 0 ? store.get(path.substring(0, slash)) : null;
		Attachment a = item == null || item.folder ? null : item.attachments.get(DavStore.key(path.substring(slash + 1)));
		if (a == null)
			throw new Failure(404, "Not found: " + path);
		return a;
	}

	private Resource existing(String path) throws Failure
	{
		Resource r = store.get(path);
		if (r == null)
			throw new Failure(404, "Not found: " + path);
		return r;
	}

	private void propfind(HttpExchange ex, String path, byte[] body, String base) throws Exception
	{
		List<String> names = null;
		Element prop = body.length == 0 ? null : first(parse(body).getDocumentElement(), "prop");
		if (prop != null)
		{
			names = new ArrayList<>();
			for (Element e : children(prop))
				names.add(qname(e));
		}
		String depth = ex.getRequestHeaders().getFirst("Depth");
		StringBuilder sb = new StringBuilder(multistatus());
		synchronized (store)
		{
			Resource r = existing(path);
			List<Resource> list = new ArrayList<>();
			list.add(r);
			if (r.folder && depth != null && !depth.equals("0"))
				list.addAll(store.children(r.path, depth.equalsIgnoreCase("infinity")));
			for (Resource x : list)
				sb.append(response(x, names, base, ""));
		}
		replyXml(ex, 207, sb.append("</a:multistatus>").toString());
	}

	private void search(HttpExchange ex, User u, byte[] body, String base) throws Exception
	{
		Element root = parse(body).getDocumentElement();
		Element sql = first(root, "sql");
		if (sql == null)
			throw new Failure(400, "No sql in the search request");
		DavSql q = DavSql.parse(sql.getTextContent());
		Element repl = first(root, "repl");
		long since = -1;
		if (repl != null && first(repl, "collblob") != null && !first(repl, "collblob").getTextContent().trim().isEmpty())
			since = Long.parseLong(first(repl, "collblob").getTextContent().trim(), 16);
		List<String> out = new ArrayList<>();
		StringBuilder sb = new StringBuilder(multistatus());
		synchronized (store)
		{
			if (repl != null)
				sb.append("<c:repl><c:collblob>").append(Long.toHexString(store.seq())).append("</c:collblob></c:repl>");
			for (DavSql.Scope sc : q.scopes)
			{
				String folderPath = pathOf(sc.url);
				if (store.owner(folderPath) != u)
					throw new Failure(403, "No access to " + sc.url);
				Resource f = existing(folderPath);
				for (Resource r : store.children(f.path, sc.deep))
				{
					if (!q.where.test(n -> value(r, n, base)) || r.changed <= since)
						continue;
					String change = repl == null ? "" : "<c:repl-uid>" + esc(r.uid) + "</c:repl-uid><c:changetype>"
							+ (r.created > since ? "new" : "change") + "</c:changetype>";
					out.add(response(r, q.fields, base, change));
				}
				String k = DavStore.key(f.path) + "/";
				for (DavStore.Tombstone t : store.tombstones)
				{
					String tk = DavStore.key(t.path);
					if (since >= 0 && t.seq > since && tk.startsWith(k) && (sc.deep || tk.indexOf('/', k.length()) < 0))
						out.add("<a:response><a:href>" + esc(base + encodePath(t.path)) + "</a:href><c:repl-uid>" + esc(t.uid)
								+ "</c:repl-uid><c:changetype>delete</c:changetype><a:propstat><a:status>HTTP/1.1 200 OK</a:status>"
								+ "<a:prop><a:contentclass>" + esc(t.contentclass) + "</a:contentclass></a:prop></a:propstat></a:response>");
				}
			}
		}
		int status = 207;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("rows=(\\d+)-(\\d*)").matcher(range);
		if (m != null && m.find())
		{
			int total = out.size(), from = Math.min(Integer.parseInt(m.group(1)), total);
			int to = m.group(2).isEmpty() ? total - 1 : Math.min(Integer.parseInt(m.group(2)), total - 1);
			out = out.subList(from, Math.max(from, to + 1));
			ex.getResponseHeaders().set("Content-Range", "rows " + from + "-" + to + "; total=" + total);
			status = 206;
		}
		for (String s : out)
			sb.append(s);
		replyXml(ex, status, sb.append("</a:multistatus>").toString());
	}

	private void proppatch(HttpExchange ex, String path, byte[] body) throws Exception
	{
		Element root = parse(body).getDocumentElement();
		StringBuilder props = new StringBuilder();
		String href;
		synchronized (store)
		{
			Resource r = store.get(path);
			if (r == null)
				r = store.create(newPath(path), false);
			for (Element op : children(root))
			{
				Element prop = first(op, "prop");
				boolean set = local(op).equals("set");
				for (Element e : prop == null ? new ArrayList<Element>() : children(prop))
				{
					store.set(r, qname(e), set ? e.getTextContent() : null);
					props.append(prop(qname(e), ""));
				}
			}
			if (r.get(DavStore.DAV + "contentclass") == null)
				store.set(r, DavStore.DAV + "contentclass", DavStore.CC + "message");
			href = encodePath(r.path);
		}
		replyXml(ex, 207, multistatus() + "<a:response><a:href>" + esc(href) + "</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>"
				+ props + "</a:prop></a:propstat></a:response></a:multistatus>");
	}

	/** The stored path for a new item: its folder must exist. */
	private String newPath(String path) throws Failure
	{
		int slash = path.lastIndexOf('/');
		Resource parent = slash > 0 ? store.get(path.substring(0, slash)) : null;
		if (parent == null || !parent.folder)
			throw new Failure(409, "No folder for " + path);
		return parent.path + path.substring(slash);
	}

	private void put(HttpExchange ex, String path, byte[] body) throws Exception
	{
		boolean created;
		synchronized (store)
		{
			Resource r = store.get(path);
			if (r != null && r.folder)
				throw new Failure(405, "Cannot put a folder");
			int slash = path.lastIndexOf('/');
			Resource parent = store.get(path.substring(0, slash));
			if (r == null && parent != null && !parent.folder)
			{
				// a file put below a mail is an attachment of it
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				created = !parent.attachments.containsKey(DavStore.key(path.substring(slash + 1)));
				store.addAttachment(parent, path.substring(slash + 1), type != null ? type : "application/octet-stream", body);
			}
			else
			{
				created = r == null;
				store.readMessage(r != null ? r : store.create(newPath(path), false), body);
			}
		}
		reply(ex, created ? 201 : 204, null, new byte[0]);
	}

	private void moveCopy(HttpExchange ex, User u, String path, boolean move) throws Exception
	{
		String dest = ex.getRequestHeaders().getFirst("Destination");
		if (dest == null)
			throw new Failure(400, "No Destination");
		String destPath = pathOf(dest);
		if (store.owner(destPath) != u)
			throw new Failure(403, "No access to " + dest);
		boolean overwritten;
		synchronized (store)
		{
			Resource src = existing(path);
			// Folders are refused with 403, unlike WebDAV servers that follow the standard, where
			// MOVE and COPY also act on collections.
			if (src.folder)
				throw new Failure(403, "Folders are not moved or copied here");
			String last = destPath.endsWith("/") ? destPath.substring(0, destPath.length() - 1) : destPath;
			if (last.substring(last.lastIndexOf('/') + 1).equalsIgnoreCase(DavStore.SUBMISSION))
			{
				if (!move)
					throw new Failure(403, "Mail is sent by MOVE");
				store.submit(src, u);
				overwritten = false;
			}
			else
			{
				String target = newPath(destPath);
				overwritten = store.get(target) != null;
				if (overwritten && "F".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Overwrite")))
					throw new Failure(412, "The destination exists");
				store.copy(src, target, move);
			}
		}
		reply(ex, overwritten ? 204 : 201, null, new byte[0]);
	}

	private void delete(HttpExchange ex, String path) throws Exception
	{
		synchronized (store)
		{
			Resource r = store.get(path);
			if (r != null)
			{
				store.delete(r);
			}
			else
			{
				attachment(path);
				int slash = path.lastIndexOf('/');
				Resource item = store.get(path.substring(0, slash));
				item.attachments.remove(DavStore.key(path.substring(slash + 1)));
				store.touch(item);
			}
		}
		reply(ex, 204, null, new byte[0]);
	}

	private void enumAttachments(HttpExchange ex, String path, String base) throws Exception
	{
		StringBuilder sb = new StringBuilder(multistatus());
		synchronized (store)
		{
			Resource r = existing(path);
			if (r.folder)
				throw new Failure(400, "A folder has no attachments");
			for (Attachment a : r.attachments())
				sb.append("<a:response><a:href>").append(esc(base + encodePath(r.path + "/" + a.name)))
				  .append("</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>")
				  .append(prop(DavStore.MAIL + "attachmentfilename", a.name)).append(prop(DavStore.DAV + "displayname", a.name))
				  .append(prop(DavStore.DAV + "getcontenttype", a.contentType)).append(prop(DavStore.DAV + "getcontentlength", "" + a.data.length))
				  .append("</a:prop></a:propstat></a:response>");
		}
		replyXml(ex, 207, sb.append("</a:multistatus>").toString());
	}

	/** The address book: users whose alias (an), display (dn), first (fn) or last name (ln) starts with the terms. */
	private void galFind(HttpExchange ex, String query) throws IOException
	{
		Map<String, String> q = form(query);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><response>");
		for (User u : store.users())
		{
			String[][] fields = { { "an", u.alias }, { "dn", u.displayName }, { "fn", u.firstName }, { "ln", u.lastName } };
			boolean match = true;
			for (String[] f : fields)
				if (q.containsKey(f[0]) && (f[1] == null || !f[1].toLowerCase(Locale.ROOT).startsWith(q.get(f[0]).toLowerCase(Locale.ROOT))))
					match = false;
			if (!match)
				continue;
			sb.append("<item><DN>").append(esc(u.displayName)).append("</DN><FN>").append(esc(u.firstName)).append("</FN><LN>")
			  .append(esc(u.lastName)).append("</LN><TL>").append(esc(u.title)).append("</TL><PH>").append(esc(u.phone))
			  .append("</PH><AN>").append(esc(u.alias)).append("</AN><EM>").append(esc(u.email)).append("</EM></item>");
		}
		reply(ex, 200, "text/xml; charset=utf-8", sb.append("</response>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Free/busy of each u=SMTP:address from start to end: one digit per interval, the highest of
	 * the user's events in it (0 free, 1 tentative, 2 busy or no status, 3 out of office); all 4
	 * for an address with no mailbox here.
	 */
	private void freeBusy(HttpExchange ex, String query) throws IOException
	{
		Map<String, String> q = form(query);
		long start = DavSql.date(q.get("start")).toEpochMilli(), step = Long.parseLong(q.get("interval")) * 60000L;
		char[] none = new char[(int) ((DavSql.date(q.get("end")).toEpochMilli() - start) / step)];
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><a:response xmlns:a=\"WM\"><a:recipients>");
		for (String pair : query.split("&"))
		{
			if (!pair.toLowerCase(Locale.ROOT).startsWith("u="))
				continue;
			String email = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8).replaceFirst("(?i)^smtp:", "");
			User u = store.user(email);
			char[] fb = none.clone();
			Arrays.fill(fb, u == null ? '4' : '0');
			for (Resource r : u == null ? new ArrayList<Resource>() : store.children(store.folder(u.alias, "Calendar").path, true))
			{
				if (r.get(DavStore.CAL + "dtstart") == null || r.get(DavStore.CAL + "dtend") == null)
					continue;
				long s = DavSql.date(r.get(DavStore.CAL + "dtstart")).toEpochMilli(), e = DavSql.date(r.get(DavStore.CAL + "dtend")).toEpochMilli();
				int code = Arrays.asList("FREE", "TENTATIVE", "BUSY", "OOF").indexOf(String.valueOf(r.get(DavStore.CAL + "busystatus")).toUpperCase(Locale.ROOT));
				char c = (char) ('0' + (code < 0 ? 2 : code));
				for (int i = 0; i < fb.length; i++)
					if (start + i * step < e && start + (i + 1) * step > s && c > fb[i])
						fb[i] = c;
			}
			sb.append("<a:item><a:displayname>").append(esc(u == null ? email : u.displayName)).append("</a:displayname><a:email type=\"SMTP\">")
			  .append(esc(email)).append("</a:email><a:type>1</a:type><a:fbdata>").append(fb).append("</a:fbdata></a:item>");
		}
		reply(ex, 200, "text/xml; charset=utf-8", sb.append("</a:recipients></a:response>").toString().getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------ properties and XML

	/** A property's value: computed for the WebDAV and replication ones, else as stored. */
	private String value(Resource r, String name, String base)
	{
		switch (name)
		{
			case "DAV:href": return base + encodePath(r.path);
			case "DAV:displayname": return r.get(name) != null ? r.get(name) : r.name();
			case "DAV:parentname": return base + encodePath(r.parent());
			case "DAV:isfolder": case "DAV:iscollection": return r.folder ? "1" : "0";
			case "DAV:ishidden": return "0";
			case "DAV:getcontentlength": return "" + (r.folder ? 0 : store.message(r).length);
			case DavStore.REPL + "repl-uid": return r.uid;
			case DavStore.MAIL + "hasattachment": return r.folder ? null : r.attachments.isEmpty() ? "0" : "1";
			case DavStore.MAIL + "sendmsg":
				User u = store.owner(r.path);
				return u != null && r.path.equalsIgnoreCase(u.root()) ? base + encodePath(u.root() + "/" + DavStore.SUBMISSION) : null;
			default: return r.get(name);
		}
	}

	private String response(Resource r, List<String> names, String base, String extra)
	{
		Set<String> all = new LinkedHashSet<>();
		if (names == null)
		{
			all.addAll(Arrays.asList(CORE));
			all.addAll(r.props.keySet());
		}
		else
		{
			all.addAll(names);
		}
		StringBuilder sb = new StringBuilder("<a:response><a:href>").append(esc(base + encodePath(r.path))).append("</a:href>").append(extra)
				.append("<a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>");
		for (String n : all)
		{
			String v = value(r, n, base);
			if (v != null)
				sb.append(prop(n, v));
		}
		return sb.append("</a:prop></a:propstat></a:response>").toString();
	}

	private static String multistatus()
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><a:multistatus");
		for (String[] p : PREFIXES)
			sb.append(" xmlns:").append(p[0]).append("=\"").append(p[1]).append('"');
		return sb.append('>').toString();
	}

	/** A property element; a namespace without a fixed prefix is declared on the element. */
	private static String prop(String name, String value)
	{
		int cut = Math.max(name.lastIndexOf(':'), name.lastIndexOf('/')) + 1;
		String ns = name.substring(0, cut), local = name.substring(cut), prefix = null;
		for (String[] p : PREFIXES)
			if (p[1].equals(ns))
				prefix = p[0];
		String decl = prefix == null ? " xmlns:x=\"" + esc(ns) + "\"" : "";
		String tag = (prefix == null ? "x" : prefix) + ":" + local;
		return "<" + tag + decl + ">" + esc(value) + "</" + tag + ">";
	}

	static String esc(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Request bodies are read without the namespace check of the parser, because the client
	 * sends names such as h:0x8101; namespaces are resolved from the xmlns attributes instead. */
	private static Document parse(byte[] body) throws Exception
	{
		if (body.length == 0)
			throw new Failure(400, "The request has no body");
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		db.setErrorHandler(new DefaultHandler());
		return db.parse(new ByteArrayInputStream(body));
	}

	private static String local(Element e)
	{
		String n = e.getTagName();
		return n.substring(n.indexOf(':') + 1);
	}

	/** Namespace + local name of an element, e.g. urn:schemas:httpmail:subject. */
	private static String qname(Element e)
	{
		String n = e.getTagName();
		String attr = n.contains(":") ? "xmlns:" + n.substring(0, n.indexOf(':')) : "xmlns";
		for (Node p = e; p instanceof Element; p = p.getParentNode())
			if (((Element) p).hasAttribute(attr))
				return ((Element) p).getAttribute(attr) + local(e);
		return local(e);
	}

	private static List<Element> children(Element e)
	{
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				out.add((Element) n);
		return out;
	}

	/** The first element below e (at any depth) with the local name. */
	private static Element first(Element e, String localName)
	{
		for (Element c : children(e))
		{
			if (local(c).equals(localName))
				return c;
			Element d = first(c, localName);
			if (d != null)
				return d;
		}
		return null;
	}

	// ------------------------------------------------------------ URLs

	/** The decoded path of a URL or path; %XX sequences are read as UTF-8, other text is kept. */
	static String pathOf(String url)
	{
		String s = url;
		if (s.matches("(?i)https?://.*"))
		{
			int slash = s.indexOf('/', s.indexOf("//") + 2);
			s = slash < 0 ? "/" : s.substring(slash);
		}
		int q = s.indexOf('?');
		return decode(q < 0 ? s : s.substring(0, q));
	}

	static String decode(String s)
	{
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0)
			{
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
				continue;
			}
			if (bytes.size() > 0)
			{
				sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
			}
			sb.append(c);
		}
		return sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).toString();
	}

	/** Percent-encodes what may not stand in a URL path (UTF-8). */
	static String encodePath(String path)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : path.getBytes(StandardCharsets.UTF_8))
		{
			char c = (char) (b & 0xFF);
			if (c < 128 && (Character.isLetterOrDigit(c) || "-._~/:@!$'()*,;=".indexOf(c) >= 0))
				sb.append(c);
			else
				sb.append('%').append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
