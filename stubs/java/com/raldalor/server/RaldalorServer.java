// Stand-in for the Raldalor ad server: a small HTTP server on this machine. It records every
// request to its record endpoints (events, utm updates, clicks) so that its caller can read them
// back, and serves the files of its data folder (campaigns, asset images). Point the SDK at it
// with the system property "raldalor.server" set to getUrl().
package com.raldalor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RaldalorServer {
	private static final List<String> RECORD_ENDPOINTS = Arrays.asList("/log_event", "/update_utm_details", "/save_click");

	private final HttpServer server;
	private final File dataDir;
	private final List<String> requests = new ArrayList<String>();

	/**
	 * Starts the server on the loopback address. port 0 takes a free port.
	 */
	public RaldalorServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		if (RECORD_ENDPOINTS.contains(path)) {
			synchronized (requests) {
				requests.add(path + "?" + exchange.getRequestURI().getQuery());
				requests.notifyAll();
			}
			body = "ok".getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(dataDir, path);
			if (file.isFile() && file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The recorded requests to an endpoint ("/log_event", ...), each as "path?query", oldest first.
	 */
	public List<String> getRequests(String endpoint) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String r : requests) {
				if (r.startsWith(endpoint + "?"))
					found.add(r);
			}
		}
		return found;
	}

	/**
	 * Waits up to timeoutMs for a recorded request to the endpoint that contains text.
	 */
	public boolean awaitRequest(String endpoint, String text, long timeoutMs) throws InterruptedException {
		synchronized (requests) {
			for (long waited = 0; ; waited += 10) {
				for (String r : getRequests(endpoint)) {
					if (r.contains(text))
						return true;
				}
				if (waited >= timeoutMs)
					return false;
				requests.wait(10);
			}
		}
	}

	public void stop() {
		server.stop(0);
	}
}
