/*
 * Exercises RequestManager's GET builder end to end against the local HTTP server from
 * ReaderHost.server(), checking the order of ActionCallback calls, the headers a request carries,
 * and how refusals, HTTP errors, malformed bodies, unknown hosts and dropped connections come
 * back. Each test records callback calls as strings in events and pumps the main looper until
 * enough have arrived. tearDown resets the static SystemInfo fields a test may set.
 */
package com.iflytek.ggread.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.iflytek.business.common.serverinterface.SystemInfo;
import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.ggread.activity.GuGuLoginActivity;
import com.iflytek.ggread.config.IflytekConfigs;
import com.iflytek.ggread.mvp.bean.Catalog;
import com.iflytek.ggread.mvp.parser.gugu.GuGuCatalogParser;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	/**
	 * Callback calls in arrival order, such as "start", "failure 2001 …", "finish"; JUnit makes a
	 * fresh instance for each test, so the list starts empty.
	 */
	private final List<String> events = new ArrayList<>();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = ReaderHost.server();
	}

	@After
	public void tearDown() {
		// SystemInfo fields are static, so a value one test sets would otherwise carry into the
		// next.
		SystemInfo.pluginToken = null;
		SystemInfo.pluginUserlID = null;
		SystemInfo.loginType = 0;
		SystemInfo.networkType = SystemInfo.NetworkType.NETWORK_TYPE_NONE;
	}

	/** GETs a book's catalog from url and waits for the answer. */
	private void getCatalog(String url, String bookId) throws Exception {
		RequestManager.newInstance().get().url(url).addParams("contentid", bookId).parser(GuGuCatalogParser.class)
				.enqueue(new ActionCallback<Catalog>() {
					@Override
					public void onStart() {
						events.add("start");
					}

					@Override
					public void onResponse(Catalog catalog) {
						events.add("response " + catalog.getChapters().size());
					}

					@Override
					public void onFailure(IflyException e) {
						events.add("failure " + e.getCode() + " " + e.getMessage());
					}

					@Override
					public void onFinish() {
						events.add("finish");
					}
				});
		// Stops pumping once two events are in, which is start plus the outcome; the assertions
		// then show which further calls had also arrived by that point.
		ReaderHost.idleUntil(() -> events.size() > 1);
	}

	@Test
	public void answerReachesCallbackAndHeadersReachServer() throws Exception {
		SystemInfo.networkType = SystemInfo.NetworkType.NETWORK_TYPE_WIFI;
		SystemInfo.loginType = 1;
		SystemInfo.pluginUserlID = "77";
		getCatalog(server.interfaceAddress() + "catalog", "1003");
		assertEquals(Arrays.asList("start", "response 5", "finish"), events);
		// lastHeaders belongs to this request because it was the last the server saw; "response 5"
		// above is the chapter count the server lists for sample book 1003.
		assertEquals("com.txtydq.novel/1.0", server.lastHeaders.getFirst("Client-Agent"));
		assertEquals("77", server.lastHeaders.getFirst("Userid"));
		assertEquals("1", server.lastHeaders.getFirst("Logintype"));
		assertEquals("wifi", server.lastHeaders.getFirst("NetworkType"));
	}

	@Test
	public void refusalReachesOnFailureWithStatusAndMessage() throws Exception {
		// "nosuch" names no book, so the server answers HTTP 200 with status 2001 and its message,
		// and these arrive in onFailure as code and message.
		getCatalog(server.interfaceAddress() + "catalog", "nosuch");
		assertEquals(Arrays.asList("start", "failure 2001 书籍不存在", "finish"), events);
	}

	@Test
	public void status1024OpensTheLoginScreen() throws Exception {
		// The server answers 1024 to any request that has a Token header, so only the presence of
		// a token matters here, not its value.
		SystemInfo.pluginToken = "expired";
		getCatalog(server.interfaceAddress() + "catalog", "1003");
		assertEquals("failure 1024 登录已过期，请重新登录", events.get(1));
		ReaderHost.idleUntil(() -> true);
		assertEquals(GuGuLoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void httpErrorGivesResponseError() throws Exception {
		// The path is under /interface/ but names no known call, so the server answers HTTP 404,
		// which arrives as code 404.
		getCatalog(server.interfaceAddress() + "nosuch", "1003");
		assertEquals(Arrays.asList("start", "failure 404 服务器响应错误(404)"), events);
	}

	@Test
	public void bodyNotJsonOrUnknownHostRotatesTheAddress() throws Exception {
		// The address the failure is expected to switch the app to, read before the request is
		// made.
		String next = IflytekConfigs.doMainName[IflytekConfigs.doMainIndex % IflytekConfigs.doMainName.length];
		// Without "interface/" the URL is the server root, which answers 200 with plain text, so
		// the body cannot be parsed and the code is -2000.
		getCatalog(server.interfaceAddress().replace("interface/", ""), "1003");
		assertEquals(Arrays.asList("start", "failure -2000 服务器数据格式错误"), events);
		assertEquals(next, VersionInfo.getServerAddress());

		events.clear();
		next = IflytekConfigs.doMainName[IflytekConfigs.doMainIndex % IflytekConfigs.doMainName.length];
		// Points the app back at the local server after the first half changed the address, so the
		// second change starts from a known address.
		VersionInfo.setSeverAddress(server.interfaceAddress(), null);
		// The .invalid top-level domain is reserved and never resolves, so the host lookup fails
		// and the code is -9999.
		getCatalog("http://nosuch.invalid/interface/catalog", "1003");
		assertEquals(Arrays.asList("start", "failure -9999 未知错误", "finish"), events);
		assertEquals(next, VersionInfo.getServerAddress());
	}

	@Test
	public void bodyOfAnotherShapeOrCutShortEndsInFailure() throws Exception {
		// A success status, but an object where the callback wants a list.
		RequestManager.newInstance().get().url(server.interfaceAddress() + "catalog").addParams("contentid", "1003")
				.enqueue(new ActionCallback<List<Catalog>>() {
					@Override
					public void onResponse(List<Catalog> list) {
						events.add("response");
					}

					@Override
					public void onFailure(IflyException e) {
						events.add("failure " + e.getCode());
					}

					@Override
					public boolean isParserType() {
						return false;
					}
				});
		// onStart and onFinish are not overridden here, so the first recorded event is already the
		// outcome.
		ReaderHost.idleUntil(() -> !events.isEmpty());
		// The catalog body is a JSON object while this callback wants a List, so conversion fails
		// with -2000 and no response is recorded.
		assertEquals(Arrays.asList("failure -2000"), events);

		// The connection drops after part of the body.
		events.clear();
		// Port 0 takes any free port; a backlog of one on loopback is enough for the single
		// request this test sends.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = socket.accept()) {
					client.getInputStream().read(new byte[8192]);
					// Content-Length promises 100 bytes but only the 10 of {"status" are sent
					// before the socket closes, so the client gets a body cut short.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"status\"".getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			// The try block keeps the listening socket open until the wait inside getCatalog has
			// ended.
			getCatalog("http://localhost:" + socket.getLocalPort() + "/interface/catalog", "1003");
		}
		assertEquals(Arrays.asList("start", "failure -9999 未知错误", "finish"), events);
	}
}
