/*
 * The kind of a file job, grouped by the local, SFTP and FTP backends.
 */
package com.hh.frame.file_client.fileProgress;

public enum ProgressType {
	local_copy,local_delete,local_move,local_compress,local_uncompress,
	sftp_download,sftp_upload,sftp_copy,sftp_delete,
	ftp_download,ftp_upload,ftp_copy,ftp_delete;
}
