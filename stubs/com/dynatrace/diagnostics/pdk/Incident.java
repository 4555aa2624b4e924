// Stands in for the monitoring server's plug-in API: an incident that fired, open or closed.
package com.dynatrace.diagnostics.pdk;

import java.util.Collection;

/** An incident with its key, state, severity, rule, message and violations. */
public class Incident {

	/** The key that names one incident from its opening to its closing. */
	public static class Key {
		private final String uuid;

		Key(String uuid) {
			this.uuid = uuid;
		}

		/** Returns the incident's UUID. */
		public String getUUID() {
			return uuid;
		}
	}

	private final Key key;
	private final boolean open;
	private final String severity;
	private final Violation.Measure rule;
	private final String message;
	private final Collection<Violation> violations;

	/** Builds an incident from its values. */
	public Incident(String uuid, boolean open, String severity, String rule, String message, Collection<Violation> violations) {
		this.key = new Key(uuid);
		this.open = open;
		this.severity = severity;
		this.rule = new Violation.Measure(rule);
		this.message = message;
		this.violations = violations;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the key. */
	public Key getKey() {
		return key;
	}

	/** Tells whether the incident is open. */
	public boolean isOpen() {
		return open;
	}

	/** Tells whether the incident is closed. */
	public boolean isClosed() {
		return !open;
	}

	/** Returns the severity. */
	public String getSeverity() {
		return severity;
	}

	/** Returns the incident rule, known by its name. */
	public Violation.Measure getIncidentRule() {
		return rule;
	}

	/** Returns the violated thresholds. */
	public Collection<Violation> getViolations() {
		return violations;
	}
}
