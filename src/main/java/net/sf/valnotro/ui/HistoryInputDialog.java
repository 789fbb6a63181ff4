package net.sf.valnotro.ui;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 *
 * Adaptation of the eclipse {@link org.eclipse.jface.dialogs.InputDialog} to keep a history of the user text input.
 * 
 */
public class HistoryInputDialog extends Dialog  {
    // previous input values
    private List/*<String>*/ history;
    
    /**
     * Editable drop-down that lists the history. Its current text is the value OK accepts.
     */
    private Combo historyCombo;

    
    /**
     * Each OK moves the value to the front of the history and then trims the list to this many
     * entries.
     */
    private static final int MAX_HISTORY_SIZE = 24;

    private Button toggle;
	
    // titles
    private String title;
    private String message;
    // current response and custom validator
    private DialogState state;
    private IInputValidator validator;
    
    // ok button
    private Button okButton;

    // error message label
    private Label errorMessageText;
    

	private String toggleOptionLabel;

    /**
     * Creates an input dialog with OK and Cancel buttons. Note that the dialog will have no visual representation (no
     * widgets) until it is told to open.
     * <p>
     * Note that the <code>open</code> method blocks for input dialogs.
     * </p>
     * 
     * @param parentShell
     *            the parent shell
     * @param dialogTitle
     *            the dialog title, or <code>null</code> if none
     * @param dialogMessage
     *            the dialog message, or <code>null</code> if none
     * @param initialValue
     *            the initial input value, must not be <code>null</code>
     * @param validator
     *            an input validator, or <code>null</code> if none
     */
    public HistoryInputDialog(
            Shell parentShell, 
            String dialogTitle,
            String dialogMessage,
            DialogState initialValue,
            List previousResponses,
            String toggleOptionLabel,
			boolean toggleOptionValue,
            IInputValidator validator) {
        // previousResponses is held by reference, not copied. buttonPressed reorders it in place,
        // so the caller's list carries the updated history.
        super(parentShell);
        this.title = dialogTitle;
        this.message = dialogMessage;
        // createDialogArea reads the toggle from this state, so a null state is rejected here
        // rather than failing when the dialog opens.
        if (initialValue == null) {
			throw new IllegalArgumentException("initialValue == null");
		}
        this.state = initialValue;
        this.toggleOptionLabel = toggleOptionLabel;
        this.validator = validator;
        this.history = previousResponses;
    }

    /* (non-Javadoc)
     * Method declared on Dialog.
     */
    protected Control createDialogArea(Composite parent) {
        // create composite
        Composite composite = (Composite) super.createDialogArea(parent);
        // create message
        if (message != null) {
            Label label = new Label(composite, SWT.WRAP);
            label.setText(message);
            GridData data = new GridData(
                    GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
                    | GridData.VERTICAL_ALIGN_CENTER);
            data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
            label.setLayoutData(data);
            label.setFont(parent.getFont());
        }
        historyCombo = new Combo(composite, SWT.DROP_DOWN);
        // A null history only leaves the drop-down empty.
        if (history != null) {
        	Iterator values = history.iterator();
        	while (values.hasNext()) {
        		String val = (String) values.next();
        		historyCombo.add(val);
        	}
        }
        historyCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Every text change re-validates, which enables or disables OK.
        historyCombo.addModifyListener(new ModifyListener() {
        	public void modifyText(ModifyEvent e) {
                validateInput();
        	}
        });
        
        toggle = new Button(parent, SWT.CHECK);
        toggle.setText(toggleOptionLabel);
        // The check box starts from the initial DialogState, or from a value given to setToggled
        // before open.
        toggle.setSelection(state.isToggled());
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalIndent = 8;
        toggle.setLayoutData(data);
        toggle.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
                validateInput();
        		// DialogState is immutable, so a new one keeps the current text and takes the new
        		// check box value.
        		state = new DialogState(state.getText(), toggle.getSelection());
			}
			public void widgetDefaultSelected(SelectionEvent e) {
                validateInput();
        		state = new DialogState(state.getText(), toggle.getSelection());
			}
		});
        
        // Create an error display label
        errorMessageText = new Label(composite, SWT.READ_ONLY);
        errorMessageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        errorMessageText.setBackground(errorMessageText.getDisplay().getSystemColor(
                SWT.COLOR_WIDGET_BACKGROUND));
        errorMessageText.setForeground(errorMessageText  .getDisplay().getSystemColor(
                SWT.COLOR_RED));
        applyDialogFont(composite);
        return composite;
    }

    /*
     * (non-Javadoc) Method declared in Window.
     */
    protected void buttonPressed(int buttonId) {
        // On OK the state is rebuilt from the combo text and check box before the history is
        // updated.
        if (buttonId == OK) {
            String value = historyCombo.getText();
            state = new DialogState(value, toggle.getSelection());
			// Put the value on the front of the stack
			int index = history.indexOf(value);
			// Index 0 means the value is already first, so the list is left alone, as it is for an
			// empty value. Example: with [a, b, c], OK on "b" gives [b, a, c], and a new "d" gives
			// [d, a, b, c].
			if (index != 0 && value.length() > 0) {
				if(index > 0) {
					history.remove(index);
				}
				history.add(0, value);
				// Removes from the tail until at most 24 entries remain. This also trims a longer
				// list passed in by the caller.
				while (history.size() > MAX_HISTORY_SIZE) {
					history.remove(MAX_HISTORY_SIZE);
				}
			}
        } else {
        	// Any other button clears the state, so getValue() returns null and isToggled()
        	// returns false.
        	state = null;
        }
        // The state must be set before this call, because the caller reads it after open()
        // returns.
        super.buttonPressed(buttonId);
    }

    /* (non-Javadoc)
     * Method declared in Window.
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (title != null) {
            shell.setText(title);
        }
    }

    /* (non-Javadoc)
     * Method declared on Dialog.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
                false);
        // do this here because setting the text will set enablement on the ok button
        historyCombo.setFocus();
        if (state != null) {
        	// Preselects the initial text if it is in the history, which also puts it in the
        	// combo. If it is not in the history, the combo starts empty.
        	int index = history.indexOf(state.getText());
        	if(index > -1) {
        		historyCombo.select(index);
        	} 
        }
    }
 
    /**
     * Always returns <code>null</code>; error messages are shown through setErrorMessage(String).
     * 
     * @return <code>null</code>
     */
    protected Label getErrorMessageLabel() {
        return null;
    }

    /**
     * Returns the ok button.
     * 
     * @return the ok button
     */
    protected Button getOkButton() {
        return okButton;
    }

    /**
     * Returns the toggle button.
     * 
     * @return the toggle button
     */
    protected Button getToggleButton() {
        return toggle;
    }

    /**
     * Returns the validator.
     * 
     * @return the validator
     */
    protected IInputValidator getValidator() {
        return validator;
    }

    /**
     * Returns the string typed into this input dialog.
     * 
     * @return the input string
     */
    public String getValue() {
        return state == null ? null : state.getText();
    }

    /**
     * Validates the input.
     * <p>
     * The default implementation of this framework method delegates the request to the supplied input validator object;
     * if it finds the input invalid, the error message is displayed in the dialog's message line. This hook method is
     * called whenever the text changes in the input field.
     * </p>
     */
    protected void validateInput() {
        String errorMessage = null;
        if (validator != null) {
            // The validator gets the raw combo text. Blank-text rules live in the validator, not
            // here.
            errorMessage = validator.isValid(historyCombo.getText());
        }
        // important not to treat "" (blank error) the same as null
        // (no error)
        setErrorMessage(errorMessage);
    }

    /**
     * Sets or clears the error message. If not <code>null</code>, the OK button is disabled.
     * 
     * @param errorMessage
     *            the error message, or <code>null</code> to clear
     */
    public void setErrorMessage(String errorMessage) {
        // Null clears the label to empty text. Any non-null message, even "", disables OK.
        errorMessageText.setText(errorMessage == null ? "" : errorMessage);//$NON-NLS-1$
        okButton.setEnabled(errorMessage == null);
        // Repaints the area now, so the message shows while the user is still typing.
        errorMessageText.getParent().update();
    }

	/**
	 * Before open the check box does not exist yet, so only the state changes, and
	 * createDialogArea later seeds the box from it.
	 */
	public void setToggled(boolean toggleOptionValue)  {
		state = new DialogState(state.getText(), toggleOptionValue);
        if (getToggleButton() != null) {
        	getToggleButton().setSelection(toggleOptionValue);
        }
	}

	public boolean isToggled() {
		// Reports false after Cancel, since the state is then null.
		return state == null ? false : state.isToggled();
	}

	/**
	 * Encapsulates the dialogs response.  There may be more than two parts to this response so this object is used to wrap the response.
	 * This is a simple immutable class. 
	 */
	public static final class DialogState {
		/**
		 * Fields are set only in the constructor and the class is final, so a state can be shared
		 * without being changed.
		 */
		private String text;
		private boolean toggle;
		public DialogState(String text, boolean toggle) {
			this.text = text;
			this.toggle = toggle;
		}
		public boolean isToggled() {
			return toggle;
		}
		public String getText() {
			return text;
		}
	}
}
