/*
 * Sends status output to ImageJ when an ImageJ instance is running and to the console otherwise,
 * using ANSI colour codes and a text progress bar redrawn in place. Instances drive a background
 * progress display. startProgressThread schedules an FNTDprogressThread on its own executor, and
 * stopProgressThread needs that earlier start before it shuts the executor down.
 */
package fntd.display;

import ij.IJ;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FNTDprogress {
	
	final static int width = 20; // progress bar width in chars
	/**
	 * Interval in milliseconds between runs of the scheduled progress thread.
	 */
	final static int msWait = 500;
	FNTDprogressThread pt;
	ScheduledExecutorService executor;

    public static final String ANSI_RESET = "\u001B[0m";
    public static final String ANSI_BLACK = "\u001B[30m";
    public static final String ANSI_RED = "\u001B[31m";
    public static final String ANSI_GREEN = "\u001B[32m";
    public static final String ANSI_YELLOW = "\u001B[33m";
    public static final String ANSI_BLUE = "\u001B[34m";
    public static final String ANSI_PURPLE = "\u001B[35m";
    public static final String ANSI_CYAN = "\u001B[36m";
    public static final String ANSI_WHITE = "\u001B[37m";

	public void startProgressThread(CountDownLatch latch, long total) {
		pt = new FNTDprogressThread(latch, total);
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleAtFixedRate(pt, 0, msWait, TimeUnit.MILLISECONDS);
	}
	
	public void stopProgressThread() {
		executor.shutdown();
	}
	
	public static boolean ijActive() { 
		return IJ.getInstance() != null;
	}
	
	public static void startMessage(String text) {
		String newText = "\n" + "### " + text;
		if(ijActive()) { 
			IJ.showStatus(text);
			System.out.println(newText);
		} else {
			System.out.println(newText);
		}
	}

	public static void message(String text) {
		if(ijActive()) {
			System.out.println(text);
		} else {
			System.out.println(text);
		}
	}

	public static void warning(String text) {
		text = ANSI_PURPLE + " ! " + text + ANSI_RESET;
		if(ijActive()) {
			System.out.println(text);
		} else {
			System.out.println(text);
		}
	}

	/**
	 * Under ImageJ the error is shown in a dialog and the caller continues. Without ImageJ the JVM
	 * exits with status 1.
	 */
	public static void error(String text) {
		text = ANSI_RED + " XXX " + text + ANSI_RESET;
		if(ijActive()) {
			System.out.println(text);
			IJ.showMessage(text);
		} else {
			System.out.println(text);
			System.exit(1);
		}		
	}	

	
	/**
	 * With a progress bar, the bar is first drawn full and ended with a console newline; otherwise
	 * only a blank console line is printed.
	 */
	public static void finishMessage(String text, boolean progressBar) {
		if(progressBar) {
			finishProgress();
		} else {
			if(!ijActive()) System.out.println("");
		}
		if(ijActive()) {
			IJ.showStatus(text);
			System.out.println(" - " + text + "\n");
		} else {
			System.out.println(" - " + text + "\n");
		}	
	}
	
	public static void updateProgress(double progess, double total) {
		updateProgress(progess/total);
	}

	public static void updateProgress(double percentage) {
		if(ijActive()) {
			IJ.showProgress(percentage);
		} else {
			updateTextProgress(percentage);
		}
	}

    private static void finishProgress() {
    	updateProgress(1);
    	if(!ijActive()) System.out.println("");
	}

	public static void updateTextProgress(double progressPercentage) {
        if(ijActive()) return;
        int i = 0;
        // The carriage return moves back to the line start, so each call overwrites the previous
        // bar.
        System.out.print(ANSI_BLUE + "\r[");
        // The bar is always width+1 characters long. At 0.5, i runs from 0 to 10 for 11 dots, then
        // from 11 to 20 for 10 spaces; at 1.0 all 21 characters are dots.
        for (i = 0; i <= (int) (progressPercentage * width); i++) {
            System.out.print(".");
        }
        for (; i <= width; i++) {
            System.out.print(" ");
        }
        System.out.print("]" + ANSI_RESET);
    }    
	
}
