/*
 * Copies one local file onto an existing destination file through FileChannel transfers and
 * advances doneSize after each chunk so pollers see progress. doJob first checks both paths, then
 * copies in chunks starting at the current doneSize offset and closes both channels and both
 * streams. Finally it compares the two lengths on disk and copies the modification time to the
 * destination.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LocalCopyThread extends IProThread {

    private final File srcFile;
    private final File destFile;

    public LocalCopyThread(File srcFile, File destFile) {
	this.srcFile = srcFile;
	this.destFile = destFile;
	this.srcSize = srcFile.length();
	this.srcFileName = this.srcFile.getName();
    }

    @Override
    protected void doJob() throws IOException {
	if (!srcFile.exists()) {
	    throw new IOException("'" + srcFile + "' not exist");
	}
	// The destination must already exist; a missing one fails here, so the caller has to create it
	// first.
	if (!destFile.exists()) {
	    throw new IOException("'" + destFile + "' not exist");
	}
	if (destFile.exists() && destFile.isDirectory()) {
	    throw new IOException("Destination '" + destFile + "' exists but is a directory");
	}
	// Canonical paths catch the same file reached under two names. Opening the output stream would
	// otherwise truncate the source before it is read.
	if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
	    throw new IOException("Source '" + srcFile + "' and destination '" + destFile + "' are the same");
	}

	FileInputStream fis = null;
	FileOutputStream fos = null;
	FileChannel input = null;
	FileChannel output = null;
	try {
	    // A stop requested after the checks returns before anything is opened, so the destination
	    // is left as it was.
	    if (isRecStop) {
		return;
	    }
	    fis = new FileInputStream(srcFile);
	    fos = new FileOutputStream(destFile);
	    input = fis.getChannel();
	    output = fos.getChannel();
	    long srcLen = input.size();
	    long count;
	    // copy in chunks of at most 30 MB so progress and cancellation can be observed
	    while (doneSize < srcLen) {
		// A stop during the copy returns without the length check, which leaves a partial
		// destination and records no error.
		if (isRecStop) {
		    return;
		}
		long remain = srcLen - doneSize;
		// doneSize is both the progress count and the write position in the destination. For
		// example, a 70 MB source is copied as 30, 30 and then 10 MB.
		count = Math.min(remain, 30 * FileUtils.ONE_MB);
		long bytesCopied = output.transferFrom(input, doneSize, count);
		if (bytesCopied == 0) { // can happen if file is
					// truncated after caching the size
		    break; // ensure we don't loop forever
		}
		doneSize += bytesCopied;
	    }
	} finally {
	    IOUtils.closeQuietly(output, fos, input, fis);
	}

	long srcLen = srcFile.length();
	// doneSize is replaced with the real destination length, so a short copy is both reported and
	// raised as an error.
	doneSize = destFile.length();
	if (srcLen != doneSize) {
	    throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile
		    + "' Expected length: " + srcLen + " Actual: " + doneSize);
	}
	// Reached only after the lengths match.
	destFile.setLastModified(srcFile.lastModified());
    }

    public static void main(String[] args) throws Exception {
	File file1 = new File("C:\\Users\\devuser\\Desktop\\loginData.txt");
	File file2 = new File("C:\\Users\\devuser\\Desktop\\考核\\loginData.txt");
	LocalCopyThread copyThread = new LocalCopyThread(file1, file2);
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
