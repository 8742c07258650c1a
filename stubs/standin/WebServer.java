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
 *  - inside the query and the body, "/" is written "%2F";
 *  - a query longer than 200 characters, too long for one file name, is split into folders
 *    before each "&".
 * So http://site.example/manga/list?page=2 is <root>/site.example/manga/list/?page=2, and
 * http://site.example/ (or http://site.example, with no path) is <root>/site.example/index.
 * A file that is not there answers 404. The content type comes from the path's extension; bodies
 * are sent as they are, not compressed.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * A plain socket server rather than com.sun.net.httpserver: through a proxy, Java sends a URL with
 * no path as "GET http://host HTTP/1.1", which HttpServer turns away before any handler runs (no
 * context matches an empty path). Every answer closes its connection, so one request a connection.
 */
public class WebServer {
	private static final int LONG_QUERY = 200;
	private final ServerSocket server;
	private final File root;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private WebServer(File root, int port) throws IOException {
		this.root = root;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		pool.execute(this::accept);
	}

	/** Serves the folder on a free port and points the JVM's http proxy at it. */
	public static WebServer start(File root) throws IOException {
		WebServer web = new WebServer(root, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
		return web;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				pool.execute(() -> handle(socket));
			} catch (IOException e) {
				// the server was stopped
			}
		}
	}

	/** The file name a request maps to, by the rule at the top of this file. */
	private static String fileName(String host, String method, URI uri, byte[] body) {
		String path = uri.getRawPath() == null ? "" : uri.getRawPath();
		StringBuilder name = new StringBuilder(host).append(path);
		if (!path.endsWith("/")) {
			name.append('/');
		}
		if (uri.getRawQuery() != null) {
			String query = uri.getRawQuery().replace("/", "%2F");
			name.append('?').append(query.length() > LONG_QUERY ? query.replace("&", "/&") : query);
		} else {
			name.append("index");
		}
		if (method.equals("POST")) {
			name.append('!').append(new String(body).replace("/", "%2F"));
		}
		return name.toString();
	}

	private void handle(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = readLine(in).split(" ");
			String hostHeader = null;
			int length = 0;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				String header = line.substring(0, line.indexOf(':')).trim();
				String value = line.substring(line.indexOf(':') + 1).trim();
				if (header.equalsIgnoreCase("Host")) {
					hostHeader = value;
				} else if (header.equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(value);
				}
			}
			byte[] body = in.readNBytes(length);
			URI uri = URI.create(request[1]);
			String host = uri.getHost() != null ? uri.getHost() : hostHeader;
			String name = fileName(host, request[0], uri, body);
			File file = new File(root, name);
			OutputStream out = socket.getOutputStream();
			if (!file.isFile()) {
				System.err.println("web stand-in: 404 " + name);
				out.write(head("404 Not Found", "text/plain", 0));
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			out.write(head("200 OK", contentType(uri.getRawPath()), data.length));
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] head(String status, String type, int length) {
		return ("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** One line of the request head, without its line end. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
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
		// Any other extension, or none, is sent as UTF-8 HTML, whatever the real site would send.
		default:
			return "text/html; charset=utf-8";
		}
	}

	/** Runs the stand-in alone: java standin.WebServer <folder> <port>. */
	public static void main(String[] args) throws IOException {
		new WebServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("web stand-in serving " + args[0] + " on 127.0.0.1:" + args[1]);
	}
}
