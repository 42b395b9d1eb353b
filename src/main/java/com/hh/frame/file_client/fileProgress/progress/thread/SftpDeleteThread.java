/*
 * Deletes a remote path on an SSH host by running a delete command from SftpFileUtil on an exec
 * channel opened from the SFTP session. getDoneSize works out progress: while the path still
 * exists, the amount done is the original size minus the current size. When the command reports no
 * error, the job sets doneSize to the full size.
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

public class SftpDeleteThread extends IProThread {
    private JschExecTool sshTool;
    /**
     * Kept as a field so stopProThread can disconnect a command that is still running.
     */
    ChannelExec channelExec = null;
    private String filePath;
    /**
     * A failed lookup of the source throws here, with its cause.
     */
    public SftpDeleteThread(JschExecTool tool, String filePath) throws Exception {
	this.srcSize = SftpFileUtil.getFileSize(tool, filePath);
	this.srcFileName = FilenameUtils.getName(filePath);
	this.filePath = filePath;
	this.sshTool = tool;
    }

    @Override
    protected void doJob() throws Exception {
	try {
	    String cmd = SftpFileUtil.getDeleteCmd(sshTool,filePath);
	    System.out.println(cmd);
	    ChannelSftp channel = sshTool.getChannelSftp();
	    Session session = channel.getSession();
	    channel.disconnect();
	    // Only the session is reused; the SFTP channel obtained above is disconnected before the
	    // exec channel is opened.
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

    @Override
    public void stopProThread() {
	super.stopProThread();
	if (channelExec != null) {
	    channelExec.disconnect();
	}
    }

    @Override
    public long getDoneSize() {
	try {
	    if (doneSize != srcSize && sshTool.fileExist(filePath)) {
		// For example, a 100 MB path that now measures 40 MB reports 60 MB done. Lookup failures
		// are swallowed, which keeps the previous value.
		doneSize =  srcSize - SftpFileUtil.getFileSize(sshTool, filePath);
	    }
	} catch (Exception e) {
	}
	return doneSize;
    }

}
