/*
 * Stand-in for the platform's Scheduler service interface, with the one member the reasoner calls.
 */
package eu.draroto.scheduler;

import java.util.Hashtable;

public interface Scheduler {

	/**
	 * run the task every period seconds, the first time after delay seconds
	 * @param delay seconds before the first run
	 * @param deadline seconds each run may take
	 * @param period seconds between runs
	 * @param taskData the task's type and data
	 * @throws SchedulingException if the task cannot be scheduled
	 */
	void schedule(int delay, int deadline, int period, Hashtable taskData) throws SchedulingException;
}
