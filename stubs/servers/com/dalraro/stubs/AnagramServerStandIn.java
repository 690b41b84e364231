package com.dalraro.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the anagram server (http://anagrams.example/), which is not here. It keeps the
 * anagrams posted to share.php and lists them from most_popular.php; the app reaches it through
 * http.proxyHost and http.proxyPort pointed at 127.0.0.1 and its port.
 */
public class AnagramServerStandIn {

	private final HttpServer server;
	private final List<Map<String, Object>> anagrams = new ArrayList<Map<String, Object>>();

	public AnagramServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/share.php") && exchange.getRequestMethod().equals("POST")) {
					send(exchange, 200, share(readForm(exchange.getRequestBody())));
				} else if (path.equals("/most_popular.php")) {
					String query = exchange.getRequestURI().getQuery();
					send(exchange, 200, mostPopular("type=1".equals(query) ? "comments" : "likes"));
				} else {
					send(exchange, 404, "Not found");
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * Keeps the anagram the form describes and answers its new id.
	 */
	private synchronized String share(Map<String, String> form) {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("animationType", Integer.parseInt(form.get("animation_type")));
		config.put("backgroundType", form.get("image_bg"));
		config.put("fontName", form.get("font_name"));
		config.put("tileType", form.get("tile_name"));
		Map<String, Object> anagram = new HashMap<String, Object>();
		anagram.put("id", String.valueOf(anagrams.size() + 1));
		anagram.put("string1", form.get("string1"));
		anagram.put("string2", form.get("string2"));
		anagram.put("animationConfig", config);
		anagram.put("likes", 0);
		anagram.put("comments", 0);
		anagrams.add(anagram);
		return (String) anagram.get("id");
	}

	/**
	 * The kept anagrams ranked by the given count, most first; equal counts keep the order of
	 * sharing.
	 */
	private synchronized String mostPopular(final String count) {
		List<Map<String, Object>> ranked = new ArrayList<Map<String, Object>>(anagrams);
		Collections.sort(ranked, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return (Integer) b.get(count) - (Integer) a.get(count);
			}
		});
		return new Gson().toJson(ranked);
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(in.readAllBytes(), "UTF-8");
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] data = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
