/*
 * Callback that returns a ConfirmResult for a named file or directory.
 */
package com.hh.frame.file_client.fileProgress;

public interface IFileConfirm {
	ConfirmResult handlerFile(String fileName, int num);

	ConfirmResult handlerDir(String dirName, int num);
}
