// Does the monitoring server's part: creates the plug-in, hands it its settings and incidents, and calls it.
import com.dynatrace.diagnostics.pdk.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Runs {@link PagerDutyActionPlugin} as the server would: {@code ActionHost URL TIMEOUT KEY}, with incidents
 * on standard input, one a line, as {@code UUID|open or closed|severity|rule|message|measure,measure,...}.
 */
public class ActionHost {

	/** Calls setup and, when it succeeds, execute and teardown, printing each status. */
	public static void main(String[] args) throws Exception {
		List<Incident> incidents = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.split("\\|", -1);
			List<Violation> violations = Arrays.stream(f[5].split(",")).filter(m -> !m.isEmpty()).map(Violation::new).collect(Collectors.toList());
			incidents.add(new Incident(f[0], "open".equals(f[1]), f[2], f[3], f[4], violations));
		}
		ActionEnvironment env = new ActionEnvironment(Map.of("url", new URL(args[0]), "timeout", Double.valueOf(args[1]), "key", args.length > 2 ? args[2] : ""), incidents);
		Action plugin = new PagerDutyActionPlugin();
		Status status = plugin.setup(env);
		System.out.println("setup: " + status.getStatusCode());
		if (status.getStatusCode() == Status.StatusCode.Success) {
			System.out.println("execute: " + plugin.execute(env).getStatusCode());
			plugin.teardown(env);
			System.out.println("teardown: done");
		}
	}
}
