/*
 * Copies local files and folders into a target folder as one progress job. The file thread rejects
 * any source that is the target or one of its ancestors, renames items copied into their own
 * parent with TabFileUtil.genFileName, and walks folders recursively. Files without a clash get an
 * empty target created and a LocalCopyThread queued. Clashing files are stored in snf and resolved
 * afterwards in order: cancel stops, skip drops, and replace deletes the existing file before
 * queueing. A CountLocalThread counts the sources.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.file_client.fileProgress.ConfirmResult;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.IProThread;
import com.hh.frame.file_client.fileProgress.progress.thread.LocalCopyThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountLocalThread;
import com.hh.frame.swingui.view.tab_files.utils.TabFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

class LocalFileCopy extends Progress {
    private final List<File> list;
    private final File       dir;


    public LocalFileCopy(List<File> list, File dir) {
        super(getProName(list, dir));
        this.list = list;
        this.dir = dir;
    }


    // 文件处理 newName 为空不改名
    protected void processFile(File file, File destDir, String newName) throws IOException {
        if (isRecStop) return;
        File f;
        if (StringUtils.isBlank(newName)) {
            f = new File(destDir, file.getName());
        } else {
            f = new File(destDir, newName);
        }
        // The empty target is made before the copy is queued, so the name is taken at once and
        // later existence checks in this job see it.
        f.createNewFile();
        IProThread t = new LocalCopyThread(file, f);
        putThread(t);
    }


    // 文件夹处理
    protected void processDir(File dir, File destDir, String newName) throws IOException {
        File newDir;
        if (StringUtils.isBlank(newName)) {
            newDir = new File(destDir, dir.getName());
        } else {
            newDir = new File(destDir, newName);
        }
        if (!newDir.exists()) {
            newDir.mkdirs();
            addDoneCount();
        } else {
            // An existing target folder is decided by snf, keyed by the source folder path.
            snf.resolveDir(dir.getAbsolutePath());
            if (snf.getLastDirResult() != null && snf.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
                return;
            }
            if (snf.getLastDirResult().getOption() == ConfirmResult.Options.REPLACE) {
                // Replace deletes the whole target folder with its content, then recreates it
                // empty.
                FileUtils.forceDelete(newDir);
                newDir.mkdirs();
                addDoneCount();
            } else if (snf.getLastDirResult().getOption() == ConfirmResult.Options.SKIP) {
                return;
            }
        }
        File[] files = dir.listFiles();
        // An empty or unreadable source leaves just the created folder.
        if (files == null || files.length <= 0) return;
        for (File f : files) {
            if (isRecStop) return;
            if (f.isDirectory()) {
                // Nested items keep their names; renaming applies only at the top level.
                processDir(f, newDir, null);
            } else {
                File newFile = new File(newDir, f.getName());
                if (newFile.exists()) {// 目标包含文件
                    snf.putFile(f.getAbsolutePath(), newDir.getAbsolutePath());
                } else {
                    processFile(f, newDir, null);
                }
            }
        }
    }


    @Override
    protected void initFileThread() {
        fileThread = new Thread(() -> {
            try {
                for (File f : list) {
                    if (isRecStop) return;
                    // The target is passed first: the check is true when the source equals the
                    // target or is one of its ancestors, e.g. source "/a" and target "/a/b", which
                    // would copy a folder into itself without end.
                    if (isParentPathContain(dir.getAbsolutePath(), f.getAbsolutePath())) {
                        throw new Exception(ProgressUtil.getLang("copyFiled") + f.getAbsolutePath());
                    }
                    String newName = null;
                    // Copying into the item's own folder would hit itself, so a fresh name is
                    // generated.
                    if (f.getParent().equals(dir.getAbsolutePath())) {
                        newName = TabFileUtil.genFileName(f.getName(), f.isDirectory(), dir);
                    }
                    if (f.isDirectory()) {
                        processDir(f, dir, newName);
                    } else {
                        // The clash test uses the generated name when there is one.
                        File newFile = new File(dir, newName == null ? f.getName() : newName);
                        if (newFile.exists()) {
                            snf.putFile(f.getAbsolutePath(), dir.getAbsolutePath());
                        } else {
                            processFile(f, dir, newName);
                        }
                    }
                }

                LinkedHashMap<String, String> maps = snf.getfMaps();
                for (Map.Entry<String, String> entry : maps.entrySet()) {
                    snf.resolveFile(entry.getKey());
                    if (snf.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL) {
                        return;
                    }else if (snf.getLastFileResult().getOption() == ConfirmResult.Options.SKIP) {
                        continue;
                    }else if (snf.getLastFileResult().getOption() == ConfirmResult.Options.REPLACE) {
                        // Replace removes the existing target file so processFile can create it
                        // anew.
                        File f = new File(entry.getValue(), FilenameUtils.getName(entry.getKey()));
                        if (f.exists()) FileUtils.forceDelete(f);
                    }
                    processFile(new File(entry.getKey()), new File(entry.getValue()), null);
                }

            } catch (Exception e) {
                addError(e);
            }
        });
    }


    @Override
    protected void initCountThread() {
        countThread = new CountLocalThread(list) {
            @Override
            protected void done() {
                LocalFileCopy.this.setCountDone();
            }
        };
    }


    /**
     * 是否父路径
     */
    private boolean isParentPathContain(String path1, String parent) {
        // Walks up from path1, comparing each level's absolute path with parent: "/a/b/c" and "/a"
        // compare "/a/b/c", then "/a/b", then "/a" and return true; the walk stops before the
        // root, which only the equals test above covers.
        File path = new File(path1);
        if (path1.equals(parent)) return true;
        while (path.getParent() != null) {
            if (path.getAbsolutePath().equals(parent)) {
                return true;
            }
            path = path.getParentFile();
        }
        return false;
    }


    @Override
    public ProgressType getProType() {
        return ProgressType.local_copy;
    }


    private static String getProName(List<File> list, File dir) {
        List<String> names = new ArrayList<>();
        list.forEach(f -> names.add(f.getName()));
        // The language pattern is filled with the comma-joined names and the absolute target path.
        return String.format(ProgressUtil.getLang("localCopyTo"), String.join(",", names), dir.getAbsolutePath());
    }
}
