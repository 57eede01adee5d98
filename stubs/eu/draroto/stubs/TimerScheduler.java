/*
 * Stand-in for the platform's Scheduler: runs each task on a timer and logs its data.
 */
package eu.draroto.stubs;

import eu.draroto.scheduler.Scheduler;
import eu.draroto.scheduler.SchedulingException;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class TimerScheduler implements Scheduler {

	private Timer timer = new Timer("scheduler", true);

	public void schedule(int delay, final int deadline, int period, final Hashtable taskData) throws SchedulingException {
		if(delay < 0 || period <= 0){
			throw new SchedulingException("delay must not be negative and period must be positive");
		}
		timer.scheduleAtFixedRate(new TimerTask(){
			public void run(){
				System.out.println("SCHEDULER: task " + taskData + " (deadline " + deadline + " s)");
			}
		}, delay * 1000L, period * 1000L);
	}

	public void cancel(){
		timer.cancel();
	}
}
