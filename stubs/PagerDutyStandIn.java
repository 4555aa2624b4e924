// Stands in for PagerDuty's events API (generic v1): POST /generic/2010-04-15/create_event.json on 127.0.0.1.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * {@code PagerDutyStandIn PORT}: takes trigger, acknowledge and resolve events, keeps the keys of the open
 * incidents, and prints a line for each event.
 */
public class PagerDutyStandIn {

	private static final Set<String> open = new HashSet<>();

	/** Listens on 127.0.0.1 at the given port until stopped. */
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/generic/2010-04-15/create_event.json", PagerDutyStandIn::handle);
		server.start();
		System.out.println("Listening on 127.0.0.1:" + args[0]);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		JSONObject event = new JSONObject();
		JSONArray errors = new JSONArray();
		try {
			event = (JSONObject) new JSONParser().parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			errors.add("Body is not a JSON object");
		}
		String type = String.valueOf(event.get("event_type"));
		Object serviceKey = event.get("service_key");
		if (serviceKey == null || serviceKey.toString().isEmpty()) {
			errors.add("Service key is missing or empty");
		}
		if (!type.matches("trigger|acknowledge|resolve")) {
			errors.add("Event type is not trigger, acknowledge or resolve");
		} else if (type.equals("trigger") && event.get("description") == null) {
			errors.add("Description is missing");
		}
		JSONObject answer = new JSONObject();
		if (errors.isEmpty()) {
			// A missing incident_key gets a fresh random UUID here for every event type, unlike
			// PagerDuty's v1 events API, which rejects acknowledge and resolve events that carry
			// no incident_key.
			String key = String.valueOf(event.getOrDefault("incident_key", UUID.randomUUID().toString()));
			String line = type + " " + key + ": " + event.get("description") + ", details " + event.get("details");
			if (type.equals("trigger")) {
				open.add(key);
			} else if (type.equals("resolve")) {
				line += open.remove(key) ? ", closed an open incident" : ", no open incident had this key";
			}
			System.out.println(line);
			answer.put("status", "success");
			answer.put("message", "Event processed");
			answer.put("incident_key", key);
		} else {
			System.out.println("rejected: " + errors);
			answer.put("status", "invalid event");
			answer.put("message", "Event object is invalid");
			answer.put("errors", errors);
		}
		byte[] body = answer.toJSONString().getBytes();
		exchange.sendResponseHeaders(errors.isEmpty() ? 200 : 400, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
