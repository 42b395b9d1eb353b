/*
 * Runs the SFTP client and its jobs against a test SSH server that is started before each test.
 * Before each test a shared root folder is emptied, and one logged-in client is placed in it; the
 * client is closed after the test. The server's SFTP serves this machine's files, so remote paths
 * are the absolute paths of local folders, and results are checked with plain File reads. The
 * tests cover browsing, a refused password, uploads (including one that replaces an existing
 * tree), downloads, server-side copy (including into the source's own folder), delete, and the
 * single move thread.
 */
package com.hh.frame.file_client.fileProgress.progress.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.file_client.fileProgress.ConfirmResult;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.ProgressUtil;
import com.hh.frame.file_client.fileProgress.progress.thread.SftpMoveThread;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against the SSH server on loopback, whose SFTP serves this machine's files: remote paths are
 * under target/sftp/jobs.
 */
public class SftpJobsTest extends AbsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * root is absolute because its path also serves as the remote path.
	 */
	private final File root = new File("target/sftp/jobs").getAbsoluteFile();
	private SFtpFile sftp;

	@Before
	public void connect() throws Exception {
		SshTestServer.start();
		cleanOrCreateDirectory(root);
		sftp = login(SshTestServer.PASSWORD);
		// The client starts each test in the root folder.
		sftp.cd(root.getPath());
	}

	@After
	public void close() throws Exception {
		sftp.close();
	}

	static SFtpFile login(String password) throws Exception {
		return (SFtpFile) HHFileUtil.newSFtpFile(SshTestServer.HOST, SshTestServer.PORT, SshTestServer.USER, password);
	}

	@Test
	public void browse() throws Exception {
		assertTrue(sftp.mkdir("sub"));
		FileUtils.writeStringToFile(new File(root, "sub/a.txt"), "abc", "utf-8");
		assertTrue(sftp.rename("sub", "sub2"));
		List<String> names = sftp.ls().stream().map(BaseFile::getName).collect(Collectors.toList());
		assertEquals(Arrays.asList("sub2"), names);
		BaseFile child = sftp.getChildFile("sub2");
		assertTrue(child.isDir());
		sftp.cd(child.getAbsolutePath());
		// getPath and getParentPath return remote paths built on root's local path.
		assertEquals(root.getPath() + "/sub2", sftp.getPath());
		assertEquals(root.getPath(), sftp.getParentPath());
		assertEquals(3, sftp.getChildFile("a.txt").getSize());
		sftp.cd(root.getPath());
		sftp.delete("sub2");
		assertFalse(new File(root, "sub2").exists());
	}

	@Test
	public void wrongPasswordIsRefused() {
		try {
			login("wrong");
			fail();
		} catch (Exception e) {
			// JSch reports a failed login with the text Auth fail.
			assertTrue(e.getMessage(), e.getMessage().contains("Auth fail"));
		}
	}

	@Test
	public void uploadAndDownload() throws Exception {
		File src = tmp.newFolder("src");
		FtpTest.tree(src);
		sftp.mkdir("up");
		sftp.cd(root.getPath() + "/up");
		// sftp_upload copies src's children into /up, which is sftp's current folder.
		handler(ProgressUtil.toCopyOrMoveProgress(HHFileUtil.newLocalFile(src).ls(), sftp, ProgressType.sftp_upload));
		LocalJobsTest.assertSameTree(src, new File(root, "up"));

		// uploaded again and answered REPLACE, the folders there are made anew with the new content
		FileUtils.writeStringToFile(new File(root, "up/d/old.txt"), "old", "utf-8");
		IProgress again = ProgressUtil.toCopyOrMoveProgress(HHFileUtil.newLocalFile(src).ls(), sftp, ProgressType.sftp_upload);
		again.setIFileConfirm(LocalJobsTest.answer(ConfirmResult.Options.REPLACE));
		handler(again);
		LocalJobsTest.assertSameTree(src, new File(root, "up"));

		File down = tmp.newFolder("down");
		// Downloads the children of /up into down.
		IProgress p = ProgressUtil.toCopyOrMoveProgress(sftp.ls(), HHFileUtil.newLocalFile(down), ProgressType.sftp_download);
		handler(p);
		LocalJobsTest.assertSameTree(src, down);
	}

	@Test
	public void copyAndDelete() throws Exception {
		File from = new File(root, "from");
		FtpTest.tree(from);
		File expected = tmp.newFolder("expected");
		FileUtils.copyDirectory(from, expected);
		new File(root, "to").mkdir();
		// A second login serves as the target and keeps its own current folder while sftp moves
		// into from.
		SFtpFile to = login(SshTestServer.PASSWORD);
		to.cd(root.getPath() + "/to");
		sftp.cd(from.getPath());
		handler(ProgressUtil.toCopyOrMoveProgress(sftp.ls(), to, ProgressType.sftp_copy));
		LocalJobsTest.assertSameTree(expected, new File(root, "to"));
		to.close();

		// a copy into its own folder gets a generated name
		handler(ProgressUtil.toCopyOrMoveProgress(Arrays.asList(sftp.getChildFile("a.bin"), sftp.getChildFile("d")), sftp, ProgressType.sftp_copy));
		// The copy of a.bin is named a(1).bin, keeping the extension after the number, and d
		// becomes d(1) with the same contents.
		assertTrue(FileUtils.contentEquals(new File(from, "a.bin"), new File(from, "a(1).bin")));
		LocalJobsTest.assertSameTree(new File(from, "d"), new File(from, "d(1)"));

		sftp.cd(root.getPath());
		// Deleting from also removes everything nested inside it.
		handler(ProgressUtil.getDeleteProgress(Arrays.asList(sftp.getChildFile("from")), ProgressType.sftp_delete));
		assertFalse(from.exists());
	}

	@Test
	public void moveThread() throws Exception {
		FileUtils.writeStringToFile(new File(root, "a.txt"), "abc", "utf-8");
		new File(root, "to").mkdir();
		// SftpMoveThread works on paths through the client's exec tool, not on entries.
		SftpMoveThread move = new SftpMoveThread(sftp.getTool(), root.getPath() + "/a.txt", root.getPath() + "/to");
		move.start();
		while (move.getStatus() != JobStatus.DONE) {
			SleepUtil.sleep10();
		}
		// The thread's error is rethrown, so a failed move fails the test with its cause.
		if (move.hasError()) {
			throw move.getError();
		}
		assertEquals("abc", FileUtils.readFileToString(new File(root, "to/a.txt"), "utf-8"));
		assertFalse(new File(root, "a.txt").exists());
	}
}
