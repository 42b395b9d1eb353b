/*
 * Runs SFTP copy, delete, upload and download jobs against an SSH server started through
 * SshTestServer before each test. The remote folders are prepared through java.io.File, so the
 * paths the server serves must be the same paths this JVM sees on disk. Connection settings and
 * folders come from system properties, with defaults where one is given.
 */
package com.hh.frame.file_client.fileProgress.progress.test;

import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.file_client.IFile;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.ProgressUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class SftpTest extends AbsTest {
	private String ip = System.getProperty("sftp.host", "127.0.0.1");
	/**
	 * No default here: the user and the password are null unless sftp.user and sftp.password are
	 * set.
	 */
	private String username = System.getProperty("sftp.user");
	private String pwd = System.getProperty("sftp.password");
	/**
	 * Integer.getInteger reads sftp.port as an int and falls back to 22.
	 */
	private int port = Integer.getInteger("sftp.port", 22);
	
	private String remoteTestDir = System.getProperty("sftp.remoteDir", "/home/tester/Desktop");
	private String remoteCopySrc = remoteTestDir+"/test";
	private String remoteCopyDest = remoteTestDir+"/test1";
	private String remoteDeleteSrc = remoteTestDir+"/test3";
	
	private String uploadSrc = System.getProperty("sftp.localDir", "D:\\test");
	private String uploadDest = remoteTestDir + "/test4";
	
	private String downloadSrc = remoteTestDir + "/test5";
	/**
	 * Reads the same property and default as uploadSrc, so the upload source and the download
	 * target are one local folder.
	 */
	private String downloadDest = System.getProperty("sftp.localDir", "D:\\test");
	
	/**
	 * Starts the SSH server, and makes the remote folders: filled sources, empty targets.
	 */
	@Before
	public void fixture() throws Exception {
		// @Before runs before each test, so every test sees freshly generated sources and emptied
		// targets.
		SshTestServer.start();
		genFilesInTestDir(new File(remoteCopySrc));
		cleanOrCreateDirectory(new File(remoteCopyDest));
		genFilesInTestDir(new File(remoteDeleteSrc));
		cleanOrCreateDirectory(new File(uploadDest));
		genFilesInTestDir(new File(downloadSrc));
	}

	@Test
	public void sftpTest1_copy() throws Exception {
		SFtpFile fss = (SFtpFile) HHFileUtil.newSFtpFile(ip, port , username , pwd);
		fss.cd(remoteCopySrc);
		// Source and destination each get their own connection, and both are closed after handler
		// returns.
		SFtpFile fss2 = (SFtpFile) HHFileUtil.newSFtpFile(ip, port , username , pwd);
		fss2.cd(remoteCopyDest);//目的地
		IProgress progress = ProgressUtil.toCopyOrMoveProgress(fss.ls(),fss2,ProgressType.sftp_copy);
		handler(progress);//拷贝
		fss.close();
		fss2.close();
	}
	
	@Test
	public void sftpTest2_delete() throws Exception {
		SFtpFile fss = (SFtpFile) HHFileUtil.newSFtpFile(ip, port , username , pwd);
		fss.cd(remoteDeleteSrc);
		IProgress progress = ProgressUtil.getDeleteProgress(fss.ls(),ProgressType.sftp_delete);
		handler(progress);//删除
		fss.close();
	}
	
	@Test
	public void sftpTest3_upload() throws Exception {
		File f = new File(uploadSrc);
		cleanOrCreateDirectory(f);//创建或清空源
		genFilesInTestDir(f);//随机填充源
		IFile iFile = HHFileUtil.newLocalFile(f);
		
		SFtpFile fss = (SFtpFile) HHFileUtil.newSFtpFile(ip, port , username , pwd);
		fss.cd(uploadDest);//目的地
		IProgress progress = ProgressUtil.toCopyOrMoveProgress(iFile.ls(),fss,ProgressType.sftp_upload);
		handler(progress);//上传
		fss.close();
	}
	
	@Test
	public void sftpTest4_download() throws Exception {
		File f = new File(downloadDest);
		// The local download target is emptied first, so only downloaded files end up in it.
		cleanOrCreateDirectory(f);//创建或清空源
		SFtpFile fss = (SFtpFile) HHFileUtil.newSFtpFile(ip, port , username , pwd);
		fss.cd(downloadSrc);
		IFile iFile = HHFileUtil.newLocalFile(f);//目的地
		IProgress progress = ProgressUtil.toCopyOrMoveProgress(fss.ls(),iFile,ProgressType.sftp_download);
		handler(progress);//下载
		fss.close();
	}
}
