package http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.RobolectricTestRunner;

import app.labels.StringPair;
import com.telriria.trackingservice.service.FreshProcess;

/** HttpClientUtil's posts and its error path against a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	private HttpServer server;
	private String url;
	private volatile String contentType, body;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			contentType = exchange.getRequestHeaders().getFirst("Content-type");
			InputStream in = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-encoding"))) in = new GZIPInputStream(in);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			body = out.toString(StandardCharsets.UTF_8);
			byte[] reply = "{\"resultCode\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void formPostEncodesOnlyTheValues() throws Exception {
		HttpResponse r = HttpClientUtil.sendPostRequest(true, true, null, url + "/echo",
				Arrays.asList(new StringPair("a", "x y"), new StringPair("b", "1&2")), null, null, true, false, false, false);
		assertEquals(200, r.responseCode);
		assertEquals("{\"resultCode\":\"ok\"}", r.body);
		assertEquals("a=x+y&b=1%262", body);
	}

	@Test
	public void paramsGoAsJsonAndGzipWhenAsked() throws Exception {
		HttpClientUtil.sendPostRequest(true, true, null, url + "/echo",
				Arrays.asList(new StringPair("a", "1")), null, null, true, false, true, false);
		assertEquals("application/json", contentType);
		assertEquals("1", new JSONObject(body).getString("a"));
		byte[] raw = {1, 2, 3};
		HttpClientUtil.sendPostRequest(true, true, null, url + "/echo", null, null, raw, false, true, false, true);
		assertEquals("application/octet-stream", contentType);
		assertArrayEquals(raw, body.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void failedRequestsSurfaceAsServiceStopper() throws Exception {
		try {
			HttpClientUtil.sendGetRequest(true, true, null, url + "/missing", true, false);
			fail("a 404 reply must not pass");
		} catch (ServiceStopper expected) {
		}
		server.stop(0);
		try {
			HttpClientUtil.sendPostRequest(true, true, null, url + "/echo", null, new JSONObject(), null, true, false, false, false);
			fail("a refused connection must not pass");
		} catch (ServiceStopper expected) {
		}
	}
}
