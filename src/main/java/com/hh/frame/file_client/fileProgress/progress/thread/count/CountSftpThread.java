/*
 * Counts the files and total bytes under a list of SFTP entries on a background thread by running
 * shell commands on the remote host, without listing each directory. Every entry adds one to the
 * count and plain files add their size. For a directory, countFilesInDir takes the byte total from
 * du and counts the lines of a recursive ls long listing. getSize and getCount return the two
 * running totals.
 */
package com.hh.frame.file_client.fileProgress.progress.thread.count;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.OtherUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.ssh.jsch.JschMessage;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CountSftpThread extends CountThread {
	private final List<BaseFile> files;
	private int fileCount;
	private long totalSize;
	private final JschExecTool sshTool;

	/**
	 * The command tool of the first entry's SFtpFile runs the commands for every directory, so the
	 * list must not be empty.
	 */
	public CountSftpThread(List<BaseFile> files) {
		this.files = files;
		sshTool = ((SFtpFile) files.get(0).getIfile()).getTool();
	}

	@Override
	protected void done() {

	}

	@Override
	protected void startCount() throws Exception {
		for (BaseFile f : files) {
			// Counts the entry itself; for a directory, the ls count adds only what lies beneath
			// it.
			fileCount++;
			if (!f.isDir()) {

				totalSize += f.getSize();
			} else {
				countFilesInDir(f);
			}
		}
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

	private void countFilesInDir(BaseFile f) throws Exception {
		// Total size in bytes of the remote directory
		JschMessage message = sshTool.run(String.format("du -b --max-depth=0 -- %s", shellQuote(f.getAbsolutePath())));
		// Any text on the error stream aborts the whole count; run records the exception and still
		// marks the job DONE.
		if (!StringUtils.isBlank(message.getErrMsg())) {
			throw new Exception(message.getErrMsg());
		}
		String msg = message.getOutMsg();
		final String len = msg.trim().split("\\s+")[0];
		if (!StringUtils.isBlank(len)) {
			// parseLong throws if the first token is not a number, which also ends the count.
			totalSize += Long.parseLong(len);
		}
		// Number of files and directories below the remote directory
		JschMessage fileCountMsg = sshTool.run(String.format("cd -- %s \n ls -lR|grep \"^[-|d]\"| wc -l ", shellQuote(f.getAbsolutePath())));
		if (!StringUtils.isBlank(fileCountMsg.getErrMsg())) {
			throw new Exception(fileCountMsg.getErrMsg());
		}
		String fileCountStr = fileCountMsg.getOutMsg();
		if (!StringUtils.isBlank(fileCountStr)) {
			final String count = fileCountStr.trim().split("\\s+")[0];
			fileCount += Integer.parseInt(count);
		}
	}

	/**
	 * Wraps the path in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so a/it's becomes 'a/it'\''s' and reaches the shell as one word.
	 */
	private static String shellQuote(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}

	/**
	 * Manual run that counts two remote files and prints the running totals until the status is
	 * DONE.
	 */
	public static void main(String[] args) throws Exception {
		SFtpFile f = (SFtpFile) HHFileUtil.newSFtpFile("192.168.2.189", 22, "root", "<password>");
		f.cd("/");
		System.out.println(f.ls().size());

		List<BaseFile> bs = new ArrayList<>();
		bs.add(f.getChildFile("linux.x64_11gR2_database_2of2.zip"));
		bs.add(f.getChildFile("linux.x64_11gR2_database_1of2.zip"));
		CountSftpThread count = new CountSftpThread(bs);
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
