package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Moves a file within one FTP server. It streams the file from one new connection to another, then
 * deletes the source through the shared client.
 */
public class FtpMoveThread extends IProThread {

	private final FTPClient client;
	private final String filePath;
	private final String newFilePath;
	private FtpFile ftpFile;
	
	public FtpMoveThread(BaseFile bs, String newDir) {
		super();
		this.srcSize = bs.getSize();
		this.srcFileName = bs.getName();
		this.filePath = bs.getAbsolutePath();
		ftpFile = (FtpFile) bs.getIfile();
		this.client = ftpFile.getFtpClient();
		this.newFilePath = SftpFileUtil.getPath(newDir, bs.getName());
	}

	@Override
	protected void doJob() throws Exception {
		if(isRecStop)return;
		//读写各用一个连接
		FTPClient clientOut = ftpFile.getFtp();
		FTPClient clientIn = ftpFile.getFtp();
		System.out.println("开启"+clientIn);
		System.out.println("开启"+clientOut);
		
		try (OutputStream out = clientOut.storeFileStream(newFilePath);
				InputStream in = clientIn.retrieveFileStream(filePath)) {
			byte[] buffer = new byte[2048];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				if(isRecStop)return;
				doneSize+=len;
				out.write(buffer,0,len); 
			}
			// The server answers the read and the store once their streams are closed; a refusal
			// of either ends the move before the source is deleted.
			out.close();
			in.close();
			if (!clientIn.completePendingCommand()) {
				throw new Exception(clientIn.getReplyString());
			}
			if (!clientOut.completePendingCommand()) {
				throw new Exception(clientOut.getReplyString());
			}
		} finally {
			// Both connections are logged out and closed whether the copy finished, was stopped or
			// threw, and closed even when a logout fails.
			try {
				clientIn.logout();
				clientOut.logout();
			} finally {
				clientIn.disconnect();
				clientOut.disconnect();
			}
			System.out.println("关闭"+clientIn);
			System.out.println("关闭"+clientOut);
		}
		
		
		// Reached only when the copy loop ran to the end and the server took the file. A stop
		// returns from inside the try, and an exception skips it, so the source stays in both cases.
		client.deleteFile(filePath);
	}

	@Override
	public void stopProThread() {
		super.stopProThread();
		this.interrupt();
	}



	public static void main(String[] args) throws Exception {
		FtpFile fss = (FtpFile) HHFileUtil.newFtpFile("127.0.0.1", 2121, "test" , "<password>");
		fss.cd("/");
		FtpMoveThread thread = new FtpMoveThread(fss.getChildFile("eclipse-jee-2019-12-R-win32-x86_64.zip"),"/test");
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
