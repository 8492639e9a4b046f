// Stand-in for the app's update server (www.updates.example, which no real host answers), for tests
// and tries. The app keeps its address and asks it with https on port 443; a JVM hosts file
// (-Djdk.net.hosts.file) maps the name to 127.0.0.1, where this listens with the key and certificate
// that the build makes for that name (target/updates.p12, which the test JVM trusts). It answers
// GET /getupdates.aspx?..&APP_VERSION=N.. from its own list of versions: <update available="1" updatelink=.. updatetargetversionname=..
// updatetargetversion=.. [isbeta="1"]/> for the newest one when N is older, <update available="0"/>
// otherwise; and serves each version's package at /packages/CODE.apk, linked under the name that the
// request was addressed to. A version name ending in "b" is a beta, as the app names its own.
// By hand: java com.fennolix.stubs.updates.UpdateStubServer [port [code name package.apk]...]
// (port 443 by default, key store target/updates.p12; without a version it offers 3.4, code 3004000,
// with a few sample bytes).
package com.fennolix.stubs.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateStubServer
{
	/** The packages offered, by version code. */
	private final TreeMap<Integer, byte[]> packages = new TreeMap<>();
	private final Map<Integer, String> names = new TreeMap<>();
	private HttpServer server;

	/** Offers a version: its code (as the app's versionCode), its name and its package file's bytes. */
	public synchronized UpdateStubServer addVersion(int code, String name, byte[] pkg)
	{
		packages.put(code, pkg);
		names.put(code, name);
		return this;
	}

	/** Listens with https on 127.0.0.1 at the port (443 for the app's address), showing the key of the PKCS12 key store (password changeit). */
	public UpdateStubServer start(int port, File keyStore) throws Exception
	{
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore))
		{
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server = s;
		server.createContext("/getupdates.aspx", this::check);
		server.createContext("/packages/", this::download);
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void check(HttpExchange ex) throws IOException
	{
		int current;
		try
		{
			current = Integer.parseInt(query(ex.getRequestURI().getRawQuery()).get("APP_VERSION"));
		}
		catch (NumberFormatException e)
		{
			send(ex, 400, "text/plain", "APP_VERSION missing".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String xml;
		synchronized (this)
		{
			Integer newest = packages.isEmpty() ? null : packages.lastKey();
			if (newest == null || newest <= current)
				xml = "<update available=\"0\"/>";
			else
				xml = "<update available=\"1\" updatelink=\"" + attr("https://" + ex.getRequestHeaders().getFirst("Host") + "/packages/" + newest + ".apk")
						+ "\" updatetargetversionname=\"" + attr(names.get(newest)) + "\" updatetargetversion=\"" + newest + "\""
						+ (names.get(newest).endsWith("b") ? " isbeta=\"1\"" : "") + "/>";
		}
		send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
	}

	private void download(HttpExchange ex) throws IOException
	{
		String file = ex.getRequestURI().getPath().substring("/packages/".length());
		byte[] pkg = null;
		if (file.matches("\\d{1,9}\\.apk"))
			synchronized (this)
			{
				pkg = packages.get(Integer.parseInt(file.substring(0, file.length() - 4)));
			}
		if (pkg == null)
			send(ex, 404, "text/plain", ("No package " + file).getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, "application/vnd.android.package-archive", pkg);
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new TreeMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = kv.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static String attr(String s)
	{
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception
	{
		UpdateStubServer s = new UpdateStubServer();
		for (int i = 1; i + 2 < args.length; i += 3)
			s.addVersion(Integer.parseInt(args[i]), args[i + 1], Files.readAllBytes(Paths.get(args[i + 2])));
		if (args.length < 4)
			s.addVersion(3004000, "3.4", "sample package".getBytes(StandardCharsets.UTF_8));
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 443, new File("target/updates.p12"));
		System.err.println("Update stand-in on 127.0.0.1:" + s.server.getAddress().getPort() + " offering " + s.names);
	}
}
