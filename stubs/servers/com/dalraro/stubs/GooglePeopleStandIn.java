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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Google's people API (https://www.googleapis.com/plus/v1/people/me), a sign-in
 * service that is not reachable here. The app reaches it through https.proxyHost and
 * https.proxyPort pointed at 127.0.0.1 and its port: it accepts CONNECT to www.googleapis.com:443
 * alone and serves TLS there with a certificate that the JDK's keytool makes when it is created.
 * A token of the GoogleAuthUtil stand-in (a random UUID, a dot, the account name) gets the id and
 * displayName of its account; any other token gets 401.
 */
public class GooglePeopleStandIn {

	private static final String HOST = "www.googleapis.com";
	private static final char[] PASSWORD = "stand-in".toCharArray();
	private static final Pattern TOKEN = Pattern.compile("access_token=[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\\.(.+)");

	private final SSLContext tls;
	private final ServerSocket proxy;

	public GooglePeopleStandIn(File folder) throws IOException, GeneralSecurityException, InterruptedException {
		File store = new File(folder, "googleapis-stand-in.p12");
		store.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
				"-alias", HOST, "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-keyalg", "RSA", "-validity", "2")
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

	private void serve(Socket socket) {
		try {
			if (!readHead(socket.getInputStream()).startsWith("CONNECT " + HOST + ":443 ")) {
				respond(socket.getOutputStream(), "403 Forbidden", "Only " + HOST + " is served");
				return;
			}
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
			SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, HOST, 443, true);
			secure.setUseClientMode(false);
			URI uri = URI.create(readHead(secure.getInputStream()).split(" ")[1]);
			Matcher token = TOKEN.matcher(String.valueOf(uri.getRawQuery()));
			if (!uri.getPath().equals("/plus/v1/people/me")) {
				respond(secure.getOutputStream(), "404 Not Found", "Not found");
			} else if (token.matches()) {
				respond(secure.getOutputStream(), "200 OK", person(URLDecoder.decode(token.group(2), "UTF-8")));
			} else {
				respond(secure.getOutputStream(), "401 Unauthorized", "Invalid Credentials");
			}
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
	 * The profile of the given account: its name before the @ and a number made from the whole name.
	 */
	private static String person(String account) {
		Map<String, String> person = new HashMap<String, String>();
		person.put("id", String.valueOf(account.hashCode() & 0xffffffffL));
		person.put("displayName", account.split("@")[0]);
		return new Gson().toJson(person);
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

	private static void respond(OutputStream out, String status, String body) throws IOException {
		byte[] data = body.getBytes("UTF-8");
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + data.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
		out.write(data);
		out.flush();
	}
}
