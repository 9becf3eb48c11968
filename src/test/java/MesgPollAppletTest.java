/*
 * Tests MesgPollApplet against an in-process HTTP server that records each request URI and replies
 * with the current answer text. Each test builds an applet through applet(), drives init, start
 * and stop, and then waits with await until background polling shows the expected counts, URIs or
 * status. The fields uris, answer and status are shared between the test thread, the server thread
 * and the applet's calls.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;

public class MesgPollAppletTest
{
	HttpServer server;
	/**
	 * Synchronized because the handler thread adds to this list while the test thread reads it.
	 */
	final List<String> uris = Collections.synchronizedList(new ArrayList<>());
	/**
	 * The handler reads this once per request, so changing it affects only later polls.
	 */
	volatile String answer = "remCount=3\ninboxCount=5";
	volatile String status = "";
	final List<MesgPollApplet> applets = new ArrayList<>();

	@Before
	public void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			uris.add(ex.getRequestURI().toString());
			String text = answer;
			byte[] body = text == null ? new byte[0] : text.getBytes();
			// A null answer gives status 500 with an empty body.
			ex.sendResponseHeaders(text == null ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void stopAll()
	{
		// Destroys every applet made by applet() before the server stops.
		applets.forEach(MesgPollApplet::destroy);
		server.stop(0);
	}

	// The host's stub and context in one proxy, as javaws hands them to the applet.
	MesgPollApplet applet(String... params) throws Exception
	{
		URL base = new URL("http://localhost:" + server.getAddress().getPort() + "/app/");
		Map<String, String> p = new HashMap<>();
		// Reads params as name and value pairs, so ("SocketTimeOut", "200") makes one entry; an
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, m, args) -> {
			switch (m.getName()) {
				case "getCodeBase": case "getDocumentBase": return base;
				case "getParameter": return p.get(args[0]);
				// Returns the proxy itself as the context, so the applet's showStatus calls land
				// in status.
				case "getAppletContext": return proxy;
				case "isActive": return true;
				case "showStatus": status = (String) args[0]; return null;
				default: return null;
			}
		});
		MesgPollApplet a = new MesgPollApplet();
		a.setStub((AppletStub) host);
		applets.add(a);
		return a;
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Checks the condition every 20 ms and fails with "timed out" after 5 seconds.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@Test
	public void loadsAndPollsCountsUnderContext() throws Exception
	{
		MesgPollApplet a = applet("SocketTimeOut", "200", "odcontextname", "ctx");
		a.init();
		assertTrue(status.startsWith(" Applet Loaded"));
		await(() -> a.getNewAlarms() == 3 && a.getInboxDocCount() == 5);
		assertEquals("/ctx/doccab/statusforapplet.jsp?ClientDate=", uris.get(0));
		answer = "remCount=4\ninboxCount=6";
		await(() -> a.getNewAlarms() == 4 && a.getInboxDocCount() == 6);
	}

	@Test
	public void missingParametersGiveDefaultTimeoutAndNoContext() throws Exception
	{
		// The parameter value is the text "null", not a missing entry.
		MesgPollApplet a = applet("SocketTimeOut", "null");
		a.init();
		await(() -> a.getInboxDocCount() == 5);
		assertEquals("900000", a.sockettimeout);
		assertEquals("/doccab/statusforapplet.jsp?ClientDate=", uris.get(0));
	}

	@Test
	public void pageSetsCountsAndKeepsThemOnBadNumber() throws Exception
	{
		MesgPollApplet a = applet();
		a.setNewAlarms("7");
		a.setInboxDocCount("8");
		a.setNewAlarms("seven");
		a.setInboxDocCount("");
		assertEquals(7, a.getNewAlarms());
		assertEquals(8, a.getInboxDocCount());
	}

	@Test
	public void clientDateReachesNextPoll() throws Exception
	{
		MesgPollApplet a = applet("SocketTimeOut", "200");
		a.init();
		a.setClientDate("2026-12-12");
		await(() -> uris.contains("/doccab/statusforapplet.jsp?ClientDate=2026-12-12"));
	}

	@Test
	public void stopEndsPollingAndStartResumes() throws Exception
	{
		MesgPollApplet a = applet("SocketTimeOut", "100");
		a.init();
		a.start();
		await(() -> uris.size() >= 2);
		a.stop();
		// The first sleep lets a poll already in flight finish; the next 300 ms must then add no
		// requests.
		Thread.sleep(200);
		int seen = uris.size();
		Thread.sleep(300);
		assertEquals(seen, uris.size());
		a.start();
		await(() -> uris.size() > seen + 1);
	}

	@Test
	public void badAnswerEndsPollingUntilRestart() throws Exception
	{
		MesgPollApplet a = applet("SocketTimeOut", "100");
		answer = null;
		a.init();
		await(() -> uris.size() > 1);
		answer = "remCount=3\ninboxCount=5";
		await(() -> a.getInboxDocCount() == 5);
		// With inboxCount missing from the answer, the applet reports an exception in its status.
		answer = "remCount=1";
		await(() -> status.startsWith("EXCEPTION OCCURED: "));
		answer = "remCount=x\ninboxCount=2";
		a.stop();
		status = "";
		a.start();
		await(() -> status.startsWith("EXCEPTION OCCURED: "));
		// The unparsable remCount leaves the earlier inbox count of 5 in place.
		assertEquals(5, a.getInboxDocCount());
		answer = "remCount=2\ninboxCount=9";
		a.stop();
		a.start();
		await(() -> a.getInboxDocCount() == 9);
	}
}
