package com.hh.frame.common.util;

import com.hh.frame.swingui.view.tab_files.compress.ComObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Shared by TarUtil and ZipUtil: lists what goes into an archive, copies entry data, tells the
 * observer the current entry and the progress, and stops with an exception once the thread is
 * interrupted.
 */
class ArchiveCopy {
	private final ComObserver observer;
	private final long total;
	private final LongSupplier done;
	private long copied;

	/**
	 * Progress is done out of total; a null done counts the bytes copied here.
	 */
	ArchiveCopy(ComObserver observer, long total, LongSupplier done) {
		this.observer = observer;
		this.total = total;
		this.done = done;
	}

	/**
	 * src and everything under it, mapped to entry names: a folder is stored under its own name,
	 * and folder names end with "/".
	 */
	static Map<File, String> entries(File src) {
		Map<File, String> entries = new LinkedHashMap<>();
		addEntries(src, src.getName(), entries);
		return entries;
	}

	private static void addEntries(File f, String name, Map<File, String> entries) {
		if (!f.isDirectory()) {
			entries.put(f, name);
			return;
		}
		entries.put(f, name + "/");
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				addEntries(child, name + "/" + child.getName(), entries);
			}
		}
	}

	static long size(Map<File, String> entries) {
		return entries.keySet().stream().filter(File::isFile).mapToLong(File::length).sum();
	}

	void startEntry(String name) throws InterruptedIOException {
		checkInterrupted();
		observer.setInfo(name);
	}

	/**
	 * Writes the content of the file f, if it is one, to the archive.
	 */
	void addFile(File f, OutputStream archive) throws IOException {
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				copy(in, archive);
			}
		}
	}

	/**
	 * Makes the entry name under destDir: a folder, or a file with the entry's data read from
	 * archive.
	 */
	void extract(File destDir, String name, boolean isDir, InputStream archive) throws IOException {
		startEntry(name);
		File f = new File(destDir, name);
		if (isDir) {
			f.mkdirs();
			return;
		}
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			copy(archive, out);
		}
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			checkInterrupted();
			out.write(buffer, 0, n);
			copied += n;
			report();
		}
	}

	private void report() {
		long d = done == null ? copied : done.getAsLong();
		observer.setProgress(total <= 0 ? 100 : (int) Math.min(100, d * 100 / total));
	}

	private static void checkInterrupted() throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("interrupted");
		}
	}
}
