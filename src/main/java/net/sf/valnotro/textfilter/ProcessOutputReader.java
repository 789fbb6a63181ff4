package net.sf.valnotro.textfilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads output from process.
 */
class ProcessOutputReader extends Thread {
	/** The filter associated with this process. */
	private Filter filter;

	/**
	 * true if this thread was canceled or interrupted.
	 */
	private boolean canceled = false;

	/**
	 * Exception raised while reading the process output, or null if none.
	 */
	private Exception processException;
	/** Output from external command. */
	private final ByteArrayOutputStream output;

	/**
	 * Thread that writes "input" to our process. Interrupted when this
	 * thread is interrupted.
	 */
	private Thread writerThread;

	/**
	 * Creates a daemon thread reading the output of the filter's process.
	 */
	ProcessOutputReader(Filter filter, int bufferSize, Thread writerThread) {
		super("ProcessOutputReader");
		this.filter = filter;

		// Daemon, so a hung process cannot keep the JVM running.
		setDaemon(true);
		setWriterThread(writerThread);
		output = new ByteArrayOutputStream(bufferSize);
	}

	/**
	 * Tell ProcessOutputReader thread about the (possible) writer thread for
	 * this command.
	 * 
	 * @param writerThread
	 *            valid writer thread, or null if
	 *            there should be no writer thread for this command.
	 */
	public synchronized void setWriterThread(Thread writerThread) {
		this.writerThread = writerThread;
	}

	/**
	 * Return the output from the process.
	 */
	public byte[] getProcessOutput() {
		return output.toByteArray();
	}

	public Exception getException() {
		return processException;
	}

	/**
	 * Read process output. Wait for process to complete, unless we're canceled
	 * or interrupted, in which case destroy the process and interrupt the
	 * writer thread.
	 */
	public void run() {
		InputStream processOutput = filter.getInputStream();
		try {

			int ch;
			// Reads one byte at a time and checks the flags between bytes. A blocked read still
			// waits until the process writes or closes its output.
			while ((!isCanceled() && !isInterrupted())
				&& (ch = processOutput.read()) >= 0) {
				output.write(ch);
			}
			processOutput.close(); // ensure closed

			// Only an interrupt kills the process and the writer thread. A normal end of output
			// waits for the process to exit.
			if (isInterrupted()) {
				setCanceled(true);
				filter.destroyProcess();
				// ensure process writer thread is dead, too:
				synchronized (this) {
					// writerThread is read under the same lock that setWriterThread uses.
					if (writerThread != null) {
						writerThread.interrupt();
					}
				}
			} else {
				filter.waitForProcessCompletion();
			}
		} catch (IOException ex) {
			processException = ex;
			// An I/O failure cancels this reader, and the exception is kept for getException.
			interrupt();
		} finally {
			// The process is destroyed whenever run exits, even after it completed normally.
			filter.destroyProcess();
		}
	}

	/**
	 * Interrupt this thread. This sets the canceled flag.
	 *
	 */
	public void interrupt() {
		// The flag is set first, so the read loop sees the cancel even if the interrupt status is
		// cleared.
		setCanceled(true);
		super.interrupt();
	}

	/** Returns the canceled. */
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Sets the canceled property.
	 * @param canceled The value to set.
	 */
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

}
