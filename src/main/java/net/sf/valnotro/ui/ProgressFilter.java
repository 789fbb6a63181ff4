package net.sf.valnotro.ui;

import java.text.MessageFormat;

import net.sf.valnotro.ExEditorPlugin;
import net.sf.valnotro.textfilter.Filter;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An Eclipse progress monitor for a Filter.
 * 
 */
public class ProgressFilter extends Filter {

    private IProgressMonitor monitor;
    
    Thread background;
    /**
     * Constructor that hooks an eclipse progress monitor onto the filter
     * 
     * @param progressMonitor the progress monitor to use
     * @param filterCommand the filter command to run
     */
    public ProgressFilter(IProgressMonitor progressMonitor, String filterCommand) {
    	super(filterCommand);
    	if (progressMonitor == null) throw new IllegalArgumentException("IProgressMonitor == null");
    	monitor = progressMonitor;
    }
    
    protected void startFilterProgess() {
        Object[] formatArgs = new Object[] {getFilterCommand()};
		// An UNKNOWN total shows the task as indeterminate.
		monitor.beginTask(
                MessageFormat.format(ExEditorPlugin
                        .getResourceString("ProgressFilter.running.label.txt"), formatArgs), IProgressMonitor.UNKNOWN);
        // Polls the monitor every 100 ms on its own thread. On cancel it interrupts the filter
        // and ends.
        background = new BackgroundMonitor();
		background.start();
    }
    
    protected void progress(int i) {
    	monitor.worked(i);
    	// Cancellation is also checked on every progress report. interrupt() here is the inherited
    	// Filter method.
    	if(monitor.isCanceled()) {
    		interrupt();
    	}
    	
    }
    
    protected void finishProgess() {
		monitor.done();
		// Ends the polling thread. This needs startFilterProgess to have run first, or background
		// is null.
		background.interrupt();
    }
    
    class BackgroundMonitor extends Thread{
    	BackgroundMonitor() {
    		super("BackgroundMonitor");
    	}
    	public void run() {
    		while(!isInterrupted()) {
    			try {
    				Thread.sleep(100);
    				if (monitor.isCanceled()) {
    					ProgressFilter.this.interrupt();
    					interrupt();
    				}
    			} catch (InterruptedException e) {
    				// Just exit the loop
    				break;
    			}
    		}
    	}
    }
}
