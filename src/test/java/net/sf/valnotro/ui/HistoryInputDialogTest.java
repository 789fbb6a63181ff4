/*
 * Opens the command dialog without blocking, types a command into its Combo and presses OK
 * directly, then checks how the history list handed to the dialog was changed in place. A chosen
 * command moves or is added to the front, and the list is cut to 24 entries. widgets, the
 * depth-first search for controls, is shared with FilterActionDelegateTest.
 */
package net.sf.valnotro.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** The command dialog's history, in a real SWT display (run under Xvfb). */
public class HistoryInputDialogTest {

	/** Every control of the given type inside the composite, depth first. */
	public static <T> List<T> widgets(Composite composite, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			// A matching composite is added before its own matching children; the composite passed
			// in is never added.
			if (child instanceof Composite) {
				found.addAll(widgets((Composite) child, type));
			}
		}
		return found;
	}

	private static HistoryInputDialog open(List<String> history, String text) {
		HistoryInputDialog dialog = new HistoryInputDialog(new Shell(), "title", "message",
				new HistoryInputDialog.DialogState("cat", false), history, "console", false,
				null);
		// Without blocking, open returns at once, so the test can type and press the button on the
		// same thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		widgets(dialog.getShell(), Combo.class).get(0).setText(text);
		return dialog;
	}

	@Test
	public void okMovesTheCommandToTheFrontAndKeepsAtMost24() {
		List<String> history = new LinkedList<>(Arrays.asList("a", "b", "c"));
		// An existing command moves instead of being repeated: [a, b, c] becomes [b, a, c].
		open(history, "b").buttonPressed(IDialogConstants.OK_ID);
		assertEquals(Arrays.asList("b", "a", "c"), history);
		open(history, "d").buttonPressed(IDialogConstants.OK_ID);
		assertEquals(Arrays.asList("d", "b", "a", "c"), history);

		// 4 entries plus 30 gives 34; adding "new" makes 35, which must be cut to 24.
		for (int i = 0; i < 30; i++) {
			history.add("old" + i);
		}
		HistoryInputDialog dialog = open(history, "new");
		dialog.buttonPressed(IDialogConstants.OK_ID);
		assertEquals(24, history.size());
		assertEquals("new", history.get(0));
		assertEquals("new", dialog.getValue());
	}
}
