/*
 * Covers the reasoner's less common branches, each on a fresh bundle: profiles it refuses, sensors
 * re-added with new types, and changes refused by one of several applications. It also covers
 * every criticality level, inputs it should ignore without throwing, and facts that are replaced
 * rather than duplicated.
 */
package eu.draroto.reasoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.osgi.service.event.Event;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest extends ReasonerCase {

	@Test
	public void deployRules() throws Exception {
		// With requiresUI none in both profiles, the range decides here: far is refused, while app
		// 7's short is accepted.
		writeProfile("6", "requiresUI(6,none).\nrequiresCommRange(6,far).\n");
		assertFalse(reasoner.canBeDeployed((short) 6));
		writeProfile("7", "requiresUI(7,none).\nrequiresCommRange(7,short).\nmapping(7,t1,s1).\n");
		assertTrue(reasoner.canBeDeployed((short) 7));
		reasoner.addApplication((short) 7);
		// App 7 maps t1 to s1, so it cannot start until s1 is plugged.
		assertFalse(reasoner.canBeStarted((short) 7));
		reasoner.addSensor("s1", "temperature", 5);
		assertTrue(reasoner.canBeStarted((short) 7));
	}

	@Test
	public void addSensorCases() {
		reasoner.addSensor("s1", "temperature", 5);
		// With s1 no longer active, adding it again with a new type gives it the humidity type.
		reasoner.retractFact("hasActiveSensor(n1,s1)");
		reasoner.addSensor("s1", "humidity", 5);
		assertEquals("humidity", reasoner.getSensorTypeByID("s1"));
		reasoner.insertFact("mapping(8,t1,s1)");
		// A mapping inserted as a bare fact is enough for app 8 to start, with no profile and no
		// addApplication.
		assertTrue(reasoner.canBeStarted((short) 8));
		// Adding s1 once more with another type replaces the type rather than listing both.
		reasoner.addSensor("s1", "smoke", 5);
		assertEquals(Arrays.asList("smoke"), reasoner.getRealSensorNames().get("s1"));
	}

	@Test
	public void canPerformReconfCommInterface() {
		reasoner.addApplication((short) 5);
		// For app 5, which needs long range, wifi is the only one of these interfaces accepted.
		assertTrue(reasoner.canPerformReconf(JobsTest.facts("hasCommInterface(n1,wifi)")));
		assertFalse(reasoner.canPerformReconf(JobsTest.facts("hasCommInterface(n1,bluetooth)")));
		assertFalse(reasoner.canPerformReconf(JobsTest.facts("hasCommInterface(n1,zigbee)")));
	}

	@Test
	public void canPerformReconfUIEveryApplicationAccepts() throws Exception {
		writeProfile("6", "requiresUI(6,leds).\n");
		reasoner.addApplication((short) 5);
		reasoner.addApplication((short) 6);
		// A change is refused if any added application rejects it: display satisfies app 5 but not
		// app 6, which requires leds.
		assertFalse(reasoner.canPerformReconf(JobsTest.facts("hasUI(n1,display)")));
	}

	@Test
	public void criticalityTable() throws Exception {
		// Each row gives criticality, expected priority and expected hops. urgent is not a known
		// level and gives 0 and 3, while a profile without criticality behaves as medium, with 2
		// and 6.
		String[][] table = {{"high", "3", "10"}, {"medium", "2", "6"}, {"low", "1", "3"}, {"urgent", "0", "3"}, {null, "2", "6"}};
		for (int i = 0; i < table.length; i++) {
			// Apps 10 to 14 each get their own profile; for example, row 3 writes
			// criticality(13,urgent) and one event, so events.lastElement is that app's
			// registration.
			short app = (short) (10 + i);
			String criticality = table[i][0] == null ? "" : "criticality(" + app + "," + table[i][0] + ").\n";
			writeProfile(String.valueOf(app), criticality + "event(e) :- t1 @> 1.\n");
			reasoner.addApplication(app);
			assertEquals(table[i][1], reasoner.getPriority(app));
			reasoner.registerEvents(app);
			assertEquals(new Integer(table[i][2]), ((Event) events.lastElement()).getProperty("Hops"));
		}
	}

	@Test
	public void harmlessMistakes() {
		reasoner.addApplication((short) 5);
		// Lists of unequal length map nothing, so t1 stays unmapped; no exception is expected here
		// or from the calls below.
		reasoner.mapsTo((short) 5, Arrays.asList("t1", "t2"), Arrays.asList("s1"));
		assertNull(reasoner.getRealName((short) 5, "t1"));
		// An unknown setting name changes nothing and leaves the priority at 3.
		reasoner.setupSettings((short) 5, "colour", Arrays.asList("red"));
		assertEquals("3", reasoner.getPriority((short) 5));
		assertNull(reasoner.getSensorTypeByID("s9"));
	}

	@Test
	public void setGroupsKeepsTheApplication() {
		reasoner.addApplication((short) 5);
		reasoner.setGroups((short) 5, Arrays.asList("police", "medics"));
		// Replacing the groups must leave the criticality fact in place.
		assertEquals("3", reasoner.getPriority((short) 5));
	}

	@Test
	public void criticalityCanBeReplaced() {
		reasoner.addApplication((short) 5);
		reasoner.setCriticality((short) 5, "low");
		reasoner.setCriticality((short) 5, "medium");
		// A second setCriticality replaces the first rather than adding a second fact, so the
		// priority is medium's 2.
		assertEquals("2", reasoner.getPriority((short) 5));
	}

	@Test
	public void mapsToRemapsWithoutDuplicates() {
		reasoner.addApplication((short) 5);
		reasoner.mapsTo((short) 5, Arrays.asList("t1", "t2"), Arrays.asList("s1", "s2"));
		// Remapping t1 replaces only its own mapping and leaves t2 on s2.
		reasoner.mapsTo((short) 5, Arrays.asList("t1"), Arrays.asList("s3"));
		assertEquals("s3", reasoner.getRealName((short) 5, "t1"));
		assertEquals("s2", reasoner.getRealName((short) 5, "t2"));
		reasoner.setCriticality((short) 5, "low");
		assertEquals("1", reasoner.getPriority((short) 5));
	}

	@Test
	public void eventsUnregisterUnderTheirRegisteredName() throws Exception {
		writeProfile("6", "  event( fire ) :- t1 @> 50.\n");
		// stopApp posts the unregister event even for an app that was never added or registered,
		// and takes the event name from the profile with the spaces around fire dropped.
		reasoner.stopApp((short) 6);
		assertEquals("ipac/unregister/6/fire", ((Event) events.get(0)).getTopic());
	}
}
