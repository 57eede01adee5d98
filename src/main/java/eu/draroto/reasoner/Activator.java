/*
 * Starts the reasoner bundle by registering a ReasonerImpl under the Reasoner interface. It then
 * looks up the EventAdmin, Scheduler and SRCC services once each and stores them in static fields
 * that other classes can read.
 */
package eu.draroto.reasoner;

import eu.draroto.scheduler.Scheduler;
import eu.draroto.srcc.SRCC;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * bundle activator for the Reasoner
 *
 */
public class Activator implements BundleActivator {

    public Reasoner reasoner;

    /**
     * The same field is reassigned for each lookup, so after start it holds only the SRCC tracker.
     */
    public ServiceTracker tracker;

    public static EventAdmin ea;
    public static Scheduler scheduler;
    public static SRCC srccSrv;

    public void start(BundleContext context) {

        // register the Reasoner
        this.reasoner = new ReasonerImpl();
        context.registerService(Reasoner.class.getName(), this.reasoner, new Hashtable());

        // get EventAdmin service
        tracker = new ServiceTracker(context, EventAdmin.class.getName(), null);
        tracker.open();
        // getService returns null if no matching service is registered right now, and this value
        // is never refreshed later.
        ea = (EventAdmin) tracker.getService();

        // get Scheduler service
        tracker = new ServiceTracker(context, Scheduler.class.getName(), null);
        tracker.open();
        scheduler = (Scheduler) tracker.getService();

        // get SRCC service
        tracker = new ServiceTracker(context, SRCC.class.getName(), null);
        tracker.open();
        srccSrv = (SRCC) tracker.getService();

        System.out.println("REASONER: reasoner started");
    }

    public void stop(BundleContext context) {
        // Only the tracker still held in this field is closed.
        this.tracker.close();
        this.reasoner = null;
        System.out.println("REASONER STOPPED");
    }
}
