/*
 * Downloads a selection of remote SFTP entries into a local folder as a Progress task. A
 * background thread walks the selection. Folders are created locally and their remote listings are
 * walked recursively. Files with no local copy become SftpDownloadThread jobs through putThread,
 * and files that clash are parked in snf. After the walk, each parked clash is resolved one at a
 * time, and the answer decides whether to stop, skip, or delete the local copy before queuing the
 * download. A CountSftpThread built from the same list serves as the count thread, and its done
 * hook calls setCountDone.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.file_client.fileProgress.ConfirmResult;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.SftpDownloadThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountSftpThread;
import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

class SftpFileDownload extends Progress {

	private final File dir;

	private final List<BaseFile> bs;
	private final JschExecTool sshTool;

	@Override
	public ProgressType getProType() {
		return ProgressType.sftp_download;
	}

	public SftpFileDownload(List<BaseFile> bs, File dir) {
		super(getProName(bs, dir));
		this.bs = bs;
		this.dir = dir;
		// Every download uses the first entry's connection, so an empty list throws here.
		sshTool = ((SFtpFile) bs.get(0).getIfile()).getTool();
	}

	@Override
	protected void initFileThread() {
		fileThread = new Thread(() -> {
			try {
				for (BaseFile f : bs) {
					// Any name starting with "." is skipped, which already covers ".." and hidden
					// files.
					if (f.getName().startsWith(".") || f.getName().equals("..")) {
						continue;
					}
					if (f.isDir()) {
						processDir(f.getAbsolutePath(), dir);
					} else {
						File newFile = new File(dir, f.getName());
						if (newFile.exists()) {
							// The clash is stored with the remote path as key and the local target
							// folder as value, and it is handled only after the whole walk.
							snf.putFile(f.getAbsolutePath(), dir.getAbsolutePath());
						} else {
							processFile(f.getAbsolutePath(), dir);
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
					} else if (snf.getLastFileResult().getOption() == ConfirmResult.Options.REPLACE) {
						// Only REPLACE deletes the existing local file; any option other than
						// CANCEL or SKIP falls through to queue the download.
						File f = new File(entry.getValue(), FilenameUtils.getName(entry.getKey()));
						if (f.exists()) {
							FileUtils.forceDelete(f);
						}
					}
					processFile(entry.getKey(), new File(entry.getValue()));
				}
			} catch (Exception e) {
				// An exception here ends both the walk and the clash loop, and it is recorded
				// through addError.
				this.addError(e);
			}
		});
	}

	private void processFile(String path, File localDir) {
		SftpDownloadThread thread = new SftpDownloadThread(sshTool, path, localDir);
		this.putThread(thread);
	}

	private void processDir(String path, File localDir) throws Exception {
		File localFile = new File(localDir, FilenameUtils.getName(path));
		// A newly created local folder counts as one done item; an existing one is referred to snf
		// for a decision.
		if (!localFile.exists()) {
			localFile.mkdir();
			this.addDoneCount();
		} else {
			snf.resolveDir(path);
			if (snf.getLastDirResult() != null && snf.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
				return;
			} else if (snf.getLastDirResult().getOption() == ConfirmResult.Options.REPLACE) {
				FileUtils.forceDelete(localFile);
				localFile.mkdirs();
				this.addDoneCount();
			} else if (snf.getLastDirResult().getOption() == ConfirmResult.Options.SKIP) {
				return;
			}
		}
		// The connection is checked before listing; if it is closed, the tool is shut and the
		// exception ends the file thread's walk through its catch.
		if (!sshTool.isConnected()) {
			sshTool.close();
			throw new Exception("连接已关闭");
		}
		Vector<?> v = sshTool.ls(path);
		for (Object obj : v) {
			ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) obj;
			// Links, sockets, FIFOs, block and character devices are not downloaded, and neither
			// are dot-named entries.
			if (entry.getFilename().startsWith(".") || entry.getFilename().equals("..")
					|| entry.getAttrs().isLink() || entry.getAttrs().isSock() || entry.getAttrs().isFifo()
					|| entry.getAttrs().isBlk() || entry.getAttrs().isChr()) {
				continue;
			}
			String objPath = SftpFileUtil.getPath(path, entry.getFilename());
			if (entry.getAttrs().isDir()) {
				processDir(objPath, localFile);
			} else {
				if (new File(localFile, entry.getFilename()).exists()) {
					snf.putFile(objPath, localFile.getAbsolutePath());
				} else {
					processFile(objPath, localFile);
				}
			}
		}
	}

	@Override
	protected void initCountThread() {
		countThread = new CountSftpThread(bs) {
			@Override
			protected void done() {
				SftpFileDownload.this.setCountDone();
			}
		};
	}

	private static String getProName(List<BaseFile> bs, File dir) {
		List<String> names = new ArrayList<>();
		bs.forEach(f -> names.add(f.getName()));
		// The "downloadTo" template receives the comma-joined names, such as "a.txt,logs", and the
		// absolute target path.
		return String.format(ProgressUtil.getLang("downloadTo"), String.join(",", names), dir.getAbsolutePath());
	}

}
