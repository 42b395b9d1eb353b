/*
 * Deletes FTP files and directories as a Progress job, in two phases. Once counting is DONE, the
 * file thread walks the selection. Each file becomes an FtpDeleteThread given to putThread, and
 * each directory is recorded in dirs and listed recursively. Once the worker pool is idle, the
 * recorded directories are removed in repeated passes. A stop request checked through isRecStop
 * ends either phase early.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.FtpDeleteThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountFtpThread;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

class FtpFileDelete extends Progress {
	private final List<BaseFile> bs;
	private final FtpFile ftpFile;
	private final List<BaseFile> dirs;

	public FtpFileDelete(List<BaseFile> bs) {
		super(getProName(bs));
		this.bs = bs;
		// bs must not be empty. The first entry's FtpFile supplies every new connection through
		// getFtp.
		this.ftpFile = (FtpFile) bs.get(0).getIfile();
		this.dirs = new ArrayList<>();
	}

	@Override
	public ProgressType getProType() {
		return ProgressType.ftp_delete;
	}

	
	
	private void processFile(BaseFile f) {
		if(isRecStop) {
			return;
		}
		FtpDeleteThread deleteThread = new FtpDeleteThread(f);
		putThread(deleteThread);
	}

	private void processDir(BaseFile f) throws IOException {
		if(isRecStop) {
			return;
		}
		// Each directory opens its own connection and closes it in finally. The recursive calls
		// run inside the try, so a tree nested N levels deep holds N connections at once.
		FTPClient ftpClient=null;
		try {
			ftpClient=ftpFile.getFtp();
			dirs.add(f);
			FTPFile[] files = ftpClient.listFiles(f.getAbsolutePath());
			for (FTPFile ftpFile : files) {
				if(isRecStop) {
					return;
				}
				// "." and ".." would enter this folder or its parent again.
				if (ftpFile.getName().equals(".") || ftpFile.getName().equals("..")) {
					continue;
				}
				BaseFile bf = new BaseFile(f.getIfile());
				bf.setAbsolutePath(SftpFileUtil.getPath(f.getAbsolutePath(), ftpFile.getName()));
				bf.setName(ftpFile.getName());
				bf.setSize(ftpFile.getSize());
				bf.setDir(ftpFile.isDirectory());
				if (ftpFile.isDirectory()) {
					processDir(bf);
				} else {
					processFile(bf);
				}
			}
		} finally {
			if(ftpClient!=null)
				ftpClient.disconnect();
		}
	}

	@Override
	protected void initFileThread() {
		this.fileThread = new Thread(() -> {
			FTPClient ftpClient=null;
			try {
				while (true) {
					// The walk waits until the count thread is DONE, polling once a second. A stop
					// request ends the wait.
					if (this.countThread.getStatus() == JobStatus.DONE) {
						ftpClient=ftpFile.getFtp();
						for (BaseFile f : bs) {
							if(isRecStop) {
								return ;
							}
							if (f.isDir()) {
								processDir(f);
							} else {
								processFile(f);
							}
						}
						// Directories are removed only after all file-delete workers finish,
						// because removeDirectory needs an empty directory.
						while (isThreadsPoolRunning()) {
							SleepUtil.sleep1000();
						}
						// remove the collected directories once they are empty
						dirs.sort(Comparator.comparing(BaseFile::getName).reversed());
						while (!dirs.isEmpty()) {
							if(isRecStop) {
								return ;
							}
							Iterator<BaseFile> it = dirs.iterator();
							while (it.hasNext()) {
								if(isRecStop) {
									return ;
								}
								BaseFile f = it.next();
								FTPFile[] files = ftpClient.listFiles(f.getAbsolutePath());
								for (FTPFile file : files) {
									if(isRecStop) {
										return ;
									}
									// a directory that still holds a file ends the removal
									if (!file.isDirectory()) {
										return ;
									}
								}
								// A directory that lists only subdirectories is neither removed
								// nor dropped, so it waits for a later pass.
								if (files.length == 0) {
									boolean isRemoved = ftpClient.removeDirectory(f.getAbsolutePath());
									if (isRemoved) {
										it.remove();
										addDoneCount();
										// The thread pauses 100 ms after each removal, and again
										// after each full pass.
										Thread.sleep(100);
									} else {
										// A refused removal throws with the server's reply text.
										// The catch below records it and ends the job.
										throw new Exception(ftpClient.getReplyString());
									}
								}
							}
							Thread.sleep(100);
						}

						break;
					}
					if(isRecStop) {
						break;
					}
					SleepUtil.sleep1000();
				}
			} catch (Exception e) {
				addError(e);
			}finally {
				// The walk's own connection is closed, and a failure to close is recorded as an
				// error as well.
				try {
					if(ftpClient!=null)
						ftpClient.disconnect();
				} catch (IOException e) {
					addError(e);
				}
			}
		});

	}

	@Override
	protected void initCountThread() {
		this.countThread = new CountFtpThread(bs) {
			@Override
			protected void done() {
				FtpFileDelete.this.setCountDone();
			}
		};
	}

	private static String getProName(List<BaseFile> bs) {
		List<String> names = new ArrayList<>();
		bs.forEach(f -> {
			names.add(f.getName());
		});
		// The title is "FTP ", then the localized word for delete, then the selected names joined
		// by commas.
		return "FTP " + ProgressUtil.getLang("delete") + String.join(",", names);
	}
}
