/*
 * Static helpers that build IFile objects for a local directory, an FTP server or an SFTP server,
 * and that open a file with the system's default application or open a console window in a chosen
 * directory.
 */
package com.hh.frame.file_client;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class HHFileUtil {
	public static IFile newLocalFile(File f) {
		return new LocalFile(f);
	}

	public static IFile newFtpFile(String host, int port, String userName, String pass) throws Exception {
		return new FtpFile(host, port, userName, pass, false);
	}

	/**
	 * Passes null credentials with the last flag set to true, where the four-argument form passes
	 * false.
	 */
	public static IFile newFtpFile(String host, int port) throws Exception {
		return new FtpFile(host, port, null, null, true);
	}
	

	public static IFile newSFtpFile(String host, int port, String userName, String pass) throws Exception {
		return new SFtpFile(host, port, userName, pass);
	}

	public static void deskOpenFile(String filePath) throws IOException {
		Desktop desk = Desktop.getDesktop();
		File file = new File(filePath);
		desk.open(file);
	}
	/**
	 * A null or blank path opens the console in the process's current directory. A path that does
	 * not exist does nothing and raises no error.
	 */
	public static void openCmd(String dirPath) throws IOException {
		if(dirPath==null||dirPath.trim().isEmpty()) {
			Runtime.getRuntime().exec("cmd.exe /k start");
			return;
		}
		File dir= new File(dirPath);
		if(dir.exists()) {
			Runtime.getRuntime().exec("cmd.exe /k start",null,dir);
		}
	}

	/**
	 * Same rules as openCmd, but for a terminal at a fixed absolute path.
	 */
	public static void openTerminal(String dirPath) throws IOException {
		Runtime run = Runtime.getRuntime();
		if(dirPath==null||dirPath.trim().isEmpty()) {
			run.exec("/usr/bin/gnome-terminal");
			return;
		}
		File dir= new File(dirPath);
		if(dir.exists()) {
			run.exec("/usr/bin/gnome-terminal",null,dir);
		}
	}
	
	
	public static void main(String[] args) throws IOException {
		String cmd="ksolaunch.exe";
		String filepath=" H://hhdbcs工具测试.doc";
		Runtime.getRuntime().exec("cmd /c start "+cmd+filepath, null, new File("D:\\Users\\Administrator\\AppData\\Local\\Kingsoft\\WPS Office"));
	}
}
