/*
 * Applies a caller-supplied function to each element of a JSON array in parallel and reports how
 * many calls threw.
 */
package com.af.v4.system.common.plugins.concurrent;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量任务处理器，并发处理一批数据，所有数据处理完成后才返回
 */
public class LogicBatchTaskProcessor {
    private final Logger LOGGER = LoggerFactory.getLogger(LogicBatchTaskProcessor.class);

    /**
     * 并发处理每条数据，单条失败只记录日志并计为失败，不影响其他数据
     *
     * @param dataArray 待处理的数据
     * @param task      每条数据的处理逻辑
     * @return 处理结果：totalItems、successCount、failureCount
     */
    public JSONObject process(JSONArray dataArray, Function<JSONObject, Object> task) {
        // Atomic because the lambda runs on several threads.
        AtomicInteger failureCount = new AtomicInteger();
        // forEach returns only once every index is handled, so the counts below are final; an
        // empty array yields 0/0/0.
        IntStream.range(0, dataArray.length()).parallel().forEach(i -> {
            try {
                // The return value is ignored; a non-object element throws here and counts as a
                // failure.
                task.apply(dataArray.getJSONObject(i));
            } catch (Exception e) {
                LOGGER.error("第{}条数据处理失败", i + 1, e);
                failureCount.incrementAndGet();
            }
        });
        return new JSONObject()
                .put("totalItems", dataArray.length())
                .put("successCount", dataArray.length() - failureCount.get())
                .put("failureCount", failureCount.get());
    }
}
