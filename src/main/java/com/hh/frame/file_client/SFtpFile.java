/*
 * Browses a folder on an SFTP server and holds only the current path. Each operation joins path
 * with a name through SftpFileUtil and passes the result to the shared JschExecTool. The channels
 * this class opens itself are always disconnected in finally. Deletion runs a remote shell
 * command, and any text on standard error fails it.
 */
package com.hh.frame.file_client;

import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.ssh.jsch.JschMessage;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A folder on an SFTP server, over one SSH session; it starts in the user's home folder.
 */
public class SFtpFile implements IFile {
	private final JschExecTool tool;
	private String path;

	public SFtpFile(String host, int port, String user, String pass) throws Exception {
		tool = new JschExecTool(host, port, user, pass);
		ChannelSftp channel = tool.getChannelSftp();
		try {
			path = channel.getHome();
		} finally {
			channel.disconnect();
		}
	}

	public JschExecTool getTool() {
		return tool;
	}

	@Override
	public void delete(String name) throws Exception {
		JschMessage message = tool.run(SftpFileUtil.getDeleteCmd(tool, SftpFileUtil.getPath(path, name)));
		if (!StringUtils.isBlank(message.getErrMsg())) {
			throw new Exception(message.getErrMsg());
		}
	}

	/**
	 * The entries of the folder, without "." and "..".
	 */
	@Override
	public List<BaseFile> ls() throws Exception {
		List<BaseFile> l = new ArrayList<>();
		for (ChannelSftp.LsEntry entry : tool.ls(path)) {
			if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
				l.add(toBaseFile(entry.getFilename(), entry.getAttrs()));
			}
		}
		return l;
	}

	/**
	 * A whole path; relative ones are taken from the current folder.
	 */
	@Override
	public void cd(String path) throws Exception {
		// With path /home/a, cd("b") checks /home/a/b and cd("/tmp") checks /tmp, after
		// getFormatePath; isDir follows links, so a link to a folder is accepted.
		String p = SftpFileUtil.getFormatePath(path.startsWith("/") ? path : SftpFileUtil.getPath(this.path, path));
		if (!tool.isDir(p)) {
			throw new Exception(p + " is not a folder");
		}
		// path changes only after the check, so a failed cd leaves the current folder as it was.
		this.path = p;
	}

	@Override
	public boolean rename(String oldName, String newName) throws Exception {
		ChannelSftp channel = tool.getChannelSftp();
		try {
			channel.rename(SftpFileUtil.getPath(path, oldName), SftpFileUtil.getPath(path, newName));
			// Always true; a failed rename throws an SftpException instead of returning false.
			return true;
		} finally {
			channel.disconnect();
		}
	}

	/**
	 * Null at "/".
	 */
	@Override
	public String getParentPath() throws Exception {
		return "/".equals(path) ? null : SftpFileUtil.getParentPath(path);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public BaseFile getChildFile(String name) throws Exception {
		// lstat does not follow links, so a link is typed link and carries its own size, not its
		// target's.
		return toBaseFile(name, tool.lstat(SftpFileUtil.getPath(path, name)));
	}

	@Override
	public boolean mkdir(String name) throws Exception {
		tool.mkDir(SftpFileUtil.getPath(path, name));
		// True or an exception from the tool, never false.
		return true;
	}

	@Override
	public FileTypeEnum getType() {
		return FileTypeEnum.sftp;
	}

	@Override
	public void close() throws Exception {
		tool.close();
	}

	private BaseFile toBaseFile(String name, SftpATTRS attrs) {
		BaseFile bsf = new BaseFile(this);
		bsf.setName(name);
		bsf.setDir(attrs.isDir());
		bsf.setAbsolutePath(SftpFileUtil.getPath(path, name));
		// Links are not resolved here, so linkPath repeats absolutePath.
		bsf.setLinkPath(bsf.getAbsolutePath());
		bsf.setSize(attrs.getSize());
		bsf.setType(attrs.isLink() ? BaseFile.fileType.link : attrs.isDir() ? BaseFile.fileType.dir : BaseFile.fileType.file);
		// SFTP gives seconds; multiplying by 1000L in long gives milliseconds without int
		// overflow, e.g. 1700000000 becomes 1700000000000.
		bsf.setAccessTime(attrs.getATime() * 1000L);
		return bsf;
	}
}
