package com.ixteza.xengine.core;

/**
 * A unit of work executed by a ParallelAction thread.
 *
 */

public interface PAProcessor {
	
	/**
	 * Called by ParallelAction.execute on the caller's thread, before the worker runs execute.
	 */
	void init();
	
	/**
	 * Runs on the worker thread.
	 */
	void execute();
	
	void updateWithResponse();

}
