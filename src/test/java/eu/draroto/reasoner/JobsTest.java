/*
 * Each test starts from the bundle that ReasonerCase sets up, calls one Reasoner method and checks
 * the answer. The expected answer comes either from the facts in APP or from what the case
 * recorded: scheduled tasks, posted events, profile files or the interfaces table. Facts are
 * passed and compared as Prolog text, so the spacing and quoting of the expected strings matter.
 */
package eu.draroto.reasoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.osgi.service.event.Event;

/**
 * One short test for each job of the Reasoner service.
 */
public class JobsTest extends ReasonerCase {

	/**
	 * Wraps the strings in a Vector so they can be compared with the Vectors the reasoner returns;
	 * List equality also checks order, so facts("a","b") is not equal to a result of [b, a].
	 */
	static Vector facts(String... facts) {
		return new Vector(Arrays.asList(facts));
	}

	@Test
	public void getNodeID() {
		assertEquals("n1", reasoner.getNodeID());
	}

	@Test
	public void canBeDeployed() throws Exception {
		// Profile 6 is written to profiles/6.pl before the call because canBeDeployed takes only
		// the id. The test expects app 5's display and long range to be met here, and app 6, which
		// needs a speaker and range none, to be refused.
		writeProfile("6", "requiresUI(6,speaker).\nrequiresCommRange(6,none).\n");
		assertTrue(reasoner.canBeDeployed((short) 5));
		assertFalse(reasoner.canBeDeployed((short) 6));
	}

	@Test
	public void canBeStarted() throws Exception {
		writeProfile("6", "requiresUI(6,leds).\nrequiresCommRange(6,short).\n");
		reasoner.addApplication((short) 6);
		assertTrue(reasoner.canBeStarted((short) 6));
		// An application that can start schedules nothing, so the task list stays empty until the
		// failing check below.
		assertTrue(tasks.isEmpty());
		reasoner.addApplication((short) 5);
		assertFalse(reasoner.canBeStarted((short) 5));
		// When app 5 cannot start, one appChecking task goes to the Scheduler carrying the facts
		// the node lacks; containsAll is used so the order of those facts is not checked.
		Hashtable task = (Hashtable) tasks.get(0);
		assertEquals("appChecking", task.get("type"));
		assertTrue(((Vector) task.get("facts")).containsAll(facts("hasUI(n1,display)", "hasCommInterface(n1,wifi)")));
	}

	@Test
	public void getRequiredChanges() {
		// Without adding app 5 first, the changes come back in a fixed order, display before wifi,
		// and together they form a reconfiguration the node accepts.
		Vector changes = reasoner.getRequiredChanges((short) 5);
		assertEquals(facts("hasUI(n1,display)", "hasCommInterface(n1,wifi)"), changes);
		assertTrue(reasoner.canPerformReconf(changes));
	}

	@Test
	public void canPerformReconf() {
		reasoner.addApplication((short) 5);
		// With app 5 loaded, a change is accepted only if it still meets that app's requirements:
		// display does and speaker does not.
		assertTrue(reasoner.canPerformReconf(facts("hasUI(n1,display)")));
		assertFalse(reasoner.canPerformReconf(facts("hasUI(n1,speaker)")));
	}

	@Test
	public void addSensorAndRemoveSensor() {
		reasoner.addSensor("s1", "temperature", 5);
		assertTrue(reasoner.isSensorIDPlugged("s1"));
		reasoner.removeSensor("s1");
		assertFalse(reasoner.isSensorIDPlugged("s1"));
		// When s1 is added again after removal with another type, only the new type is listed, so
		// removeSensor also drops the old type.
		reasoner.addSensor("s1", "humidity", 5);
		assertEquals(Arrays.asList("humidity"), reasoner.getRealSensorNames().get("s1"));
	}

	@Test
	public void sensorQueries() {
		reasoner.addSensor("s1", "temperature", 5);
		assertEquals("temperature", reasoner.getSensorTypeByID("s1"));
		assertTrue(reasoner.isSensorTypePlugged("temperature"));
		assertFalse(reasoner.isSensorTypePlugged("smoke"));
		// isSensorType answers id for a plugged sensor id and type for a name known only as a
		// sensor type, even when nothing of that type is plugged. It answers null for a name known
		// as neither.
		assertEquals("id", reasoner.isSensorType("s1"));
		assertEquals("type", reasoner.isSensorType("smoke"));
		assertNull(reasoner.isSensorType("sonar"));
	}

	@Test
	public void realAndVirtualSensorNames() {
		reasoner.addApplication((short) 5);
		reasoner.addSensor("s1", "temperature", 5);
		assertEquals(Arrays.asList("temperature"), reasoner.getRealSensorNames().get("s1"));
		// Virtual names come from app 5's type/2 facts in APP, and each maps to a list of types,
		// for example t2 to [humidity].
		Hashtable virtual = reasoner.getVirtualSensorNames((short) 5);
		assertEquals(Arrays.asList("temperature"), virtual.get("t1"));
		assertEquals(Arrays.asList("humidity"), virtual.get("t2"));
	}

	@Test
	public void mapsToAndNames() {
		reasoner.addApplication((short) 5);
		// The two lists pair up by position, so t1 maps to s1 and t2 to s2. getVirtualName looks
		// the other way and gives null for a real name that has no mapping.
		reasoner.mapsTo((short) 5, Arrays.asList("t1", "t2"), Arrays.asList("s1", "s2"));
		assertEquals("s1", reasoner.getRealName((short) 5, "t1"));
		assertEquals("s2", reasoner.getRealName((short) 5, "t2"));
		assertEquals("t2", reasoner.getVirtualName((short) 5, "s2"));
		assertNull(reasoner.getVirtualName((short) 5, "s3"));
	}

	@Test
	public void replaceSensorName() throws Exception {
		// Works on the profile file, not on loaded facts: the new name replaces t1 in both the
		// type fact and the event rule, and is written quoted.
		reasoner.replaceSensorName((short) 5, "t1", "s1");
		assertTrue(readProfile("5").contains("type('s1',temperature)."));
		assertTrue(readProfile("5").contains("'s1' @> 50"));
	}

	@Test
	public void setCriticalityAndGetPriority() {
		reasoner.addApplication((short) 5);
		// Priority comes back as a string derived from criticality, with high giving 3 and low
		// giving 1; RulesTest covers the other levels.
		assertEquals("3", reasoner.getPriority((short) 5));
		reasoner.setCriticality((short) 5, "low");
		assertEquals("1", reasoner.getPriority((short) 5));
	}

	@Test
	public void setGroupsAndGetSupportedGroups() {
		reasoner.addApplication((short) 5);
		assertEquals(Arrays.asList("firefighters"), reasoner.getSupportedGroups((short) 5));
		// setGroups replaces the groups from the profile rather than adding to them, and keeps the
		// order given.
		reasoner.setGroups((short) 5, Arrays.asList("police", "medics"));
		assertEquals(Arrays.asList("police", "medics"), reasoner.getSupportedGroups((short) 5));
	}

	@Test
	public void insertFactAndRetractFact() {
		reasoner.insertFact("hasSensor(n1,s7)");
		// isSensorIDPlugged rests on a hasSensor fact, so inserting or retracting one by hand
		// plugs or unplugs the id.
		assertTrue(reasoner.isSensorIDPlugged("s7"));
		reasoner.retractFact("hasSensor(n1,s7)");
		assertFalse(reasoner.isSensorIDPlugged("s7"));
	}

	@Test
	public void checkPolicyAndGetTermsToRetract() {
		// checkPolicy returns two Vectors, facts to add and then facts to remove; both are empty
		// when there are no policy facts.
		assertEquals(Arrays.asList(new Vector(), new Vector()), reasoner.checkPolicy());
		reasoner.insertFact("policy(hasUI,n1,display,add)");
		// The same policy inserted twice still yields only one change.
		reasoner.insertFact("policy(hasUI,n1,display,add)");
		reasoner.insertFact("policy(hasUI,n1,leds,remove)");
		Vector changes = reasoner.checkPolicy();
		assertEquals("[hasUI(n1,display)]", changes.get(0).toString());
		assertEquals("[hasUI(n1,leds)]", changes.get(1).toString());
		// getTermsToRetract turns a fact into a pattern whose arguments are variables, so it
		// matches every hasUI fact.
		assertEquals("hasUI(X,Y)", reasoner.getTermsToRetract("hasUI(n1,display)"));
		// checkPolicy consumes the policies, so a second call finds none.
		assertEquals(Arrays.asList(new Vector(), new Vector()), reasoner.checkPolicy());
	}

	@Test
	public void checkPolicyPA() {
		reasoner.insertFact("policyPA(restart,camera)");
		reasoner.insertFact("policyPA(restart,radio)");
		// Each policyPA(Action,Target) becomes Action(Target), in insertion order, and is consumed
		// the same way as the policies above.
		assertEquals(facts("restart(camera)", "restart(radio)"), reasoner.checkPolicyPA());
		assertEquals(facts(), reasoner.checkPolicyPA());
	}

	@Test
	public void registerEventsStopAppAndRemoveApp() {
		reasoner.addApplication((short) 5);
		reasoner.mapsTo((short) 5, Arrays.asList("t1"), Arrays.asList("s1"));
		reasoner.registerEvents((short) 5);
		Event event = (Event) events.get(0);
		// Topics have the form ipac/register/<app>/<event>. The Trigger is the rule body without
		// spaces, with the mapped t1 written as s1 and the unmapped t2 written as its type,
		// humidity, which is also listed as missing.
		assertEquals("ipac/register/5/fire", event.getTopic());
		assertEquals("s1@>50,humidity=<10", event.getProperty("Trigger"));
		assertEquals(Arrays.asList("humidity"), event.getProperty("MissingSensorTypes"));
		// Hops follows criticality, here 10 for app 5's high; criticalityTable in RulesTest covers
		// every level.
		assertEquals(new Integer(10), event.getProperty("Hops"));
		assertEquals("{s1=1000}", event.getProperty("SensorsToBeStarted").toString());
		reasoner.stopApp((short) 5);
		assertEquals("ipac/unregister/5/fire", ((Event) events.get(1)).getTopic());
		// removeApp unregisters the events as stopApp does, and also deletes the app's profile
		// file.
		reasoner.removeApp((short) 5);
		assertEquals("ipac/unregister/5/fire", ((Event) events.get(2)).getTopic());
		assertFalse(new File("profiles/5.pl").exists());
	}

	@Test
	public void updateNodeProfile() throws Exception {
		// The new neighbour count is written into node.pl as numberOfNeighbors(n1,2).
		reasoner.updateNodeProfile("numberOfNeighbors", Arrays.asList(new Integer(2)));
		assertTrue(readProfile("node").contains("numberOfNeighbors(n1,2)."));
		assertFalse(readProfile("node").contains("numberOfNeighbors(n1,4)."));
		// These changes follow from the node profile rather than from inserted policy facts, so
		// the second call returns the same pair again.
		Vector changes = reasoner.checkPolicy();
		assertEquals("[hasCommInterface(n1,wifi)]", changes.get(0).toString());
		assertEquals("[hasCommInterface(n1,zigbee)]", changes.get(1).toString());
		assertEquals(changes, reasoner.checkPolicy());
	}

	@Test
	public void isWifiActive() {
		interfaces.put("eth0", Boolean.TRUE);
		interfaces.put("wlan0", Boolean.FALSE);
		// eth0 is on but does not count and wlan0 is off, so the answer is false; adding ra0,
		// which is on, makes it true.
		assertFalse(reasoner.isWifiActive());
		interfaces.put("ra0", Boolean.TRUE);
		assertTrue(reasoner.isWifiActive());
	}

	@Test
	public void getBroadcastPeriod() {
		// The period is 10000 for high, 30000 for low, and 20000 for any other level, such as
		// unknown.
		assertEquals(10000, reasoner.getBroadcastPeriod("high"));
		assertEquals(20000, reasoner.getBroadcastPeriod("unknown"));
		assertEquals(30000, reasoner.getBroadcastPeriod("low"));
	}
}
