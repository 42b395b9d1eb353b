package com.hh.frame.file_client;

import java.util.List;

/**
 * A folder being browsed, on the local disk, an FTP server or an SFTP server. Names are relative
 * to the current folder; cd takes a whole path.
 */
public interface IFile {
	void delete(String name) throws Exception;

	List<BaseFile> ls() throws Exception;

	void cd(String path) throws Exception;

	boolean rename(String oldName, String newName) throws Exception;

	String getParentPath() throws Exception;

	String getPath();

	BaseFile getChildFile(String name) throws Exception;

	boolean mkdir(String name) throws Exception;

	FileTypeEnum getType();

	void close() throws Exception;
}
