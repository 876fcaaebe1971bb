package com.telvero.me2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's data server, which is not had here: serves the files of a folder over
 * HTTP on loopback. The request's path below /data/, doubled slashes collapsed, names the file;
 * a file it lacks answers 404. The app is not changed to reach it: the JVM settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=(its port) send the app's requests here, in
 * absolute form.
 * Standalone: java -cp target/classes com.telvero.me2.DataServer stubs/data 8080
 */
public class DataServer {

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
				File file = new File(folder, path.replaceFirst("^/data/", ""));
				if (!path.startsWith("/data/") || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, file.length());
					OutputStream out = exchange.getResponseBody();
					Files.copy(file.toPath(), out);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/data/");
	}

}
