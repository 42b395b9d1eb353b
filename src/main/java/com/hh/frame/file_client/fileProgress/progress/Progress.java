/*
 * Runs a file job on four threads that share this object's state. process() starts the count
 * thread that sizes the sources and the subclass's file thread that submits IProThread workers to
 * a fixed-size pool via putThread. It also starts a refresh thread that moves finished workers
 * from the threads map into blockingQueue, and a process thread that drains that queue into totals
 * and publishes a ProgressInfo snapshot about every 100 ms. The job ends when the file thread has
 * exited and no worker is left, when quit() is called, or once an error is logged. snf carries the
 * same-name prompts across the subclass's calls.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.OtherUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.fileProgress.IFileConfirm;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.ProgressInfo;
import com.hh.frame.file_client.fileProgress.SameNameConfirm;
import com.hh.frame.file_client.fileProgress.progress.thread.IProThread;
import com.hh.frame.file_client.fileProgress.progress.thread.count.CountThread;
import com.hh.frame.swingui.view.tab_files.utils.TabFileUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

abstract class Progress implements IProgress {

    /**
     * PREPARE until process(), RUNNING while active, and DONE after the process thread exits or
     * quit() runs.
     */
    private JobStatus status;
    /**
     * Stop flag set by quit() and checked by every loop and before each submission.
     */
    protected boolean isRecStop;
    /**
     * Sum of the done sizes of workers already taken from blockingQueue.
     */
    private long currentSize;
    /**
     * Highest done size reported so far, including running workers, so the shown value never goes
     * backwards.
     */
    private long tempSize;
    private Thread processThread;
    private Thread refreshQueueThread;
    private final ProgressInfo infoBean;
    private ThreadPoolExecutor es;
    private volatile int doneCount;
    private String curInfo;
    private final LogBean bean;
    /**
     * Finished workers handed from the refresh thread to the process thread.
     */
    private final LinkedBlockingQueue<IProThread> blockingQueue = new LinkedBlockingQueue<>();
    /**
     * Submitted workers keyed by their id as a string, removed once they report DONE.
     */
    private final ConcurrentHashMap<String, IProThread> threads = new ConcurrentHashMap<>();
    /**
     * 处理真正文件
     */
    protected Thread fileThread;
    /**
     * 计算源文件大小
     */
    protected CountThread countThread;
    /**
     * Same-name clash handler shared by one job's folder and file prompts.
     */
    protected SameNameConfirm snf;

    Progress(String taskName) {
        status = JobStatus.PREPARE;
        isRecStop = false;
        bean = new LogBean();
        infoBean = new ProgressInfo();
        infoBean.setTaskName(taskName);
        infoBean.setWithDetail(true);
        infoBean.setPreparing(true);
        snf = new SameNameConfirm();
    }

    /**
     * 初始化文件处理任务
     */
    protected abstract void initFileThread();

    /**
     * 初始化文件计算任务
     */
    protected abstract void initCountThread();


    @Override
    public void process() {
        status = JobStatus.RUNNING;
        infoBean.setStartTime(System.currentTimeMillis());
        bean.addInfo("running...");
        currentSize = 0;
        doneCount = 0;
        tempSize = 0;
        blockingQueue.clear();
        threads.clear();
        processThread = null;
        isRecStop = false;
        try {
            initCountThread();
            countThread.start();
            // Core and maximum size are both the per-type thread count and the queue is unbounded,
            // so extra tasks wait in the queue and AbortPolicy only rejects after shutdown.
            es = new ThreadPoolExecutor(TabFileUtil.getThreadCount(getProType()), TabFileUtil.getThreadCount(getProType()), 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ThreadPoolExecutor.AbortPolicy());
            // The file thread must exist before the process and refresh threads start, since both
            // loop on fileThread.isAlive().
            initFileThread();
            initProcessThread();
            initRefreshQueueThread();
            fileThread.start();
            processThread.start();
            refreshQueueThread.start();
        } catch (Exception e) {
            bean.addErr(e);
        }
    }

    /**
     * Stops the job: flags the stop, shuts the pool so no new task is accepted, asks each
     * unfinished worker to stop and clears the map, which ends the refresh and process loops.
     */
    @Override
    public void quit() {
        isRecStop = true;
        bean.addInfo(ProgressUtil.getLang("receivedStopOrder"));
        stopThreads();
    }

    @Override
    public LogBean getLogBean() {
        return bean;
    }

    private void initRefreshQueueThread() {
        refreshQueueThread = new Thread(() -> {
            try {
                // Runs while the file thread may still submit or workers remain. A worker that
                // finished with an error is rethrown after being queued; that logs the error and
                // ends this thread, and the process thread then stops on the logged message.
                while ((fileThread.isAlive() || !threads.isEmpty()) && !isRecStop) {
                    Iterator<Map.Entry<String, IProThread>> iterator = threads.entrySet().iterator();
                    while (iterator.hasNext() && !isRecStop) {
                        Map.Entry<String, IProThread> entry = iterator.next();
                        IProThread ct = entry.getValue();
                        if (ct.getStatus() == JobStatus.DONE) {
                            blockingQueue.put(ct);
                            iterator.remove();
                            if (ct.getError() != null) {
                                throw ct.getError();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                bean.addErr(e);
            }

        });
    }

    /**
     * Logs e only when no error is logged yet, so the first failure is the one kept.
     */
    protected void addError(Exception e) {
        if (StringUtils.isBlank(bean.getLastErrMsg())) {
            bean.addErr(e);
        }
    }

    /**
     * Does nothing after a stop. A pool that was already shut down throws
     * RejectedExecutionException here, which the file thread logs through addError.
     */
    protected void putThread(IProThread t) {
        if (isRecStop) {
            return;
        }
        es.execute(t);
        threads.put(String.valueOf(t.getId()), t);
    }

    /**
     * True while some submitted task has not completed; both counts come from ThreadPoolExecutor
     * and may be approximate while tasks change state.
     */
    protected boolean isThreadsPoolRunning() {
        return es.getTaskCount() != es.getCompletedTaskCount();
    }

    /**
     * Called from the file thread and the reporter thread, so it is synchronized.
     */
    protected synchronized void addDoneCount() {
        doneCount++;
    }

    protected void setCountDone() {
        infoBean.setPreparing(false);
    }



    private void initProcessThread() {
        processThread = new Thread(() -> {
            while (fileThread.isAlive() || !threads.isEmpty() || !blockingQueue.isEmpty()) {
                if (isRecStop) {
                    if (countThread != null && countThread.isAlive()) {
                        countThread.stopCount();
                    }
                    break;
                }
                if (!StringUtils.isBlank(bean.getLastErrMsg())) {
                    break;
                }
                // Shows the first running worker's name and size, and adds the partial done sizes
                // of all running workers to the finished total. For example, currentSize 300 plus
                // running 50 and 20 gives 370, which is kept only if it is above the previous
                // tempSize.
                List<IProThread> st = threads.values().stream().filter(r -> r.getStatus() == JobStatus.RUNNING).collect(Collectors.toList());
                if (!st.isEmpty()) {
                    curInfo = st.get(0).getSrcFileName() + "  " + OtherUtil.formatFileSize(st.get(0).getSrcSize());
                    long templen = currentSize + st.stream().mapToLong(IProThread::getDoneSize).sum();
                    tempSize = Math.max(tempSize, templen);
                }
                // Drains every finished worker, counting each as one done item and adding its
                // size; an empty poll publishes the totals and pauses 100 ms before the next pass.
                while (true) {
                    IProThread thread = blockingQueue.poll();
                    if (isRecStop || thread == null) {
                        infoBean.setTotalSize(Math.max(Math.max(tempSize, currentSize), countThread.getSize()));
                        infoBean.setDoneCount(doneCount);
                        // Taking the max keeps the total at least the done count, so the
                        // done-to-total ratio stays at most 1.
                        infoBean.setTotalCount(Math.max(countThread.getCount(), doneCount));
                        infoBean.setDoneSize(Math.max(tempSize, currentSize));
                        infoBean.setProgress(getProgress());
                        infoBean.setInfo(curInfo);
                        bean.addInfo(infoBean.toString());
                        SleepUtil.sleep100();
                        break;
                    }
                    addDoneCount();
                    currentSize += thread.getDoneSize();
                }
            }
            // Shuts the pool once the loop ends, whether it ended normally, on a stop or on an
            // error.
            if (!es.isShutdown()) {
                es.shutdown();
            }
            status = JobStatus.DONE;
        });
    }

    private void stopThreads() {
        if (!es.isShutdown()) {
            es.shutdown();
        }
        List<IProThread> st = threads.values().stream().filter(r -> r.getStatus() != JobStatus.DONE).collect(Collectors.toList());
        for (IProThread ct : st) {
            ct.stopProThread();
        }
        threads.clear();
        status = JobStatus.DONE;
    }

    @Override
    public ProgressInfo getInfo() {
        return infoBean;
    }

    @Override
    public JobStatus getStatus() {
        return status;

    }

    /**
     * Percentage from the published info. With no known size it is done items over total items;
     * otherwise bytes weigh 80 and items 20, so 500 of 1000 bytes and 2 of 4 items give 40 + 10 =
     * 50. When both counts are 0 the division yields NaN and the int cast gives 0.
     */
    private int getProgress() {
        double size;
        if (infoBean.getTotalSize() == 0) {
            size = (double) infoBean.getDoneCount() / infoBean.getTotalCount() * 100;
        } else {
            size = (double) infoBean.getDoneSize() / infoBean.getTotalSize() * 80 + (double) infoBean.getDoneCount() / infoBean.getTotalCount() * 20;
        }
        return (int) size;
    }

    @Override
    public void setIFileConfirm(IFileConfirm confirm) {
        snf.setConfirm(confirm);
    }
}
