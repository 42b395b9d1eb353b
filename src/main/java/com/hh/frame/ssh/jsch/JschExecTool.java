package com.hh.frame.ssh.jsch;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

/**
 * One SSH session (password login, any host key accepted) for remote commands and SFTP. Every call
 * opens a channel of its own, so several threads may use the tool at once.
 */
public class JschExecTool {
	private final Session session;

	public JschExecTool(String host, int port, String user, String pass) throws JSchException {
		session = new JSch().getSession(user, host, port);
		session.setPassword(pass);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect();
	}

	/**
	 * Runs cmd through the remote shell and waits for it to end.
	 */
	public JschMessage run(String cmd) throws Exception {
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		try {
			return run(channel, cmd, 0);
		} finally {
			channel.disconnect();
		}
	}

	/**
	 * Runs cmd on an exec channel that is not yet connected, and waits for it to end; timeout is
	 * the connect timeout in milliseconds, 0 for none. The caller disconnects the channel.
	 */
	public static JschMessage run(ChannelExec channel, String cmd, int timeout) throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		channel.setCommand(cmd);
		channel.setInputStream(null);
		channel.setErrStream(err);
		InputStream in = channel.getInputStream();
		channel.connect(timeout);
		String out = IOUtils.toString(in, StandardCharsets.UTF_8);
		while (!channel.isClosed()) {
			Thread.sleep(10);
		}
		return new JschMessage(out, new String(err.toByteArray(), StandardCharsets.UTF_8));
	}

	public Vector<ChannelSftp.LsEntry> ls(String path) throws Exception {
		return sftp(c -> c.ls(path));
	}

	/** The attributes of path itself, a link not followed. */
	public SftpATTRS lstat(String path) throws Exception {
		return sftp(c -> c.lstat(path));
	}

	public boolean fileExist(String path) throws Exception {
		try {
			lstat(path);
			return true;
		} catch (SftpException e) {
			if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
				return false;
			}
			throw e;
		}
	}

	/** True when path is a folder, or a link to one. */
	public boolean isDir(String path) throws Exception {
		return sftp(c -> c.stat(path)).isDir();
	}

	public void mkDir(String path) throws Exception {
		sftp(c -> {
			c.mkdir(path);
			return null;
		});
	}

	/**
	 * A new connected SFTP channel; the caller disconnects it.
	 */
	public ChannelSftp getChannelSftp() throws JSchException {
		ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
		channel.connect();
		return channel;
	}

	/**
	 * The content of the remote file, read over channel; close it before disconnecting channel.
	 */
	public InputStream getDownStream(String path, ChannelSftp channel) throws SftpException {
		return channel.get(path);
	}

	/**
	 * Writes in to the remote path, replacing a file there, and tells monitor the bytes sent.
	 */
	public void uploadStream(InputStream in, String path, SftpProgressMonitor monitor) throws Exception {
		sftp(c -> {
			c.put(in, path, monitor, ChannelSftp.OVERWRITE);
			return null;
		});
	}

	public boolean isConnected() {
		return session.isConnected();
	}

	public void close() {
		session.disconnect();
	}

	private interface SftpCall<T> {
		T call(ChannelSftp channel) throws SftpException;
	}

	private <T> T sftp(SftpCall<T> call) throws JSchException, SftpException {
		ChannelSftp channel = getChannelSftp();
		try {
			return call.call(channel);
		} finally {
			channel.disconnect();
		}
	}
}
