/*
 * Moves a remote file or directory into another directory by running a move command over an exec
 * channel opened from the SFTP session. The size, name, parent directory and type are read at
 * construction, so a failed lookup throws there. Progress is all or nothing: doneSize becomes the
 * full size only when the command leaves no error output.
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

public class SftpMoveThread extends IProThread {
    private JschExecTool sshTool;
    private String oldDir, newDir;
    private boolean isDir;
    private ChannelExec channelExec = null;

    /**
     * A failed lookup of the source throws here, with its cause.
     */
    public SftpMoveThread(JschExecTool tool, String filePath, String newDir) throws Exception {
	this.srcSize = SftpFileUtil.getFileSize(tool, filePath);
	this.srcFileName = FilenameUtils.getName(filePath);
	this.sshTool = tool;
	this.oldDir = SftpFileUtil.getParentPath(filePath);
	this.isDir = tool.isDir(filePath);
	this.newDir = newDir;
    }

    @Override
    protected void doJob() throws Exception {
	try {
	    // oldDir and srcFileName together name the source. No new name is generated, so the moved
	    // item keeps its name.
	    String cmd = SftpFileUtil.getMoveCmd(oldDir, srcFileName, isDir, newDir);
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
	    doneSize = srcSize;
	} finally {
	    if (channelExec != null) {
		channelExec.disconnect();
	    }
	}
    }

    /**
     * doJob never reads the flag, so disconnecting the exec channel is the only signal that
     * reaches a running move.
     */
    @Override
    public void stopProThread() {
	super.stopProThread();
	if (channelExec != null) {
	    channelExec.disconnect();
	}
    }

}
