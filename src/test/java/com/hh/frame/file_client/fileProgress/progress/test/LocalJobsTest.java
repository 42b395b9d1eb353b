/*
 * Runs local copy, move and delete jobs built by ProgressUtil over a small tree in a temporary
 * folder, then checks the disk. Helpers build the tree, a destination whose names clash with it,
 * and a confirm handler with a fixed answer. assertSameTree compares whole trees, and
 * assertFinished checks a job's final counts. Further tests cover copying into the source's own
 * folder and into itself, each same-name answer for both copy and move, and quitting during a
 * delete or while a same-name prompt is waiting.
 */
package com.hh.frame.file_client.fileProgress.progress.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.file_client.fileProgress.ConfirmResult;
import com.hh.frame.file_client.fileProgress.IFileConfirm;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.ProgressInfo;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.ProgressUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalJobsTest extends AbsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void write(File f, String text) throws Exception {
		FileUtils.writeStringToFile(f, text, "utf-8");
	}

	static String read(File f) throws Exception {
		return FileUtils.readFileToString(f, "utf-8");
	}

	/** Every file and folder under expected stands under actual, with the same content. */
	static void assertSameTree(File expected, File actual) throws Exception {
		// actual is checked first, so a missing path fails with its name instead of failing later
		// on a null listing.
		assertTrue(actual + " missing", actual.exists());
		if (expected.isDirectory()) {
			assertTrue(actual.isDirectory());
			// Equal child counts, plus a match for each expected child, mean that actual holds
			// nothing extra.
			assertEquals(expected.list().length, actual.list().length);
			for (File f : expected.listFiles()) {
				assertSameTree(f, new File(actual, f.getName()));
			}
		} else {
			assertTrue(FileUtils.contentEquals(expected, actual));
		}
	}

	/** a.txt, an empty folder, and d/x.txt with d/e/y.txt. */
	File tree(String name) throws Exception {
		File src = tmp.newFolder(name);
		write(new File(src, "a.txt"), "aaa");
		new File(src, "empty").mkdir();
		write(new File(src, "d/x.txt"), "xxx");
		write(new File(src, "d/e/y.txt"), "yyy");
		return src;
	}

	static List<BaseFile> children(File dir) throws Exception {
		return HHFileUtil.newLocalFile(dir).ls();
	}

	static IProgress copyOrMove(File src, File dest, ProgressType type) throws Exception {
		// The children of src are passed, not src itself, so their contents land directly in dest.
		return ProgressUtil.toCopyOrMoveProgress(children(src), HHFileUtil.newLocalFile(dest), type);
	}

	public static void assertFinished(IProgress p) {
		ProgressInfo info = p.getInfo();
		assertEquals(JobStatus.DONE, p.getStatus());
		// Every counted item must be done and the progress must be 100.
		assertEquals(info.getTotalCount(), info.getDoneCount());
		assertEquals(100, info.getProgress());
	}

	@Test
	public void copyNestedFolders() throws Exception {
		File src = tree("src");
		File dest = tmp.newFolder("dest");
		IProgress p = copyOrMove(src, dest, ProgressType.local_copy);
		handler(p);
		assertSameTree(src, dest);
		assertFinished(p);
		// The 6 items are a.txt, empty, d, d/x.txt, d/e and d/e/y.txt. The 9 bytes come from three
		// files of three bytes each.
		assertEquals(6, p.getInfo().getTotalCount());
		assertEquals(9, p.getInfo().getTotalSize());
	}

	@Test
	public void copyIntoOwnFolderGetsNewName() throws Exception {
		File src = tree("src");
		// Copying src's children into src clashes with every name. Each copy gets a new name, such
		// as a(1).txt, empty(1) or d(1), and a folder's contents are copied under its new name.
		handler(copyOrMove(src, src, ProgressType.local_copy));
		assertEquals("aaa", read(new File(src, "a(1).txt")));
		assertEquals("yyy", read(new File(src, "d(1)/e/y.txt")));
		assertTrue(new File(src, "empty(1)").isDirectory());
		assertEquals("aaa", read(new File(src, "a.txt")));
	}

	@Test
	public void copyIntoItselfIsRefused() throws Exception {
		File src = tree("src");
		List<BaseFile> d = Arrays.asList(HHFileUtil.newLocalFile(src).getChildFile("d"));
		// Copying d into d/e, its own descendant, must fail with the copyFiled message and must
		// not create d/e/d.
		IProgress p = ProgressUtil.toCopyOrMoveProgress(d, HHFileUtil.newLocalFile(new File(src, "d/e")), ProgressType.local_copy);
		try {
			handler(p);
			throw new AssertionError("no error");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(ProgressUtil.getLang("copyFiled")));
		}
		assertFalse(new File(src, "d/e/d").exists());
	}

	/**
	 * Returns the same option for every file prompt and every folder prompt.
	 */
	static IFileConfirm answer(ConfirmResult.Options option) {
		return new IFileConfirm() {
			@Override
			public ConfirmResult handlerFile(String fileName, int num) {
				return new ConfirmResult(option, true);
			}

			@Override
			public ConfirmResult handlerDir(String dirName, int num) {
				return new ConfirmResult(option, true);
			}
		};
	}

	/** dest holds a.txt and d/x.txt with old content, and d/keep.txt. */
	File clashingDest(String name) throws Exception {
		// Compared with tree(), a.txt and d/x.txt clash with old content, d/keep.txt has no
		// counterpart, and d/e and empty are absent.
		File dest = tmp.newFolder(name);
		write(new File(dest, "a.txt"), "old");
		write(new File(dest, "d/x.txt"), "old");
		write(new File(dest, "d/keep.txt"), "keep");
		return dest;
	}

	@Test
	public void nameClashes() throws Exception {
		// Six runs: copy and move, each answered SKIP, REPLACE or CANCEL, and each with its own
		// source and destination named after the pair.
		for (ProgressType type : new ProgressType[] { ProgressType.local_copy, ProgressType.local_move }) {
			for (ConfirmResult.Options option : new ConfirmResult.Options[] { ConfirmResult.Options.SKIP, ConfirmResult.Options.REPLACE, ConfirmResult.Options.CANCEL }) {
				String name = type + "_" + option;
				File src = tree(name + "_src");
				File dest = clashingDest(name);
				IProgress p = copyOrMove(src, dest, type);
				p.setIFileConfirm(answer(option));
				handler(p);
				boolean replaced = option == ConfirmResult.Options.REPLACE;
				assertEquals(name, replaced ? "aaa" : "old", read(new File(dest, "a.txt")));
				assertEquals(name, replaced ? "xxx" : "old", read(new File(dest, "d/x.txt")));
				assertEquals(name, !replaced, new File(dest, "d/keep.txt").exists());
				assertEquals(name, replaced, new File(dest, "d/e/y.txt").exists());
				// empty does not clash, so it is created under every answer, CANCEL included.
				assertTrue(name, new File(dest, "empty").isDirectory());
				// a move deletes the sources it moved; what was skipped or cancelled stays
				boolean kept = type == ProgressType.local_copy || !replaced;
				assertEquals(name, kept, new File(src, "a.txt").exists());
				assertEquals(name, kept, new File(src, "d/x.txt").exists());
			}
		}
	}

	@Test
	public void moveNestedFolders() throws Exception {
		File src = tree("src");
		File expected = tmp.newFolder("expected");
		FileUtils.copyDirectory(src, expected);
		File dest = tmp.newFolder("dest");
		IProgress p = copyOrMove(src, dest, ProgressType.local_move);
		handler(p);
		assertSameTree(expected, dest);
		// After the move, src has no children left.
		assertEquals(0, src.list().length);
		assertFinished(p);
	}

	@Test
	public void deleteNestedFolders() throws Exception {
		File src = tree("src");
		// Only the children of src are deleted, so src itself stays.
		IProgress p = ProgressUtil.getDeleteProgress(children(src), ProgressType.local_delete);
		handler(p);
		assertEquals(0, src.list().length);
		assertFinished(p);
	}

	/** A delete stopped while it runs keeps what it has not deleted yet. */
	@Test
	public void quitStopsDelete() throws Exception {
		File d = new File(tmp.newFolder("src"), "d");
		// 2000 small files make the delete run long enough to be stopped partway through.
		for (int i = 0; i < 2000; i++) {
			write(new File(d, i + ".txt"), "x");
		}
		IProgress p = ProgressUtil.getDeleteProgress(children(d.getParentFile()), ProgressType.local_delete);
		p.process();
		// Waits until the first file is gone, so the quit lands while the delete is running.
		while (d.list().length == 2000) {
			Thread.sleep(1);
		}
		p.quit();
		// Gives the job one second to act on the quit before checking that folder d is still
		// there.
		Thread.sleep(1000);
		assertTrue(d.exists());
	}

	/** A copy or move stopped while it waits on a same-name prompt writes nothing after the answer. */
	@Test
	public void quitStopsRunningJob() throws Exception {
		for (ProgressType type : new ProgressType[] { ProgressType.local_copy, ProgressType.local_move }) {
			File src = tree("src" + type);
			File dest = clashingDest("dest" + type);
			// asked signals that the prompt for a file is open. quitDone holds the prompt open
			// until quit() has returned.
			CountDownLatch asked = new CountDownLatch(1);
			CountDownLatch quitDone = new CountDownLatch(1);
			IProgress p = copyOrMove(src, dest, type);
			p.setIFileConfirm(new IFileConfirm() {
				@Override
				public ConfirmResult handlerFile(String fileName, int num) {
					asked.countDown();
					try {
						quitDone.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
					// OVERRIDE is answered only after the quit, so the checks below show that the
					// answer is ignored once the job has stopped.
					return new ConfirmResult(ConfirmResult.Options.OVERRIDE, true);
				}

				@Override
				public ConfirmResult handlerDir(String dirName, int num) {
					return new ConfirmResult(ConfirmResult.Options.OVERRIDE, true);
				}
			});
			p.process();
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			// The job is still RUNNING while the prompt waits.
			assertEquals(JobStatus.RUNNING, p.getStatus());
			p.quit();
			quitDone.countDown();
			// quit() must leave the status DONE without waiting for the job's thread to finish.
			assertEquals(JobStatus.DONE, p.getStatus());
			// Half a second lets the job's thread run on past the prompt, so any write made after
			// the answer would show in a.txt.
			Thread.sleep(500);
			assertEquals("old", read(new File(dest, "a.txt")));
			// The log must contain the receivedStopOrder text taken from ProgressUtil's language
			// strings.
			assertTrue(p.getLogBean().toString().contains(ProgressUtil.getLang("receivedStopOrder")));
			// The stop came before the clashing files were moved, so their sources stay.
			assertEquals("aaa", read(new File(src, "a.txt")));
			assertEquals("xxx", read(new File(src, "d/x.txt")));
		}
	}
}
