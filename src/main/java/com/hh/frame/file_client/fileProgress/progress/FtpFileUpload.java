/*
 * Uploads local files and folders into a remote FTP folder as one progress job. The file thread
 * first waits for the CountLocalThread to finish, polling once a second and leaving if stopped. It
 * then walks the selection: it creates missing remote folders, records files without a remote
 * namesake in a pending map, and hands clashes to snf. Clashes are resolved in order afterwards.
 * Then every pending file becomes an FtpUploadThread sharing one lazily made FTPClient, and the
 * thread waits for the pool to drain before closing that client. Errors go to addError.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.fileProgress.ConfirmResult;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.FtpUploadThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountLocalThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * 上传
 */
class FtpFileUpload extends Progress {
    private final List<File>   list;
    private final String       remoteDir;
    private final FtpFile      ftpFile;
    /**
     * One client, made on first use by getFtpClient, is shared by listing, folder creation and
     * every upload thread; it is closed in the file thread's finally.
     */
    private       FTPClient    client;
    /**
     * Pending uploads, keyed by absolute local path with the remote folder as value; a local path
     * put twice keeps one entry with the last folder.
     */
    private       LinkedHashMap<String, String> files     = new LinkedHashMap<>();


    public FtpFileUpload(FtpFile ftpFile, List<File> list, String remoteDir) {
        super(getProName(list, remoteDir));
        this.list = list;
        this.ftpFile = ftpFile;
        this.remoteDir = remoteDir;
    }


    @Override
    public ProgressType getProType() {
        return ProgressType.ftp_upload;
    }


    @Override
    protected void initFileThread() {
        fileThread = new Thread(() -> {
            try {
                // Uploads start only after counting ends, so the totals are known first.
                while (countThread.getStatus() != JobStatus.DONE) { // 等待计算完成
                    if (isRecStop) return;
                    SleepUtil.sleep1000();
                }
                // A single listing of remoteDir serves the clash test for all top-level entries.
                FTPFile[] ftpFiles = listDir(remoteDir);
                for (File f : list) {
                   if (f.isDirectory()) {
                        processDir(f.getPath(), remoteDir);
                    } else {
                        if (isFileExist(ftpFiles, f.getName())) {// 目标包含文件
                            snf.putFile(f.getAbsolutePath(), remoteDir);
                        } else {
                            processFile(f, remoteDir);
                        }
                    }
                }
                if (isRecStop) return;
                LinkedHashMap<String, String> maps = snf.getfMaps();
                for (Map.Entry<String, String> entry : maps.entrySet()) {
                    snf.resolveFile(entry.getKey());
                    if (snf.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL) {
                        return;
                    } else if (snf.getLastFileResult().getOption() == ConfirmResult.Options.SKIP) {
                        continue;
                    } else if (snf.getLastFileResult().getOption() == ConfirmResult.Options.REPLACE) {
                        // do nothing
                    }
                    // Every option other than cancel or skip, replace included, just queues the
                    // file; no remote copy is deleted first.
                    processFile(new File(entry.getKey()), entry.getValue());
                }

                // 文件传送
                for (Map.Entry<String, String> v : files.entrySet()) {
                    if (isRecStop) return;
                    // Each upload thread gets the same shared client from getFtpClient.
                    FtpUploadThread thread = new FtpUploadThread(getFtpClient(), new File(v.getKey()), v.getValue());
                    putThread(thread);
                }

                // Waiting here keeps the finally block from closing the shared client while
                // uploads still use it.
                while (isThreadsPoolRunning()) {
                    if (isRecStop) return;
                    SleepUtil.sleep1000();
                }
            } catch (Exception e) {
                addError(e);
            } finally {
                // The shared client is closed however the job ends: done, stopped, cancelled or
                // failed.
                try {
                    if (client != null && client.isConnected()) {
                        client.disconnect();
                    }
                } catch (IOException e) {
                    addError(e);
                }
            }
        });
    }


    /**
     * 获取 FTPClient
     */
    private FTPClient getFtpClient() throws IOException{
        // Lazy creation; in this class it is reached only from the file thread.
        if(client == null){
            client = ftpFile.getFtp();
        }
        return client;
    }


    /**
     * 文件列表
     */
    private FTPFile[] listDir(final String remoteDir) throws IOException{
        return getFtpClient().listFiles(remoteDir);
    }


    /**
     * 文件是否存在
     * @param fileName 文件名
     */
    private boolean isFileExist(FTPFile[] ftpFiles, String fileName) throws IOException {
        // Names are compared exactly, and a file or a folder of that name both count as present.
        for (FTPFile ftpFile : ftpFiles) {
            if (ftpFile.getName().equals(fileName))
                return true;
        }
        return false;
    }


    @Override
    protected void initCountThread() {
        countThread = new CountLocalThread(list) {
            @Override
            protected void done() {
                FtpFileUpload.this.setCountDone();
            }
        };
    }


    /**
     * 文件夹传送（递归）
     */
    private void processDir(String localDirectory, String remoteDir) throws IOException {
        File   src     = new File(localDirectory);
        // Existence is checked in the parent's listing before remoteDir is extended to the new
        // folder.
        boolean isExist = isFileExist(listDir(remoteDir), FilenameUtils.getName(localDirectory));
        // Remote paths take "/" on every platform: remoteDir "/up" and folder "docs" give
        // "/up/docs/".
        String separator = "/";
        if (remoteDir.endsWith(separator)) {
            remoteDir = remoteDir + src.getName() + separator;
        } else {
            remoteDir = remoteDir + separator + src.getName() + separator;
        }
        getInfo().setInfo(FilenameUtils.getName(localDirectory));
        if (!isExist) { // 服务器不存在此目录则创建

                getFtpClient().makeDirectory(remoteDir);
                // A new remote folder counts as one done unit.
                addDoneCount();

        } else { // 服务器存在此目录
            // snf decides by the local path; cancel and skip both leave this folder unwalked, and
            // any other option keeps the remote folder and counts it done.
            snf.resolveDir(localDirectory);
            if (snf.getLastDirResult() != null && snf.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
                return;
            }
            if (snf.getLastDirResult().getOption() == ConfirmResult.Options.SKIP) {
                return;
            }
            addDoneCount();
        }
        File[] allFile = src.listFiles();
        assert allFile != null;
        // The target folder is listed once, after any creation, for the clash test of its direct
        // files.
        FTPFile[] fs = listDir(remoteDir);
        for (File file : allFile) {
            if (!file.isDirectory()) {
                if (isRecStop) return;
                boolean fileExist = isFileExist(fs, file.getName());
                if (fileExist) {
                    snf.putFile(file.getAbsolutePath(), remoteDir);
                } else {
                    processFile(file, remoteDir);
                }
            } else {
                if (isRecStop) return;
                if (file.isDirectory()) {
                    // Subfolders are walked in listing order, interleaved with the files.
                    processDir(file.getPath(), remoteDir);
                }
            }
        }
    }


    /**
     * 文件传送
     */
    private void processFile(File localFile, String remoteDir) {
        // Only records the pair; nothing is sent until all clashes are resolved.
        files.put(localFile.getAbsolutePath(), remoteDir);
    }




    private static String getProName(List<File> list, String remoteDir) {
        List<String> names = new ArrayList<>();
        list.forEach(f -> names.add(f.getName()));
        // The language pattern is filled with the comma-joined names and the remote folder.
        return String.format(ProgressUtil.getLang("ftpUploadTo"), String.join(",", names), remoteDir);
    }

}
