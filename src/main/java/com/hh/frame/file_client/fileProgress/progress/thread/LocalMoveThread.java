/*
 * Moves one local regular file into an existing directory with Commons IO. doneSize jumps to the
 * full size once the move returns.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class LocalMoveThread extends IProThread {
    private final File srcFile;
    private final File destDir;

    public LocalMoveThread(File srcFile, File destDir) {
	this.srcFile = srcFile;
	this.destDir = destDir;
	this.srcSize = srcFile.length();
	this.srcFileName = this.srcFile.getName();
    }

    @Override
    protected void doJob() throws IOException {
	if (!srcFile.exists()) {
	    throw new IOException("'" + srcFile + "' not exist");
	}
	if (srcFile.isDirectory()) {
	    throw new IOException("'" + srcFile + "' should not be directory!");
	}
	if (!destDir.exists()) {
	    throw new IOException("'" + destDir + "' not exist");
	}
        // With false, the destination directory is not created, which matches the existence check
        // above.
        FileUtils.moveToDirectory(srcFile, destDir, false);
        doneSize = srcSize;
    }

    /**
     * doJob never reads the stop flag, so the interrupt is the only signal that reaches a move
     * already running.
     */
    @Override
    public void stopProThread() {
	super.stopProThread();
	interrupt();
    }
    
}
