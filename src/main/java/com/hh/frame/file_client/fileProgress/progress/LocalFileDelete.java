/*
 * Deletes local files and folders as one progress job. The file thread queues a LocalDeleteThread
 * for each file and recurses through folders, removing empty ones at once. After the pool drains,
 * it force-deletes each top-level item still present, which removes the folder trees left behind.
 * A CountLocalThread counts the items.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.thread.IProThread;
import com.hh.frame.file_client.fileProgress.progress.thread.LocalDeleteThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountLocalThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 删除
 */
class LocalFileDelete extends Progress {
    private final List<File> list;

    public LocalFileDelete(List<File> list) {
        super(getProName(list));
        this.list = list;
    }

    /**
     * 文件删除
     */
    private void processFile(File file) {
        if (isRecStop) return;
        IProThread t = new LocalDeleteThread(file);
        putThread(t);
    }

    private void processDir(File dir) throws IOException {
        // Each folder visited counts as one done unit before its content is handled.
        addDoneCount();
        File[] files = dir.listFiles();
        // An empty or unreadable folder is removed right away; a non-empty one stays for the final
        // pass.
        if (files == null || files.length <= 0){
            FileUtils.deleteDirectory(dir);
            return;
        }
        for (File f : files) {
            if (isRecStop) return;
            if (f.isDirectory()) {
                processDir(f);
            } else {
                processFile(f);
            }
        }
    }

    @Override
    protected void initFileThread() {
        this.fileThread = new Thread(()->{
            try {
                for (File f : list) {
                    if (isRecStop) return;
                    if(f.isFile()){
                        processFile(f);
                    }else{
                        processDir(f);
                    }
                }
                // This wait polls every 100 ms. A stop then returns before the final pass, so what
                // is not deleted yet stays.
                while (isThreadsPoolRunning()) {
                    SleepUtil.sleep100();
                }
                if (isRecStop) return;
                // Folders can only go once their files are gone, so they are removed last;
                // forceDelete also takes any leftover content.
                for (File f : list) { // 文件夹最后删除
                    if(f.exists()) FileUtils.forceDelete(f);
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
                LocalFileDelete.this.setCountDone();
            }
        };
    }



    @Override
    public ProgressType getProType() {
        return ProgressType.local_delete;
    }


    private static String getProName(List<File> list) {
        List<String> names = new ArrayList<>();
        list.forEach(f -> names.add(f.getName()));
        // The selected names are joined with commas and appended to the language prefix.
        return ProgressUtil.getLang("localDelete") + String.join(",", names);
    }

}
