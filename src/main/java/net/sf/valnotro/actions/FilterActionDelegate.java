package net.sf.valnotro.actions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import net.sf.valnotro.textfilter.FilterException;
import net.sf.valnotro.ui.FilterCommandUI;
import net.sf.valnotro.ui.HistoryInputDialog;
import net.sf.valnotro.ui.ProgressFilter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Base class for filters implemented as external commands. This class filters
 * the selected text of a text editor through the user-specified command and
 * then replaces the selection with the command output, or logs the output to
 * the console instead. The default command is "cat". The last command is
 * remembered for the next run.
 */
public class FilterActionDelegate implements IEditorActionDelegate,
		IWorkbenchWindowActionDelegate {

	/** The editor (may be null for a view) */
	private IEditorPart editor;
	/** The window (may be null for an editor) */
	private IWorkbenchWindow window;

	/**
	 * Shared by all instances and subclasses. The last command and console toggle become the
	 * dialog default and drive isConsoleOutput.
	 */
	private static HistoryInputDialog.DialogState lastFilter = new HistoryInputDialog.DialogState(FilterCommandUI.DEFAULT_COMMAND, false);

	/** Method from org.eclipse.ui.part.MultiPageEditorPart */
	private static Method getActiveEditorMethod;

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// editor is set only for editor contributions. A window contribution falls back to the
		// active editor of the active page.
		IEditorPart editorPart = this.editor;
		if (editorPart == null && window != null) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				editorPart = page.getActiveEditor();
			}
		}
		// Multi-page and form editors are unwrapped to their active page, which may be a text
		// editor.
		if (! (editorPart instanceof ITextEditor)) {
			editorPart = editor(editorPart);
		}
		if (editorPart instanceof ITextEditor) {
			runFilter(action, (ITextEditor) editorPart);
		}
	}

	/**
	 * Command history for the input dialog, shared by all instances; it starts with the default
	 * command.
	 */
	private static List history = new LinkedList();
	
	static {
		history.add(FilterCommandUI.DEFAULT_COMMAND);
	}

	/**
	 * @param editorPart
	 * @return the active child editor if the editor has children
	 * (MultiPage, FormEditor, ...), otherwise the editor itself
	 */
	public IEditorPart editor(IEditorPart editorPart) {
		if (editorPart instanceof FormEditor) {
			FormEditor fe = (FormEditor) editorPart;
			editorPart = fe.getActiveEditor();
		} else if (editorPart instanceof MultiPageEditorPart) {
			MultiPageEditorPart me = (MultiPageEditorPart) editorPart;
			try {
				// The Method is looked up once and cached in a static field.
				if (getActiveEditorMethod == null) {
					// must use reflection since method is protected
					getActiveEditorMethod =
					MultiPageEditorPart.class
						.getDeclaredMethod("getActiveEditor");
					getActiveEditorMethod.setAccessible(true);
				}
				editorPart =
					(IEditorPart) getActiveEditorMethod.invoke(me);
			} catch (IllegalArgumentException e2) {
				// Any reflection failure yields null, so run() does nothing.
				editorPart = null;
			} catch (IllegalAccessException e2) {
				editorPart = null;
			} catch (InvocationTargetException e2) {
				editorPart = null;
			} catch (SecurityException e2) {
				editorPart = null;
			} catch (NoSuchMethodException e2) {
				editorPart = null;
			}
		}
		return editorPart;
	}

	/**
	 * @param action The action associated with this run.
	 * @param textEditor
	 *            the text editor whose selection is filtered.
	 */
	private void runFilter(IAction action, final ITextEditor textEditor) {
		ISelectionProvider sp = textEditor.getEditorSite().getSelectionProvider();
		// An empty selection has length zero at the caret, so the output is inserted there.
		final TextSelection textSelection = (TextSelection) sp.getSelection();
		final int offset = textSelection.getOffset();
		final String selectedText = textSelection.getText();

		IDocumentProvider dp = textEditor.getDocumentProvider();
		final IDocument doc = dp.getDocument(textEditor.getEditorInput());
		// The document is checked before the dialog is shown. Cancelling or entering an empty
		// command stops here.
		if (doc == null || ! isFilterable()) {
			return;
		}

		IWorkbench wb = PlatformUI.getWorkbench();
		IProgressService ps = wb.getProgressService();
		try {
			// The command runs off the UI thread under a busy cursor; document edits are posted
			// back to the display thread.
			ps.busyCursorWhile(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					try {
						String filtered = filter(monitor, selectedText);
						// Null means cancelled. Unchanged output is skipped unless it goes to the
						// console.
						if (filtered != null
							&& (!filtered.equals(selectedText)
								|| isConsoleOutput()
								)
							) {
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									try {
										if (isConsoleOutput()) {
											FilterCommandUI.logToConsole(filtered);
										} else {
											doc.replace(
												offset,
												textSelection.getLength(),
												filtered);
											// Selects the inserted text. For example, replacing 3
											// characters at offset 10 with 5 selects offsets 10 to
											// 15.
											sp.setSelection(
												new TextSelection(
													doc,
													offset,
													filtered.length()));
										}
									} catch (BadLocationException e) {
										e.printStackTrace();
									}
								}
							});
						}
					} catch (final FilterException fe) {
						monitor.done();
						// This runs on a worker thread, so the error dialog is posted
						// asynchronously.
						reportException(fe);
					}
				}
			});
		} catch (InvocationTargetException e2) {
		    e2.printStackTrace();
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Return true if the filter command's output should be logged
	 * as a message in the Filter Message Console. 
	 * @return false to replace the selection with command output
	 * and true to log the command output instead.
	 */
	protected boolean isConsoleOutput() {
		return lastFilter.isToggled();
	}

	private void reportException(final Exception fe) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				FilterCommandUI.reportFilterException(
					fe,
					lastFilter.getText());
			}
		});
	}

	protected String filter(IProgressMonitor monitor, String selectedText)
		throws FilterException {
		String result =
			new ProgressFilter(monitor, lastFilter.getText()).run(selectedText);
		// Cancellation discards any partial output, so nothing is replaced.
		if (monitor.isCanceled()) {
			result = null;
		}
		return result;
	}

	protected boolean isFilterable() {
		HistoryInputDialog.DialogState filterCommand =
			FilterCommandUI.readFilter(
				lastFilter,
				history);
		// empty string is considered to
		// be the same as cancel, so both cases are no-op:
		boolean filterable =
			filterCommand != null && filterCommand.getText().length() > 0;
		if (filterable) {
			// Only a confirmed, non-empty command becomes the new default; cancel keeps the
			// previous one.
			lastFilter = filterCommand;
		}
		return filterable;
	}

	/**
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction,
	 *      org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart editorPart) {
		// Other editors than text and multi-page ones are cleared here; run() then looks up the
		// active editor through the window, if any.
		if (editorPart instanceof ITextEditor || editorPart instanceof MultiPageEditorPart
				|| editorPart == null) {
			this.editor = editorPart;
		} else {
			this.editor = null;
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// NOP
	}

	/** @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose() */
	public void dispose() {
		this.editor = null;
		this.window = null;
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow workbenchWindow) {
		this.window = workbenchWindow;
	}

}
