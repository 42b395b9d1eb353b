/*
 * Uploads one local file over SFTP into a remote directory under the same name and counts progress
 * with a JSch SftpProgressMonitor. The constructor works out the target path and the source size.
 * doJob opens the file and passes the stream and the monitor to the tool's upload, while
 * getDoneSize reads the monitor's running total. Stopping sets the flag, interrupts the thread and
 * closes the input stream, because the upload call does not check the flag.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class SftpUploadThread extends IProThread {
    private File srcFile;
    private String newFilePath;
    private JschExecTool sshTool;
    private UploadProgressMonitor monitor;
    /**
     * Kept as a field so stopProThread, called from another thread, can close it during an upload.
     */
    private InputStream input;

    public SftpUploadThread(File srcFile, JschExecTool sshTool, String remoteDir) {
	try {
	    this.srcFile = srcFile;
	    this.newFilePath = SftpFileUtil.getPath(remoteDir, srcFile.getName());
	    this.srcSize = this.srcFile.length();
	    this.srcFileName = srcFile.getName();
	    this.monitor = new UploadProgressMonitor();
	    this.sshTool = sshTool;
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    protected void doJob() throws Exception {
	try {
	    input = new FileInputStream(srcFile);
	    // The file is opened before the stop check, so an early stop still closes it in finally.
	    if (isRecStop) {
		return;
	    }
	    sshTool.uploadStream(input, newFilePath, monitor);
	} finally {
	    IOUtils.closeQuietly(input);
	}
    }

    @Override
    public long getDoneSize() {
	return monitor.transferSize;
    }

    @Override
    public void stopProThread() {
	super.stopProThread();
	this.interrupt();
	IOUtils.closeQuietly(input);
    }

    /**
     * Kept apart from the base doneSize, which this class never updates.
     */
    static class UploadProgressMonitor implements SftpProgressMonitor {
	protected long transferSize;

	@Override
	public void init(int op, String src, String dest, long max) {
	}

	@Override
	public boolean count(long count) {
	    // Adds each count JSch reports to a running total, and returning true tells JSch to keep
	    // going.
	    transferSize += count;
	    return true;
	}

	@Override
	public void end() {
	}
    }

    public static void main(String[] args) throws Exception {
	File file2 = new File("C:\\Users\\devuser\\Desktop\\考核\\test.jar");

	SFtpFile fss = (SFtpFile) HHFileUtil.newSFtpFile("192.168.2.189", 22, "root", "<password>");
	fss.cd("/home/devuser/Desktop/hhdb_sql_v6.0");
	SftpUploadThread thread = new SftpUploadThread(file2, fss.getTool(), fss.getPath());
	thread.start();
	// Prints the monitor's total about every 100 ms until run() marks the job DONE.
	while (thread.getStatus() != JobStatus.DONE) {
	    System.out.println(thread.getDoneSize());
	    SleepUtil.sleep100();
	}
	if (thread.hasError()) {
	    throw new Exception(thread.getError());
	}
	System.out.println(thread.getDoneSize());
	fss.close();
    }

}
