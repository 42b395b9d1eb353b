/*
 * Deletes one remote FTP file as a background job over a fresh connection from getFtp, which is
 * disconnected once the delete returns or throws. A stop flag set before the job runs skips the
 * delete without opening a connection, and stopping also interrupts the thread.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.HHFileUtil;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

public class FtpDeleteThread extends IProThread {
	private final FtpFile ftpFile;
	private final String filePath;
	public FtpDeleteThread(BaseFile bs) {
		super();
		this.srcSize = bs.getSize();
		this.srcFileName = bs.getName();
		this.filePath = bs.getAbsolutePath();
		this.ftpFile = (FtpFile) bs.getIfile();
	}

	@Override
	protected void doJob() throws IOException {
		if(isRecStop)return;
		FTPClient ftpClient = ftpFile.getFtp();
		try {
			// A refused delete fails the job with the server's reply.
			if (!ftpClient.deleteFile(filePath)) {
				throw new IOException(ftpClient.getReplyString());
			}
			// Progress jumps straight from 0 to the full size once deleteFile succeeds.
			doneSize = srcSize;
		}finally {
			// Runs on success and on the thrown reply alike, so the connection opened for this job
			// is closed on both paths.
			ftpClient.disconnect();
		}
	}
	
	@Override
	public long getDoneSize() {
		return doneSize;
	}

	@Override
	public void stopProThread() {
		// Keeps the base stop handling and also sets this thread's interrupt flag.
		super.stopProThread();
		this.interrupt();
	}
	
	public static void main(String[] args) throws Exception {
		FtpFile fss = (FtpFile) HHFileUtil.newFtpFile("192.168.2.189", 21, "test" , "<password>");
		fss.cd("/test");
		FtpDeleteThread thread = new FtpDeleteThread(fss.getChildFile("tttt"));
		thread.start();
		while(thread.getStatus()!=JobStatus.DONE) {
			System.out.println(thread.getDoneSize());
			SleepUtil.sleep100();
		}
		if(thread.hasError()) {
			throw new Exception(thread.getError());
		}
		System.out.println(thread.getDoneSize());
		fss.close();
	}
}
