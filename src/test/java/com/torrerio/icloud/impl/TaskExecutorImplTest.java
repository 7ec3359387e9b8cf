/*
 * Drives the task executor over MemoryTransactionDao, which keeps transactions in maps. The
 * transaction context, the timeline and the executor all share that one store, so each test reads
 * exactly what the executor wrote. Task classes record each step and hook they run in the static
 * calls queue, and the tests compare that record with the stored status. Static latches let a test
 * wait until a step is inside its sleep before it cancels or disposes the executor. The restart
 * test writes serialized tasks and step positions straight into the store, then builds a second
 * executor over it and resumes on a context refresh event.
 */
package com.torrerio.icloud.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrerio.icloud.api.Cancelled;
import com.torrerio.icloud.api.ConcurrentCount;
import com.torrerio.icloud.api.Except;
import com.torrerio.icloud.api.Expect;
import com.torrerio.icloud.api.Failed;
import com.torrerio.icloud.api.ProcessAllTransient;
import com.torrerio.icloud.api.Reset;
import com.torrerio.icloud.api.Step;
import com.torrerio.icloud.api.Timeline;
import com.torrerio.icloud.api.TransactionContext;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.TimelineEntry;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.icloud.commontypes.TransactionInfo;
import com.torrerio.icloud.commontypes.TransactionSetting;
import com.torrerio.icloud.commontypes.TransactionStep;
import com.torrerio.icloud.commontypes.TransactionStepSetting;
import com.torrerio.icloud.dao.TransactionDao;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The rules the task executor runs tasks by: step order, concurrent steps, what a task gets before it runs, the
 * hooks of failure and cancellation, and going on with a task after a restart.
 */
public class TaskExecutorImplTest {

    /**
     * Executor threads write this queue while the test thread reads it, so it is concurrent. It is
     * static so the static nested task classes can reach it, and setUp clears it before each test.
     */
    private static final Queue<String> calls = new ConcurrentLinkedQueue<>();

    /**
     * The single store shared by the context, the timeline and the executor.
     */
    private MemoryTransactionDao dao;
    private TransactionContextImpl context;
    private TimelineImpl timeline;
    /**
     * The restart test replaces this executor, so tearDown disposes whichever one is current.
     */
    private TaskExecutorImpl executor;

    @Before
    public void setUp() {
        calls.clear();
        // Static flags survive from one test to the next. If blocking were left on, the next
        // task's concurrent step would sleep.
        SampleTask.blocking = false;
        dao = new MemoryTransactionDao();
        context = new TransactionContextImpl();
        context.setTransactionDao(dao);
        timeline = new TimelineImpl();
        timeline.setTransactionDao(dao);
        // The executor is given these two beans through the factory. The restart test builds a
        // second factory that holds only the timeline.
        StaticListableBeanFactory beans = new StaticListableBeanFactory();
        beans.addBean("timeline", timeline);
        beans.addBean("transactionContext", context);
        executor = newExecutor(beans);
    }

    @After
    public void tearDown() {
        executor.dispose();
    }

    /**
     * All dependencies are set before start. The restart test calls this again with another
     * factory over the same dao and context.
     */
    private TaskExecutorImpl newExecutor(StaticListableBeanFactory beans) {
        TaskExecutorImpl result = new TaskExecutorImpl();
        result.setTransactionDao(dao);
        result.setTransactionContext(context);
        result.setBeanFactory(beans);
        result.start();
        return result;
    }

    /**
     * setting(1, 3, 1) gives three transaction steps with one, three and one tasks, and
     * SampleTask(3) reports a concurrent count of 3. So each runs with indexes 0, 1 and 2, between
     * first and last.
     */
    @Test
    public void stepsRunByTheirOrderAndConcurrentStepsOncePerIndex() throws Exception {
        SampleTask task = new SampleTask(3);
        TransactionIDs ids = executor.createTransaction(setting(1, 3, 1), task);

        // The ids the task got through setTransactionIDs must carry the same transaction id as the
        // ones returned, with three content ids for the middle step.
        assertEquals(ids.transactionID, task.ids.transactionID);
        assertEquals(3, ids.stepContentIds[1].length);
        // The transient fields come from the factory's beans, and the @Expect setter also receives
        // the timeline.
        assertSame(context, task.context);
        assertSame(timeline, task.timeline);
        assertSame(timeline, task.expected);
        // await returns once the status leaves PENDING, so calls already holds every step's record
        // when the order is read below.
        TransactionInfo transaction = await(ids.transactionID);
        assertEquals(TransactionStep.StepStatus.DONE, transaction.status);
        // The current step ends at 2, the index of the last of the three transaction steps.
        assertEquals(2, transaction.currentStep);
        List<String> order = new ArrayList<>(calls);
        assertEquals("first", order.get(0));
        // The concurrent indexes may finish in any order, so positions 1 to 3 are compared as a
        // set.
        assertEquals(new HashSet<>(Arrays.asList("each0", "each1", "each2")), new HashSet<>(order.subList(1, 4)));
        assertEquals(Arrays.asList("last"), order.subList(4, order.size()));
        // The task set each step's status and progress itself through done, so every step reads
        // DONE at 100.
        for (TransactionStep step : transaction.steps) {
            assertEquals(TransactionStep.StepStatus.DONE, step.status);
            assertEquals(100.0F, step.progress, 0.01F);
        }
        // last inserted a message built from Marker.TASK_COMPLETED. The stored key is the
        // constant's name, and it is the first entry of the transaction's timeline.
        assertEquals("TASK_COMPLETED", dao.timeline.get(ids.timelineId[0]).get(0).messageKey);
    }

    /**
     * Index 1 throws, and the transaction's error holds that exception's message. The test checks
     * only that the failed hook ran and that neither last nor the cancelled hook did; it does not
     * check the other indexes.
     */
    @Test
    public void aStepThatThrowsEndsTheTaskWithItsReasonAfterTheFailedHooks() throws Exception {
        SampleTask task = new SampleTask(2);
        task.failingIndex = 1;
        TransactionIDs ids = executor.createTransaction(setting(1, 2, 1), task);

        TransactionInfo transaction = await(ids.transactionID);
        assertEquals(TransactionStep.StepStatus.ERROR, transaction.status);
        assertEquals("index 1 failed", transaction.error);
        assertTrue(calls.contains("failed"));
        assertFalse(calls.contains("last"));
        assertFalse(calls.contains("cancelled"));
    }

    /**
     * Two kinds of cancel. An interruptible concurrent step is interrupted in its sleep. A step
     * marked interruptable = false finishes first, then the next step is skipped and the cancelled
     * hook runs.
     */
    @Test
    public void aCancelledTaskStopsAfterItsStepOrAtOnceAndRunsTheCancelledHooks() throws Exception {
        SampleTask interruptable = new SampleTask(1);
        // blocking is set after the constructor has reset the latch and before createTransaction,
        // so each(0) counts the latch down and sleeps for ten seconds.
        SampleTask.blocking = true;
        TransactionIDs ids = executor.createTransaction(setting(1, 1, 1), interruptable);
        // Cancelling only after the latch opens makes sure the step is inside its sleep, so the
        // cancel has to interrupt it.
        assertTrue(SampleTask.blocked.await(10, TimeUnit.SECONDS));
        assertTrue(executor.cancel(ids.transactionID));
        TransactionInfo transaction = await(ids.transactionID);
        assertEquals(TransactionStep.StepStatus.CANCELLED, transaction.status);
        assertTrue(calls.contains("interrupted"));
        assertTrue(calls.contains("cancelled"));
        assertFalse(calls.contains("last"));
        // A second cancel of a transaction that has already ended returns false.
        assertFalse(executor.cancel(ids.transactionID));

        // The record is cleared so the second task's calls can be compared as an exact list.
        calls.clear();
        SlowFirstStepTask uninterruptable = new SlowFirstStepTask();
        ids = executor.createTransaction(setting(1, 1, 1), uninterruptable);
        // The slow step counts down before its 300 ms sleep, so the cancel arrives while the step
        // is still running.
        assertTrue(SlowFirstStepTask.started.await(10, TimeUnit.SECONDS));
        assertTrue(executor.cancel(ids.transactionID));
        transaction = await(ids.transactionID);
        assertEquals(TransactionStep.StepStatus.CANCELLED, transaction.status);
        // Exactly these two entries: the slow step completed despite the cancel, next (order 1)
        // never ran, and no failed hook ran.
        assertEquals(Arrays.asList("slow done", "cancelled"), new ArrayList<>(calls));
    }

    /**
     * Disposing the executor mid-step must leave the transaction PENDING with its position saved.
     * A new executor resumes it only after a context refresh event. A stored task whose first step
     * cannot be interrupted ends in ERROR instead.
     */
    @Test
    public void aTaskIManagerStopsInGoesOnWhenItStartsAgainOrFails() throws Exception {
        SampleTask.blocking = true;
        TransactionIDs ids = executor.createTransaction(setting(1, 2, 1), new SampleTask(2));
        assertTrue(SampleTask.blocked.await(10, TimeUnit.SECONDS));
        // The test expects dispose to interrupt the sleeping each step. The loop waits up to 100 ×
        // 20 ms = 2 s for that interrupt to be recorded, and the extra 200 ms lets any late status
        // write show before the store is read.
        executor.dispose();
        for (int i = 0; i < 100 && !calls.contains("interrupted"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // The transaction is still PENDING at position 1, the place of each in the step order
        // (first is 0). Neither the failed nor the cancelled hook ran, so dispose counts as
        // neither failure nor cancel.
        assertEquals(TransactionStep.StepStatus.PENDING, dao.getTransaction(ids.transactionID).status);
        assertEquals(1, dao.states.get(ids.transactionID).position);
        assertFalse(calls.contains("failed"));
        assertFalse(calls.contains("cancelled"));
        // blocking is static, so it is not part of the serialized task, and turning it off lets
        // the resumed each steps run straight through.
        SampleTask.blocking = false;
        // A second stored transaction, at position 0 of a task whose step 0 cannot be interrupted.
        TransactionIDs failed = stored(new SlowFirstStepTask(), 0);
        calls.clear();
        // This factory has no transactionContext bean. Yet the resumed each and last call done,
        // which dereferences context, and the test still expects DONE.
        StaticListableBeanFactory beans = new StaticListableBeanFactory();
        beans.addBean("timeline", timeline);

        executor = newExecutor(beans);
        // The test expects start alone to resume nothing, so the transaction stays PENDING until
        // the refresh event.
        assertEquals(TransactionStep.StepStatus.PENDING, dao.getTransaction(ids.transactionID).status);
        executor.onApplicationEvent(new ContextRefreshedEvent(new GenericApplicationContext()));
        TransactionInfo resumed = await(ids.transactionID);
        assertEquals(TransactionStep.StepStatus.DONE, resumed.status);
        // The @Reset hook ran and first was not repeated. Both concurrent indexes ran again from
        // position 1, followed by last.
        assertTrue(calls.contains("reset"));
        assertFalse(calls.contains("first"));
        assertTrue(calls.containsAll(Arrays.asList("each0", "each1", "last")));
        TransactionInfo stopped = await(failed.transactionID);
        assertEquals(TransactionStep.StepStatus.ERROR, stopped.status);
        // The cut-off step is not run again. The task ends in ERROR with a message saying it was
        // interrupted when the program stopped, and its failed hook runs.
        assertEquals("The task was interrupted: iManager stopped while it ran", stopped.error);
        assertFalse(calls.contains("slow done"));
        assertTrue(calls.contains("failed"));
    }

    /** a transaction as it was kept when iManager stopped before the step at position ended */
    private TransactionIDs stored(Serializable task, int position) throws Exception {
        // nanoTime keeps ids unique in the shared store. The content ids give three steps of one,
        // two and one task, the same shape as setting(1, 2, 1).
        TransactionIDs ids = new TransactionIDs();
        ids.transactionID = "stored-" + System.nanoTime();
        // The timeline id comes from the store, so later inserts against it find a list.
        ids.timelineId = new long[] {dao.insertTimeline()};
        String id = ids.transactionID;
        ids.stepContentIds = new String[][] {{id + "-0"}, {id + "-1a", id + "-1b"}, {id + "-2"}};
        TransactionInfo transaction = new TransactionInfo();
        transaction.id = ids.transactionID;
        transaction.status = TransactionStep.StepStatus.PENDING;
        transaction.timelineId = ids.timelineId[0];
        transaction.steps = new ArrayList<>();
        // Every step row starts PENDING with its step and task index, and the store's step updates
        // find the row by its id.
        for (int i = 0; i < ids.stepContentIds.length; i++) {
            for (int j = 0; j < ids.stepContentIds[i].length; j++) {
                TransactionStep step = new TransactionStep();
                step.id = ids.stepContentIds[i][j];
                step.stepIndex = i;
                step.taskIndex = j;
                step.status = TransactionStep.StepStatus.PENDING;
                transaction.steps.add(step);
            }
        }
        dao.insertTransaction(transaction);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray flushes everything written. Transient fields and
        // static flags are not written.
        try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            output.writeObject(task);
        }
        // getUnfinishedTasks hands this state out on resume, because the transaction is PENDING.
        dao.updateTaskState(ids.transactionID, position, bytes.toByteArray());
        return ids;
    }

    /**
     * Polls every 20 ms for up to 10 s and returns the transaction as found, still PENDING if time
     * ran out, so a hang shows up as a failed status assertion. The id must already be stored, or
     * reading status throws a NullPointerException.
     */
    private TransactionInfo await(String id) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        TransactionInfo transaction = dao.getTransaction(id);
        while (transaction.status == TransactionStep.StepStatus.PENDING && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            transaction = dao.getTransaction(id);
        }
        return transaction;
    }

    /**
     * Makes one step setting per argument with that task count; setting(1, 3, 1) yields three
     * steps with 1, 3 and 1 tasks.
     */
    private static TransactionSetting setting(int... taskCounts) {
        TransactionSetting setting = new TransactionSetting();
        setting.stepSettings = new TransactionStepSetting[taskCounts.length];
        for (int i = 0; i < taskCounts.length; i++) {
            setting.stepSettings[i] = new TransactionStepSetting();
            setting.stepSettings[i].taskCount = taskCounts[i];
        }
        return setting;
    }

    /**
     * Records each step it runs in calls and reports step status through the context. failingIndex
     * and the static blocking flag decide which concurrent run fails or sleeps.
     */
    @ProcessAllTransient
    public static class SampleTask implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The latch is static so a test can wait on it without a reference to the task. The
         * constructor replaces it, so the task must be created before the test awaits it.
         */
        static volatile CountDownLatch blocked = new CountDownLatch(1);

        /**
         * Fields that are not transient (ids, count, failingIndex) travel with the serialized
         * task. The transient fields below are lost on serialization and must be supplied again.
         */
        TransactionIDs ids;
        final int count;
        /**
         * Static, so it is never serialized and a resumed task reads the current value.
         */
        static volatile boolean blocking;
        int failingIndex = -1;
        @Except
        transient TransactionContext context;
        transient Timeline timeline;
        transient Timeline expected;
        transient String notABean;

        SampleTask(int count) {
            this.count = count;
            blocked = new CountDownLatch(1);
        }

        protected void setTransactionIDs(TransactionIDs value) {
            // The clone keeps the task's copy apart from the object given to it.
            ids = value.clone();
        }

        @Expect
        public void setExpected(Timeline value) {
            expected = value;
        }

        @ConcurrentCount
        public int getCount() {
            return count;
        }

        @Step(order = 0, transactionStepIndex = 0)
        public void first() {
            calls.add("first");
            done(0, 0);
        }

        @Step(order = 10, transactionStepIndex = 1, isConcurrent = true)
        public void each(int index) throws InterruptedException {
            // The failure check comes first, so a failing index throws even while blocking is on.
            if (index == failingIndex) {
                throw new IllegalStateException("index " + index + " failed");
            }
            if (blocking) {
                // Counting down before the ten-second sleep lets the test act while the step
                // sleeps. The interrupt is recorded and rethrown, so the step ends by
                // interruption.
                blocked.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    calls.add("interrupted");
                    throw e;
                }
            }
            calls.add("each" + index);
            done(1, index);
        }

        @Step(order = 20, transactionStepIndex = 2)
        public void last() {
            calls.add("last");
            done(2, 0);
            // Writes to the whole timelineId array, and only after the step is marked done.
            timeline.insert(ids.timelineId, new LocaleMessage<Marker>(Marker.TASK_COMPLETED));
        }

        @Reset
        public void reset() {
            calls.add("reset");
        }

        @Failed(order = 0)
        public void failed() {
            calls.add("failed");
        }

        @Cancelled(order = 0)
        public void cancelled() {
            calls.add("cancelled");
        }

        /**
         * step and index must lie within the stepContentIds the transaction was created with, or
         * the array access throws.
         */
        private void done(int step, int index) {
            context.stepStatus(ids.stepContentIds[step][index], TransactionStep.StepStatus.DONE);
            context.progress(ids.stepContentIds[step][index], 100);
        }
    }

    /**
     * Two steps on transaction step 0: slow cannot be interrupted and next follows it. This shows
     * whether a cancel waits for slow and skips next. The task ignores its transaction ids.
     */
    public static class SlowFirstStepTask implements Serializable {
        private static final long serialVersionUID = 1L;
        static volatile CountDownLatch started = new CountDownLatch(1);

        SlowFirstStepTask() {
            started = new CountDownLatch(1);
        }

        protected void setTransactionIDs(TransactionIDs value) {
        }

        @Step(order = 0, transactionStepIndex = 0, interruptable = false)
        public void slow() throws InterruptedException {
            // Counting down before sleeping lets the test cancel during the 300 ms, and "slow
            // done" is recorded only if the sleep runs to its end.
            started.countDown();
            Thread.sleep(300);
            calls.add("slow done");
        }

        @Step(order = 1, transactionStepIndex = 0)
        public void next() {
            calls.add("next");
        }

        @Failed(order = 0)
        public void failed() {
            calls.add("failed");
        }

        @Cancelled(order = 0)
        public void cancelled() {
            calls.add("cancelled");
        }
    }

    /**
     * The timeline entry's messageKey is expected to equal this constant's name.
     */
    enum Marker {
        TASK_COMPLETED
    }

    /** the transactions in memory */
    static class MemoryTransactionDao implements TransactionDao {
        /**
         * The maps are concurrent because executor threads write while the test thread reads.
         * getTransaction returns the stored instance, so every update changes that same object.
         */
        final Map<String, TransactionInfo> transactions = new ConcurrentHashMap<>();
        /**
         * Holds one saved task state per transaction id. Each updateTaskState replaces it, and
         * each status update removes it.
         */
        final Map<String, TaskState> states = new ConcurrentHashMap<>();
        final Map<Long, List<TimelineEntry>> timeline = new ConcurrentHashMap<>();
        /**
         * The last timeline id handed out; ids start at 1.
         */
        private long timelines;

        @Override
        public synchronized long insertTimeline() {
            timeline.put(++timelines, new ArrayList<TimelineEntry>());
            return timelines;
        }

        @Override
        public void insertTransaction(TransactionInfo transaction) {
            transactions.put(transaction.id, transaction);
        }

        @Override
        public TransactionInfo getTransaction(String id) {
            return transactions.get(id);
        }

        @Override
        public Page<TransactionInfo> queryTransactions(QueryRequest request) {
            // Ignores the request and returns every transaction in one page.
            Page<TransactionInfo> page = new Page<>();
            page.setList(new ArrayList<>(transactions.values()));
            return page;
        }

        @Override
        public boolean updateStatus(String id, TransactionStep.StepStatus status, String error) {
            transactions.get(id).error = error;
            transactions.get(id).status = status;
            // Ending a transaction also drops its saved state, so getUnfinishedTasks no longer
            // returns it. The restart test finds the state only because no status was written.
            states.remove(id);
            return true;
        }

        @Override
        public boolean updateCurrentStep(String id, int currentStep) {
            transactions.get(id).currentStep = currentStep;
            return true;
        }

        @Override
        public void updateTaskState(String id, int position, byte[] task) {
            // Each call replaces any earlier state for the id.
            TaskState state = new TaskState();
            state.id = id;
            state.position = position;
            state.task = task;
            states.put(id, state);
        }

        @Override
        public List<TaskState> getUnfinishedTasks() {
            List<TaskState> result = new ArrayList<>();
            for (TaskState state : states.values()) {
                // Only states whose transaction is still PENDING are returned. A state without a
                // stored transaction would throw here.
                if (transactions.get(state.id).status == TransactionStep.StepStatus.PENDING) {
                    result.add(state);
                }
            }
            return result;
        }

        @Override
        public boolean updateStepStatus(String stepId, TransactionStep.StepStatus status) {
            step(stepId).status = status;
            return true;
        }

        @Override
        public boolean updateStepProgress(String stepId, float progress) {
            step(stepId).progress = progress;
            return true;
        }

        @Override
        public boolean updateStepMessage(String stepId, String message) {
            step(stepId).message = message;
            return true;
        }

        @Override
        public void insertTimelineEntry(long timelineId, String messageKey, String message) {
            TimelineEntry entry = new TimelineEntry();
            entry.timelineId = timelineId;
            entry.messageKey = messageKey;
            entry.message = message;
            // timelineId must come from insertTimeline; otherwise get returns null and add throws.
            timeline.get(timelineId).add(entry);
        }

        @Override
        public List<TimelineEntry> getTimelineEntries(long timelineId) {
            return timeline.get(timelineId);
        }

        @Override
        public void deleteTimelineEntries(long[] timelineIds) {
            for (long id : timelineIds) {
                // Entries are cleared, but the timeline ids stay registered.
                timeline.get(id).clear();
            }
        }

        /**
         * Searches every step of every transaction by id, and fails the test with an
         * AssertionError if no step matches.
         */
        private TransactionStep step(String id) {
            for (TransactionInfo transaction : transactions.values()) {
                for (TransactionStep step : transaction.steps) {
                    if (step.id.equals(id)) {
                        return step;
                    }
                }
            }
            throw new AssertionError("no step " + id);
        }
    }
}
