/*
 * Copies entries on an SFTP server into a folder on the same server, using the first entry's SSH
 * connection for every item. The file thread queues an SftpCopyThread per entry and asks about
 * existing target folders straight away. Files whose target already exists are recorded in snf,
 * then prompted for and queued after the loop. The count thread sizes the entries but reports the
 * number of selected entries as the item total.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.file_client.fileProgress.ConfirmResult;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.SftpCopyThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountSftpThread;
import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.swingui.view.tab_files.utils.SftpFileUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * SFTP 服务器文件复制
 *
 */
class SftpFileCopy extends Progress {
    private final List<BaseFile> bs;
    /**
     * Target folder path on the server.
     */
    private final String dir;
    private final JschExecTool sshTool;

    public SftpFileCopy(List<BaseFile> bs, String newDir) {
        super(getProName(bs, newDir));
        this.bs = bs;
        this.dir = newDir;
        sshTool = ((SFtpFile) bs.get(0).getIfile()).getTool();

    }

    @Override
    public ProgressType getProType() {
        return ProgressType.sftp_copy;
    }

    @Override
    protected void initFileThread() {
        fileThread = new Thread(() -> {
            try {
                for (BaseFile f : bs) {
                    String newPath = SftpFileUtil.getPath(dir, f.getName());
                    // Pasting into the entry's own folder or onto a free name needs no prompt, so
                    // control falls through to the copy below.
                    if (Objects.equals(SftpFileUtil.getParentPath(f.getAbsolutePath()), dir) || !sshTool.fileExist(SftpFileUtil.getFormatePath(newPath))) {// 粘贴在本文件夹或目标不存在
                        //直接复制
                    } else if (f.isDir()) {
                        // CANCEL ends the walk, including the deferred file prompts; SKIP drops
                        // only this folder; any other answer copies into the existing folder.
                        snf.resolveDir(f.getAbsolutePath());
                        if (snf.getLastDirResult() != null && snf.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
                            return;
                        }
                        if (snf.getLastDirResult().getOption() == ConfirmResult.Options.SKIP) {
                            continue;
                        }
                    } else {
                        // Clashing files are deferred, so they are asked about after all the
                        // others were queued.
                        snf.putFile(f.getAbsolutePath(), dir);
                        continue;
                    }
                    SftpCopyThread copy = new SftpCopyThread(sshTool, f.getAbsolutePath(), dir);
                    putThread(copy);
                }
                LinkedHashMap<String, String> maps = snf.getfMaps();
                for (Map.Entry<String, String> entry : maps.entrySet()) {
                    // Each deferred file is asked about in insertion order; any answer other than
                    // CANCEL or SKIP queues the copy, with no separate delete of the old file.
                    snf.resolveFile(entry.getKey());
                    if (snf.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL) {
                        return;
                    }
                    if (snf.getLastFileResult().getOption() == ConfirmResult.Options.SKIP) {
                        continue;
                    }
                    SftpCopyThread copy = new SftpCopyThread(sshTool, entry.getKey(), entry.getValue());
                    putThread(copy);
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
                SftpFileCopy.this.setCountDone();
            }
            @Override
            public int getCount() {
                return SftpFileCopy.this.bs.size();
            }


        };
    }

    /**
     * Task title from the comma-joined entry names and the target path through the sftpCopyTo
     * pattern.
     */
    private static String getProName(List<BaseFile> bs, String newDir) {
        List<String> names = new ArrayList<>();
        bs.forEach(f -> names.add(f.getName()));
        return String.format(ProgressUtil.getLang("sftpCopyTo"), String.join(",", names), newDir);
    }
}
