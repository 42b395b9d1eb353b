/*
 * Runs the FTP client and its jobs against an embedded server. The server is started once for the
 * class, on a free loopback port, with a users file recreated empty. Each test starts from an
 * emptied home folder, logs in through HHFileUtil, and checks the results on disk under home. The
 * tests cover browsing, a refused login, uploads and downloads of a nested tree, copy and delete
 * on the server, permission checks for the read-only user, refused deletes and stores, connections
 * given back by skipped downloads, and the single move thread.
 */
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
import com.hh.frame.file_client.fileProgress.ConfirmResult;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.ProgressUtil;
import com.hh.frame.file_client.fileProgress.progress.thread.FtpMoveThread;
import com.hh.frame.swingui.view.ftpserver.EmbeddedFtpServer;

import java.io.File;
import java.io.FileFilter;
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
		// home is made absolute so that every user's home directory points at the same folder.
		home = new File("target/ftp/home").getAbsoluteFile();
		File users = new File("target/ftp/users.properties");
		// Deleting the users file and touching it again gives each run an empty user list, so
		// users saved by earlier runs do not remain.
		FileUtils.deleteQuietly(users);
		FileUtils.touch(users);
		// Binding port 0 asks the system for a free port. The port number is read and the socket
		// is released, so the server can bind that port.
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
		// WritePermission is the only authority granted. A user without it gets an empty list, and
		// the tests below expect that to block uploads and deletes.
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
		// Home is emptied before each test so that files from another test do not show up in
		// listings or clash with new ones.
		cleanOrCreateDirectory(home);
	}

	static FtpFile login(String user) throws Exception {
		// All named users have the same password here, so the user name alone decides the rights.
		return (FtpFile) HHFileUtil.newFtpFile(HOST, port, user, "secret");
	}

	static byte[] randomBytes(int size) {
		byte[] b = new byte[size];
		// Seeding with the size means equal sizes give equal bytes. copyAndDelete relies on this
		// when it builds the tree twice and compares the copies.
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
		// A fresh login starts at the server root "/", which maps to home.
		assertEquals("/", f.getPath());
		assertTrue(f.mkdir("sub"));
		// The file is written straight into home on disk, so the rename must carry the folder's
		// contents along with it.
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

		// The two-argument newFtpFile logs in without a named user. The anonymous account saved
		// above has write rights, so its mkdir succeeds.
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
			// The server's 530 reply to a failed login must appear in the exception message.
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
		// The children of src are uploaded, so they land directly inside /up and not in a folder
		// named src.
		handler(ProgressUtil.toCopyOrMoveProgress(HHFileUtil.newLocalFile(src).ls(), f, ProgressType.ftp_upload));
		LocalJobsTest.assertSameTree(src, new File(home, "up"));

		File down = tmp.newFolder("down");
		// f.ls() lists /up, f's current folder, so down receives the same children as src.
		IProgress p = ProgressUtil.toCopyOrMoveProgress(f.ls(), HHFileUtil.newLocalFile(down), ProgressType.ftp_download);
		handler(p);
		LocalJobsTest.assertSameTree(src, down);
		LocalJobsTest.assertFinished(p);

		// a folder path that ends with "/" is downloaded into a folder of its own name too
		BaseFile d = f.getChildFile("d");
		d.setAbsolutePath(d.getAbsolutePath() + "/");
		File down2 = tmp.newFolder("down2");
		handler(ProgressUtil.toCopyOrMoveProgress(Arrays.asList(d), HHFileUtil.newLocalFile(down2), ProgressType.ftp_download));
		LocalJobsTest.assertSameTree(new File(src, "d"), new File(down2, "d"));
		f.close();
	}

	/** A download onto a folder that is there already, answered SKIP, gives back its connection. */
	@Test
	public void skippedDownloadsKeepNoConnection() throws Exception {
		new File(home, "d").mkdir();
		File down = tmp.newFolder("down");
		new File(down, "d").mkdir();
		FtpFile f = login("writer");
		// more jobs than the server takes logins at once
		for (int i = 0; i < 12; i++) {
			// Each job lists home, where d exists, into down, where d also exists, so the SKIP
			// answer is given for d.
			IProgress p = ProgressUtil.toCopyOrMoveProgress(f.ls(), HHFileUtil.newLocalFile(down), ProgressType.ftp_download);
			p.setIFileConfirm(LocalJobsTest.answer(ConfirmResult.Options.SKIP));
			p.process();
			while (p.getStatus() != JobStatus.DONE) {
				SleepUtil.sleep10();
			}
		}
		// A new login must still succeed after twelve jobs. It would fail if the skipped jobs had
		// kept their connections.
		login("writer").close();
		f.close();
	}

	/** A delete or a store that the server refuses ends the job with its reply. */
	@Test
	public void refusedDeleteOrUploadIsAnError() throws Exception {
		FileUtils.writeStringToFile(new File(home, "gone.txt"), "a", "utf-8");
		// A folder named a.txt in home makes the later upload of the file a.txt clash. The REPLACE
		// answer then leads to a store that must be refused.
		new File(home, "a.txt").mkdir();
		FtpFile f = login("writer");
		// The entry is taken while gone.txt exists, and the file is then deleted on disk, so the
		// delete job runs on a name the server no longer has.
		List<BaseFile> gone = Arrays.asList(f.getChildFile("gone.txt"));
		new File(home, "gone.txt").delete();
		assertRefused(ProgressUtil.getDeleteProgress(gone, ProgressType.ftp_delete));

		File src = tmp.newFolder("src");
		FileUtils.writeStringToFile(new File(src, "a.txt"), "a", "utf-8");
		IProgress up = ProgressUtil.toCopyOrMoveProgress(HHFileUtil.newLocalFile(src).ls(), f, ProgressType.ftp_upload);
		up.setIFileConfirm(LocalJobsTest.answer(ConfirmResult.Options.REPLACE));
		assertRefused(up);
		f.close();
	}

	/**
	 * fail() throws AssertionError, which is an Error and not an Exception, so the catch below
	 * lets it pass.
	 */
	void assertRefused(IProgress p) {
		try {
			handler(p);
			fail();
		} catch (Exception e) {
			// the server's reply: a 4xx or 5xx code
			assertTrue(e.getMessage(), e.getMessage().matches("(?s)[45]\\d\\d .*"));
		}
	}

	@Test
	public void copyAndDelete() throws Exception {
		tree(new File(home, "from"));
		File expected = tmp.newFolder("expected");
		tree(expected);
		new File(home, "to").mkdir();
		FtpFile f = login("writer");
		f.cd("/from");
		// A second login serves as the target, so source and target each have their own connection
		// and current folder.
		FtpFile to = login("writer");
		to.cd("/to");
		// Counts files named tmp_*.tmp in the JVM temp folder. Comparing the counts, not the
		// names, allows for such files that were there before.
		FileFilter temps = t -> t.getName().startsWith("tmp_") && t.getName().endsWith(".tmp");
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		int tempsBefore = tmpDir.listFiles(temps).length;
		handler(ProgressUtil.toCopyOrMoveProgress(f.ls(), to, ProgressType.ftp_copy));
		LocalJobsTest.assertSameTree(expected, new File(home, "to"));
		// the copy keeps no temporary files
		assertEquals(tempsBefore, tmpDir.listFiles(temps).length);

		f.cd("/");
		// Deleting from must also remove everything nested inside it.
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
			// The permission check happens when the job is built: toCopyOrMoveProgress itself
			// throws, before any process() call.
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
		// keep is still there, showing that the refused delete removed nothing.
		assertTrue(new File(home, "keep").exists());
		f.close();
	}

	@Test
	public void moveThread() throws Exception {
		byte[] content = randomBytes(200_000);
		FileUtils.writeByteArrayToFile(new File(home, "a.bin"), content);
		new File(home, "to").mkdir();
		FtpFile f = login("writer");
		// FtpMoveThread takes the source entry and the path of the target folder. It is started
		// and polled like a job.
		FtpMoveThread move = new FtpMoveThread(f.getChildFile("a.bin"), "/to");
		move.start();
		while (move.getStatus() != JobStatus.DONE) {
			SleepUtil.sleep10();
		}
		// The error kept on the thread is rethrown, so a failed move fails the test with its real
		// cause.
		if (move.hasError()) {
			throw move.getError();
		}
		assertArrayEquals(content, FileUtils.readFileToByteArray(new File(home, "to/a.bin")));
		assertFalse(new File(home, "a.bin").exists());

		// a store refused after the transfer keeps the source
		FileUtils.writeStringToFile(new File(home, "b.txt"), "bbb", "utf-8");
		// /missing does not exist on the server, so the store into it is refused.
		FtpMoveThread refused = new FtpMoveThread(f.getChildFile("b.txt"), "/missing");
		refused.start();
		// join() waits for the thread itself instead of polling its status.
		refused.join();
		assertTrue(refused.hasError());
		assertEquals("bbb", FileUtils.readFileToString(new File(home, "b.txt"), "utf-8"));
		f.close();
	}
}
