/*
 * Copies FTP entries to another directory on the same server as a Progress job. The file thread
 * walks the selection. Each directory is recreated under the target and listed recursively, and
 * each regular file becomes an FtpCopyThread handed to putThread. A CountFtpThread runs separately
 * and reports through setCountDone.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.FtpCopyThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountFtpThread;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

class FtpFileCopy extends Progress {
	private final List<BaseFile> bs;
	private final String dir;
	private final FTPClient client;
	public FtpFileCopy(List<BaseFile> bs,  String newDir ) {
		super(getProName(bs, newDir));
		this.bs = bs;
		this.dir = newDir;
		// bs must not be empty and its first entry must come from an FtpFile. That entry's client
		// is shared by the whole walk.
		this.client = ((FtpFile)bs.get(0).getIfile()).getFtpClient();
	}
	@Override
	public ProgressType getProType() {
		return ProgressType.ftp_copy;
	}
	
	
	
	private void processFile( BaseFile f,String remoteDir) {
		FtpCopyThread copyThread = new FtpCopyThread(f, remoteDir);
		putThread(copyThread);
	}
	
	private void processDir( BaseFile f ,String remoteDir) throws IOException {
		// This re-enters the lock that the file thread already holds on the shared client. The
		// lock keeps listing and directory creation from interleaving with other code that locks
		// the same client.
		synchronized (client) {
			// For example, copying directory "a" into "/b" creates "/b/a", and a's children are
			// then placed under "/b/a". Each directory created counts once toward the done total.
			String path = SftpFileUtil.getPath(remoteDir, f.getName());
			client.makeDirectory(path);
			addDoneCount();
			FTPFile[] files = client.listFiles(f.getAbsolutePath());
			for (FTPFile ftpFile : files) {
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
					processDir(bf, path);
				} else {
					processFile(bf, path);
				}
			}
		}
	}

	@Override
	protected void initFileThread() {
		this.fileThread=new Thread(()->{
			try {
				synchronized (client) {
					for (BaseFile f : bs) {
						if(f.isDir()) {
							processDir(f, dir);
						}else {
							processFile(f, dir);
						}
					}
				}
			} catch (Exception e) {
				// An exception ends the walk, so entries not yet reached are not copied. The error
				// is recorded for the job.
				addError(e);
			}
		});
		
	}

	@Override
	protected void initCountThread() {
		this.countThread=new CountFtpThread(bs) {
			@Override
			protected void done() {
				FtpFileCopy.this.setCountDone();
			}
		};
	}

	private static String getProName(List<BaseFile> bs, String newDir) {
		List<String> names = new ArrayList<>();
		bs.forEach(f -> {
			names.add(f.getName());
		});
		// The localized format takes two arguments: the names joined by commas (for example "x,y")
		// and the target directory.
		return String.format(ProgressUtil.getLang("ftpCopyTo"), String.join(",", names),newDir);
	}
}
