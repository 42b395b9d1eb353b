/*
 * Checks the local file client in a temporary folder: making, renaming, listing, entering and
 * deleting folders, and reading a file's size. It then checks the virtual root reached by
 * cd(null): it lists the file-system roots, has File.separator as its path and no parent, and
 * refuses mkdir.
 */
package com.hh.frame.file_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sorting the child names keeps the comparisons independent of listing order.
	 */
	static List<String> names(IFile f) throws Exception {
		return f.ls().stream().map(BaseFile::getName).sorted().collect(Collectors.toList());
	}

	@Test
	public void browse() throws Exception {
		File root = tmp.getRoot();
		IFile f = HHFileUtil.newLocalFile(root);
		assertTrue(f.mkdir("sub"));
		FileUtils.writeStringToFile(new File(root, "sub/a.txt"), "abc", "utf-8");
		assertTrue(f.rename("sub", "sub2"));
		assertEquals(java.util.Arrays.asList("sub2"), names(f));
		BaseFile child = f.getChildFile("sub2");
		assertTrue(child.isDir());
		assertEquals(BaseFile.fileType.dir, child.getType());

		f.cd(child.getAbsolutePath());
		assertEquals(new File(root, "sub2").getAbsolutePath(), f.getPath());
		assertEquals(root.getAbsolutePath(), f.getParentPath());
		BaseFile a = f.getChildFile("a.txt");
		assertEquals(3, a.getSize());
		assertFalse(a.isDir());

		// Goes back to the root so that sub2 can be deleted there as a child, by name.
		f.cd(root.getAbsolutePath());
		f.delete("sub2");
		assertTrue(f.ls().isEmpty());

		// the virtual root lists the file-system roots and has no parent
		f.cd(null);
		assertEquals(File.separator, f.getPath());
		assertNull(f.getParentPath());
		assertEquals(File.listRoots().length, f.ls().size());
	}

	/**
	 * newLocalFile(null) opens at the virtual root, where mkdir must throw.
	 */
	@Test(expected = Exception.class)
	public void noMkdirInVirtualRoot() throws Exception {
		IFile f = HHFileUtil.newLocalFile(null);
		f.mkdir("x");
	}
}
