/*
 * Compresses one source into one destination, as tar.gz or zip, on its own thread as an IProgress
 * job. The inner runnable owns the status, the log and the ComObserver. getInfo copies the
 * observer's text and progress into ProgressInfo on every poll. Status moves from PREPARE to
 * RUNNING to DONE.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.TarUtil;
import com.hh.frame.common.util.ZipUtil;
import com.hh.frame.file_client.fileProgress.IFileConfirm;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.ProgressInfo;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.swingui.view.tab_files.compress.ComFormatType;
import com.hh.frame.swingui.view.tab_files.compress.ComObserver;

import java.io.File;

class Compress implements IProgress {
	private CompressRunnable runnable;
	private Thread t;
	private ProgressInfo info;
	private File src;
	private File dest;

	public Compress(File src, File dest, ComFormatType type) {
		this.src = src;
		this.dest = dest;
		// The thread is created here but not started. A Thread can be started only once, so
		// process may be called only once.
		runnable = new CompressRunnable(src, dest, type);
		t = new Thread(runnable);
		info = new ProgressInfo();
		info.setTaskName(getProName());
		info.setPreparing(true);
		info.setWithDetail(false);
	}

	@Override
	public ProgressType getProType() {
		return ProgressType.local_compress;
	}

	@Override
	public ProgressInfo getInfo() {
		info.setInfo(runnable.getObserver().getInfo());
		info.setProgress(runnable.getObserver().getProgress());
		return info;
	}

	@Override
	public LogBean getLogBean() {
		return runnable.getLogBean();
	}

	@Override
	public JobStatus getStatus() {
		return runnable.getStatus();
	}

	@Override
	public void quit() {
		runnable.getLogBean().addInfo(ProgressUtil.getLang("receivedStopOrder"));
		// interrupt only sets the thread's flag. Compression stops only if the TarUtil or ZipUtil
		// call reacts to it, and the run still ends in DONE.
		t.interrupt();
	}
	@Override
	public void process() {
		t.start();
		// The start time is stamped after the thread starts. The info snapshot, with preparing
		// cleared, is then logged.
		info.setStartTime(System.currentTimeMillis());
		info.setPreparing(false);
		runnable.getLogBean().addInfo(info.toString());
	}
	
	private String getProName() {
		// The task title is a fixed label followed by both paths.
		return "压缩"+src+" 到"+ dest;
	}
	
	private class CompressRunnable implements Runnable {
		private ComFormatType type;
		private File src;
		private File dest;
		private JobStatus status;
		private LogBean bean;
		private ComObserver observer;
		public CompressRunnable(File src, File dest,ComFormatType type) {
			this.type = type;
			this.src = src;
			this.dest = dest;
			this.observer = new ComObserver();
			this.status = JobStatus.PREPARE;
			this.bean = new LogBean();
		}

		@Override
		public void run() {
			// Any format other than tar_gz or zip does nothing. Exceptions are logged and not
			// thrown, so status always ends as DONE, and failure shows only in the log.
			try {
				status = JobStatus.RUNNING;
				if(type==ComFormatType.tar_gz) {
					TarUtil.tar(src, dest, true, observer);
				}else if(type==ComFormatType.zip){
					ZipUtil.doZip(src.getAbsolutePath(), dest.getAbsolutePath(), observer);
				}
			} catch (Exception e) {
				bean.addErr(e);
			}
			bean.addInfo("done");
			status = JobStatus.DONE;
		}
		
		public ComObserver getObserver() {
			return observer;
		}
		public LogBean getLogBean() {
			return bean;
		}
		public JobStatus getStatus() {
			return status;
		}
	}

	/**
	 * Compression raises no name conflicts, so the callback is ignored.
	 */
	@Override
	public void setIFileConfirm(IFileConfirm confirm) {
		
	}
}
