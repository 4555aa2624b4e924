/*
 * Exercises PagerDutyActionPlugin against a loopback HTTP server that records each request body
 * and replies with whatever the code and answer fields hold, so a test can change the reply
 * between calls. Each test runs setup or execute on a fresh plug-in and compares the status code
 * it returns. json-simple parses the recorded bodies to check the events, and a port with nothing
 * listening gives the unreachable case.
 */
import static com.dynatrace.diagnostics.pdk.Status.StatusCode.*;
import static org.junit.Assert.*;

import com.dynatrace.diagnostics.pdk.*;
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.util.*;
import java.util.stream.Collectors;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.*;

public class PagerDutyActionPluginTest {

	/**
	 * A Vector, because the server's handler thread appends while the test thread reads; code and
	 * answer are volatile for the same reason, so a reply set by a test reaches that thread.
	 */
	private final List<String> bodies = new Vector<>();
	private volatile int code = 200;
	private volatile String answer = "{\"status\":\"success\",\"message\":\"ok\",\"incident_key\":\"k\"}";
	private HttpServer listener;
	private URL url;

	@Before
	public void listen() throws Exception {
		listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		listener.createContext("/", ex -> {
			bodies.add(new String(ex.getRequestBody().readAllBytes()));
			byte[] out = answer.getBytes();
			ex.sendResponseHeaders(code, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		listener.start();
		url = new URL("http://127.0.0.1:" + listener.getAddress().getPort() + "/");
	}

	@After
	public void stop() {
		// stop(0) shuts the server at once, without waiting for exchanges to finish.
		listener.stop(0);
	}

	private static URL nothingListening() throws Exception {
		// The socket closes when the try block ends, so the URL names a port that was just free
		// and usually has no listener.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return new URL("http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
	}

	private static Status.StatusCode run(boolean setup, URL target, Incident... incidents) throws Exception {
		// The timeout must be a Double: the stub's getConfigDouble casts, so an Integer would
		// throw ClassCastException.
		ActionEnvironment env = new ActionEnvironment(Map.of("url", target, "timeout", 2000.0, "key", "service-key"), Arrays.asList(incidents));
		Action plugin = new PagerDutyActionPlugin();
		return (setup ? plugin.setup(env) : plugin.execute(env)).getStatusCode();
	}

	private static Incident incident(String uuid, boolean open, String... measures) {
		// Each measure name becomes one Violation; severity, rule and message are fixed here, and
		// the assertions' expected strings come from them.
		return new Incident(uuid, open, "Severe", "Disk rule", "Disk full", Arrays.stream(measures).map(Violation::new).collect(Collectors.toList()));
	}

	@Test
	public void setupSucceedsOnAnyAnswerAndFailsWhenNothingListens() throws Exception {
		// Even a 405 reply is expected to let setup succeed; only an unreachable port fails it.
		code = 405;
		assertEquals(Success, run(true, url));
		assertEquals(ErrorInternalException, run(true, nothingListening()));
	}

	@Test
	public void executeTriggersOpenIncidentsAndResolvesClosedOnes() throws Exception {
		// The test expects bodies in incident order: index 0 is uuid-1's trigger, index 1 is
		// uuid-2's resolve.
		assertEquals(Success, run(false, url, incident("uuid-1", true, "CPU", "Memory"), incident("uuid-2", false, "CPU")));
		assertEquals(2, bodies.size());
		JSONObject trigger = (JSONObject) new JSONParser().parse(bodies.get(0));
		JSONObject resolve = (JSONObject) new JSONParser().parse(bodies.get(1));
		assertEquals("trigger", trigger.get("event_type"));
		assertEquals("service-key", trigger.get("service_key"));
		assertEquals("uuid-1", trigger.get("incident_key"));
		assertEquals("Disk full", trigger.get("description"));
		JSONObject details = (JSONObject) trigger.get("details");
		assertEquals("Severe", details.get("Severity"));
		assertEquals("Disk rule", details.get("Incident Rule"));
		assertEquals(Arrays.asList("CPU violated threshold", "Memory violated threshold"), details.get("Violation"));
		assertEquals("resolve", resolve.get("event_type"));
		assertEquals("uuid-2", resolve.get("incident_key"));
		assertEquals("Closed - Disk full", resolve.get("description"));
		assertFalse(resolve.containsKey("details"));
	}

	@Test
	public void executeErrorAnswersAndNoListener() throws Exception {
		code = 400;
		answer = "{\"status\":\"invalid event\"}";
		// The test expects Success for an HTTP 400 with a JSON body, but PartialSuccess below for
		// a 200 with non-JSON text and for an empty 204, so the status code alone does not decide
		// the result.
		assertEquals(Success, run(false, url, incident("uuid-1", true)));
		code = 200;
		answer = "<html>";
		assertEquals(PartialSuccess, run(false, url, incident("uuid-1", true)));
		code = 204;
		answer = "";
		assertEquals(PartialSuccess, run(false, url, incident("uuid-1", true)));
		assertEquals(ErrorInternalException, run(false, nothingListening(), incident("uuid-1", true)));
	}
}
