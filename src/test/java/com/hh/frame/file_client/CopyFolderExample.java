/*
 * Runs a local copy job from the command line. The source folder is taken as an entry of its
 * parent's listing and passed, as a one-item list with the destination folder, to the copy-or-move
 * job factory. The job's info is then printed every 100 ms until its status is DONE, followed by
 * the last logged error, if there is one.
 */
package com.hh.frame.file_client;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.ProgressUtil;

import java.io.File;
import java.util.Collections;

/**
 * Example: copies the folder args[0] into the folder args[1], printing the progress until done.
 */
public class CopyFolderExample {
	public static void main(String[] args) throws Exception {
		File src = new File(args[0]).getAbsoluteFile();
		// Taking the folder from its parent's listing makes the folder itself, not only its
		// contents, the item that is copied.
		BaseFile folder = HHFileUtil.newLocalFile(src.getParentFile()).getChildFile(src.getName());
		IFile dest = HHFileUtil.newLocalFile(new File(args[1]).getAbsoluteFile());
		IProgress progress = ProgressUtil.toCopyOrMoveProgress(Collections.singletonList(folder), dest, ProgressType.local_copy);
		progress.process();
		while (progress.getStatus() != JobStatus.DONE) {
			System.out.println(progress.getInfo());
			SleepUtil.sleep100();
		}
		System.out.println(progress.getInfo());
		if (progress.getLogBean().getLastErrMsg() != null) {
			System.out.println("Error: " + progress.getLogBean().getLastErrMsg());
		}
	}
}
