import com.dynatrace.diagnostics.pdk.Action;
import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.Incident;
import com.dynatrace.diagnostics.pdk.Status;
import com.dynatrace.diagnostics.pdk.Violation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Implements basic behaviour of an Action Plugin providing a connector to PagerDuty
 */
public class PagerDutyActionPlugin implements Action {

	private static final Logger log = Logger.getLogger(PagerDutyActionPlugin.class.getName());
	/**
	 * The read timeout is in milliseconds and is not configurable.
	 */
	private static final int readTimeOut = 20000; // 20 seconds

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Status setup(ActionEnvironment env) throws Exception {		
		// Get config values
		URL url = env.getConfigUrl("url");
		// The timeout is configured as a number and truncated to whole milliseconds, so 1500.9
		// becomes 1500. Zero means no connect timeout, and a negative value makes
		// setConnectTimeout throw.
		int timeOut = env.getConfigDouble("timeout").intValue();
		
		// Open connection and set timeouts
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setConnectTimeout(timeOut);
		con.setReadTimeout(readTimeOut);

		log.fine("Checking connectivity...");		
		log.fine("Sending 'GET' request to URL : " + url);

		// Try to connect to PagerDuty
		try{
			// Asking for the response code is what actually opens the connection. Any HTTP status
			// counts as reachable; only an IOException fails setup.
			int responseCode = con.getResponseCode();
			log.fine("Response Code : " + responseCode);
		} catch (IOException e) {
			log.severe("Unable to connect to " + url);
			log.severe(e.toString());
			return new Status(Status.StatusCode.ErrorInternalException);			
		} finally {
			// This runs on both the success and failure paths.
			con.disconnect();
		}
		
		return new Status(Status.StatusCode.Success);		
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Status execute(ActionEnvironment env) throws Exception {
		// Loop through incidents
		for (Iterator<Incident> iterator = env.getIncidents().iterator(); iterator.hasNext();) {
			Incident i = iterator.next();

			// Pull of the info
			String message = i.getMessage();
			log.fine("Incident " + message + " triggered.");

			// Get config values
			URL url = env.getConfigUrl("url");
			int timeOut = env.getConfigDouble("timeout").intValue();
			String key = env.getConfigString("key");

			// Open connection and set timeouts
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(timeOut);
			con.setReadTimeout(readTimeOut);

			log.fine("Using configured API KEY");

			// Create the json
			JSONObject jo = new JSONObject();
			jo.put("service_key", key);
			// The incident UUID is sent as incident_key so a later resolve matches the earlier
			// trigger for the same incident.
			jo.put("incident_key", i.getKey().getUUID());
			if (i.isClosed()) {
				jo.put("event_type", "resolve");
			} else {
				jo.put("event_type", "trigger");				
			}
			if (i.isClosed()) {
				jo.put("description", "Closed - " + message);
			} else {
				jo.put("description", message);				
			}
			
			// Create the nested JSON for details
			JSONObject details = new JSONObject();
			details.put("Severity", i.getSeverity().toString());
			details.put("Incident Rule", i.getIncidentRule().getName());
			JSONArray violations = new JSONArray();
			for (Iterator<Violation> iterator2 = i.getViolations().iterator(); iterator2.hasNext();) {
				Violation v = iterator2.next();
				violations.add(v.getViolatedMeasure().getName() + " violated threshold");
				log.fine("Measure " + v.getViolatedMeasure().getName() + " violoated threshold.");
			}
			details.put("Violation", violations);
			
			// Only tack on details in we're opening an incident
			if (i.isOpen()) {
				jo.put("details", details);
			}

			String data = jo.toJSONString();
			log.fine("JSON String is: " + data);
			// The length is taken from the same bytes that are written, so the fixed-length header
			// matches the body.
			byte[] postData = data.getBytes(StandardCharsets.UTF_8);
			// Streaming mode must be set before getOutputStream is called.
			con.setFixedLengthStreamingMode(postData.length);
			con.setRequestProperty("Content-Type", "application/json");

			// Turn on the OutputStream
			con.setDoOutput(true);

			OutputStream wr;
			log.fine("Trying to get output stream...");
			try {
				wr = con.getOutputStream();
			} catch (IOException e) {
				log.severe("Exception thrown whilst getting output stream...");
				log.severe(e.toString());
				con.disconnect();
				// Returning here leaves any remaining incidents unsent.
				return new Status(Status.StatusCode.ErrorInternalException);	
			}

			// Try and write to the output stream
			log.fine("Trying to write to output stream");
			try {
				wr.write( postData );
				wr.close();
			} catch (IOException e1) {
				log.severe("Exception thrown whilst writing to output stream...");
				log.severe(e1.toString());
				con.disconnect();
				return new Status(Status.StatusCode.ErrorInternalException);	
			}

			// Try to get the info about connection, etc
			log.fine("Trying to connect...");
			int responseCode;
			try {
				// The request is only completed after the body stream is closed, so the response
				// code is read afterwards.
				responseCode = con.getResponseCode();
				log.fine("Response Code : " + responseCode);
			} catch (IOException e1) {
				log.severe("Exception thrown whilst writing to output stream...");
				log.severe(e1.toString());
				con.disconnect();
				return new Status(Status.StatusCode.ErrorInternalException);	
			}

			BufferedReader in;
			String inputLine;
			try {
				// Check if we got a good response, otherwise read the error... expect JSON either way
				if (responseCode == HttpURLConnection.HTTP_OK) {
					in = new BufferedReader(new InputStreamReader(con.getInputStream()));									
				} else {
					in = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : InputStream.nullInputStream()));					
				}

				// Only get the first line as that's all we should get from PagerDuty
				inputLine = in.readLine();

				// Close out the input
				in.close();
				// A non-200 body is logged here but still parsed below.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					log.warning("Response code was: " + responseCode);
					log.warning("Error received from PagerDuty: " + inputLine);
				}
			} catch (IOException e) {
				log.severe("Exception thrown whilst reading from input stream...");
				log.severe(e.toString());
				// The finally block still disconnects before this status is returned.
				return new Status(Status.StatusCode.ErrorInternalException);	
			} finally {
				// Always disconnect
				con.disconnect();
			}

			// Now try to parse the JSON response
			JSONParser parser = new JSONParser();
			try{
				// Parse as JSON Object
				JSONObject response = (JSONObject) parser.parse(inputLine);

				// Read back values IF we got good response code
				if (responseCode == HttpURLConnection.HTTP_OK) {
					log.fine("Status: " + response.get("status").toString());
					log.fine("Message: " + response.get("message").toString());
					log.fine("Incident Key: " + response.get("incident_key").toString());
					if (i.isClosed()) {
						log.info("Successfully closed incident: " + message + ". The incident key is: " + response.get("incident_key").toString());						
					} else {
						log.info("Successfully forwarded incident to PagerDuty for incident: " + message + ". The incident key is: " + response.get("incident_key").toString());						
					}
					
				}
			} catch (ParseException | ClassCastException | NullPointerException pe) {
				log.severe("Exception thrown whilst parsing JSON...");
				log.severe(pe.toString());
				// A parse failure ends the loop early and reports partial success.
				return new Status(Status.StatusCode.PartialSuccess);
			}
		}
		
		// No problems ? Then return success! 
		return new Status(Status.StatusCode.Success);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void teardown(ActionEnvironment env) throws Exception {
		// Nothing to do here
		
	}

}
