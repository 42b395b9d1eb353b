/*
 * Downloads one remote file over SFTP into a local directory, keeping the remote file name, and
 * counts the bytes written in doneSize. doJob reads the download stream in 4 KB blocks and checks
 * the stop flag between blocks. In finally it releases the channel and both streams.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.ssh.jsch.JschExecTool;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class SftpDownloadThread extends IProThread {
    private final File destFile;
    private final JschExecTool sshTool;
    private final String remoteFilePath;

    public SftpDownloadThread(JschExecTool tool, String remoteFilePath, File destDir) {
	this.destFile = new File(destDir, FilenameUtils.getName(remoteFilePath));

	try {
	    // A failed lookup is ignored and leaves srcSize at 0, but doJob still attempts the
	    // download.
	    this.srcSize = tool.lstat(remoteFilePath).getSize();
	} catch (Exception e) {
	}
	this.remoteFilePath = remoteFilePath;
	this.srcFileName = FilenameUtils.getName(remoteFilePath);
	this.sshTool = tool;
    }

    @Override
    protected void doJob() throws Exception {
	InputStream input = null;
	FileOutputStream output = null;
	ChannelSftp channelSftp = null;
	try {
	    channelSftp = sshTool.getChannelSftp();
	    input = sshTool.getDownStream(remoteFilePath, channelSftp);
	    output = new FileOutputStream(destFile);
	    byte[] buffer = new byte[4096];
	    int n = 0;
	    while (-1 != (n = input.read(buffer))) {
		// The flag is checked after each read and before the write, so a stop drops the block just
		// read. It also leaves a partial local file and records no error.
		if (isRecStop) {
		    return;
		}
		output.write(buffer, 0, n);
		doneSize += n;
	    }
	} finally {
	    // The channel is taken from the tool for this job alone and is disconnected whatever the
	    // outcome.
	    if (channelSftp != null) {
		channelSftp.disconnect();
	    }
	    IOUtils.closeQuietly(input);
	    IOUtils.closeQuietly(output);
	}
    }

    public static void main(String[] args) throws Exception {
	File file2 = new File("C:\\Users\\devuser\\Desktop\\考核");

	SFtpFile fss = (SFtpFile) HHFileUtil.newSFtpFile("192.168.2.189", 22, "root", "<password>");
	fss.cd("/home/devuser/Desktop/hhdb_sql_v6.0");
	BaseFile f = fss.getChildFile("csadmin.jar");
	SftpDownloadThread thread = new SftpDownloadThread(fss.getTool(), f.getAbsolutePath(), file2);
	thread.start();
	// run() sets DONE even on failure, so the error check follows the polling loop.
	while (thread.getStatus() != JobStatus.DONE) {
	    SleepUtil.sleep100();
	}
	if (thread.hasError()) {
	    throw new Exception(thread.getError());
	}
	System.out.println(thread.getDoneSize());
	fss.close();
    }
}
