/*
 * For every test, startBundle rebuilds profiles/ from the project's copies plus 5.pl and starts an
 * empty Felix framework. registerPlatform then publishes the services, and the reasoner's
 * Activator is started on the system bundle's context so the registered Reasoner can be fetched.
 * stopBundle stops the Activator before the framework. JUnit creates a new instance for each test,
 * so tasks, events and interfaces start empty every time.
 */
package eu.draroto.reasoner;

import eu.draroto.scheduler.Scheduler;
import eu.draroto.srcc.SRCC;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Starts the bundle as the framework does, in a Felix framework, on a fresh copy of profiles/ in
 * the working directory (target/test-run) with the application profile 5.pl. The platform's
 * services are this case itself: it records the scheduled tasks and posted events, and answers
 * for the network interfaces put in interfaces.
 */
public abstract class ReasonerCase implements Scheduler, EventAdmin, SRCC {

	/**
	 * App 5's profile: display UI, long range, high criticality, group firefighters, virtual
	 * sensors t1 and t2, and a fire event over both. Many expected answers in JobsTest follow from
	 * these facts.
	 */
	static final String APP = "requiresUI(5,display).\nrequiresCommRange(5,long).\ncriticality(5,high).\n"
			+ "reportingPeriod(5,20).\nsupportsGroup(5,firefighters).\ntype(t1,temperature).\ntype(t2,humidity).\n"
			+ "event(fire) :- t1 @> 50, t2 =< 10.\n";

	protected Felix framework;
	protected Activator activator = new Activator();
	protected Reasoner reasoner;
	protected Vector tasks = new Vector();
	protected Vector events = new Vector();
	protected Hashtable interfaces = new Hashtable();

	@Before
	public void startBundle() throws Exception {
		File profiles = new File("profiles");
		// Clears the files the previous test left, so Files.copy below never meets an existing
		// target, which it would refuse.
		if(profiles.isDirectory()){
			for (File f : profiles.listFiles()) {
				f.delete();
			}
		}
		profiles.mkdirs();
		// Needs the basedir system property set to the project root, whose profiles folder
		// supplies the files every test reads.
		for (File f : new File(System.getProperty("basedir"), "profiles").listFiles()) {
			Files.copy(f.toPath(), new File(profiles, f.getName()).toPath());
		}
		writeProfile("5", APP);
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, "felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new Felix(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		registerPlatform(context);
		// Started after registerPlatform so the Activator finds the platform services when it
		// starts.
		activator.start(context);
		reasoner = (Reasoner) context.getService(context.getServiceReference(Reasoner.class.getName()));
	}

	protected void registerPlatform(BundleContext context) throws Exception {
		context.registerService(Scheduler.class.getName(), this, null);
		context.registerService(EventAdmin.class.getName(), this, null);
		context.registerService(SRCC.class.getName(), this, null);
	}

	@After
	public void stopBundle() throws Exception {
		activator.stop(framework.getBundleContext());
		framework.stop();
		framework.waitForStop(5000);
	}

	static void writeProfile(String name, String text) throws Exception {
		FileWriter out = new FileWriter("profiles/" + name + ".pl");
		out.write(text);
		out.close();
	}

	static String readProfile(String name) throws Exception {
		return new String(Files.readAllBytes(new File("profiles/" + name + ".pl").toPath()));
	}

	/**
	 * Only the task data is kept; the timings are ignored and nothing runs.
	 */
	public void schedule(int delay, int deadline, int period, Hashtable taskData) {
		tasks.add(taskData);
	}

	public void postEvent(Event event) {
		events.add(event);
	}

	/**
	 * Posted and sent events go to the same list, so tests see them in call order but cannot tell
	 * them apart.
	 */
	public void sendEvent(Event event) {
		events.add(event);
	}

	public Enumeration getIPACInterfaces() {
		return interfaces.keys();
	}

	/**
	 * Only names put in interfaces may be asked for, because a missing name unboxes null.
	 */
	public boolean interfaceIsOn(String name) {
		return ((Boolean) interfaces.get(name)).booleanValue();
	}
}
