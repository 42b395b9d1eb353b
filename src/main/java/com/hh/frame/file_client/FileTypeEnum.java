/*
 * Which kind of folder an IFile browses, as returned by getType.
 */
package com.hh.frame.file_client;

public enum FileTypeEnum {
	local, ftp, sftp
}
