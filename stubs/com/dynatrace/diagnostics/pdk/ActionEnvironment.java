// Stands in for the monitoring server's plug-in API: the settings and incidents handed to an action.
package com.dynatrace.diagnostics.pdk;

import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** Holds an action's settings (a URL, Double or String each) by name, and its incidents. */
public class ActionEnvironment {

	private final Map<String, Object> config;
	private final Collection<Incident> incidents;

	/** Builds an environment from settings and incidents. */
	public ActionEnvironment(Map<String, Object> config, Collection<Incident> incidents) {
		this.config = config;
		this.incidents = incidents;
	}

	/** Returns the named setting as a URL. */
	public URL getConfigUrl(String name) {
		return (URL) config.get(name);
	}

	/** Returns the named setting as a number. */
	public Double getConfigDouble(String name) {
		return (Double) config.get(name);
	}

	/** Returns the named setting as text. */
	public String getConfigString(String name) {
		return (String) config.get(name);
	}

	/** Returns the incidents that fired. */
	public Collection<Incident> getIncidents() {
		return incidents;
	}
}
