/*
 * Bridges a PowerJob basic processor to JSON-driven jobs: process reads the raw parameter string
 * from the task context, parses it and passes the object to the subclass's exec, returning its
 * result unchanged.
 */
package com.af.v4.system.common.job.processer;

import com.af.v4.system.common.log.service.LogResolveService;

import org.json.JSONObject;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;

/**
 * 定时任务基类，由 PowerJob 的 worker 调用，将任务参数解析为 JSONObject 后交给 exec 执行
 */
public abstract class GlazeBasicTimer implements BasicProcessor {
    protected final LogResolveService logResolveService;

    public GlazeBasicTimer(LogResolveService logResolveService) {
        this.logResolveService = logResolveService;
    }

    @Override
    public ProcessResult process(TaskContext context) throws Exception {
        String jobParams = context.getJobParams();
        // Null or blank params become an empty object, so exec never gets null; non-JSON text
        // throws from process before exec runs.
        return exec(jobParams == null || jobParams.isBlank() ? new JSONObject() : new JSONObject(jobParams));
    }

    /**
     * 执行定时任务
     *
     * @param jobParams 定时任务的参数，无参数时为空对象
     * @return 执行结果
     */
    public abstract ProcessResult exec(JSONObject jobParams) throws InterruptedException;
}
