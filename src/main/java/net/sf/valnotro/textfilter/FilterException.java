package net.sf.valnotro.textfilter;

/**
 * Exception to handle filtering problems.
 * 
 *
 */
public class FilterException extends Exception {

	/** Suppress serializable warning. */
	private static final long serialVersionUID = 6468342834L;
	/** The non-zero return code from running the process, or zero. */
	private final int returnCode;
	/** The command which caused this exception. */
	private final String command;

	public String getCommand() {
		return command;
	}

	/**
	 * @param command the command which caused this exception.
	 * @param message
	 * @param cause
	 */
	public FilterException(String command, String message, Throwable cause) {
		super(message, cause);
		this.command = command;
		// Zero marks a failure that did not come from a process exit code.
		this.returnCode = 0;
	}

	/**
	 * @param command the command which caused this exception.
	 * @param returnCode non-zero return code 
	 * 	representing the execution of a process.
	 * @param cause exception or error that caused the process to fail.
	 *
	 */
	public FilterException(String command, int returnCode, Throwable cause) {
		// Throwable(cause) copies cause.toString() into the message when cause is non-null, so
		// getMessage reports the command and return code.
		super(cause);
		this.command = command;
		this.returnCode = returnCode;
	}
	
	/**
	 * Return the message given without a return code, if any; if the superclass
	 * has no message but there is a cause, return the cause's message; otherwise
	 * return a string of the command and the return code.
	 */
	public String getMessage() {
		if (returnCode == 0 && super.getMessage() != null) {
			return super.getMessage();
		}
		// With no message and a cause, the cause's message is used. Otherwise the text is built
		// from command and return code, e.g. "command: sort, rc= 2".
		if (super.getMessage() == null && getCause() != null) {
			return getCause().getMessage();
		}
		return new StringBuffer("command: ").append(getCommand())
			.append(", rc= ")
			.append(getReturnCode()).toString();
	}
	/**
	 * @return non-zero return code from running the process, or zero
	 */
	public int getReturnCode() {
		return returnCode;
	}


}
