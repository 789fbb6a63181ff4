/*
 * Drives the filter actions through their public calls on a real SWT display and checks what the
 * user would see and get. answerDialog does not answer anything at once: it queues a timer on the
 * display, and the timer only fires while a later call on the same thread spins the event loop, as
 * a blocking dialog opened by isFilterable does. So each answerDialog must come before the call
 * that opens the dialog. The timer answers every shell that holds a Combo, and writes what it
 * found into the static fields offered and shown, which the test reads after the call returns.
 */
package net.sf.valnotro.actions;

import static net.sf.valnotro.ui.HistoryInputDialogTest.widgets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.sf.valnotro.ExEditorPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The actions as the workbench runs them: the command dialog (answered here as a user would, in a
 * real SWT display under Xvfb), then the filter on the selected text.
 */
public class FilterActionDelegateTest {

	/** What the last answered dialog offered: "history|command|console". */
	private static String offered;
	/** What the last answered dialog showed after the command was typed: "ok=enabled|labels". */
	private static String shown;

	/**
	 * Runs once before any test of the class, so the plugin object exists before an action is
	 * built.
	 */
	@BeforeClass
	public static void createPlugin() {
		new ExEditorPlugin();
	}

	/** Answers the next command dialog: types the command, sets the console box, presses a button. */
	private static void answerDialog(final String command, final boolean console, final int buttonId) {
		// getDefault creates the display on first use and binds it to this thread, so the dialog
		// opened later on the same thread is in the display this timer watches.
		final Display display = Display.getDefault();
		// The runnable fires once, about 100 ms later, and only while this display dispatches
		// events.
		display.timerExec(100, () -> {
			for (Shell shell : display.getShells()) {
				List<Combo> combos = widgets(shell, Combo.class);
				// Shells without a Combo are skipped; every shell that has one is answered.
				if (combos.isEmpty()) {
					continue;
				}
				// The first Combo in depth-first order is taken as the command field.
				Combo combo = combos.get(0);
				Button toggle = null;
				Button ok = null;
				Button button = null;
				for (Button b : widgets(shell, Button.class)) {
					// The check box is found by its SWT.CHECK style, the buttons by the button id
					// that JFace keeps in their data; with buttonId equal to OK_ID, ok and button
					// are the same button.
					if ((b.getStyle() & SWT.CHECK) != 0) {
						toggle = b;
					}
					if (Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())) {
						ok = b;
					}
					if (Integer.valueOf(buttonId).equals(b.getData())) {
						button = b;
					}
				}
				// Records the dialog before it is changed, e.g. "sort -r,sort,...|sort -r|true":
				// the history items joined with commas, the preset command and the check box
				// state.
				offered = String.join(",", combo.getItems()) + "|" + combo.getText() + "|" + toggle.getSelection();
				combo.setText(command);
				toggle.setSelection(console);
				// setSelection sends no event, so the selection listener is notified by hand to
				// let the dialog see the new state.
				toggle.notifyListeners(SWT.Selection, new Event());
				// Labels are read after the command is set, so shown holds any message the dialog
				// shows for that command.
				List<String> labels = new ArrayList<>();
				for (Label label : widgets(shell, Label.class)) {
					labels.add(label.getText());
				}
				shown = "ok=" + ok.isEnabled() + "|" + labels;
				// Pressing the button ends the dialog, which lets the blocked call that opened it
				// return.
				button.notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	@Test
	public void filterRunsTheCommandAndTheDialogOffersItAgain() throws Exception {
		FilterActionDelegate delegate = new FilterActionDelegate();
		// Counted before the dialog opens, so the test can check that its shell is gone
		// afterwards.
		int shells = Display.getDefault().getShells().length;
		answerDialog("sort", false, IDialogConstants.OK_ID);
		assertTrue(delegate.isFilterable());
		assertEquals(shells, Display.getDefault().getShells().length);
		assertFalse(delegate.isConsoleOutput());
		// The text goes through the external "sort" command, which orders the lines.
		assertEquals("apple\nmango\npear\n", delegate.filter(new NullProgressMonitor(), "pear\napple\nmango\n"));

		answerDialog("sort -r", true, IDialogConstants.OK_ID);
		assertTrue(delegate.isFilterable());
		// The second dialog must list "sort" first in its history and preset it with the unchecked
		// box from the first answer.
		assertTrue(offered, offered.startsWith("sort,") && offered.endsWith("|sort|false"));
		assertTrue(delegate.isConsoleOutput());

		answerDialog("cat", false, IDialogConstants.OK_ID);
		assertTrue(delegate.isFilterable());
		// After two OKs the newest command comes first, "sort -r" then "sort", and the last
		// answer, "sort -r" with the box checked, is preset.
		assertTrue(offered, offered.startsWith("sort -r,sort,") && offered.endsWith("|sort -r|true"));
	}

	@Test
	public void blankCommandShowsTheMessageAndDisablesOk() {
		// Cancel is pressed, since OK is expected to be disabled for three spaces.
		answerDialog("   ", false, IDialogConstants.CANCEL_ID);
		assertFalse(new FilterActionDelegate().isFilterable());
		assertTrue(shown, shown.startsWith("ok=false|"));
		assertTrue(shown, shown.contains("The filter command must not be blank."));
	}

	@Test
	public void cancelEndsTheCommandAndLeavesTheTextUnchanged() throws Exception {
		FilterActionDelegate delegate = new FilterActionDelegate();
		answerDialog("sleep 60", false, IDialogConstants.OK_ID);
		assertTrue(delegate.isFilterable());
		IProgressMonitor monitor = new NullProgressMonitor();
		// The monitor is cancelled before the filter starts, so the 60-second command must be
		// stopped and null returned instead of new text.
		monitor.setCanceled(true);
		long start = System.currentTimeMillis();
		assertNull(delegate.filter(monitor, "text"));
		assertTrue(System.currentTimeMillis() - start < 5000);
		// The child sleep process must also be gone within 5 seconds of the start, polled every 50
		// ms.
		while (ProcessHandle.current().children()
				.anyMatch(p -> p.info().command().orElse("").endsWith("sleep"))) {
			assertTrue("sleep still runs", System.currentTimeMillis() - start < 5000);
			Thread.sleep(50);
		}
	}

	@Test
	public void quoteAndUnquoteXML() throws Exception {
		// A null monitor is passed; these delegates are expected to work without one.
		String quoted = new QuoteXMLFilterActionDelegate().filter(null, "a<b & \"c\">");
		assertEquals("a&lt;b &amp; &quot;c&quot;&gt;", quoted);
		FilterActionDelegate unquote = new UnQuoteXMLFilterActionDelegate();
		assertEquals("a<b & \"c\">", unquote.filter(null, quoted));
		// Only one level is unquoted: "&amp;lt;" becomes "&lt;", not "<".
		assertEquals("&lt;find&gt;", unquote.filter(null, "&amp;lt;find&amp;gt;"));
		// "&apos;" and the incomplete "&am" both pass through unchanged.
		assertEquals("&apos; &am", unquote.filter(null, "&apos; &am"));
	}

	@Test
	public void filtersReachTheActivePageOfAMultiPageEditor() {
		IEditorPart page = new MultiPage(null);
		assertSame(page, new FilterActionDelegate().editor(new MultiPage(page)));
		// As an editor contribution, which has no window: the run reaches the text page.
		IEditorPart textPage = (IEditorPart) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {ITextEditor.class}, (proxy, method, args) -> {
					throw new IllegalStateException(method.getName());
				});
		FilterActionDelegate delegate = new FilterActionDelegate();
		delegate.setActiveEditor(null, new MultiPage(textPage));
		try {
			delegate.run(null);
			fail("the text page was not reached");
		} catch (IllegalStateException e) {
			// getEditorSite is expected to be the first call the run makes on the active page.
			assertEquals("getEditorSite", e.getMessage());
		}
	}

	/**
	 * Reports a fixed active page without creating any pages, so tests can choose what
	 * getActiveEditor returns.
	 */
	private static class MultiPage extends MultiPageEditorPart {
		private final IEditorPart activePage;

		MultiPage(IEditorPart activePage) {
			this.activePage = activePage;
		}

		/** The workbench's preferences are not there outside a workbench. */
		protected IPreferenceStore getAPIPreferenceStore() {
			return new PreferenceStore();
		}

		protected IEditorPart getActiveEditor() {
			return activePage;
		}

		protected void createPages() {
		}

		public void doSave(IProgressMonitor monitor) {
		}

		public void doSaveAs() {
		}

		public boolean isSaveAsAllowed() {
			return false;
		}
	}
}
