package com.hh.frame.file_client.fileProgress;

import com.hh.frame.common.util.OtherUtil;

/**
 * Progress figures of a job, filled by the job while it runs and read by its caller.
 */
public class ProgressInfo {
	private volatile String taskName;
	private volatile boolean withDetail;
	private volatile boolean preparing;
	private volatile long startTime;
	private volatile long totalSize;
	private volatile long doneSize;
	private volatile int totalCount;
	private volatile int doneCount;
	private volatile int progress;
	private volatile String info;

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/** False for jobs that report only a progress and the current entry (compress, extract). */
	public boolean isWithDetail() {
		return withDetail;
	}

	public void setWithDetail(boolean withDetail) {
		this.withDetail = withDetail;
	}

	/** True while the files are still being counted. */
	public boolean isPreparing() {
		return preparing;
	}

	public void setPreparing(boolean preparing) {
		this.preparing = preparing;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getDoneSize() {
		return doneSize;
	}

	public void setDoneSize(long doneSize) {
		this.doneSize = doneSize;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getDoneCount() {
		return doneCount;
	}

	public void setDoneCount(int doneCount) {
		this.doneCount = doneCount;
	}

	/** 0 to 100. */
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/** The entry being worked on. */
	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		if (!withDetail) {
			return taskName + " " + progress + "% " + (info == null ? "" : info);
		}
		return taskName + " " + progress + "% " + OtherUtil.formatFileSize(doneSize) + "/" + OtherUtil.formatFileSize(totalSize) + " " + doneCount + "/" + totalCount + " " + (info == null ? "" : info);
	}
}
