package com.hh.frame.swingui.view.tab_files.compress;

/**
 * Filled by the archive utilities while they run, read by the job: the current entry and a 0-100
 * progress.
 */
public class ComObserver {
	private volatile String info;
	private volatile int progress;

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
