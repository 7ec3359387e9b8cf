/*
 * Runs Docker container lifecycle operations (start, stop, reboot, pause, resume) on a cached
 * thread pool whose threads are named "DockerExecutor". Each public method submits the matching
 * DockerHelper call as a task. It then returns at once with the helper's response built for
 * success (true) and the container id, without waiting for the task. close shuts the pool down.
 */
package com.torrerio.imanager.impl;

import com.torrerio.common.base.NamedThreadFactory;
import com.torrerio.icloud.commontypes.VirtualTaskInfo;
import com.torrerio.icloud.commontypes.VirtualizationResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DockerExecutor {

    /**
     * A cached pool: it creates threads as needed and reuses idle ones. It is set by the
     * constructor and can be swapped through the package-private setter.
     */
    private ExecutorService executor;

    public DockerExecutor() {
        setExecutor(Executors.newCachedThreadPool(new NamedThreadFactory("DockerExecutor")));
    }

    void setExecutor(ExecutorService value) {
        this.executor = value;
    }

    public VirtualizationResponse<VirtualTaskInfo> startVM(DockerHelper dockerHelper, String containerId) {
        execute(new Runnable() {
            @Override
            public void run() {
                dockerHelper.startVM(containerId);
            }
        });
        // The response is built right after submission, so it cannot reflect whether the start has
        // finished or succeeded.
        return dockerHelper.getVirtulizationResponse(true, containerId);
    }


    public VirtualizationResponse<VirtualTaskInfo> stopVM(DockerHelper dockerHelper, String containerId) {
        execute(new Runnable() {
            @Override
            public void run() {
                dockerHelper.stopVM(containerId);
            }
        });
        return dockerHelper.getVirtulizationResponse(true, containerId);
    }

    public VirtualizationResponse<VirtualTaskInfo> rebootVM(DockerHelper dockerHelper, String containerId) {
        execute(new Runnable() {
            @Override
            public void run() {
                dockerHelper.rebootVM(containerId);
            }
        });
        return dockerHelper.getVirtulizationResponse(true, containerId);
    }

    public VirtualizationResponse<VirtualTaskInfo> pauseVM(DockerHelper dockerHelper, final String containerId) {
        execute(new Runnable() {
            @Override
            public void run() {
                dockerHelper.pauseVM(containerId);
            }
        });
        return dockerHelper.getVirtulizationResponse(true, containerId);
    }

    public VirtualizationResponse<VirtualTaskInfo> resumeVM(DockerHelper dockerHelper, final String containerId) {

        execute(new Runnable() {
            @Override
            public void run() {
                dockerHelper.resumeVM(containerId);
            }
        });
        return dockerHelper.getVirtulizationResponse(true, containerId);
    }

    private void execute(Runnable runnable) {
        // After close(), the pool rejects new tasks, so a later lifecycle call throws
        // RejectedExecutionException under the pool's default rejection policy.
        executor.execute(runnable);
    }

    public void close() {
        // shutdown lets tasks already submitted finish but accepts no new ones; it does not wait
        // for them.
        executor.shutdown();
    }
}
