/*
 * Copies a remote file or directory on an SSH host by running a shell command over an exec channel
 * rather than moving bytes through SFTP. The constructor looks up the size and type, and when the
 * target is the source's own directory it asks SftpFileUtil for a new name. doJob builds and runs
 * the command and treats any error output as failure. getDoneSize reads progress back by checking
 * the target's size on each poll until the job sets the full size.
 */
package com.hh.frame.file_client.fileProgress.progress.thread;

import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.ssh.jsch.JschMessage;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class SftpCopyThread extends IProThread {
    private JschExecTool sshTool;
    private String oldDir, newDir, newName;
    private boolean isDir;
    /**
     * Kept as a field so stopProThread, called from another thread, can disconnect a command that
     * is still running.
     */
    private ChannelExec channelExec = null;

    /**
     * A failed lookup of the source throws here, with its cause.
     */
    public SftpCopyThread(JschExecTool tool, String filePath, String newDir) throws Exception {
	this.newName = null;
	this.srcSize = SftpFileUtil.getFileSize(tool, filePath);
	this.srcFileName = FilenameUtils.getName(filePath);
	this.sshTool = tool;
	this.oldDir = SftpFileUtil.getParentPath(filePath);
	this.isDir = tool.isDir(filePath);
	this.newDir = newDir;
	// Copying into the source's own directory would collide with the source, so a generated name
	// is used. Otherwise newName stays null and the original name is kept.
	if (oldDir.equals(newDir)) {
	    this.newName = SftpFileUtil.genFileName(sshTool, srcFileName, isDir,
		    newDir);
	}
    }

    @Override
    protected void doJob() throws Exception {
	try {
	    String cmd = SftpFileUtil.getCopyCmd(oldDir, srcFileName, isDir, newDir, newName);
	    ChannelSftp channel = sshTool.getChannelSftp();
	    Session session = channel.getSession();
	    // Only the session is reused; the SFTP channel obtained here is disconnected before the
	    // exec channel is opened.
	    channel.disconnect();
	    channelExec = (ChannelExec) session.openChannel("exec");
	    JschMessage message = SftpFileUtil.runScript(channelExec, cmd,0);
	    if (!StringUtils.isBlank(message.getErrMsg())) {
		throw new Exception(message.getErrMsg());
	    }
	    // Reached only when the command reports no error output, and it stops the remote size
	    // checks in getDoneSize.
	    doneSize = srcSize;
	} finally {
	    if (channelExec != null) {
		channelExec.disconnect();
	    }
	}
    }

    @Override
    public void stopProThread() {
	super.stopProThread();
	if (channelExec != null) {
	    channelExec.disconnect();
	}
    }

    @Override
    public long getDoneSize() {
	String path = SftpFileUtil.getPath(newDir,newName == null?srcFileName:newName);
	try {
	    // Once doneSize equals srcSize, no remote lookups are made. A lookup failure is printed
	    // and the last known value is returned.
	    if (doneSize != srcSize && sshTool.fileExist(SftpFileUtil.getFormatePath(path))) {
		doneSize = SftpFileUtil.getFileSize(sshTool, path);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return doneSize;
    }
}
