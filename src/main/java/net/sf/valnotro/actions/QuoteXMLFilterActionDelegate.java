package net.sf.valnotro.actions;

import net.sf.valnotro.xml.XMLText;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Filter action delegate to convert XML special characters to text character
 * entities.
 * 
 *
 */
public class QuoteXMLFilterActionDelegate extends FilterActionDelegate {

	/* (non-Javadoc)
	 * @see net.sf.valnotro.actions.FilterActionDelegate#isFilterable()
	 */
	protected boolean isFilterable() {
		// Quoting needs no command, so no dialog is shown and it always runs.
		return true;
	}
	
	/**
	 * Filter method using the selected text.
	 * @return String selected text with all occurrences of xml sequences replaced by quoted sequences.
	 */
	protected String filter(IProgressMonitor monitor, String selectedText) {
			return XMLText.quoteXML(selectedText);
	}

	/**
	 * The result always replaces the selection, ignoring the shared console toggle.
	 */
	protected boolean isConsoleOutput() {
		return false;
	}

}
