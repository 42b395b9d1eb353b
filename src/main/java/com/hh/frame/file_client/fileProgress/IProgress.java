/*
 * Contract for a background file job: process starts it, quit stops it, and callers poll its
 * status, info and log.
 */
package com.hh.frame.file_client.fileProgress;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;

public interface IProgress {
	ProgressType getProType();
	ProgressInfo getInfo();
	LogBean getLogBean();
	void quit();
	void process();
	JobStatus getStatus();
	void setIFileConfirm(IFileConfirm confirm);
}
