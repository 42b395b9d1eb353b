package com.hh.frame.common.util;

import com.hh.frame.swingui.view.tab_files.compress.ComObserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * zip archives of a file or a folder.
 */
public class ZipUtil {

	/**
	 * Writes src, stored under its own name, into the zip file. Progress counts the bytes of src
	 * read.
	 */
	public static void doZip(String src, String zip, ComObserver observer) throws Exception {
		Map<File, String> entries = ArchiveCopy.entries(new File(src));
		ArchiveCopy copy = new ArchiveCopy(observer, ArchiveCopy.size(entries), null);
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)))) {
			for (Map.Entry<File, String> e : entries.entrySet()) {
				copy.startEntry(e.getValue());
				out.putNextEntry(new ZipEntry(e.getValue()));
				copy.addFile(e.getKey(), out);
				out.closeEntry();
			}
		}
		observer.setProgress(100);
	}

	/**
	 * Extracts the zip file into destDir. Progress counts the bytes of the zip file read.
	 */
	public static void unZip(String zip, String destDir, ComObserver observer) throws Exception {
		// ZipInputStream reads a file that is not a zip as an archive with no entries, while
		// ZipFile throws a ZipException for it.
		new ZipFile(zip).close();
		BoundedInputStream counted = BoundedInputStream.builder().setInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(zip)))).get();
		ArchiveCopy copy = new ArchiveCopy(observer, new File(zip).length(), counted::getCount);
		try (ZipInputStream in = new ZipInputStream(counted)) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				copy.extract(new File(destDir), entry.getName(), entry.isDirectory(), in);
			}
		}
		observer.setProgress(100);
	}
}
