package net.sf.valnotro.textfilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs an external command as a text filter: the input text is written to the
 * command's standard input and its standard output is the result. Subclasses
 * report progress through the progress hooks.
 */
public class Filter {
	/** Milliseconds that run waits for the output reader between progress reports. */
	private static final int PROGRESS_INTERVAL = 100;

	/** Initial size of the output buffer. */
	private static final int BUFFER_SIZE = 4096;

	/** The command line to run. */
	private final String filterCommand;

	/** The running command, or null before it is started. */
	private Process process;

	/** Reads the output of the running command. */
	private ProcessOutputReader reader;

	/** true once interrupt() was called. */
	private volatile boolean interrupted = false;

	/**
	 * @param filterCommand the command line to run.
	 */
	public Filter(String filterCommand) {
		this.filterCommand = filterCommand;
	}

	public String getFilterCommand() {
		return filterCommand;
	}

	/**
	 * Runs the command on the input.
	 * 
	 * @param input the text written to the command's standard input.
	 * @return the command's standard output, or what was read of it when
	 *         interrupted.
	 * @throws FilterException if the command cannot be run, its output cannot
	 *         be read, or it exits with a non-zero return code.
	 */
	public String run(final String input) throws FilterException {
		startFilterProgess();
		try {
			try {
				process = Runtime.getRuntime().exec(filterCommand);
			} catch (IOException e) {
				throw new FilterException(filterCommand, null, e);
			}
			final OutputStream processInput = process.getOutputStream();
			Thread writerThread = new Thread("ProcessInputWriter") {
				public void run() {
					try {
						processInput.write(input.getBytes());
					} catch (IOException e) {
						// The command ended without reading all of its input.
					} finally {
						try {
							processInput.close();
						} catch (IOException e) {
							// Already closed with the process.
						}
					}
				}
			};
			writerThread.setDaemon(true);
			reader = new ProcessOutputReader(this, BUFFER_SIZE, writerThread);
			writerThread.start();
			reader.start();
			while (reader.isAlive() && !interrupted) {
				try {
					reader.join(PROGRESS_INTERVAL);
				} catch (InterruptedException e) {
					interrupt();
				}
				progress(1);
			}
			if (!interrupted) {
				Exception readError = reader.getException();
				if (readError != null) {
					throw new FilterException(filterCommand, null, readError);
				}
				if (process.exitValue() != 0) {
					throw new FilterException(filterCommand, process.exitValue(), null);
				}
			}
			return new String(reader.getProcessOutput());
		} finally {
			finishProgess();
		}
	}

	/**
	 * Stops the command: the output reader is interrupted and the process is
	 * destroyed, so run returns at its next progress step.
	 */
	public void interrupt() {
		interrupted = true;
		if (reader != null) {
			reader.interrupt();
		}
		destroyProcess();
	}

	/** Called once before the command starts. */
	protected void startFilterProgess() {
	}

	/** Called at each step while the command runs. */
	protected void progress(int i) {
	}

	/** Called once when run ends, on every path. */
	protected void finishProgess() {
	}

	/** Returns the command's standard output. */
	InputStream getInputStream() {
		return process.getInputStream();
	}

	void destroyProcess() {
		if (process != null) {
			process.destroy();
		}
	}

	/** Waits for the command to exit, or until this thread is interrupted. */
	void waitForProcessCompletion() {
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			// Interrupted by a cancel, which destroys the process.
		}
	}
}
