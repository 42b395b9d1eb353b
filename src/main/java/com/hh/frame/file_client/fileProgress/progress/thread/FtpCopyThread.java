/*
 * Duplicates a remote FTP file in three steps on one control connection: an empty file is stored
 * at the target path, the source is streamed into a local temp file, and that temp file is
 * streamed back to the target. Only the upload pass adds to doneSize, so progress climbs from 0 to
 * the source size during the second half of the job. Each transfer ends with
 * completePendingCommand before the next command is sent, and each copy loop checks isRecStop once
 * per 2048-byte chunk.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Copies a file within one FTP server by downloading it to a local temp file, deleted afterwards,
 * and uploading it to newDir under the same name. All commands use the source FtpFile's shared
 * client under its lock, so other threads cannot interleave commands on it.
 */
public class FtpCopyThread extends IProThread {

	/**
	 * Taken from the source's FtpFile and used as the lock in doJob, so this connection is shared
	 * with anything else that holds that FtpFile.
	 */
	private final FTPClient client ;
	private final String filePath;
	private final String newFilePath;
	
	public FtpCopyThread(BaseFile bs, String newDir) {
		super();
		this.srcSize = bs.getSize();
		this.srcFileName = bs.getName();
		this.filePath = bs.getAbsolutePath();
		this.client = ((FtpFile) bs.getIfile()).getFtpClient();
		this.newFilePath = SftpFileUtil.getPath(newDir, bs.getName());
	}

	@Override
	protected void doJob() throws Exception {
		// An empty stream, so the storeFile call below writes a zero-byte file at the target.
		InputStream iStream = new ByteArrayInputStream(new byte[]{});
		File localFile = File.createTempFile("tmp_", ".tmp");
		try {
			synchronized(client) {
				client.enterLocalPassiveMode();
				// Binary type passes bytes through unchanged; ASCII type could rewrite line
				// endings and change the size.
				client.setFileType(FTPClient.BINARY_FILE_TYPE);
				if(isRecStop)return;
				//先在目的地建立空文件
				boolean mkFileSuccess = client.storeFile(newFilePath, iStream);
				if(!mkFileSuccess) {
					throw new Exception(client.getReplyString());
				}
				//经本地临时文件中转
				copyToLocal(localFile);
				// The upload starts only after the download has finished, because one control
				// connection carries a single data transfer at a time.
				copyToRemote(localFile);
			}
		} finally {
			// The temp file only carries the content across; it goes however the copy ends.
			FileUtils.deleteQuietly(localFile);
		}
	}

	private void copyToLocal(File localFile) throws IOException {
		OutputStream out = null;
		InputStream in = null;
		try {
			in = client.retrieveFileStream(filePath);
			out = new FileOutputStream(localFile);
			byte[] buffer = new byte[2048];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				if(isRecStop)return;
				out.write(buffer,0,len); 
			}
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			// Reads the server's closing reply for the transfer; skipping it would leave that
			// reply to be read as the answer to the next command.
			client.completePendingCommand();
		}
	}
	
	private void copyToRemote(File localFile) throws IOException {
		byte[] buffer = new byte[2048];
		OutputStream out = null;
		InputStream in = null;
		try {
			in = new FileInputStream(localFile);
			out = client.storeFileStream(newFilePath);
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				if(isRecStop)return;
				// Counted before each write, so a 5000-byte file reports 2048, then 4096, then
				// 5000.
				doneSize+=len;
				out.write(buffer,0,len);
			}
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			client.completePendingCommand();
		}
	}

	/**
	 * Manual run that starts the copy and prints doneSize every 100 ms until the job reports DONE.
	 */
	public static void main(String[] args) throws Exception {
		FtpFile fss = (FtpFile) HHFileUtil.newFtpFile("192.168.2.189", 21, "test" , "<password>");
		fss.cd("/ttttt");
		FtpCopyThread thread = new FtpCopyThread(fss.getChildFile("linux.x64_11gR2_database_1of2.zip"),"/test");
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
