package com.hh.frame.common.base;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A job's log: info and error lines in the order they were added, written from several threads.
 */
public class LogBean {
	private final List<String> lines = new ArrayList<>();
	private volatile String lastErrMsg;

	public synchronized void addInfo(String info) {
		lines.add(info);
	}

	/**
	 * An exception without a message is logged by its class name, so the last error is never
	 * blank once an error is added.
	 */
	public synchronized void addErr(Exception e) {
		lastErrMsg = StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
		lines.add("ERROR: " + lastErrMsg);
	}

	public String getLastErrMsg() {
		return lastErrMsg;
	}

	@Override
	public synchronized String toString() {
		return String.join(System.lineSeparator(), lines);
	}
}
