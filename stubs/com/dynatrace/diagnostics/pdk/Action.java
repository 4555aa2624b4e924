// Stands in for the monitoring server's plug-in API: the interface an action plug-in implements.
package com.dynatrace.diagnostics.pdk;

/** An action that the server sets up, executes with the incidents that fired, and tears down. */
public interface Action {

	/** Prepares the action. */
	Status setup(ActionEnvironment env) throws Exception;

	/** Acts on the environment's incidents. */
	Status execute(ActionEnvironment env) throws Exception;

	/** Releases what setup took. */
	void teardown(ActionEnvironment env) throws Exception;
}
