package com.hh.frame.swingui.view.tab_files.utils;

import com.hh.frame.file_client.fileProgress.ProgressType;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class TabFileUtil {

	/**
	 * Workers of a job. ftp_upload has one: its upload threads share one FTPClient.
	 */
	public static int getThreadCount(ProgressType type) {
		return type == ProgressType.ftp_upload ? 1 : 3;
	}

	/**
	 * The first of name(1), name(2), ... not yet in dir; a file keeps its extension after the
	 * number, as in a(1).txt.
	 */
	public static String genFileName(String name, boolean isDir, File dir) {
		String newName;
		int i = 1;
		do {
			newName = getIndexName(name, isDir, i++);
		} while (new File(dir, newName).exists());
		return newName;
	}

	/**
	 * name with the number i added: "a.txt" gives "a(i).txt", a folder "a" gives "a(i)".
	 */
	static String getIndexName(String name, boolean isDir, int i) {
		String ext = isDir ? "" : FilenameUtils.getExtension(name);
		String base = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
		return base + "(" + i + ")" + (ext.isEmpty() ? "" : "." + ext);
	}
}
