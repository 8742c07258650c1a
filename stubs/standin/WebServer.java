/*
 * Web stand-in: the manga sites and the update server cannot be reached from here, so this small
 * HTTP server on 127.0.0.1 serves files from a folder in their place. It computes nothing: what a
 * "site" says is the files in that folder. The app reaches it unchanged through the JVM proxy
 * settings http.proxyHost / http.proxyPort, which start() sets.
 *
 * The rule from a request to a file: every path is a folder, and the file in it is named by the
 * rest of the request:  <root>/<host><path>/<index or ?query>[!<form body>]
 *  - host and path as the request names them (raw, as sent), one folder a path segment;
 *  - the file is "index", or "?" and the raw query when the URL has one;
 *  - a POST adds "!" and its raw form body;
 *  - inside the query and the body, "/" is written "%2F".
 * So http://site.example/manga/list?page=2 is <root>/site.example/manga/list/?page=2, and
 * http://site.example/ is <root>/site.example/index.
 * A file that is not there answers 404. The content type comes from the path's extension; bodies
 * are sent as they are, not compressed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class WebServer {
	private final HttpServer server;
	private final File root;

	private WebServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	/** Serves the folder on a free port and points the JVM's http proxy at it. */
	public static WebServer start(File root) throws IOException {
		WebServer web = new WebServer(root, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
		return web;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** The file name a request maps to, by the rule at the top of this file. */
	private static String fileName(String host, String method, URI uri, byte[] body) {
		String path = uri.getRawPath() == null ? "" : uri.getRawPath();
		StringBuilder name = new StringBuilder(host).append(path);
		if (!path.endsWith("/")) {
			name.append('/');
		}
		if (uri.getRawQuery() != null) {
			name.append('?').append(uri.getRawQuery().replace("/", "%2F"));
		} else {
			name.append("index");
		}
		if (method.equals("POST")) {
			name.append('!').append(new String(body).replace("/", "%2F"));
		}
		return name.toString();
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		byte[] body = readAll(exchange.getRequestBody());
		String name = fileName(host, exchange.getRequestMethod(), uri, body);
		File file = new File(root, name);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!file.isFile()) {
				System.err.println("web stand-in: 404 " + name);
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", contentType(uri.getRawPath()));
			exchange.sendResponseHeaders(200, data.length);
			out.write(data);
		}
	}

	private static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "png":
			return "image/png";
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "gif":
			return "image/gif";
		case "json":
			return "application/json";
		default:
			return "text/html; charset=utf-8";
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		in.transferTo(buffer);
		return buffer.toByteArray();
	}

	/** Runs the stand-in alone: java standin.WebServer <folder> <port>. */
	public static void main(String[] args) throws IOException {
		new WebServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("web stand-in serving " + args[0] + " on 127.0.0.1:" + args[1]);
	}
}
