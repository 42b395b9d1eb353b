/*
 * The monitor is attached to the client before the transfer, and retrieveFile reports running
 * totals to it, which getDoneSize returns. The remote folder is entered first, then the local file
 * is opened and filled. In finally, the output stream is closed before the connection is dropped,
 * on success or failure.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.HHFileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamAdapter;

/**
 * Downloads fileName from the remote folder remoteDir into localPath/fileName over a new
 * connection. Progress comes from the stream listener, not from doneSize.
 */
public class FtpDownloadThread extends IProThread {
	private final FtpFile ftpFile;
	private final String fileName;
	private final File destDir; 
	private final String remoteDir;
	/**
	 * Created once per thread in the constructor, so getDoneSize returns 0 until the first chunk
	 * arrives.
	 */
	DownloadProgressMonitor monitor;

	public FtpDownloadThread(FtpFile ftpFile , String fileName , String remoteDir, String localPath,long size) {
		this.ftpFile = ftpFile;
		this.fileName = fileName;
		this.remoteDir = remoteDir;
		this.destDir = new File(localPath);
		this.srcSize = size;
		this.srcFileName = fileName;
		this.monitor = new DownloadProgressMonitor();
	}

	@Override
    protected void doJob() throws Exception {
		if(isRecStop())return;
		BufferedOutputStream outStream = null;
		FTPClient ftpClient = null;
		try {
			ftpClient = ftpFile.getFtp();
			ftpClient.setCopyStreamListener(monitor);
			// retrieveFile gets only the bare name, so remoteDir must be the folder, not the file's
			// full path.
			ftpClient.changeWorkingDirectory(remoteDir);
			// localPath must already be a folder; FileOutputStream creates fileName inside it, or
			// truncates it if it exists.
			outStream = new BufferedOutputStream(new FileOutputStream(destDir + File.separator + fileName));
			boolean success = ftpClient.retrieveFile(fileName, outStream);
			// retrieveFile returns false when the server refuses the transfer, and that becomes
			// the job's error.
			if(!success)throw new Exception("下载失败");
		} finally {
			if (outStream != null) {
				// Closing flushes the buffered tail of the download to disk.
				IOUtils.closeQuietly(outStream);
			}
			if (ftpClient != null) {
				ftpClient.disconnect();
			}
		}
    }
	
	//记录已传输的字节数
	static class DownloadProgressMonitor extends CopyStreamAdapter {
		protected long transferSize;
		
		/**
		 * totalBytesTransferred is already cumulative, so it replaces the value rather than being
		 * added: chunks of 1024 and then 500 bytes give 1024, then 1524.
		 */
		public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
			transferSize = totalBytesTransferred;
		}
	}
	

	@Override
	public long getDoneSize() {
		return monitor.transferSize;
	}
	
	public static void main(String[] args) throws Exception {
		File dirFile = new File("F:\\test");
		FtpFile fss = (FtpFile) HHFileUtil.newFtpFile("192.168.2.207", 2121, "admin" , "<password>");
		File file = new File("D:\\hhdb_cs_v6.0\\csadmin.jar");
		FtpDownloadThread thread = new FtpDownloadThread(fss, file.getName(), file.getAbsolutePath(),dirFile.getAbsolutePath(),dirFile.length());
		thread.start();
		// Polls every 100 ms until DONE, then checks for an error before printing the final byte
		// count.
		while(thread.getStatus()!=JobStatus.DONE) {
			SleepUtil.sleep100();
		}
		if(thread.hasError()) {
			throw new Exception(thread.getError());
		}
		System.out.println(thread.getDoneSize());
		fss.close();
	}
}
