/*
 * Uploads one local file to an FTP server on a background thread and exposes the bytes sent so far
 * for polling. The constructor takes the size and name from the local file. doJob attaches a
 * CopyStreamAdapter to the FTPClient passed in, enters the remote directory and streams the file.
 * The adapter records the running total, and getDoneSize returns it. doJob does no connecting or
 * logging in itself, so the client must already be usable when start is called.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.HHFileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FtpUploadThread extends IProThread {
    private File localFile;
    private String remoteDir;
    private final FTPClient ftpClient;
    private UploadProgressMonitor monitor;

    public FtpUploadThread(FTPClient client, File localFile, String remoteDir) {
	this.localFile = localFile;
	this.remoteDir = remoteDir;
	srcSize = localFile.length();
	srcFileName = localFile.getName();
	this.ftpClient = client;
	monitor = new UploadProgressMonitor();
    }

    @Override
    protected void doJob() throws Exception {
	if (isRecStop()) {
	    return;
	}
	BufferedInputStream inStream = null;
	try {
	    // The listener is set on the caller's client and is never removed, so it stays attached
	    // after the job ends.
	    ftpClient.setCopyStreamListener(monitor);
	    // A false return means the server refused the directory. Its reply text becomes the job
	    // error, which run() keeps for hasError and getError.
	    if (!ftpClient.changeWorkingDirectory(remoteDir)) {
		throw new Exception(ftpClient.getReplyString());
	    }
	    inStream = new BufferedInputStream(new FileInputStream(localFile));
	    // The remote file takes the local file's name, relative to the directory just entered. A
	    // refused store fails the job with the server's reply.
	    if (!ftpClient.storeFile(localFile.getName(), inStream)) {
		throw new Exception(ftpClient.getReplyString());
	    }
	} finally {
	    if (inStream != null) {
		IOUtils.closeQuietly(inStream);
	    }
	}
    }

    static class UploadProgressMonitor extends CopyStreamAdapter {
	protected long transferSize;

	@Override
	public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
	    // Stores the cumulative total rather than adding bytesTransferred, so repeated callbacks
	    // cannot count a block twice.
	    transferSize = totalBytesTransferred;
	}
    }

    /**
     * The inherited doneSize is never updated in this class, so progress comes only from the
     * monitor.
     */
    @Override
    public long getDoneSize() {
	return monitor.transferSize;
    }

    public static void main(String[] args) throws Exception {
	File file2 = new File("C:\\Users\\devuser\\Desktop\\新建文件夹 (2)\\4E1A6126.JPG");

	FtpFile ftpFile = (FtpFile) HHFileUtil.newFtpFile("127.0.0.1", 2121, "test", "<password>");
	ftpFile.cd("/tpcc");

	FtpUploadThread thread = new FtpUploadThread(ftpFile.getFtpClient(), file2, ftpFile.getPath());
	thread.start();

	// run() sets DONE even when the job fails, so the error check has to follow the loop.
	while (thread.getStatus() != JobStatus.DONE) {
	    System.out.println(thread.getDoneSize());
	    SleepUtil.sleep100();
	}
	if (thread.hasError()) {
	    throw new Exception(thread.getError());
	}
	SleepUtil.sleep(1000);
	SleepUtil.sleep1000();
	System.out.println("----" + thread.getDoneSize());
	ftpFile.close();
    }

}
