/*
 * Runs ExampleTimer through process and checks the totals in the result message, failure without
 * parameters, and interrupt handling during a timed wait.
 */
package com.af.v4.system.common.job.processer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.logic.service.LogicService;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;

class ExampleTimerTest {
    private final ExampleTimer timer = new ExampleTimer(new LogResolveService(), new LogicService());

    @Test
    void pagesUntilEmptyAndCountsEveryItem() throws Exception {
        TaskContext context = new TaskContext();
        // Pages of 2 give [1,2], [{},4], [5] and then an empty page; the {} element has no amount,
        // so 4 succeed and 1 fails.
        context.setJobParams("{\"pageSize\":2,\"items\":[{\"amount\":1},{\"amount\":2},{},{\"amount\":4},{\"amount\":5}]}");
        ProcessResult result = timer.process(context);
        assertTrue(result.isSuccess());
        JSONObject totals = new JSONObject(result.getMsg());
        assertEquals(5, totals.getInt("totalItems"));
        assertEquals(4, totals.getInt("successCount"));
        assertEquals(1, totals.getInt("failureCount"));
    }

    @Test
    void tenFailedQueriesInARowFailTheJob() throws Exception {
        // With no params, queryBatchData throws on every call for lack of items, and the job must
        // report failure rather than throw.
        assertFalse(timer.process(new TaskContext()).isSuccess());
    }

    @Test
    void interruptDuringRetryWaitIsRethrownAndKept() {
        Thread runner = Thread.currentThread();
        new Thread(() -> {
            // Spins until the main thread is in a timed wait, so the interrupt lands during that
            // wait.
            while (runner.getState() != Thread.State.TIMED_WAITING) {
                Thread.onSpinWait();
            }
            runner.interrupt();
        }).start();
        assertThrows(InterruptedException.class, () -> timer.process(new TaskContext()));
        // Thread.interrupted also clears the flag, so later tests start uninterrupted.
        assertTrue(Thread.interrupted());
    }
}
