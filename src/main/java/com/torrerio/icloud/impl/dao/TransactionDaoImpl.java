/*
 * Persists transactions, their steps, timelines and timeline entries through MyBatis statements in
 * the Transaction namespace. Inserts that need a generated key pass a parameter object or map from
 * which the id is read back, so a transaction row is written before its steps and a timeline id
 * exists before entries are added. Status, step and entry writes stamp the current time in epoch
 * milliseconds. Free text is cut to MAX_TEXT characters by abbreviate before it is stored.
 */
package com.torrerio.icloud.impl.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.TimelineEntry;
import com.torrerio.icloud.commontypes.TransactionInfo;
import com.torrerio.icloud.commontypes.TransactionStep;
import com.torrerio.icloud.dao.TransactionDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;

public class TransactionDaoImpl implements TransactionDao {

    /**
     * Longest error or message text stored. StringUtils.abbreviate turns a 2500-character error
     * into its first 1997 characters plus "..."; shorter text passes unchanged.
     */
    private static final int MAX_TEXT = 2000;

    private SqlSession sqlSession;

    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    @Override
    public long insertTimeline() {
        Map<String, Object> timeline = ParamMapBuilder.create().put("createTime", System.currentTimeMillis()).map();
        sqlSession.insert("Transaction.insertTimeline", timeline);
        // The insert is expected to leave the generated key under "id" in the map; if it does not,
        // the unboxing throws NullPointerException.
        return ((Number) timeline.get("id")).longValue();
    }

    @Override
    public void insertTransaction(TransactionInfo transaction) {
        sqlSession.insert("Transaction.insertTransaction", transaction);
        // Steps are inserted after the transaction so each can reference transaction.id; a null
        // step list inserts the transaction alone.
        if (transaction.steps != null) {
            for (TransactionStep step : transaction.steps) {
                sqlSession.insert("Transaction.insertStep",
                        ParamMapBuilder.create().put("transactionId", transaction.id).put("step", step).map());
            }
        }
    }

    @Override
    public TransactionInfo getTransaction(String id) {
        TransactionInfo transaction = sqlSession.selectOne("Transaction.selectTransaction", id);
        if (transaction != null) {
            // Steps are loaded only for an existing transaction; an unknown id returns null.
            transaction.steps = sqlSession.selectList("Transaction.selectSteps", id);
        }
        return transaction;
    }

    @Override
    public Page<TransactionInfo> queryTransactions(QueryRequest request) {
        QueryRequest query = request != null ? request : new QueryRequest();
        Map<String, Object> params = ParamMapBuilder.create().put("currentPage", query.currentPage)
                .put("pageSize", query.pageSize).map();
        Page<TransactionInfo> page = new Page<TransactionInfo>();
        page.setList(sqlSession.<TransactionInfo>selectList("Transaction.selectTransactions", params));
        // The count statement gets no parameters, so the total covers all transactions. With
        // pageSize 0 or less, the total is the size of the returned list.
        if (query.pageSize > 0) {
            Integer total = sqlSession.selectOne("Transaction.countTransactions");
            page.setTotal(total != null ? total : 0);
        } else {
            page.setTotal(page.getList().size());
        }
        return page;
    }

    @Override
    public boolean updateStatus(String id, TransactionStep.StepStatus status, String error) {
        return sqlSession.update("Transaction.updateStatus", ParamMapBuilder.create().put("id", id)
                .put("status", status).put("error", abbreviate(error)).put("updateTime", System.currentTimeMillis())
                .map()) > 0;
    }

    @Override
    public boolean updateCurrentStep(String id, int currentStep) {
        return sqlSession.update("Transaction.updateCurrentStep", ParamMapBuilder.create().put("id", id)
                .put("currentStep", currentStep).put("updateTime", System.currentTimeMillis()).map()) > 0;
    }

    @Override
    public void updateTaskState(String id, int position, byte[] task) {
        // Stores the task bytes with their position; the update's row count is not reported.
        sqlSession.update("Transaction.updateTaskState", ParamMapBuilder.create().put("id", id)
                .put("position", position).put("task", task).map());
    }

    @Override
    public List<TaskState> getUnfinishedTasks() {
        // Passes PENDING as the only parameter of the select.
        return sqlSession.selectList("Transaction.selectUnfinished", TransactionStep.StepStatus.PENDING);
    }

    @Override
    public boolean updateStepStatus(String stepId, TransactionStep.StepStatus status) {
        return updateStep(stepId, "status", status);
    }

    @Override
    public boolean updateStepProgress(String stepId, float progress) {
        // Clamps progress to 0–100, so 130 is stored as 100 and -5 as 0; NaN passes through both
        // comparisons unchanged.
        return updateStep(stepId, "progress", Math.max(0.0F, Math.min(100.0F, progress)));
    }

    @Override
    public boolean updateStepMessage(String stepId, String message) {
        return updateStep(stepId, "message", abbreviate(message));
    }

    @Override
    public void insertTimelineEntry(long timelineId, String messageKey, String message) {
        sqlSession.insert("Transaction.insertTimelineEntry", ParamMapBuilder.create().put("timelineId", timelineId)
                .put("messageKey", messageKey).put("message", abbreviate(message))
                .put("createTime", System.currentTimeMillis()).map());
    }

    @Override
    public List<TimelineEntry> getTimelineEntries(long timelineId) {
        return sqlSession.selectList("Transaction.selectTimelineEntries", timelineId);
    }

    @Override
    public void deleteTimelineEntries(long[] timelineIds) {
        // Null or empty input returns without a query.
        if (ArrayUtils.isEmpty(timelineIds)) {
            return;
        }
        // The long values are boxed into a List<Long> that serves as the delete statement's
        // parameter.
        List<Long> ids = new ArrayList<Long>(timelineIds.length);
        for (long id : timelineIds) {
            ids.add(id);
        }
        sqlSession.delete("Transaction.deleteTimelineEntries", ids);
    }

    /**
     * All three step updates share one statement, naming the column to set along with its value
     * and stamping updateTime; the result is true when any row changed.
     */
    private boolean updateStep(String stepId, String column, Object value) {
        return sqlSession.update("Transaction.updateStep", ParamMapBuilder.create().put("id", stepId)
                .put("column", column).put("value", value).put("updateTime", System.currentTimeMillis()).map()) > 0;
    }

    private static String abbreviate(String text) {
        // A null text stays null.
        return StringUtils.abbreviate(text, MAX_TEXT);
    }
}
