/*
 * Lets a java.io.File directory be browsed through IFile. The field f is the current directory,
 * and null stands for a level above all filesystem roots. cd moves f, and ls and getChildFile turn
 * entries into BaseFile through toBaseFile. delete, rename and mkdir resolve names against f. Each
 * BaseFile carries a new LocalFile on its parent directory.
 */
package com.hh.frame.file_client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class LocalFile implements IFile {
	private File f;

	public LocalFile(File f) {
		this.f = f;
	}

	@Override
	public void delete(String name) throws Exception {
		FileUtils.forceDelete(new File(f, name));
	}

	@Override
	public List<BaseFile> ls() throws Exception {
		List<BaseFile> l = new ArrayList<>();
		File[] files;
		if (f == null) {
			files = File.listRoots();
		} else {
			files = f.listFiles();
		}
		// listFiles returns null when f is not a readable directory, so the result is then an
		// empty list.
		if (files != null) {
			for (File ff : files) {
				l.add(toBaseFile(ff));
			}
		}
		return l;
	}

	@Override
	public void cd(String path) throws Exception {
		// A null path or a single backslash goes back to the root level, where ls lists
		// File.listRoots().
		if (path == null || path.equals("\\"))
			f = null;
		else
			f = new File(path);

	}

	@Override
	public boolean rename(String oldName, String newName) throws Exception {
		File fo = new File(f, oldName);
		File fn = new File(f, newName);
		return fo.renameTo(fn);
	}

	@Override
	public String getParentPath() throws Exception {
		return f == null ? null : f.getParent();
	}

	@Override
	public String getPath() {
		// The root level reports File.separator. cd maps that back to the root level only when the
		// separator is a backslash; "/" becomes a real File.
		return f == null ? File.separator : f.getAbsolutePath();
	}

	@Override
	public BaseFile getChildFile(String name) throws Exception {
		File child;
		if (f == null) {
			// At the root level a drive name such as "C:" gets a separator appended. On Windows,
			// new File("C:") means the current directory on that drive, not its root.
			if (name.endsWith(":")) {
				child = new File(name + File.separator);
			} else
				child = new File(name);
		} else {
			child = new File(f, name);
		}
		return toBaseFile(child);
	}

	@Override
	public boolean mkdir(String name) throws Exception {
		if (f == null) {
			throw new Exception("Create dir faild,you can't create dir in a invalid path!");
		}
		File ff = new File(f, name);
		return ff.mkdir();
	}

	@Override
	public FileTypeEnum getType() {
		return FileTypeEnum.local;
	}

	@Override
	public void close() throws Exception {

	}

	public BaseFile toBaseFile(File fi) {
		boolean isWindowsRoot = false;

		// This runs only where the separator is a backslash. A root such as "C:\" has no file
		// name, so its name becomes "C:" by stripping the separators.
		if (File.separator.equals("\\")) {
			for (File f : File.listRoots()) {
				if (f.getAbsolutePath().equals(fi.getAbsolutePath())) {
					isWindowsRoot = true;
					break;
				}
			}
		}

		BaseFile bsf = new BaseFile(new LocalFile(fi.getParentFile()));
		if (isWindowsRoot) {
			bsf.setName(fi.getAbsolutePath().replace(File.separator, ""));
		} else {
			bsf.setName(fi.getName());
		}
		bsf.setDir(fi.isDirectory());
		bsf.setAbsolutePath(fi.getAbsolutePath());
		bsf.setLinkPath(fi.getAbsolutePath());
		bsf.setSize(fi.length());
		bsf.setType(fi.isDirectory() ? BaseFile.fileType.dir : BaseFile.fileType.file);
		// toRealPath follows symbolic links. If the real path differs from fi's path, the entry is
		// marked as a link and linkPath holds the target. On failure, linkPath stays the absolute
		// path.
		try {
			Path path = fi.toPath().toRealPath();
			bsf.setLinkPath(path.toString());
			if (!path.equals(fi.toPath())) {
				bsf.setType(BaseFile.fileType.link);
			}
		} catch (IOException e1) {
		}
		Path path = Paths.get(fi.getAbsolutePath());
		// If the attributes cannot be read, the access and creation times are left unset.
		try {
			BasicFileAttributes ra = Files.readAttributes(path, BasicFileAttributes.class);
			bsf.setAccessTime(ra.lastAccessTime().toMillis());
			bsf.setCreateTime(ra.creationTime().toMillis());
		} catch (IOException e) {
		}

		return bsf;
	}
}
