package com.dalraro.stubs;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Google's people API (https://www.googleapis.com/plus/v1/people/me) and for Facebook
 * (the login and publish dialogs, the Graph API's me and fql, the comments page), sign-in and
 * posting services that are not reachable here. The app reaches it through https.proxyHost and
 * https.proxyPort pointed at 127.0.0.1 and its port: it accepts CONNECT to the four HOSTS on port
 * 443 alone and serves TLS there with a certificate that the JDK's keytool makes when it is created.
 * A token of the GoogleAuthUtil stand-in or of the Facebook login page (a random UUID, a dot, the
 * name) names its user; any other token is refused. Facebook's posts and comments are kept here.
 */
public class GoogleFacebookStandIn {

	private static final List<String> HOSTS = Arrays.asList("www.googleapis.com", "m.facebook.com", "graph.facebook.com", "www.facebook.com");
	private static final char[] PASSWORD = "stand-in".toCharArray();
	private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\\.(.+)");
	private static final Pattern LINK_STAT = Pattern.compile(".* FROM link_stat WHERE url='([^']*)'");
	private static final String JSON = "Content-Type: application/json\r\n";

	private final SSLContext tls;
	private final ServerSocket proxy;
	/** the last post published: the token's name, its description and link */
	private final Map<String, String> lastPost = new HashMap<String, String>();
	private int posts;
	/** page URL -> its comments, each a name and a text */
	private final Map<String, List<String[]>> comments = new HashMap<String, List<String[]>>();

	public GoogleFacebookStandIn(File folder) throws IOException, GeneralSecurityException, InterruptedException {
		File store = new File(folder, "https-stand-in.p12");
		store.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
				"-alias", "stand-in", "-dname", "CN=" + HOSTS.get(0), "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
				"-keyalg", "RSA", "-validity", "2")
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(store);
		keys.load(in, PASSWORD);
		in.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	public void start() {
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = proxy.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}).start();
					}
				} catch (IOException closed) {
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return proxy.getLocalPort();
	}

	/**
	 * Trusts the stand-in's certificate alone.
	 */
	public SSLSocketFactory getSocketFactory() {
		return tls.getSocketFactory();
	}

	/**
	 * The last post published through the stand-in's dialog (keys name, description, link).
	 */
	public synchronized Map<String, String> getLastPost() {
		return new HashMap<String, String>(lastPost);
	}

	private void serve(Socket socket) {
		try {
			String[] connect = readHead(socket.getInputStream()).split(" ");
			String host = connect[1].split(":")[0];
			if (!connect[0].equals("CONNECT") || !connect[1].equals(host + ":443") || !HOSTS.contains(host)) {
				respond(socket.getOutputStream(), "403 Forbidden", JSON, "Only " + HOSTS + " are served");
				return;
			}
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
			SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, 443, true);
			secure.setUseClientMode(false);
			URI uri = URI.create(readHead(secure.getInputStream()).split(" ")[1]);
			Map<String, String> params = new HashMap<String, String>();
			for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			answer(host + uri.getPath(), params, secure.getOutputStream());
			secure.close();
		} catch (IOException e) {
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Answers a request for the given host and path (host + path) with the given query.
	 */
	private synchronized void answer(String page, Map<String, String> params, OutputStream out) throws IOException {
		Matcher token = TOKEN.matcher(String.valueOf(params.get("access_token")));
		String user = token.matches() ? token.group(2) : null;
		String redirect = params.get("redirect_uri");
		String name = params.get("name");
		Matcher url = LINK_STAT.matcher(String.valueOf(params.get("q")));
		Map<String, Object> answer = new HashMap<String, Object>();
		if (page.equals("www.googleapis.com/plus/v1/people/me") && user != null) {
			// The profile of the token's account: its name before the @ and a number made from the whole name.
			answer.put("id", String.valueOf(user.hashCode() & 0xffffffffL));
			answer.put("displayName", user.split("@")[0]);
			respond(out, "200 OK", JSON, new Gson().toJson(answer));
		} else if (page.equals("www.googleapis.com/plus/v1/people/me")) {
			respond(out, "401 Unauthorized", JSON, "Invalid Credentials");
		} else if (page.startsWith("m.facebook.com/") && page.endsWith("/dialog/oauth") && (name == null || name.isEmpty())) {
			respond(out, "200 OK", "", form(page, params, "Name <input name=\"name\"> <input type=\"submit\" value=\"Log in\">"));
		} else if (page.startsWith("m.facebook.com/") && page.endsWith("/dialog/oauth")) {
			respond(out, "302 Found", "Location: " + redirect + "#access_token=" + UUID.randomUUID() + "."
					+ URLEncoder.encode(name, "UTF-8") + "&expires_in=5184000\r\n", "");
		} else if (page.startsWith("m.facebook.com/") && page.endsWith("/dialog/stream.publish") && user == null) {
			respond(out, "302 Found", "Location: " + redirect + "?error_code=190&error_msg=Invalid+OAuth+access+token\r\n", "");
		} else if (page.startsWith("m.facebook.com/") && page.endsWith("/dialog/stream.publish") && params.get("share") == null) {
			respond(out, "200 OK", "", form(page, params, "<p>" + html(params.get("description")) + "</p><p>" + html(params.get("link"))
					+ "</p><input type=\"submit\" name=\"share\" value=\"Share\">"));
		} else if (page.startsWith("m.facebook.com/") && page.endsWith("/dialog/stream.publish")) {
			lastPost.put("name", user);
			lastPost.put("description", params.get("description"));
			lastPost.put("link", params.get("link"));
			respond(out, "302 Found", "Location: " + redirect + "?post_id=" + ++posts + "\r\n", "");
		} else if (page.equals("graph.facebook.com/me") && user != null) {
			answer.put("id", String.valueOf(user.hashCode() & 0xffffffffL));
			answer.put("username", user);
			answer.put("name", user);
			respond(out, "200 OK", JSON, new Gson().toJson(answer));
		} else if (page.equals("graph.facebook.com/me")) {
			respond(out, "400 Bad Request", JSON, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
		} else if (page.equals("graph.facebook.com/fql") && url.matches()) {
			answer.put("url", url.group(1));
			// Nothing here likes a link.
			answer.put("like_count", 0);
			answer.put("comment_count", commentsOf(url.group(1)).size());
			respond(out, "200 OK", JSON, new Gson().toJson(Collections.singletonMap("data", Collections.singletonList(answer))));
		} else if (page.equals("www.facebook.com/plugins/comments.php")) {
			String comment = params.get("comment");
			if (name != null && !name.isEmpty() && comment != null && !comment.isEmpty()) {
				commentsOf(params.get("href")).add(new String[] {name, comment});
			}
			StringBuilder list = new StringBuilder();
			for (String[] held : commentsOf(params.get("href"))) {
				list.append("<p><b>" + html(held[0]) + "</b> " + html(held[1]) + "</p>");
			}
			respond(out, "200 OK", "", form(page, params, list + "Name <input name=\"name\"> Comment <input name=\"comment\">"
					+ " <input type=\"submit\" value=\"Post\">"));
		} else {
			respond(out, "404 Not Found", JSON, "Not found");
		}
	}

	private List<String[]> commentsOf(String url) {
		if (!comments.containsKey(url)) {
			comments.put(url, new ArrayList<String[]>());
		}
		return comments.get(url);
	}

	/**
	 * A page with a form that sends the fields and the request's other parameters back to its path.
	 */
	private static String form(String page, Map<String, String> params, String fields) {
		StringBuilder form = new StringBuilder("<html><body><form action=\"" + page.substring(page.indexOf('/')) + "\">");
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!fields.contains("name=\"" + param.getKey() + "\"")) {
				form.append("<input type=\"hidden\" name=\"" + html(param.getKey()) + "\" value=\"" + html(param.getValue()) + "\">");
			}
		}
		return form.append(fields).append("</form></body></html>").toString();
	}

	private static String html(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Reads a request's head up to its empty line and answers its first line.
	 */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
			head.append((char) c);
		}
		return head.toString().split("\r\n")[0];
	}

	/**
	 * Sends the status, the given header lines (a page is HTML without them) and the body.
	 */
	private static void respond(OutputStream out, String status, String headers, String body) throws IOException {
		byte[] data = body.getBytes("UTF-8");
		out.write(("HTTP/1.1 " + status + "\r\n" + (headers.isEmpty() ? "Content-Type: text/html\r\n" : headers) + "Content-Length: " + data.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
		out.write(data);
		out.flush();
	}
}
