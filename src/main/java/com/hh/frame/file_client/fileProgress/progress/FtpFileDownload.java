/*
 * Downloads a selection of remote FTP entries into a local folder as one progress job. The file
 * thread walks the selection. Files with no local namesake, and files inside recursed folders that
 * do not clash, are queued at once as FtpDownloadThread jobs through putThread. Clashing files are
 * recorded with snf.putFile, and their remote sizes are kept in sizeMap. After the walk, each
 * recorded clash is resolved through snf in insertion order: cancel ends the job, skip drops the
 * file, and replace deletes the local copy before the download is queued. A CountFtpThread over
 * the same selection counts the work, and any exception goes to addError.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.fileProgress.ConfirmResult;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.FtpDownloadThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountFtpThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * 下载
 */
class FtpFileDownload extends Progress {
    private final File               dir;
    private final List<BaseFile>     bs;
    private final FtpFile            ftpFile;
    /**
     * Remote size of each clashing file, keyed by the same remote path given to snf.putFile, so
     * the later download can still be given its size.
     */
    private       LinkedHashMap<String, Long> sizeMap     = new LinkedHashMap<>();


    @Override
    public ProgressType getProType() {
        return ProgressType.ftp_download;
    }


    /**
     * 文件下载
     */
    public FtpFileDownload(List<BaseFile> bs, File dir) {
        super(getProName(bs, dir));
        this.bs = bs;
        this.dir = dir;
        // Every entry is downloaded through the FtpFile of the first entry, so the list must not
        // be empty; an empty list throws IndexOutOfBoundsException here.
        this.ftpFile = (FtpFile) bs.get(0).getIfile();
    }


    @Override
    protected void initFileThread() {
        fileThread = new Thread(() -> {
            try {
                for (BaseFile f : bs) {
                    // "." and ".." name the current and parent folder and would repeat the walk or
                    // climb out of the selection.
                    if (f.getName().equals(".") || f.getName().equals("..")) continue;
                    if (f.isDir()) {
                        processDir(dir.getAbsolutePath(), f.getAbsolutePath());
                    } else {
                        // The clash test looks only at the same name directly under dir.
                        if (new File(dir, f.getName()).exists()) { // 目标包含文件
                            sizeMap.put(f.getAbsolutePath(), f.getSize());
                            snf.putFile(f.getAbsolutePath(), dir.getAbsolutePath());
                        } else {
                            processFile(f.getName(), dir.getAbsolutePath(), f.getIfile().getPath(), f.getSize());
                        }
                    }
                }

                // Clashes are resolved only after the whole walk, so downloads without conflicts
                // are already queued while the user decides.
                LinkedHashMap<String, String> maps = snf.getfMaps();
                for (Map.Entry<String, String> entry : maps.entrySet()) {
                    snf.resolveFile(entry.getKey());
                    if (snf.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL) {
                        return;
                    } else if (snf.getLastFileResult().getOption() == ConfirmResult.Options.SKIP) {
                        continue;
                    } else if (snf.getLastFileResult().getOption() == ConfirmResult.Options.REPLACE) {
                        // The local target is rebuilt from the recorded folder and the last name
                        // of the remote key: key "/pub/a.txt" with value "/tmp" gives
                        // "/tmp/a.txt".
                        File f = new File(entry.getValue(), FilenameUtils.getName(entry.getKey()));
                        if (f.exists()) FileUtils.forceDelete(f);
                    }
                    // The remote folder is the key with its name cut off ("/pub/a.txt" gives
                    // "/pub"); a key missing from sizeMap is given size 0.
                    processFile(FilenameUtils.getName(entry.getKey()), entry.getValue(), FilenameUtils.getFullPathNoEndSeparator(entry.getKey()), sizeMap.containsKey(entry.getKey()) ? sizeMap.get(entry.getKey()) : 0);
                }

            } catch (Exception e) {
                addError(e);
            }
        });
    }


    /**
     * Appends the remote directory name to localPath with "/". For example, "/tmp" and "/pub/a"
     * give "/tmp/a/", and so do "/tmp/" and "/pub/a/".
     */
    private void processDir(String localPath, final String remotePath) throws IOException {
        FTPClient ftpClient = this.ftpFile.getFtp();
        try {
            String fileName = new File(remotePath).getName();
            String separator = "/";
            if (localPath.endsWith(separator)) {
                localPath = localPath + fileName + separator;
            } else {
                localPath = localPath + separator + fileName + separator;
            }
            File localFile = new File(localPath);
            // A newly made folder counts as one done unit; an existing one goes to snf for a
            // decision keyed by the remote path.
            if (!localFile.exists()) {
                localFile.mkdir();
                addDoneCount();
            } else {// 本地目录存在
                snf.resolveDir(remotePath);
                if (snf.getLastDirResult() != null && snf.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
                    return;
                }
                if (snf.getLastDirResult().getOption() == ConfirmResult.Options.REPLACE) {
                    // Replace removes the whole local folder with its content, then recreates it
                    // empty.
                    FileUtils.forceDelete(localFile);
                    localFile.mkdirs();
                    addDoneCount();
                } else if (snf.getLastDirResult().getOption() == ConfirmResult.Options.SKIP) {
                    return;
                }
            }
            // Files are handled in a first pass and subfolders in a second, so a folder's
            // downloads are queued before its subfolders are walked; isRecStop ends either pass.
            FTPFile[] allFile = ftpClient.listFiles(remotePath);
            for (FTPFile file : allFile) {
                if (isRecStop) break;
                if (!file.isDirectory()) {
                    if (new File(localFile, file.getName()).exists()) {
                        sizeMap.put(remotePath + separator + file.getName(), file.getSize());
                        snf.putFile(remotePath + separator + file.getName(), localFile.getAbsolutePath());
                    } else {
                        processFile(file.getName(), localPath, remotePath, file.getSize());
                    }
                }
            }
            for (FTPFile ftpFile : allFile) {
                if (isRecStop) break;
                // "." and ".." would enter this folder or its parent again.
                if (ftpFile.getName().equals(".") || ftpFile.getName().equals("..")) continue;
                if (ftpFile.isDirectory()) {
                    processDir(localPath, remotePath + separator + ftpFile.getName());
                }
            }
        } finally {
            // The client obtained at the start of this call is closed once this directory and all
            // its subdirectories are done, or it returns or fails early.
            ftpClient.disconnect();
        }
    }


    private void processFile(String fileName, String localPath, String path, long size) {
        // Only queues the download; the transfer runs in the pool behind putThread.
        FtpDownloadThread thread = new FtpDownloadThread(ftpFile, fileName, path, localPath, size);
        putThread(thread);
    }


    @Override
    protected void initCountThread() {
        // Counting runs over the original selection, and its done hook marks this job's count
        // complete.
        countThread = new CountFtpThread(bs) {
            @Override
            protected void done() {
                FtpFileDownload.this.setCountDone();
            }
        };
    }



    private static String getProName(List<BaseFile> bs, File dir) {
        List<String> names = new ArrayList<>();
        bs.forEach(f -> names.add(f.getName()));
        // The language pattern is filled with the comma-joined names and the absolute target path.
        return String.format(ProgressUtil.getLang("downloadTo"), String.join(",", names), dir.getAbsolutePath());
    }


}
