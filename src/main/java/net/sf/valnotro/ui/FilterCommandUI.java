package net.sf.valnotro.ui;

import java.text.MessageFormat;
import java.util.List;

import net.sf.valnotro.ExEditorPlugin;
import net.sf.valnotro.ui.HistoryInputDialog.DialogState;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;

/**
 * Reads a filter command from the user and reports errors from the filter command to the user.
 */
public class FilterCommandUI {
	// The default filter
    public static final String DEFAULT_COMMAND = "cat";
    
	// The title of the console.
    private static final String CONSOLE_NAME = "Filter Output";
	
    /**
     * Rejects null and whitespace-only text. A non-null return is shown as the error in
     * HistoryInputDialog and disables its OK button.
     */
    private static final IInputValidator validator = new IInputValidator() {
        public String isValid(String value) {
    		if (value == null || value.trim().length() == 0) {
    			return ExEditorPlugin.getResourceString("FilterCommandUI.invalidFilter.txt");
    		}
    		return null;
        }
    };

	/**
	 * Reads a filter command by opening an SWT Dialog.
	 * 
	 * @param lastFilter the previous filter used by user.
	 * @param history the previously entered filter commands.
	 * @return the state of the filter dialog or null if user canceled.
	 */
    public static DialogState readFilter(DialogState lastFilter,List history) {
        Shell shell = new Shell();
        // With no previous filter, the dialog starts on "cat" with the console option checked.
        if (lastFilter == null){
        	lastFilter = new DialogState(DEFAULT_COMMAND, true);
        }
        HistoryInputDialog dialog = new HistoryInputDialog(
                		shell,
						ExEditorPlugin.getResourceString("FilterCommandUI.execute.filter.txt"),
						ExEditorPlugin.getResourceString("FilterCommandUI.filter.label.txt"), 
                		lastFilter,
                		history,
						ExEditorPlugin.getResourceString("FilterCommandUI.filter.console.txt"),
                		false, 
                		validator);
        // open() blocks until a button is pressed. After Cancel, getValue() returns null because
        // buttonPressed clears the dialog state.
        int status = dialog.open();
        shell.dispose();
        String filter = dialog.getValue();
        // The validator runs only when the text or check box changes, so an untouched empty field
        // can still reach this point. That case is treated like Cancel.
        if (status == Window.OK && filter != null && filter.length() > 0) {
        	boolean console = dialog.isToggled();
            return new DialogState(filter,console);
        } 
        
        // User hit cancel or the filter was empty
        return null;
     }
    
    /**
     * @param ex the exception thrown by the filter
     * @param filterCommand the filter command which caused the exception
     */
    public static void reportFilterException(Exception ex, String filterCommand) {
        // The full stack trace goes to standard error, while the user only sees the exception
        // message.
        ex.printStackTrace();
        Shell shell = new Shell();
        MessageDialog.openInformation(shell, "Execute a Filter on selected text", 
        		MessageFormat.format(
						ExEditorPlugin.getResourceString("FilterCommandUI.filter.exception.fmt"),
        				filterCommand, ex.getMessage()));
        shell.dispose();
    }

	/**
	 * Get the MessageConsole with the given name, or create a new MessageConsole
	 * 
	 * @param name the name of the console to search for if one can't be found create one and return it.
	 * @return MessageConsole a console with the given name
	 */
	private static MessageConsole findConsole(String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		// Reuses a console with the same name, so repeated filter runs write into one console
		// instead of adding a new one each time. The cast assumes any console with this name is a
		// MessageConsole.
		for (int i = 0; i < existing.length; i++) {
			if (name.equals(existing[i].getName())) {
				return (MessageConsole) existing[i];
			}
		}
		// no console found, so create a new one
		MessageConsole myConsole = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}

	/**
	 * Print the given message to a console named "Filter Output"
	 * @param message the text to show in the console
	 */
	public static void logToConsole(final String message) {
		
		// Create a Runnable to send the message to the GUI.
		Runnable sendToUI = new Runnable() {
			// Runs on the UI thread, which the workbench window, page and showView lookups need.
			// This lets logToConsole be called from any thread.
			public void run() {
				MessageConsole myConsole = findConsole(CONSOLE_NAME);
				// Clearing first replaces the whole content, so the console shows only the latest
				// message, not a running log. The document of a MessageConsole takes no direct edits.
				myConsole.clearConsole();
				myConsole.newMessageStream().print(message);
				IWorkbench wb = PlatformUI.getWorkbench();
				IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
				IWorkbenchPage page = win.getActivePage();
				String id = IConsoleConstants.ID_CONSOLE_VIEW;
				try {
					IConsoleView view = (IConsoleView) page.showView(id);
					view.display(myConsole);
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			} 
		};

		// Send the message to the GUI thread.
		// Now the message will get shown when the current batch of event handling is completed.
		Display.getDefault().asyncExec(sendToUI);
	}
}
