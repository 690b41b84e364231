package com.dalraro.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Twitter API (a sign-in service that is not here): OAuth request token, the
 * authorisation page, access token, users/show and statuses/update, answered from what is sent.
 * twitter4j reaches it through its twitter4j.* system properties (see urls()).
 */
public class TwitterApiStandIn {

	private final HttpServer server;
	/** request token -> callback URL, then request token -> verifier and screen name once authorised */
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Map<String, String> authorisedNames = new HashMap<String, String>();
	/** access token -> user id; user id -> screen name */
	private final Map<String, Long> accessTokens = new HashMap<String, Long>();
	private final Map<Long, String> screenNames = new HashMap<Long, String>();
	private final Map<String, Object> lastStatus = new HashMap<String, Object>();

	public TwitterApiStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				synchronized (TwitterApiStandIn.this) {
					answer(exchange, exchange.getRequestURI().getPath(), params(exchange));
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

	/**
	 * The twitter4j system properties that point it here.
	 */
	public Map<String, String> urls() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Map<String, String> urls = new HashMap<String, String>();
		urls.put("twitter4j.restBaseURL", base + "1.1/");
		urls.put("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		urls.put("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		urls.put("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		urls.put("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		// twitter4j would otherwise take the JVM's http.proxyHost for its own requests too.
		urls.put("twitter4j.http.proxyHost", "");
		return urls;
	}

	/**
	 * The text of the last status posted, or null.
	 */
	public synchronized String getLastStatus() {
		return (String) lastStatus.get("text");
	}

	/**
	 * No OAuth signature, consumer key or token secret is ever checked here, unlike Twitter, which
	 * verifies the signature of each request.
	 */
	private void answer(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		String token = params.get("oauth_token");
		if (path.equals("/oauth/request_token")) {
			String requestToken = UUID.randomUUID().toString();
			callbacks.put(requestToken, params.get("oauth_callback"));
			AnagramServerStandIn.send(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret="
					+ UUID.randomUUID() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") && callbacks.containsKey(token)) {
			String name = params.get("screen_name");
			// Any screen name typed is authorised without a password, unlike Twitter's
			// authorisation page, which asks the user to sign in.
			if (name == null || name.isEmpty()) {
				exchange.getResponseHeaders().add("Content-Type", "text/html");
				AnagramServerStandIn.send(exchange, 200, "<html><body><form action=\"/oauth/authorize\">"
						+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
						+ "Username <input name=\"screen_name\"> <input type=\"submit\" value=\"Authorize app\">"
						+ "</form></body></html>");
			} else {
				String verifier = UUID.randomUUID().toString();
				verifiers.put(token, verifier);
				authorisedNames.put(token, name);
				exchange.getResponseHeaders().add("Location", callbacks.get(token) + "?oauth_token=" + token
						+ "&oauth_verifier=" + verifier);
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
			}
		} else if (path.equals("/oauth/access_token") && verifiers.containsKey(token)
				&& verifiers.get(token).equals(params.get("oauth_verifier"))) {
			verifiers.remove(token);
			String name = authorisedNames.remove(token);
			long userId = Math.abs((long) name.hashCode()) + 1;
			screenNames.put(userId, name);
			String accessToken = userId + "-" + UUID.randomUUID();
			accessTokens.put(accessToken, userId);
			AnagramServerStandIn.send(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret="
					+ UUID.randomUUID() + "&user_id=" + userId + "&screen_name=" + name);
		} else if (path.equals("/1.1/users/show.json") && accessTokens.containsKey(token)
				&& screenNames.containsKey(Long.parseLong(params.get("user_id")))) {
			// Users are looked up by user_id alone, while Twitter's users/show also takes
			// screen_name instead.
			AnagramServerStandIn.send(exchange, 200, new Gson().toJson(user(Long.parseLong(params.get("user_id")))));
		} else if (path.equals("/1.1/statuses/update.json") && accessTokens.containsKey(token)) {
			lastStatus.put("id", System.nanoTime());
			lastStatus.put("text", params.get("status"));
			lastStatus.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date()));
			lastStatus.put("user", user(accessTokens.get(token)));
			// The status carries only id, text, created_at and user, far fewer fields than a tweet
			// from Twitter.
			AnagramServerStandIn.send(exchange, 200, new Gson().toJson(lastStatus));
		} else {
			// Unknown paths get this 401 too, where Twitter answers an unknown endpoint with 404.
			AnagramServerStandIn.send(exchange, 401, "{\"errors\":[{\"message\":\"Could not authenticate you\",\"code\":32}]}");
		}
	}

	private Map<String, Object> user(long id) {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("id", id);
		user.put("screen_name", screenNames.get(id));
		user.put("name", screenNames.get(id));
		return user;
	}

	/**
	 * The parameters of the query, the form body and the OAuth Authorization header together.
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String all = (query != null ? query : "") + "&" + body + "&"
				+ (authorization != null ? authorization.replaceFirst("^OAuth ", "").replace("\"", "").replace(", ", "&").replace(",", "&") : "");
		for (String pair : all.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq).trim(), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
