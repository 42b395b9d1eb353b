/*
 * Deletes one local file on a background thread and reports progress as all or nothing. doneSize
 * jumps from 0 to the size taken at construction once the deletion succeeds. The stop flag is
 * checked only by the base run() before doJob begins.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LocalDeleteThread extends IProThread {

    private final File srcFile;

    public LocalDeleteThread(File srcFile) {
	this.srcFile = srcFile;
	// The size is read here because the file no longer exists after the job. A file already
	// missing at this point gives 0.
	this.srcSize = srcFile.length();
	this.srcFileName = this.srcFile.getName();
    }

    @Override
    protected void doJob() throws IOException {
	// A missing file fails with this explicit message instead of reaching Files.delete.
	if (!srcFile.exists()) {
	    throw new IOException("'" + srcFile + "' not exist");
	}
	// Files.delete throws when the file cannot be deleted, so a failure is not counted as done.
	Files.delete(srcFile.toPath());
	doneSize = srcSize;
    }

    public static void main(String[] args) throws Exception {
	File file2 = new File("C:\\Users\\devuser\\Desktop\\考核\\loginData.txt");
	LocalDeleteThread copyThread = new LocalDeleteThread(file2);
	copyThread.start();
	while (copyThread.getStatus() != JobStatus.DONE) {
	    SleepUtil.sleep100();
	}
	if (copyThread.hasError()) {
	    throw new Exception(copyThread.getError());
	}
	System.out.println(copyThread.getDoneSize());
	System.out.println(copyThread.getSrcSize());
	System.out.println(copyThread.getSrcFileName());
    }
}
