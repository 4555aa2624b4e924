// Stands in for the monitoring server's plug-in API: the result an action hands back.
package com.dynatrace.diagnostics.pdk;

/** The outcome of an action's step. */
public class Status {

	/** The codes an action returns. */
	public enum StatusCode { Success, PartialSuccess, ErrorInternalException }

	private final StatusCode statusCode;

	/** Builds a status with that code. */
	public Status(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	/** Returns the code. */
	public StatusCode getStatusCode() {
		return statusCode;
	}
}
