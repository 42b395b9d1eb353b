package com.hh.frame.file_client.fileProgress.progress.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.file_client.IFile;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.ProgressUtil;
import com.hh.frame.file_client.fileProgress.progress.thread.FtpMoveThread;
import com.hh.frame.swingui.view.ftpserver.EmbeddedFtpServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against the embedded FTP server on loopback: "writer" may write, "reader" may not, and anonymous
 * may write; all three share one home folder.
 */
public class FtpTest extends AbsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String HOST = "127.0.0.1";
	static File home;
	static int port;
	static EmbeddedFtpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		home = new File("target/ftp/home").getAbsoluteFile();
		File users = new File("target/ftp/users.properties");
		FileUtils.deleteQuietly(users);
		FileUtils.touch(users);
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new EmbeddedFtpServer(HOST, port, users);
		addUser("writer", "secret", true);
		addUser("reader", "secret", false);
		addUser("anonymous", "", true);
		server.start();
	}

	static void addUser(String name, String pass, boolean write) throws Exception {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(pass);
		user.setHomeDirectory(home.getPath());
		List<Authority> authorities = write ? Collections.singletonList(new WritePermission()) : Collections.emptyList();
		user.setAuthorities(authorities);
		server.getUserManager().save(user);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void cleanHome() throws Exception {
		cleanOrCreateDirectory(home);
	}

	static FtpFile login(String user) throws Exception {
		return (FtpFile) HHFileUtil.newFtpFile(HOST, port, user, "secret");
	}

	static byte[] randomBytes(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	/** a.bin (binary), empty/, and d/x.txt with d/e/y.bin. */
	public static void tree(File dir) throws Exception {
		FileUtils.writeByteArrayToFile(new File(dir, "a.bin"), randomBytes(300_000));
		new File(dir, "empty").mkdirs();
		FileUtils.writeStringToFile(new File(dir, "d/x.txt"), "xxx", "utf-8");
		FileUtils.writeByteArrayToFile(new File(dir, "d/e/y.bin"), randomBytes(70_000));
	}

	@Test
	public void browse() throws Exception {
		FtpFile f = login("writer");
		assertEquals("/", f.getPath());
		assertTrue(f.mkdir("sub"));
		FileUtils.writeStringToFile(new File(home, "sub/a.txt"), "abc", "utf-8");
		assertTrue(f.rename("sub", "sub2"));
		assertTrue(new File(home, "sub2/a.txt").exists());
		BaseFile child = f.getChildFile("sub2");
		assertTrue(child.isDir());
		assertEquals("/sub2", child.getAbsolutePath());
		f.cd("/sub2");
		assertEquals("/sub2", f.getPath());
		assertEquals("/", f.getParentPath());
		List<BaseFile> ls = f.ls();
		assertEquals(1, ls.size());
		assertEquals("a.txt", ls.get(0).getName());
		assertEquals(3, ls.get(0).getSize());
		f.cd("/");
		f.delete("sub2");
		assertFalse(new File(home, "sub2").exists());
		f.close();

		IFile anonymous = HHFileUtil.newFtpFile(HOST, port);
		assertTrue(anonymous.mkdir("anon"));
		assertEquals("anon", anonymous.ls().get(0).getName());
		anonymous.close();
	}

	@Test
	public void wrongPasswordIsRefused() {
		try {
			HHFileUtil.newFtpFile(HOST, port, "writer", "wrong");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("530"));
		}
	}

	@Test
	public void uploadAndDownload() throws Exception {
		File src = tmp.newFolder("src");
		tree(src);
		FtpFile f = login("writer");
		f.mkdir("up");
		f.cd("/up");
		handler(ProgressUtil.toCopyOrMoveProgress(HHFileUtil.newLocalFile(src).ls(), f, ProgressType.ftp_upload));
		LocalJobsTest.assertSameTree(src, new File(home, "up"));

		File down = tmp.newFolder("down");
		IProgress p = ProgressUtil.toCopyOrMoveProgress(f.ls(), HHFileUtil.newLocalFile(down), ProgressType.ftp_download);
		handler(p);
		LocalJobsTest.assertSameTree(src, down);
		LocalJobsTest.assertFinished(p);
		f.close();
	}

	@Test
	public void copyAndDelete() throws Exception {
		tree(new File(home, "from"));
		File expected = tmp.newFolder("expected");
		tree(expected);
		new File(home, "to").mkdir();
		FtpFile f = login("writer");
		f.cd("/from");
		FtpFile to = login("writer");
		to.cd("/to");
		handler(ProgressUtil.toCopyOrMoveProgress(f.ls(), to, ProgressType.ftp_copy));
		LocalJobsTest.assertSameTree(expected, new File(home, "to"));

		f.cd("/");
		IProgress p = ProgressUtil.getDeleteProgress(Arrays.asList(f.getChildFile("from")), ProgressType.ftp_delete);
		handler(p);
		assertFalse(new File(home, "from").exists());
		f.close();
		to.close();
	}

	@Test
	public void readerMayNotUploadOrDelete() throws Exception {
		File src = tmp.newFolder("src");
		FileUtils.writeStringToFile(new File(src, "a.txt"), "a", "utf-8");
		new File(home, "keep").mkdir();
		FtpFile f = login("reader");
		try {
			ProgressUtil.toCopyOrMoveProgress(HHFileUtil.newLocalFile(src).ls(), f, ProgressType.ftp_upload);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no write permission"));
		}
		try {
			ProgressUtil.getDeleteProgress(f.ls(), ProgressType.ftp_delete);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no delete permission"));
		}
		assertTrue(new File(home, "keep").exists());
		f.close();
	}

	@Test
	public void moveThread() throws Exception {
		byte[] content = randomBytes(200_000);
		FileUtils.writeByteArrayToFile(new File(home, "a.bin"), content);
		new File(home, "to").mkdir();
		FtpFile f = login("writer");
		FtpMoveThread move = new FtpMoveThread(f.getChildFile("a.bin"), "/to");
		move.start();
		while (move.getStatus() != JobStatus.DONE) {
			SleepUtil.sleep10();
		}
		if (move.hasError()) {
			throw move.getError();
		}
		assertArrayEquals(content, FileUtils.readFileToByteArray(new File(home, "to/a.bin")));
		assertFalse(new File(home, "a.bin").exists());
		f.close();
	}
}
