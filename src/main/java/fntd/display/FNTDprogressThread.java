/*
 * Reports progress as the share of the latch's starting count already counted down. With a total
 * of 200 and 50 left, progress is 0.75.
 */
package fntd.display;

import java.util.concurrent.CountDownLatch;

public class FNTDprogressThread implements Runnable {
	CountDownLatch latch;
	long curCount = 0;
	long totalCount;

	public FNTDprogressThread(CountDownLatch latch, long totalCount) {
		this.latch = latch;
		this.totalCount = totalCount;
	}
	
	@Override
	public void run() {
		curCount=latch.getCount();
		FNTDprogress.updateProgress(getProgress());
	}
	
	public double getProgress() {
		return (1.0*totalCount-curCount)/totalCount;
	}
	
	
}
