/*
 * Counts the files, directories and total bytes under a list of local paths on a background
 * thread. Plain files are recorded directly. Each directory is walked breadth-first by
 * countFilesInDir, which hands every directory of one level to a pool of ten threads running
 * getTotalAndSubDirs and builds the next level from their results. Totals are kept per input path
 * in two concurrent maps, so getSize and getCount can sum them from another thread during the
 * walk, and a path given twice is counted once.
 */
package com.hh.frame.file_client.fileProgress.progress.thread.count;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.OtherUtil;
import com.hh.frame.common.util.SleepUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CountLocalThread extends CountThread {
	/**
	 * Keyed by input path; each value is replaced with a growing running total rather than added
	 * to, so an entry holds that path's latest figure.
	 */
	private final ConcurrentHashMap<File, Long> sizeMap = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<File, Integer> countMap = new ConcurrentHashMap<>();
	private final List<File> files;

	public CountLocalThread(List<File> files) {
		this.files = files;
		isStop = false;
	}

	@Override
	protected void done() {

	}

	@Override
	protected void startCount() throws Exception {
		for (File f : files) {
			if (!f.isDirectory()) {
				countMap.put(f, 1);
				sizeMap.put(f, f.length());
			} else {
				countFilesInDir(f);
			}

		}
		done();
	}

	@Override
	public long getSize() {
		return sizeMap.values().stream().reduce(Long::sum).orElse(0L);
	}

	@Override
	public int getCount() {
		return countMap.values().stream().reduce(Integer::sum).orElse(0);
	}

	/**
	 * Result of scanning one directory: byte total and number of its direct files, number of
	 * direct entries that are not files, and those entries for the next level.
	 */
	static class SubDirectoriesAndSize {
		public final long size;
		public final int fileCount, dirCount;
		public final List<File> subDirectories;

		public SubDirectoriesAndSize(long totalSize, int count, int dirCount, List<File> theSubDirs) {
			this.size = totalSize;
			this.fileCount = count;
			this.dirCount = dirCount;
			this.subDirectories = Collections.unmodifiableList(theSubDirs);
		}
	}

	private SubDirectoriesAndSize getTotalAndSubDirs(File file) {
		long total = 0;
		int count = 0;
		int dirCount = 0;
		List<File> subDirectories = new ArrayList<>();

		// A path that is not a directory, or whose listing returns null because it cannot be read,
		// yields a result of zeros and no subdirectories.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isFile()) {
						total += child.length();
						count++;
					} else {
						subDirectories.add(child);
						dirCount++;
					}
				}
			}

		}
		return new SubDirectoriesAndSize(total, count, dirCount, subDirectories);
	}

	// Walks the tree level by level, scanning each level's directories in parallel.
	private void countFilesInDir(File file) throws InterruptedException, ExecutionException, TimeoutException {
		ExecutorService service = Executors.newFixedThreadPool(10);
		try {
			long total = 0;
			int count = 0;
			// Starts at 1 so the input directory itself is counted. Example: a folder with files
			// of 10 and 20 bytes and one subfolder holding a 5-byte file gives 30 bytes and 2 + 2
			// = 4 after the first level, then 35 bytes and 3 + 2 = 5 after the second.
			int dirCount = 1;
			List<File> directories = new ArrayList<>();
			directories.add(file);

			while (!directories.isEmpty()) {
				// Checked once per level, so a stop takes effect only after the current level's
				// scans have been collected.
				if (isStop)
					return;
				List<Future<SubDirectoriesAndSize>> partialResults = new ArrayList<>();
				for (File directory : directories) {
					partialResults.add(service.submit(() -> getTotalAndSubDirs(directory)));
				}

				// Cleared only after every task is submitted, because the loop above iterates this
				// list; the results below refill it with the next level.
				directories.clear();

				for (Future<SubDirectoriesAndSize> partialResultFuture : partialResults) {
					// Each scan may take 100 seconds. A TimeoutException leaves this method and
					// ends the whole count with an error, and the pool is still shut down in
					// finally.
					SubDirectoriesAndSize subDirectoriesAndSize = partialResultFuture.get(100, TimeUnit.SECONDS);
					directories.addAll(subDirectoriesAndSize.subDirectories);
					total += subDirectoriesAndSize.size;
					count += subDirectoriesAndSize.fileCount;
					dirCount += subDirectoriesAndSize.dirCount;
					// Written after each result, not once per level, so a poller sees the totals
					// grow within a level.
					countMap.put(file, dirCount + count);
					sizeMap.put(file, total);
				}
			}

		} finally {
			// Lets running scans finish but accepts no new ones; each directory in the input gets
			// its own pool.
			service.shutdown();
		}

	}

	/**
	 * Manual run that counts a whole drive and prints the running totals until the status is DONE.
	 */
	public static void main(String[] args) throws Exception {
		List<File> files = new ArrayList<>();
		files.add(new File("D:\\"));
		CountLocalThread count = new CountLocalThread(files);
		count.start();
		while (count.getStatus() != JobStatus.DONE) {
			System.out.println("----------------------统计中-------------------------------------");
			System.out.println("总大小：" + OtherUtil.formatFileSize(count.getSize()));
			System.out.println("总个数：" + count.getCount());
			SleepUtil.sleep10();
		}
		System.out.println("--------------------------统计完成---------------------------------");
		System.out.println("总大小：" + OtherUtil.formatFileSize(count.getSize()));
		System.out.println("总个数：" + count.getCount());
	}

}
