/*
 * Runs ProgressFilter on real commands to check the FilterException that each failure carries: the
 * exit code of "false" and the launch error of a missing command. The cancel test checks that a
 * cancelled monitor leads to interrupt even though run is never called.
 */
package net.sf.valnotro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sf.valnotro.ExEditorPlugin;
import net.sf.valnotro.textfilter.FilterException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;

/** The errors that a failing command gives, as the error dialog reports them, and the cancel. */
public class ProgressFilterTest {

	@BeforeClass
	public static void createPlugin() {
		new ExEditorPlugin();
	}

	@Test
	public void nonZeroExitGivesTheReturnCode() {
		try {
			// The "false" command exits with 1, so run throws with that return code.
			new ProgressFilter(new NullProgressMonitor(), "false").run("text");
			fail();
		} catch (FilterException e) {
			assertEquals(1, e.getReturnCode());
			assertEquals("command: false, rc= 1", e.getMessage());
		}
	}

	@Test
	public void missingCommandGivesTheReason() {
		try {
			new ProgressFilter(new NullProgressMonitor(), "no-such-filter-command").run("text");
			fail();
		} catch (FilterException e) {
			// The command never started, so no exit code exists and 0 is expected.
			assertEquals(0, e.getReturnCode());
			assertEquals("no-such-filter-command", e.getCommand());
			// The message carries the system's reason for the failed launch.
			assertTrue(e.getMessage(), e.getMessage().contains("No such file"));
		}
	}

	@Test
	public void cancelStopsTheFilterBetweenProgressReports() throws Exception {
		final CountDownLatch stopped = new CountDownLatch(1);
		IProgressMonitor monitor = new NullProgressMonitor();
		// interrupt is overridden to count down first, so the test sees the cancel without any
		// process running.
		ProgressFilter filter = new ProgressFilter(monitor, "cat") {
			public void interrupt() {
				stopped.countDown();
				super.interrupt();
			}
		};
		// Only the start hook runs; the cancel is expected to reach interrupt within 2 seconds
		// although run and its progress loop never start.
		filter.startFilterProgess();
		monitor.setCanceled(true);
		try {
			assertTrue(stopped.await(2, TimeUnit.SECONDS));
		} finally {
			// The finish hook runs even when the wait fails, so what startFilterProgess began is
			// ended.
			filter.finishProgess();
		}
	}
}
