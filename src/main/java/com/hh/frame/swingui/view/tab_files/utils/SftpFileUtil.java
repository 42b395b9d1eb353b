package com.hh.frame.swingui.view.tab_files.utils;

import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.ssh.jsch.JschMessage;
import com.jcraft.jsch.ChannelExec;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Remote ("/"-separated) paths and the shell commands that copy, move, delete and measure them.
 */
public class SftpFileUtil {

	public static String getPath(String dir, String name) {
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	/** "/a/b" gives "/a", "/a" gives "/". */
	public static String getParentPath(String path) {
		return FilenameUtils.getFullPathNoEndSeparator(getFormatePath(path));
	}

	/** Backslashes become "/", doubled and trailing separators go, "." and ".." are resolved. */
	public static String getFormatePath(String path) {
		return FilenameUtils.normalizeNoEndSeparator(path, true);
	}

	/**
	 * The bytes of a file, or of a folder with all it holds.
	 */
	public static long getFileSize(JschExecTool tool, String path) throws Exception {
		JschMessage message = tool.run("du -sb -- " + quote(path));
		if (!StringUtils.isBlank(message.getErrMsg())) {
			throw new Exception(message.getErrMsg());
		}
		return Long.parseLong(message.getOutMsg().trim().split("\\s+")[0]);
	}

	public static String getDeleteCmd(JschExecTool tool, String path) throws Exception {
		return (tool.isDir(path) ? "rm -rf -- " : "rm -f -- ") + quote(path);
	}

	/**
	 * Copies oldDir/name into newDir, under newName when it is not blank. A folder is copied with
	 * all it holds, into a same-named folder already there.
	 */
	public static String getCopyCmd(String oldDir, String name, boolean isDir, String newDir, String newName) {
		String target = StringUtils.isBlank(newName) ? getPath(newDir, "") : getPath(newDir, newName);
		return (isDir ? "cp -r -- " : "cp -- ") + quote(getPath(oldDir, name)) + " " + quote(target);
	}

	public static String getMoveCmd(String oldDir, String name, boolean isDir, String newDir) {
		return "mv -f -- " + quote(getPath(oldDir, name)) + " " + quote(getPath(newDir, ""));
	}

	public static JschMessage runScript(ChannelExec channel, String cmd, int timeout) throws Exception {
		return JschExecTool.run(channel, cmd, timeout);
	}

	/**
	 * The first of name(1), name(2), ... not yet in the remote dir.
	 */
	public static String genFileName(JschExecTool tool, String name, boolean isDir, String dir) throws Exception {
		String newName;
		int i = 1;
		do {
			newName = TabFileUtil.getIndexName(name, isDir, i++);
		} while (tool.fileExist(getPath(dir, newName)));
		return newName;
	}

	/** Single quotes for the shell; an embedded ' becomes '\''. */
	private static String quote(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}
}
