/*
 * Base for background file jobs. run() moves status from PREPARE to RUNNING to DONE around the
 * subclass's doJob and captures any exception it throws. The file name, total size and done-byte
 * counters can be polled from other threads. Cancelling only sets a flag, and each doJob decides
 * where to check it.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.common.base.JobStatus;

public abstract class IProThread extends Thread {
    protected String srcFileName;
    protected long srcSize;
    protected long doneSize;
    private Exception error;
    private volatile JobStatus status = JobStatus.PREPARE;
    protected volatile boolean isRecStop;

    @Override
    public void run() {
	try {
	    status = JobStatus.RUNNING;
	    // A stop requested before the thread runs skips doJob entirely, and the job still ends as
	    // DONE with no error.
	    if(!isRecStop){
		doJob();
	    }
	} catch (Exception e) {
	    this.error = e;
	} finally {
	    // Set in finally, so DONE is reached on success, on failure and on an early stop alike.
	    status = JobStatus.DONE;
	}
    }

    protected abstract void doJob() throws Exception;

    IProThread() {
	doneSize = 0L;
    }

    public String getSrcFileName() {
	return srcFileName;
    }

    public long getSrcSize() {
	return srcSize;
    }

    public Exception getError() {
	return error;
    }

    public boolean hasError() {
	return error != null;
    }
    
    public JobStatus getStatus() {
        return status;
    }

    public long getDoneSize() {
	return doneSize;
    }

    public boolean isRecStop() {
        return isRecStop;
    }
    
    /*
     * 取消线程
     */
    public void stopProThread() {
	this.isRecStop = true;
    }
}
