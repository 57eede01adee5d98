/*
 * Activator of the stand-in bundle: registers the Scheduler and SRCC stand-ins under the
 * platform's interface names.
 */
package eu.draroto.stubs;

import eu.draroto.scheduler.Scheduler;
import eu.draroto.srcc.SRCC;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private TimerScheduler scheduler;

	public void start(BundleContext context) {
		scheduler = new TimerScheduler();
		context.registerService(Scheduler.class.getName(), scheduler, new Hashtable());
		context.registerService(SRCC.class.getName(), new LocalSRCC(), new Hashtable());
		System.out.println("STUBS: Scheduler and SRCC stand-ins registered");
	}

	public void stop(BundleContext context) {
		scheduler.cancel();
	}
}
