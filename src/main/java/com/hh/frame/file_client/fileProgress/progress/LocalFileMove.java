/*
 * Moves local files and folders into a target folder as a progress job. The file thread walks each
 * selected item. Folders are recreated at the target and walked recursively. Files whose target
 * name is free get a LocalMoveThread worker through putThread. Files whose target name already
 * exists are recorded in the shared SameNameConfirm and resolved after the walk. Meanwhile the
 * count thread sizes the sources, and the base class reports progress from the finished workers.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.fileProgress.ConfirmResult;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.IProThread;
import com.hh.frame.file_client.fileProgress.progress.thread.LocalMoveThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountLocalThread;
import com.hh.frame.swingui.view.tab_files.utils.TabFileUtil;
import com.hh.frame.swingui.view.util.ClipboardUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 本地文件移动/粘贴
 *
 */
class LocalFileMove extends Progress {
    /**
     * Selected sources, read by both the file thread and the count thread.
     */
    private final List<File> list;
    /**
     * Target folder that every top-level source is moved into.
     */
    private final File dir;

    public LocalFileMove(List<File> list, File dir) {
        super(getProName(list, dir));
        this.list = list;
        this.dir = dir;
    }

    /**
     * Queues one move worker for file into destDir, and queues nothing once a stop was received.
     * Callers check for a name clash first, so the target is expected to be free or already
     * cleared.
     */
    private void processFile(File file, File destDir) throws IOException {
        if (isRecStop) {
            return;
        }
        IProThread t = new LocalMoveThread(file, destDir);
        putThread(t);
    }

    /**
     * Recreates dir under destDir and walks its contents, queuing files and recursing into
     * subfolders. When the target folder already exists, the user is asked once through
     * resolveDir. CANCEL and SKIP leave this folder unvisited, REPLACE deletes the existing target
     * tree and starts it empty, and any other answer merges into it.
     */
    private void processDir(File dir, File destDir) throws IOException {
        File newDir = new File(destDir, dir.getName());
        // Moving a folder into the folder it already lives in would map it onto itself, so a
        // generated name is used instead; moving /a/x into /a gives a new sibling name from
        // genFileName rather than /a/x.
        if (dir.getCanonicalPath().equals(newDir.getCanonicalPath())) {
            newDir = new File(destDir, TabFileUtil.genFileName(dir.getName(), true, destDir));
        }
        if (!newDir.exists()) {
            newDir.mkdirs();
            // A newly created folder counts as one finished item in the progress totals.
            addDoneCount();
        } else {
            snf.resolveDir(dir.getAbsolutePath());
            if (snf.getLastDirResult() != null && snf.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
                return;
            }
            if (snf.getLastDirResult().getOption() == ConfirmResult.Options.REPLACE) {
                FileUtils.forceDelete(newDir);
                newDir.mkdirs();
            } else if (snf.getLastDirResult().getOption() == ConfirmResult.Options.SKIP) {
                return;
            }
        }
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File f : files) {
            if (isRecStop) {
                return;
            }
            if (f.isDirectory()) {
                processDir(f, newDir);
            } else {
                File newFile = new File(newDir, f.getName());
                // Clashing files are not asked about here; they are kept in snf's map and prompted
                // for in order after the whole walk.
                if (newFile.exists()) {
                    snf.putFile(f.getAbsolutePath(), newDir.getAbsolutePath());
                } else {
                    processFile(f, newDir);
                }
            }
        }
    }

    @Override
    protected void initFileThread() {
        // Steps run in order: queue non-clashing items, resolve the recorded name clashes one by
        // one, wait for the pool, then delete the emptied source folders. A CANCEL, a stop or an
        // exception returns before the deletion step, so the sources are kept.
        fileThread = new Thread(() -> {
            try {
                for (File f : list) {
                    if (isRecStop) {
                        return;
                    }
                    // Refuses to move a folder into itself or into its own subfolder: target
                    // /a/b/c with source /a/b throws, and the exception ends the walk through
                    // addError.
                    if (isParentPathContain(dir.getAbsolutePath(), f.getAbsolutePath())) {
                        throw new Exception(ProgressUtil.getLang("copyFiled") + f.getAbsolutePath());
                    }
                    if (f.isDirectory()) {
                        processDir(f, dir);
                    } else {
                        File newFile = new File(dir, f.getName());
                        if (newFile.exists()) {
                            snf.putFile(f.getAbsolutePath(), dir.getAbsolutePath());
                        } else {
                            processFile(f, dir);
                        }
                    }
                }
                LinkedHashMap<String, String> maps = snf.getfMaps();
                for (Map.Entry<String, String> entry : maps.entrySet()) {
                    snf.resolveFile(entry.getKey());
                    if (snf.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL) {
                        return;
                    }
                    if (snf.getLastFileResult().getOption() == ConfirmResult.Options.SKIP) {
                        continue;
                    }
                    if (snf.getLastFileResult().getOption() == ConfirmResult.Options.REPLACE) {
                        File f = new File(entry.getValue(), FilenameUtils.getName(entry.getKey()));
                        if (f.exists()) {
                            FileUtils.forceDelete(f);
                        }
                    }
                    // Runs for REPLACE after the old target was removed, and for any other answer
                    // that is not SKIP.
                    processFile(new File(entry.getKey()), new File(entry.getValue()));
                }
                // A folder answered CANCEL has dropped the queued files, so the sources are kept.
                if (snf.getLastDirResult() != null && snf.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
                    return;
                }
                // Waits for every move worker.
                while (isThreadsPoolRunning()) {
                    SleepUtil.sleep100();
                }
                if (isRecStop) {
                    return;
                }
                // Workers move the files; once all have finished, the source folders they emptied
                // are removed. A file still there was skipped or not moved, and stays with its
                // folders.
                for (File f : list) {
                    if (f.isDirectory()) {
                        deleteEmptyDirs(f);
                    }
                }
                ClipboardUtil.clear();
            } catch (Exception e) {
                addError(e);
            }
        });
    }

    /**
     * Deletes dir and the folders under it from the bottom up, leaving each one that still holds a
     * file.
     */
    private void deleteEmptyDirs(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteEmptyDirs(f);
                }
            }
        }
        // File.delete fails on a folder that still has entries, and the result is ignored, so such
        // a folder simply stays.
        dir.delete();
    }

    @Override
    protected void initCountThread() {
        // Counts the sizes and items of the sources; done() ends the preparing state shown in the
        // progress info.
        countThread = new CountLocalThread(list) {
            @Override
            protected void done() {
                LocalFileMove.this.setCountDone();
            }

        };
    }

    /**
     * Returns true when parent equals path1 or is one of its ancestors, walking up from path1 one
     * getParentFile step at a time. The walk stops before the filesystem root, which only the
     * first equality check can match. With path1 /a/b/c it compares /a/b/c, /a/b and /a.
     */
    private boolean isParentPathContain(String path1, String parent) {
        File path = new File(path1);
        if (path1.equals(parent)) {
            return true;
        }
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
        return ProgressType.local_move;
    }

    /**
     * Builds the task title from the comma-joined source names and the target path through the
     * localized localCopyTo pattern.
     */
    private static String getProName(List<File> list, File dir) {
        List<String> names = new ArrayList<>();
        list.forEach(f -> names.add(f.getName()));
        return String.format(ProgressUtil.getLang("localCopyTo"), String.join(",", names), dir.getAbsolutePath());
    }
}
