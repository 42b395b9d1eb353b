/*
 * Base for the counters: run marks the job RUNNING and calls the subclass's startCount. It logs
 * any exception instead of throwing it and always ends in DONE, so callers poll getStatus until
 * DONE and then read getSize and getCount.
 */
package com.hh.frame.file_client.fileProgress.progress.thread.count;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;

public abstract class CountThread extends Thread {
	private final LogBean bean;
	private volatile JobStatus status;
	protected volatile boolean isStop = false;

	public CountThread() {
		this.bean = new LogBean();
		this.status = JobStatus.PREPARE;
	}

	@Override
	public void run() {
		try {
			status = JobStatus.RUNNING;
			startCount();
		} catch (Exception e) {
			bean.addErr(e);
		}
		status = JobStatus.DONE;
	}

	protected abstract void startCount() throws Exception;

	public JobStatus getStatus() {
		return status;
	}

	protected abstract void done();

	/**
	 * Only sets the flag; each subclass decides where to check it.
	 */
	public void stopCount() {
		isStop = true;
	}

	public abstract long getSize();

	public abstract int getCount();
}
