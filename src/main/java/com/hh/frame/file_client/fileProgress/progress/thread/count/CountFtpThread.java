/*
 * Counts the files and total bytes under a list of FTP entries on a background thread. startCount
 * adds plain files directly and hands directories to countFilesInDir, which lists each one through
 * the shared FTP client and recurses into its subfolders. fileCount and totalSize are running
 * totals, so getCount and getSize report partial figures while the walk is still going.
 */
package com.hh.frame.file_client.fileProgress.progress.thread.count;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.OtherUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class CountFtpThread extends CountThread {
	private final List<BaseFile> files;
	private int fileCount;
	private long totalSize;
	private final FTPClient client;

	/**
	 * The client of the first entry's FtpFile lists every directory for all entries, so an empty
	 * list throws here.
	 */
	public CountFtpThread(List<BaseFile> files) {
		this.files = files;
		client = ((FtpFile) files.get(0).getIfile()).getFtpClient();
	}

	@Override
	protected void done() {

	}

	@Override
	protected void startCount() throws Exception {
		for (BaseFile f : files) {
			if (!f.isDir()) {
				fileCount++;
				totalSize += f.getSize();
			} else {
				countFilesInDir(f);
			}
		}
		// done() is reached only when every entry was counted without an exception.
		done();

	}

	@Override
	public long getSize() {
		return totalSize;
	}

	@Override
	public int getCount() {
		return fileCount;
	}

	/**
	 * Used for listed children only; the FTPFile already carries the size, so no BaseFile has to
	 * be built.
	 */
	private void countFile(FTPFile f) {
		totalSize += f.getSize();
		fileCount++;
	}

	// Counts the directory itself, then walks its entries recursively.
	private void countFilesInDir(BaseFile f) throws Exception {
		// Stop is checked on entering each directory and before each entry, so stopCount ends the
		// walk within one listing and keeps the partial totals.
		if (isStop)
			return;
		// Example: a folder holding two files and a subfolder with one file adds 1 + 2 + 1 + 1 =
		// 5, since the subfolder is counted when it is entered.
		fileCount++;
		// The client is shared with the job's own walk and workers, which lock it too.
		FTPFile[] files;
		synchronized (client) {
			files = client.listFiles(f.getAbsolutePath());
		}
		for (FTPFile fs : files) {
			if (isStop)
				return;
			if (!fs.isDirectory()) {
				countFile(fs);
			} else if (!fs.getName().equals(".") && !fs.getName().equals("..")) {
				// "." and ".." (this folder and its parent) are not entered. FTPFile only carries a
				// name, so the child is rebuilt from the parent's file and the joined path.
				BaseFile ff = new BaseFile(f.getIfile());
				ff.setAbsolutePath(SftpFileUtil.getPath(f.getAbsolutePath(), fs.getName()));
				countFilesInDir(ff);
			}
		}
	}

	/**
	 * Manual run that counts one file and one folder over a live connection and prints the running
	 * totals until the status is DONE.
	 */
	public static void main(String[] args) throws Exception {
		FtpFile f = (FtpFile) HHFileUtil.newFtpFile("192.168.2.189", 21, "test", "<password>");
		System.out.println(f);
		f.cd("/");

		List<BaseFile> bs = new ArrayList<>();
		bs.add(f.getChildFile("linux.x64_11gR2_database_2of2.zip"));
		bs.add(f.getChildFile("test"));
		CountFtpThread count = new CountFtpThread(bs);
		count.start();
		while (count.getStatus() != JobStatus.DONE) {
			System.out.println("----------------------统计中-------------------------------------");
			System.out.println("总大小：" + OtherUtil.formatFileSize(count.getSize()));
			System.out.println("总个数：" + count.getCount());
			SleepUtil.sleep100();
		}
		System.out.println("--------------------------统计完成---------------------------------");
		System.out.println("总大小：" + OtherUtil.formatFileSize(count.getSize()));
		System.out.println("总个数：" + count.getCount());
		f.close();
	}

}
