/*
 * Repeats ReasonerCase's start-up, but the eu.draroto.stubs activator registers TimerScheduler and
 * LocalSRCC in place of the case's own services, and no EventAdmin is registered. The test then
 * checks that the reasoner's Activator keeps those two services in its static fields and still
 * reports node n1.
 */
package eu.draroto.reasoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import eu.draroto.stubs.LocalSRCC;
import eu.draroto.stubs.TimerScheduler;

import org.junit.Test;
import org.osgi.framework.BundleContext;

public class ActivatorTest extends ReasonerCase {

	// the platform's services are the stand-in bundle's here
	protected void registerPlatform(BundleContext context) throws Exception {
		new eu.draroto.stubs.Activator().start(context);
	}

	@Test
	public void startRegistersTheReasonerAndFindsThePlatformServices() {
		assertNotNull(reasoner);
		assertTrue(Activator.scheduler instanceof TimerScheduler);
		assertTrue(Activator.srccSrv instanceof LocalSRCC);
		assertEquals("n1", reasoner.getNodeID());
	}
}
