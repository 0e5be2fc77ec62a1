// Stand-in for OkServer's download manager (com.lzy.okserver): the saved download tasks, in memory,
// and the listeners told when no task is running any more.
package com.lzy.okserver;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.lzy.okserver.task.XExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OkDownload {
    private static OkDownload instance;
    private final Map<String, DownloadTask> taskMap = new LinkedHashMap<>();
    private final List<XExecutor.OnAllTaskEndListener> allTaskEndListeners = new ArrayList<>();

    public static synchronized OkDownload getInstance() {
        if (instance == null) {
            instance = new OkDownload();
        }
        return instance;
    }

    // The saved task with this tag, or a new one (saved by its save()).
    public static DownloadTask request(String tag, Request<File, ? extends Request> request) {
        DownloadTask task = getInstance().getTask(tag);
        if (task != null) {
            return task;
        }
        task = new DownloadTask(tag, request);
        task.register(getInstance().new TaskEndListener());
        return task;
    }

    public DownloadTask getTask(String tag) {
        return taskMap.get(tag);
    }

    public Map<String, DownloadTask> getTaskMap() {
        return taskMap;
    }

    public void addOnAllTaskEndListener(XExecutor.OnAllTaskEndListener listener) {
        allTaskEndListeners.add(listener);
    }

    public void removeOnAllTaskEndListener(XExecutor.OnAllTaskEndListener listener) {
        allTaskEndListeners.remove(listener);
    }

    /**
     * Each task's remove() here also deletes its file, which OkServer's removeAll() keeps by
     * default.
     */
    public void removeAll() {
        for (DownloadTask task : new ArrayList<>(taskMap.values())) {
            task.remove();
        }
    }

    // Registered on every task: when one ends and none is waiting or loading, tells the all-task-end listeners.
    private class TaskEndListener extends DownloadListener {
        TaskEndListener() {
            super(OkDownload.class);
        }

        /**
         * OkServer fires this when its executor's queue drains; here it is worked out from the
         * saved tasks' statuses, so an unsaved task never holds it back.
         */
        private void ended() {
            for (DownloadTask task : taskMap.values()) {
                int status = task.progress.status;
                if (status == Progress.WAITING || status == Progress.LOADING) {
                    return;
                }
            }
            for (XExecutor.OnAllTaskEndListener l : new ArrayList<>(allTaskEndListeners)) {
                l.onAllTaskEnd();
            }
        }

        @Override
        public void onStart(Progress progress) {
        }

        @Override
        public void onProgress(Progress progress) {
        }

        @Override
        public void onError(Progress progress) {
            ended();
        }

        @Override
        public void onFinish(File file, Progress progress) {
            ended();
        }

        @Override
        public void onRemove(Progress progress) {
            ended();
        }
    }
}
