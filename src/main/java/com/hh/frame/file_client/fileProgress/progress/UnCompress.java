/*
 * Extracts one tar.gz or zip archive into a folder on a single background thread and reports its
 * state through IProgress. The outer class holds the ProgressInfo and passes status and log
 * queries to UnCompressRunnable, whose ComObserver supplies the text and progress. process starts
 * the thread, and quit logs a stop notice and interrupts it. No conflict confirmation is used,
 * because setIFileConfirm does nothing.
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

class UnCompress implements IProgress {

	private UnCompressRunnable runnable;
	private Thread t;
	private ProgressInfo info;
	private File compressFile;
	private File destDir;

	public UnCompress(File compressFile, File destDir, ComFormatType type) {
		this.compressFile = compressFile;
		this.destDir = destDir;
		runnable = new UnCompressRunnable(compressFile, destDir, type);
		t = new Thread(runnable);
		info = new ProgressInfo();
		info.setTaskName(this.getProName());
		info.setPreparing(true);
		// Until process runs, the info stays in the preparing state with no detail view.
		info.setWithDetail(false);
	}

	@Override
	public ProgressType getProType() {
		return ProgressType.local_uncompress;
	}

	@Override
	public void setIFileConfirm(IFileConfirm confirm) {

	}

	@Override
	public ProgressInfo getInfo() {
		// Text and progress are copied from the observer on every call, so each poll shows the
		// current extraction state.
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
		// Interrupting only sets the thread's flag, so whether extraction halts depends on the
		// extraction code reacting to it.
		t.interrupt();
	}

	@Override
	public void process() {
		// Thread.start throws IllegalThreadStateException on a second call, so process can run
		// only once per instance.
		t.start();
		info.setStartTime(System.currentTimeMillis());
		info.setPreparing(false);
		runnable.getLogBean().addInfo(info.toString());
	}

	private String getProName() {
		return "解压" + compressFile.getAbsolutePath() + " 到" + destDir.getAbsolutePath();
	}

	private class UnCompressRunnable implements Runnable {

		private ComFormatType type;
		private File compressFile;
		private File destDir;
		private JobStatus status;
		private LogBean bean;
		private ComObserver observer;

		public UnCompressRunnable(File compressFile, File destDir, ComFormatType type) {
			this.type = type;
			this.compressFile = compressFile;
			this.destDir = destDir;
			this.observer = new ComObserver();
			this.status = JobStatus.PREPARE;
			bean = new LogBean();
		}

		@Override
		public void run() {
			try {
				status = JobStatus.RUNNING;
				// Any other format extracts nothing, yet the status still ends as DONE.
				if (type == ComFormatType.tar_gz) {
					TarUtil.unTar(compressFile, destDir, true, observer);
				} else if (type == ComFormatType.zip) {
					ZipUtil.unZip(compressFile.getAbsolutePath(), destDir.getAbsolutePath(), observer);
				}
			} catch (Exception e) {
				e.printStackTrace();
				bean.addErr(e);
			}
			// DONE is set after both success and failure, so errors show only in the LogBean, not
			// in the status.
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

}
