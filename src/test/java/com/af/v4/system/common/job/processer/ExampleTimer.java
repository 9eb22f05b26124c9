/*
 * Example paging job: queryBatchData slices the items array from the parameters into pages of
 * pageSize, and handle reads each element's amount, throwing when it is missing; main runs process
 * through a Spring context.
 */
package com.af.v4.system.common.job.processer;

import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.logic.service.LogicService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

import tech.powerjob.worker.core.processor.TaskContext;

/**
 * 示例定时任务：每页取参数 items 中的 pageSize 条数据，读取每条数据的 amount。
 * main 方法代替 PowerJob 的 worker 调用本任务。
 */
@Component
public class ExampleTimer extends GlazeBatchPagingTimer {

    public ExampleTimer(LogResolveService logResolveService, LogicService logicService) {
        super(logResolveService, logicService);
    }

    @Override
    public Object handle(JSONObject jobParams, JSONObject data) {
        return data.getInt("amount");
    }

    @Override
    public JSONArray queryBatchData(JSONObject jobParams, int pageNum) {
        JSONArray items = jobParams.getJSONArray("items");
        int pageSize = jobParams.getInt("pageSize");
        JSONArray page = new JSONArray();
        // Page n covers indexes (n-1)*pageSize up to n*pageSize, capped at the array length; with
        // 5 items and pageSize 2, page 3 holds only index 4 and page 4 is empty.
        for (int i = (pageNum - 1) * pageSize; i < Math.min(pageNum * pageSize, items.length()); i++) {
            page.put(items.get(i));
        }
        return page;
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                ExampleTimer.class, LogResolveService.class, LogicService.class)) {
            TaskContext taskContext = new TaskContext();
            // Without an argument the params are null, which process turns into an empty object,
            // so the items lookup throws.
            taskContext.setJobParams(args.length > 0 ? args[0] : null);
            System.out.println(context.getBean(ExampleTimer.class).process(taskContext));
        }
    }
}
