/*
 * Uploads local files and folders into a remote SFTP folder as a Progress task. The file thread
 * walks the list: it creates remote folders through the tool and queues SftpUploadThread jobs for
 * files missing remotely. It parks clashes in snf, keyed by local path, with the remote folder as
 * the value. Each clash is then resolved: CANCEL ends the thread, SKIP moves on, and any other
 * answer queues the upload. A CountLocalThread over the same list is the count thread, and its
 * done hook calls setCountDone.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.file_client.fileProgress.ConfirmResult;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.SftpUploadThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountLocalThread;
import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SftpFileUpload extends Progress {

	private final List<File> list;
	private final String remoteDir;
	private final JschExecTool tool;

	public SftpFileUpload(List<File> list, JschExecTool tool, String remoteDir) {
		super(getProName(list, remoteDir));
		this.list = list;
		this.remoteDir = remoteDir;
		this.tool = tool;
	}

	@Override
	public ProgressType getProType() {
		return ProgressType.sftp_upload;
	}

	@Override
	protected void initFileThread() {
		fileThread = new Thread(() -> {
			try {
				for (File f : list) {
					if (f.isDirectory()) {
						processDir(f, remoteDir);
					} else {
						String path = SftpFileUtil.getPath(remoteDir, f.getName());
						if (tool.fileExist(path)) {
							// The key is the local absolute path, which the loop below turns back
							// into a File for processFile.
							snf.putFile(f.getAbsolutePath(), remoteDir);
						} else {
							processFile(f, remoteDir);
						}
					}
				}
				LinkedHashMap<String, String> maps = snf.getfMaps();
				for (Map.Entry<String, String> entry : maps.entrySet()) {
					snf.resolveFile(entry.getKey());
					if (snf.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL) {
						return;
					} else if (snf.getLastFileResult().getOption() == ConfirmResult.Options.SKIP) {
						continue;
					}
					// No remote delete happens before this, so a REPLACE answer just queues the
					// upload over the existing path.
					processFile(new File(entry.getKey()), entry.getValue());
				}
			} catch (Exception e) {
				// Any failure, such as a tool call throwing during the walk, stops the remaining
				// work and is recorded with addError.
				this.addError(e);
			}
		});
	}

	@Override
	protected void initCountThread() {
		countThread = new CountLocalThread(list) {
			@Override
			protected void done() {
				SftpFileUpload.this.setCountDone();
			}
		};
	}

	private void processDir(File f, String remoteDir) throws Exception {
		String path = SftpFileUtil.getPath(remoteDir, f.getName());
		// An existing remote folder is referred to snf; a missing one is created and counted as
		// one done item.
		if (tool.fileExist(SftpFileUtil.getFormatePath(path))) {
			snf.resolveDir(path);
			if (snf.getLastDirResult() != null && snf.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
				return;
			} else if (snf.getLastDirResult().getOption() == ConfirmResult.Options.REPLACE) {
				// The folder is made anew, empty, for the children uploaded below.
				tool.run(SftpFileUtil.getDeleteCmd(tool, path));
				tool.mkDir(SftpFileUtil.getFormatePath(path));
			} else if (snf.getLastDirResult().getOption() == ConfirmResult.Options.SKIP) {
				return;
			}
		} else {
			tool.mkDir(SftpFileUtil.getFormatePath(path));
			this.addDoneCount();
		}
		// listFiles returns null when the folder cannot be read, and then only the remote folder
		// is made.
		File[] files = f.listFiles();
		if (files == null || files.length <= 0) {
			return;
		}
		for (File fd : files) {
			// The flag is checked before each child, so a stop takes effect between entries during
			// the recursion.
			if (isRecStop) {
				return;// 上级已停止
			}
			if (fd.isDirectory()) {
				// The child's remote parent is this folder's remote path, so nesting is mirrored
				// level by level.
				processDir(fd, path);
			} else {
				String newFile = SftpFileUtil.getPath(path, fd.getName());
				if (tool.fileExist(SftpFileUtil.getFormatePath(newFile))) {
					snf.putFile(fd.getAbsolutePath(), path);
				} else {
					processFile(fd, path);
				}
			}
		}
	}

	private void processFile(File f, String remoteDir) {
		SftpUploadThread thread = new SftpUploadThread(f, tool, remoteDir);
		this.putThread(thread);
	}

	private static String getProName(List<File> list, String remoteDir) {
		List<String> names = new ArrayList<>();
		list.forEach(f -> names.add(f.getName()));
		// The "sftpUploadTo" template receives the comma-joined local names and the remote folder
		// as given.
		return String.format(ProgressUtil.getLang("sftpUploadTo"), String.join(",", names), remoteDir);
	}

}
