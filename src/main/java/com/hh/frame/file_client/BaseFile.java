/*
 * Holds the details of one listed entry, filled through its setters by the folder's toBaseFile.
 * ifile is fixed at creation, and every other field keeps its default until it is set.
 */
package com.hh.frame.file_client;

/**
 * One entry of a listing, with the IFile of the folder it was listed from.
 */
public class BaseFile {
	public enum fileType {
		dir, file, link
	}

	private final IFile ifile;
	private String name;
	private boolean dir;
	private String absolutePath;
	/**
	 * FTP listings put a link's target here; every other entry, and every SFTP entry, repeats
	 * absolutePath.
	 */
	private String linkPath;
	private long size;
	private fileType type;
	/**
	 * Milliseconds since the epoch, set from SFTP attributes; FTP entries leave it 0, and neither
	 * folder type sets createTime.
	 */
	private long accessTime;
	private long createTime;

	public BaseFile(IFile ifile) {
		this.ifile = ifile;
	}

	public IFile getIfile() {
		return ifile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDir() {
		return dir;
	}

	public void setDir(boolean dir) {
		this.dir = dir;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public String getLinkPath() {
		return linkPath;
	}

	public void setLinkPath(String linkPath) {
		this.linkPath = linkPath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public fileType getType() {
		return type;
	}

	public void setType(fileType type) {
		this.type = type;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
