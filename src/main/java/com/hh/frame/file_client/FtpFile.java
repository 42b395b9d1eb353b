package com.hh.frame.file_client;

import com.hh.frame.swingui.view.ftpserver.EmbeddedFtpServer;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * A folder on an FTP server. It logs in when made, and browses over one shared client; jobs open
 * further connections through getFtp.
 */
public class FtpFile implements IFile {
	private final String host;
	private final int port;
	private final String username;
	private final String password;
	private final FTPClient ftpClient;
	private String path;

	/**
	 * An anonymous login uses the user "anonymous" and ignores user and pass. A refused login
	 * throws with the server's reply.
	 */
	public FtpFile(String host, int port, String user, String pass, boolean anonymous) throws Exception {
		this.host = host;
		this.port = port;
		this.username = anonymous ? "anonymous" : user;
		this.password = anonymous ? "" : pass;
		this.ftpClient = getFtp();
		this.path = ftpClient.printWorkingDirectory();
	}

	/**
	 * The client shared by this folder and the jobs made from it; synchronize on it between
	 * threads.
	 */
	public FTPClient getFtpClient() {
		return ftpClient;
	}

	/**
	 * A new logged-in client, binary and local passive; the caller disconnects it.
	 */
	public FTPClient getFtp() throws IOException {
		FTPClient client = new FTPClient();
		client.connect(host, port);
		if (!client.login(username, password)) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP login failed: " + reply);
		}
		client.setFileType(FTP.BINARY_FILE_TYPE);
		client.enterLocalPassiveMode();
		return client;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * The embedded FTP server listening on this file's port, or null when it is another server.
	 */
	public EmbeddedFtpServer getServer() {
		return EmbeddedFtpServer.getServer(port);
	}

	@Override
	public void delete(String name) throws Exception {
		deleteTree(SftpFileUtil.getPath(path, name));
	}

	/**
	 * A file is deleted; a folder is emptied, then removed.
	 */
	private void deleteTree(String p) throws IOException {
		if (ftpClient.deleteFile(p)) {
			return;
		}
		for (FTPFile child : ftpClient.listFiles(p)) {
			// "." and ".." would be this folder and its parent again.
			if (!child.getName().equals(".") && !child.getName().equals("..")) {
				deleteTree(SftpFileUtil.getPath(p, child.getName()));
			}
		}
		if (!ftpClient.removeDirectory(p)) {
			throw new IOException(ftpClient.getReplyString());
		}
	}

	@Override
	public List<BaseFile> ls() throws Exception {
		List<BaseFile> l = new ArrayList<>();
		for (FTPFile f : ftpClient.listFiles(path)) {
			l.add(toBaseFile(f));
		}
		return l;
	}

	/**
	 * A path relative to the current folder, or a whole path.
	 */
	@Override
	public void cd(String path) throws Exception {
		if (!ftpClient.changeWorkingDirectory(path)) {
			throw new IOException(ftpClient.getReplyString());
		}
		this.path = ftpClient.printWorkingDirectory();
	}

	@Override
	public boolean rename(String oldName, String newName) throws Exception {
		return ftpClient.rename(SftpFileUtil.getPath(path, oldName), SftpFileUtil.getPath(path, newName));
	}

	/**
	 * Null at the server's root.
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
		for (FTPFile f : ftpClient.listFiles(path)) {
			if (f.getName().equals(name)) {
				return toBaseFile(f);
			}
		}
		throw new IOException(SftpFileUtil.getPath(path, name) + " not exist");
	}

	@Override
	public boolean mkdir(String name) throws Exception {
		return ftpClient.makeDirectory(SftpFileUtil.getPath(path, name));
	}

	@Override
	public FileTypeEnum getType() {
		return FileTypeEnum.ftp;
	}

	@Override
	public void close() throws Exception {
		if (ftpClient.isConnected()) {
			ftpClient.logout();
			ftpClient.disconnect();
		}
	}

	private BaseFile toBaseFile(FTPFile f) {
		BaseFile bsf = new BaseFile(this);
		bsf.setName(f.getName());
		bsf.setDir(f.isDirectory());
		bsf.setAbsolutePath(SftpFileUtil.getPath(path, f.getName()));
		bsf.setLinkPath(f.isSymbolicLink() ? f.getLink() : bsf.getAbsolutePath());
		bsf.setSize(f.getSize());
		bsf.setType(f.isSymbolicLink() ? BaseFile.fileType.link : f.isDirectory() ? BaseFile.fileType.dir : BaseFile.fileType.file);
		return bsf;
	}
}
