/*
 * Builds compress and extract jobs with ProgressUtil on local files, once for each format in
 * ComFormatType, and runs them through the inherited handler. It then checks that the extracted
 * tree matches the source. Two more tests start jobs with process() and poll their status. One
 * quits a large tar.gz compress right after starting it, and one extracts random bytes as a zip.
 * Both jobs must end with a logged error.
 */
package com.hh.frame.file_client.fileProgress.progress.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.progress.ProgressUtil;
import com.hh.frame.swingui.view.tab_files.compress.ComFormatType;

import java.io.File;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressTest extends AbsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void roundTrips() throws Exception {
		File src = tmp.newFolder("src");
		LocalJobsTest.write(new File(src, "a.txt"), "aaa");
		new File(src, "empty").mkdir();
		// 100,000 seeded random bytes give the same binary file on every run, two folders deep,
		// beside a text file and an empty folder.
		byte[] bin = new byte[100_000];
		new Random(1).nextBytes(bin);
		FileUtils.writeByteArrayToFile(new File(src, "d/e/bin.dat"), bin);
		for (ComFormatType type : ComFormatType.values()) {
			// The archive is placed beside src and named with the format's suffix, so each format
			// writes its own file.
			File archive = new File(tmp.getRoot(), "src" + type.getSuffix());
			IProgress compress = ProgressUtil.getCompressProgress(src, archive, type);
			handler(compress);
			assertEquals(100, compress.getInfo().getProgress());
			// Each format gets a fresh folder, named after its enum constant, so the extracts of
			// different formats stay apart.
			File out = tmp.newFolder(type.name());
			IProgress extract = ProgressUtil.getUnCompressProgress(archive, out, type);
			handler(extract);
			assertEquals(100, extract.getInfo().getProgress());
			// the folder is stored under its own name
			LocalJobsTest.assertSameTree(src, new File(out, "src"));
		}
	}

	@Test
	public void quitStopsCompress() throws Exception {
		File src = tmp.newFolder("src");
		// Forty files of 1 MiB random data compress poorly. They give the job enough work for the
		// quit, sent right after process(), to land before the job ends.
		byte[] bin = new byte[1 << 20];
		Random random = new Random(1);
		for (int i = 0; i < 40; i++) {
			random.nextBytes(bin);
			FileUtils.writeByteArrayToFile(new File(src, i + ".dat"), bin);
		}
		IProgress p = ProgressUtil.getCompressProgress(src, new File(tmp.getRoot(), "src.tar.gz"), ComFormatType.tar_gz);
		p.process();
		p.quit();
		// Polls every 10 ms until DONE, because a stopped job must still reach DONE.
		while (p.getStatus() != JobStatus.DONE) {
			SleepUtil.sleep10();
		}
		assertFalse(StringUtils.isBlank(p.getLogBean().getLastErrMsg()));
		assertTrue(p.getInfo().getProgress() < 100);
	}

	/** Random bytes named bad.zip end the extract job with a logged error. */
	@Test
	public void notAZipIsAnError() throws Exception {
		byte[] bytes = new byte[5000];
		new Random(1).nextBytes(bytes);
		File bad = new File(tmp.getRoot(), "bad.zip");
		FileUtils.writeByteArrayToFile(bad, bytes);
		IProgress p = ProgressUtil.getUnCompressProgress(bad, tmp.newFolder("out"), ComFormatType.zip);
		p.process();
		while (p.getStatus() != JobStatus.DONE) {
			SleepUtil.sleep10();
		}
		assertFalse(StringUtils.isBlank(p.getLogBean().getLastErrMsg()));
	}
}
