/*
 * Writes and reads tar archives, gzip-compressed or not, with ArchiveCopy listing entries, copying
 * data, reporting progress and stopping on interrupt. tar writes each entry's header and then its
 * data, in listing order. unTar hands each entry to ArchiveCopy to be written under destDir. Both
 * set progress to 100 only after the streams close without an exception.
 */
package com.hh.frame.common.util;

import com.hh.frame.swingui.view.tab_files.compress.ComObserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * tar and tar.gz archives of a file or a folder.
 */
public class TarUtil {

	/**
	 * Writes src, stored under its own name, into dest. Progress counts the bytes of src read.
	 */
	public static void tar(File src, File dest, boolean gzip, ComObserver observer) throws Exception {
		// Entries are listed and sized before anything is written, so the progress total is fixed
		// up front.
		Map<File, String> entries = ArchiveCopy.entries(src);
		ArchiveCopy copy = new ArchiveCopy(observer, ArchiveCopy.size(entries), null);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(gzip ? new GzipCompressorOutputStream(out) : out)) {
			// The POSIX modes store names over 100 characters and oversized numbers in PAX headers
			// rather than throwing.
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			for (Map.Entry<File, String> e : entries.entrySet()) {
				copy.startEntry(e.getValue());
				tar.putArchiveEntry(new TarArchiveEntry(e.getKey(), e.getValue()));
				// A folder gets only a header, since addFile writes nothing for it.
				copy.addFile(e.getKey(), tar);
				tar.closeArchiveEntry();
			}
		}
		observer.setProgress(100);
	}

	/**
	 * Extracts archive into destDir. Progress counts the bytes of the archive read.
	 */
	public static void unTar(File archive, File destDir, boolean gzip, ComObserver observer) throws Exception {
		BoundedInputStream counted = BoundedInputStream.builder().setInputStream(new BufferedInputStream(Files.newInputStream(archive.toPath()))).get();
		// Progress compares the bytes read from the archive file with its length, so with gzip it
		// follows compressed bytes, not extracted ones.
		ArchiveCopy copy = new ArchiveCopy(observer, archive.length(), counted::getCount);
		try (TarArchiveInputStream tar = new TarArchiveInputStream(gzip ? new GzipCompressorInputStream(counted) : counted)) {
			TarArchiveEntry entry;
			while ((entry = tar.getNextEntry()) != null) {
				copy.extract(destDir, entry.getName(), entry.isDirectory(), tar);
			}
		}
		observer.setProgress(100);
	}
}
