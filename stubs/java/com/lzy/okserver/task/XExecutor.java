// Stand-in for OkServer's task executor (com.lzy.okserver.task): only its all-tasks-ended listener type.
package com.lzy.okserver.task;

public class XExecutor {
    public interface OnAllTaskEndListener {
        void onAllTaskEnd();
    }
}
