/*
 * Runs a scheduled job that reads data one page at a time from the subclass's queryBatchData and
 * passes each page's elements to a batch processor, which calls the subclass's handle once per
 * element. Paging starts at page 1 and moves forward one page after each non-empty batch. The loop
 * stops at the first null or empty page, when the thread is interrupted, or after ten query
 * failures in a row. Each batch's counts are added to running totals, and those totals become the
 * job's result text.
 */
package com.af.v4.system.common.job.processer;

import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.plugins.concurrent.LogicBatchTaskProcessor;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tech.powerjob.worker.core.processor.ProcessResult;

/**
 * 分页批量任务处理器，支持海量数据定时任务的分页批量处理，
 * <p>
 * 本任务处理器适用于海量数据处理的定时任务，主要包括以下功能：<br>
 * 1、分页批量获取数据<br>
 * 2、对获取到的数据进行批量处理<br>
 * 3、直到所有数据处理完成才释放执行线程<p>
 */
@Component
public abstract class GlazeBatchPagingTimer extends GlazeBasicTimer {
    private final Logger LOGGER = LoggerFactory.getLogger(GlazeBatchPagingTimer.class);

    protected final LogicService logicService;

    public GlazeBatchPagingTimer(LogResolveService logResolveService, LogicService logicService) {
        super(logResolveService);
        this.logicService = logicService;
    }

    @Override
    public ProcessResult exec(JSONObject jobParams) throws InterruptedException {
        JSONObject result = new JSONObject();
        // One processor instance is created per run and reused for every page.
        LogicBatchTaskProcessor logicBatchTaskProcessor = new LogicBatchTaskProcessor();

        int pageNum = 1; // 当前批次
        int continuousFailCount = 0; // 连续失败次数计数器
        final int MAX_CONTINUOUS_FAIL = 10; // 连续失败次数上限

        int totalElements = 0;
        int successElements = 0;
        int failedElements = 0;

        while (!Thread.currentThread().isInterrupted()) { // 定时任务检查是否中断
            JSONArray dataArray;
            try {
                dataArray = queryBatchData(jobParams, pageNum);
                continuousFailCount = 0; // 执行成功则重置连续失败次数
            } catch (Exception e) {
                LOGGER.error("查询数据失败", e);
                continuousFailCount++;

                // Ten failed queries in a row end the loop, and the totals gathered so far are
                // returned as a failed result.
                if (continuousFailCount >= MAX_CONTINUOUS_FAIL) {
                    LOGGER.error("查询数据失败次数过多，任务停止");
                    break; // 失败次数过多，直接退出
                }

                try {
                    // The job waits a minute and then asks for the same page again, because
                    // pageNum does not advance after a failed query.
                    TimeUnit.SECONDS.sleep(60);
                } catch (InterruptedException ex) {
                    // The interrupt flag is set again before the exception is rethrown, so callers
                    // that check the flag still see the interruption.
                    Thread.currentThread().interrupt();
                    throw ex;
                }
                continue;
            }

            // A null or empty page means the data has run out, and this is the normal way the loop
            // ends.
            if (dataArray == null || dataArray.isEmpty()) {
                break;
            }

            LOGGER.info("======开始执行业务，第{}批次，本批次共{}条=====", pageNum, dataArray.length());
            // The batch result must hold integer totalItems, successCount and failureCount values,
            // because getInt throws if a key is missing or not numeric.
            JSONObject batchResult = logicBatchTaskProcessor.process(dataArray, element -> this.handle(jobParams, element));
            totalElements += batchResult.getInt("totalItems");
            successElements += batchResult.getInt("successCount");
            failedElements += batchResult.getInt("failureCount");
            pageNum++;

            // pageNum has already been incremented, so pageNum - 1 is the batch that just
            // finished.
            LOGGER.info("======第{}批次执行完成=====", pageNum - 1);
        }

        result.put("totalItems", totalElements);
        result.put("successCount", successElements);
        result.put("failureCount", failedElements);
        LOGGER.info("分页批量任务处理完成，结果：{}", result);
        // Success depends only on the query failure limit. For example, three failed queries
        // followed by an empty page still report success, even when failureCount is above zero,
        // and an interrupted run also reports success.
        return new ProcessResult(continuousFailCount < MAX_CONTINUOUS_FAIL, result.toString());
    }

    /**
     * 处理每条数据的业务逻辑
     *
     * @param jobParams 定时任务的参数
     * @param data      待处理的数据
     * @return 处理结果
     */
    public abstract Object handle(JSONObject jobParams, JSONObject data);

    /**
     * 获取要处理的数据列表
     *
     * @param jobParams 定时任务的参数
     * @param pageNum   当前页码
     * @return 待处理的数据列表
     */
    public abstract JSONArray queryBatchData(JSONObject jobParams, int pageNum);

}
