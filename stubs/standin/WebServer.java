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

public class WebServer {
	private final ServerSocket server;
	private final File root;

	/*
	 * A plain socket server, one request a connection: the JDK's HttpServer answers 404 on its own,
	 * before any handler, to a request for a URL with an empty path such as http://site.example,
	 * which the app asks for.
	 */
	private WebServer(File root, int port) throws IOException {
		this.root = root;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread serve = new Thread(() -> serve(socket));
					serve.setDaemon(true);
					serve.start();
				} catch (IOException closed) {
					// stop() closed the socket
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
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

	private void serve(Socket socket) {
		try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream()) {
			String[] request = readLine(in).split(" ");
			String host = null;
			int length = 0;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				String header = line.substring(0, colon).trim();
				if (header.equalsIgnoreCase("Host")) {
					host = line.substring(colon + 1).trim();
				} else if (header.equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(line.substring(colon + 1).trim());
				}
			}
			byte[] body = in.readNBytes(length);
			URI uri = new URI(request[1]);
			if (uri.getHost() != null) {
				host = uri.getHost();
			}
			String name = fileName(host, request[0], uri, body);
			File file = new File(root, name);
			if (!file.isFile()) {
				System.err.println("web stand-in: 404 " + name);
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String head = "HTTP/1.1 200 OK\r\nContent-Type: " + contentType(uri.getRawPath()) + "\r\nContent-Length: "
					+ data.length + "\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			out.write(data);
		} catch (Exception e) {
			System.err.println("web stand-in: " + e);
		}
	}

	/** One header line of the request, without its line end. */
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
		default:
			return "text/html; charset=utf-8";
		}
	}

	/** Runs the stand-in alone: java standin.WebServer <folder> <port>. */
	public static void main(String[] args) throws Exception {
		new WebServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("web stand-in serving " + args[0] + " on 127.0.0.1:" + args[1]);
		// the server's threads are daemons: keep this one
		Thread.currentThread().join();
	}
}
