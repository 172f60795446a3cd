/*
 * A reusable worker thread runs one work unit at a time, handing off with the submitting thread
 * through its own monitor. setRuleBase must come before start, since run logs through the
 * rulebase, and setProcessor before execute. run marks itself ready and waits. execute blocks
 * until that flag is set, calls the processor's init, then wakes the worker. The worker then runs
 * the processor's execute, requests DOM access with it and returns itself to the rulebase.
 */
package com.ixteza.xengine.core;

/**
 * A worker thread that waits for a PAProcessor and executes it.
 *
 */

public class ParallelAction extends Thread {
	
	private RuleBase rulebase;
	private PAProcessor processor;
	/**
	 * True only while run is parked in wait, so execute never signals a worker that is not yet
	 * listening.
	 */
	private boolean readyToExecute;
	/**
	 * Cleared by killThread; run checks it after each wake-up and leaves its loop once it is
	 * false.
	 */
	private boolean keepAlive = true;
	
	public synchronized void setRuleBase(RuleBase rulebase) {
		this.rulebase = rulebase;
	}
	
	public synchronized void setProcessor(PAProcessor proc) {
		if (rulebase.getXLog().isInternal(rulebase.getAgentId())) {
			rulebase.getXLog().internal(rulebase.getAgentId(),
				"XEngine.ParallelAction.ProcessorSet",
				new String[][]{{"Thread Name", Thread.currentThread().getName()}},
				rulebase.getRequestId());
		}
		this.processor = proc;
	}
	
	/**
	 * Called from the submitting thread. The wait in run releases the monitor, which lets this
	 * method enter. The worker cannot return from wait until this method exits, so init always
	 * finishes before the processor's execute starts. If interrupted, the worker is handed back
	 * without being woken.
	 */
	public synchronized void execute() {
        try {
            while (!readyToExecute) {
                wait();
            }

			if (rulebase.getXLog().isDebug(rulebase.getAgentId())) {
				rulebase.getXLog().debug(rulebase.getAgentId(),
					"XEngine.ParallelAction.Execute",
					new String[][]{{"Thread Name", Thread.currentThread().getName()}},
					rulebase.getRequestId());
			}
			processor.init();
			notifyAll();
        } catch(InterruptedException ie) {
        	rulebase.getXLog().internal(rulebase.getAgentId(),
				"XEngine.ParallelAction.Interuppted", ie, rulebase.getRequestId());
        	rulebase.returnParallelAction(this);
        }
	}
	
	protected synchronized void killThread() {
		if (rulebase.getXLog().isInternal(rulebase.getAgentId())) {
			rulebase.getXLog().internal(rulebase.getAgentId(),
				"XEngine.ParallelAction.Kill",
				new String[][]{{"Thread Name", Thread.currentThread().getName()}},
				rulebase.getRequestId());
		}
		keepAlive = false;
		// With no processor set, the woken worker skips execution and its loop ends.
		notifyAll();
	}

	public synchronized void run() {
		try {
			do {
				if (rulebase.getXLog().isInternal(rulebase.getAgentId())) {
					rulebase.getXLog().internal(rulebase.getAgentId(),
						"XEngine.ParallelAction.Waiting",
						new String[][]{{"Thread Name", Thread.currentThread().getName()}},
						rulebase.getRequestId());
				}
				// Set before notifyAll so that a caller blocked in execute sees the worker as
				// ready.
				readyToExecute = true;
				notifyAll();
				wait();
				// Cleared on wake-up, so a second execute blocks until the worker is waiting
				// again.
				readyToExecute = false;
	            if (rulebase.getXLog().isInternal(rulebase.getAgentId())) {
					rulebase.getXLog().internal(rulebase.getAgentId(),
						"XEngine.ParallelAction.Notified",
						new String[][]{{"Thread Name", Thread.currentThread().getName()}},
						rulebase.getRequestId());
	            }
	            
	            // Execute the waiting processor
	            if (processor != null) {
		            if (rulebase.getXLog().isInternal(rulebase.getAgentId())) {
						rulebase.getXLog().internal(rulebase.getAgentId(),
							"XEngine.ParallelAction.ExecutingProcessor",
							new String[][]{{"Thread Name", Thread.currentThread().getName()}},
							rulebase.getRequestId());
		            }
	            	processor.execute();
		            if (rulebase.getXLog().isInternal(rulebase.getAgentId())) {
						rulebase.getXLog().debug(rulebase.getAgentId(),
							"XEngine.ParallelAction.ProcessorFinished",
							new String[][]{{"Thread Name", Thread.currentThread().getName()}},
							rulebase.getRequestId());
		            }
					/*
					 * Ensure synchronisation has finished before updating DOM
					 */
					rulebase.requestDomAccess(processor);
	            	// Cleared before returning, so a later wake-up such as killThread's does not
	            	// run the same processor again.
	            	processor = null;
	                rulebase.returnParallelAction(this);
	            }
			} while (keepAlive);
        } catch(InterruptedException ie) {
        	// An interrupt or any other failure ends run; the worker is still returned to the
        	// rulebase.
        	rulebase.getXLog().internal(rulebase.getAgentId(),
				"XEngine.ParallelAction.Interuppted", ie, rulebase.getRequestId());
        	rulebase.returnParallelAction(this);
        } catch (Throwable e) {
        	rulebase.getXLog().error(rulebase.getAgentId(),
				"XEngine.ParallelAction.UnexpectedException", e, rulebase.getRequestId());
        	rulebase.returnParallelAction(this);
		}
        if (rulebase.getXLog().isInternal(rulebase.getAgentId())) {
			rulebase.getXLog().internal(rulebase.getAgentId(),
				"XEngine.ParallelAction.RunFinished",
				new String[][]{{"Thread Name", Thread.currentThread().getName()}},
				rulebase.getRequestId());
        }
	}

}
