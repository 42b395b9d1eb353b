/*
 * Caches answers from an IFileConfirm so that an answer flagged all-the-same is reused without
 * asking again. It also collects file-to-destination pairs in insertion order. Answers for
 * directories and answers for files are kept apart. If no confirm is set, both resolve methods do
 * nothing.
 */
package com.hh.frame.file_client.fileProgress;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.apache.commons.io.FilenameUtils;

public class SameNameConfirm {
	private ConfirmResult lastDirResult;
	private ConfirmResult lastFileResult;
	private IFileConfirm confirm;
	private LinkedHashMap<String, String> fMaps = new LinkedHashMap<>();

	public void setConfirm(IFileConfirm confirm) {

		this.confirm = confirm;
	}

	public void resolveDir(String path) throws IOException {
		if (confirm == null)
			return;

		ConfirmResult result;
		// The last answer is reused only while its all-the-same flag is set. Otherwise the
		// callback is asked with the final name of the path and a count of 1.
		if (lastDirResult != null && lastDirResult.isAllTheSame()) {
			result = lastDirResult;
		} else {
			result = confirm.handlerDir(FilenameUtils.getName(path), 1);
		}
		lastDirResult = result;
	}

	public void resolveFile(String path) throws IOException {
		if (confirm == null)
			return;

		ConfirmResult result;
		if (lastFileResult != null && lastFileResult.isAllTheSame()) {
			result = lastFileResult;
		} else {
			result = confirm.handlerFile(FilenameUtils.getName(path), 1);
		}
		lastFileResult = result;
	}

	public LinkedHashMap<String, String> getfMaps() {
		// A cancelled directory answer empties the collected pairs, so the caller gets nothing to
		// process.
		if (lastDirResult != null && lastDirResult.getOption() == ConfirmResult.Options.CANCEL) {
			fMaps.clear();
		}
		return fMaps;
	}

	public void putFile(String file, String destDir) {
		this.fMaps.put(file, destDir);
	}

	public ConfirmResult getLastDirResult() {
		return lastDirResult;
	}

	public ConfirmResult getLastFileResult() {
		return lastFileResult;
	}
}
