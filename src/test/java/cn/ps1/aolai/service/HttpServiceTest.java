/*
 * Starts one loopback HTTP server for the whole class and checks HttpService's requests by what
 * the handlers echo back. HttpService is made with new, so no application context is needed.
 */
package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

/**
 * HttpService against a loopback server: "/echo" answers "METHOD query body", "/json" answers the
 * form's jsonstr, "/auth" does the same as "/echo" behind Basic credentials.
 */
class HttpServiceTest {

	static HttpServer server;
	static String url;
	HttpService http = new HttpService();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> reply(ex, ex.getRequestMethod() + " "
				+ ex.getRequestURI().getRawQuery() + " " + body(ex)));
		// The regex keeps only the jsonstr form value and decodes it, so the reply is the JSON
		// text that was sent.
		server.createContext("/json", ex -> reply(ex,
				Digest.urlDecode(body(ex).replaceAll(".*jsonstr=([^&]*).*", "$1"))));
		server.createContext("/auth", ex -> reply(ex, ex.getRequestMethod() + " " + body(ex)))
				.setAuthenticator(new BasicAuthenticator("test") {
					// Only admin/secret pass; any other credentials are refused before the handler
					// runs.
					public boolean checkCredentials(String user, String pwd) {
						return "admin".equals(user) && "secret".equals(pwd);
					}
				});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static String body(HttpExchange ex) throws java.io.IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange ex, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The exact length is sent before the body is written, and close ends the exchange.
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	@Test
	void getAndFormPost() {
		// Parameters are form-encoded, so the space becomes "+". A GET has an empty body, hence
		// the trailing space.
		assertEquals("GET a=1+2 ", http.httpGet(url + "/echo", Map.of("a", "1 2")));
		// New parameters follow an existing query after "&".
		assertEquals("GET x=1&a=1+2 ", http.httpGet(url + "/echo?x=1", Map.of("a", "1 2")));
		String form = http.httpPost(url + "/echo", "{}", "key1");
		// The JSON goes in a jsonstr field and the key in a k field, both in the body, so the
		// query is null.
		assertTrue(form.startsWith("POST null ") && form.contains("jsonstr=%7B%7D") && form.contains("k=key1"));
		// without a key, the configured app.key is sent
		assertEquals("POST null k=" + ConfUtil.getConf("app.key"), http.httpPost(url + "/echo", (String) null));
		// An unmatched path gets an error status, and the call returns null.
		assertNull(http.httpGet(url + "/none?", null));
	}

	@Test
	void doPostAndSendPost() {
		Map<String, Object> map = http.doPost(url + "/json", Map.of("name", "张三", "n", 2));
		// The map travels as JSON and is parsed back, so 2 stays a number.
		assertEquals(Map.of("name", "张三", "n", 2), map);
		assertEquals("{\"a\":1}", new String(http.sendPost(url + "/json", "{\"a\":1}"), StandardCharsets.UTF_8));
	}

	@Test
	void digestJsonRequest() {
		assertEquals("PUT {\"a\":1}", http.digestJsonRequest("admin", "secret", url + "/auth", "{\"a\":1}", "PUT"));
		// A refused login gives null rather than an exception.
		assertNull(http.digestJsonRequest("admin", "wrong", url + "/auth", "{}", "POST"));
	}

	@Test
	void digestDownload(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("a.txt");
		assertTrue(http.digestDownload("admin", "secret", url + "/auth", file.toString()));
		// The file holds the "/auth" reply to a GET with no body.
		assertEquals("GET ", Files.readString(file));
		// an error reply leaves the file as it was
		assertFalse(http.digestDownload("admin", "secret", url + "/none", file.toString()));
		assertEquals("GET ", Files.readString(file));
	}

	@Test
	void urlConnect() {
		assertEquals("GET a=b ", http.urlConnect(url + "/echo", Map.of("a", "b")));
		// A string body is sent with the given method and no query.
		assertEquals("PUT null x", http.urlConnect(url + "/echo", "x", "PUT"));
	}
}
