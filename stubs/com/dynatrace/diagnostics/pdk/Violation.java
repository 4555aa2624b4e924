// Stands in for the monitoring server's plug-in API: a measure's violated threshold within an incident.
package com.dynatrace.diagnostics.pdk;

/** A violation of one measure's threshold. */
public class Violation {

	/** A measure, or any other thing known by its name. */
	public static class Measure {
		private final String name;

		Measure(String name) {
			this.name = name;
		}

		/** Returns the name. */
		public String getName() {
			return name;
		}
	}

	private final Measure measure;

	/** Builds the violation of the named measure. */
	public Violation(String measureName) {
		this.measure = new Measure(measureName);
	}

	/** Returns the measure whose threshold was violated. */
	public Measure getViolatedMeasure() {
		return measure;
	}
}
