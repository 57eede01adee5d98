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

    public ServiceTracker tracker;

    /**
     * Static so other classes of the bundle can reach these services; each holds what its tracker
     * returned once in start, which is null if the service was absent then.
     */
    public static EventAdmin ea;
    public static Scheduler scheduler;
    public static SRCC srccSrv;

    static Class reasonerClass;
    static Class eventAdminClass;
    static Class schedulerClass;
    static Class srccClass;

    public void start(BundleContext context) {

        // register the Reasoner
        this.reasoner = new ReasonerImpl();
        // The Class object is looked up once and cached in a static field; a failed lookup is
        // rethrown as NoClassDefFoundError, which aborts start.
        Class clazz = Activator.reasonerClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("eu.draroto.reasoner.Reasoner");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Activator.reasonerClass = clazz;
        }
        // Registered under the interface name with no properties, so consumers look it up as
        // Reasoner.
        context.registerService(clazz.getName(), this.reasoner, new Hashtable());

        // get EventAdmin service
        clazz = Activator.eventAdminClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("org.osgi.service.event.EventAdmin");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Activator.eventAdminClass = clazz;
        }
        tracker = new ServiceTracker(context, clazz.getName(), null);
        tracker.open();
        // getService is read only here, so a service registered later is not picked up.
        ea = ((EventAdmin)tracker.getService());

        // get Scheduler service
        clazz = Activator.schedulerClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("eu.draroto.scheduler.Scheduler");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Activator.schedulerClass = clazz;
        }
        tracker = new ServiceTracker(context, clazz.getName(), null);
        tracker.open();
        scheduler = ((Scheduler)tracker.getService());

        // get SRCC service
        clazz = Activator.srccClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("eu.draroto.srcc.SRCC");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Activator.srccClass = clazz;
        }
        tracker = new ServiceTracker(context, clazz.getName(), null);
        tracker.open();
        srccSrv = ((SRCC)tracker.getService());

        System.out.println("REASONER: reasoner started");
    }

    public void stop(BundleContext context) {
        // The field holds only the last tracker opened in start, the SRCC one.
        this.tracker.close();
        this.reasoner = null;
        System.out.println("REASONER STOPPED");
    }
}
