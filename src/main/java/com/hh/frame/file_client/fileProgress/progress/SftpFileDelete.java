/*
 * Deletes entries on an SFTP server as a progress job, queuing one SftpDeleteThread per selected
 * entry on the first entry's SSH connection. The count thread sizes the entries, and the base
 * class tracks the workers and reports progress.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.SftpDeleteThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountSftpThread;
import com.hh.frame.ssh.jsch.JschExecTool;

import java.util.ArrayList;
import java.util.List;

/**
 * SFTP 删除
 *
 */
class SftpFileDelete extends Progress {
    private final List<BaseFile> bs;
    private final JschExecTool sshTool;

    public SftpFileDelete(List<BaseFile> bs) {
        super(getProName(bs));
        this.bs = bs;
        // bs must be non-empty; every entry is deleted through this connection.
        sshTool = ((SFtpFile) bs.get(0).getIfile()).getTool();
    }

    @Override
    public ProgressType getProType() {
        return ProgressType.sftp_delete;
    }

    @Override
    protected void initFileThread() {
        fileThread = new Thread(() -> {
            try {
                for (BaseFile f : bs) {
                    SftpDeleteThread deleteThread = new SftpDeleteThread(sshTool, f.getAbsolutePath());
                    putThread(deleteThread);
                }
            } catch (Exception e) {
                addError(e);
            }
        });
    }

    @Override
    protected void initCountThread() {
        countThread = new CountSftpThread(bs) {
            @Override
            protected void done() {
                SftpFileDelete.this.setCountDone();
            }

        };
    }

    /**
     * The title is "SFTP ", followed by the localized delete word and the comma-joined names.
     */
    private static String getProName(List<BaseFile> bs) {
        List<String> names = new ArrayList<>();
        bs.forEach(f -> names.add(f.getName()));
        return "SFTP " + ProgressUtil.getLang("delete") + String.join(",", names);
    }
}
