/*
 * Serves transactions read from TransactionDao: a page of them filtered by request parameters, a
 * single one by id, its steps, its timeline entries, and a cancel action passed to
 * TaskExecutorImpl. Every id-based endpoint goes through find, so an unknown id yields
 * NotFoundException before any other work.
 */
package com.torrerio.icloud.impl.web;

import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.TimelineEntry;
import com.torrerio.icloud.commontypes.TransactionInfo;
import com.torrerio.icloud.commontypes.TransactionStep;
import com.torrerio.icloud.dao.TransactionDao;
import com.torrerio.icloud.impl.TaskExecutorImpl;
import com.torrerio.icloud.impl.utils.RequestUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

/**
 * The transactions of the tasks (node provisioning, deletion, cluster changes): newest first, one with its steps,
 * its timeline, and cancelling one that runs.
 */
public class TaskResource {

    private TransactionDao transactionDao;
    private TaskExecutorImpl taskExecutor;

    public void setTransactionDao(TransactionDao transactionDao) {
        this.transactionDao = transactionDao;
    }

    public void setTaskExecutor(TaskExecutorImpl taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @GET
    public Page<TransactionInfo> getTasks(@Context HttpServletRequest request) {
        // Filter and paging fields of QueryRequest are read from matching query parameters.
        return transactionDao.queryTransactions(RequestUtil.simpleParseRequestParameter(request, QueryRequest.class));
    }

    @GET
    @Path("{id}")
    public TransactionInfo getTask(@PathParam("id") String id) {
        return find(id);
    }

    @GET
    @Path("{id}/steps")
    public List<TransactionStep> getSteps(@PathParam("id") String id) {
        // Steps are taken from the loaded transaction itself; no separate query is made.
        return find(id).steps;
    }

    @GET
    @Path("{id}/timeline")
    public List<TimelineEntry> getTimeline(@PathParam("id") String id) {
        return transactionDao.getTimelineEntries(find(id).timelineId);
    }

    @POST
    @Path("{id}/cancelled")
    public MethodResult cancel(@PathParam("id") String id) {
        // Looked up first only for its check, so an unknown id gives 404 instead of a cancel
        // attempt.
        find(id);
        MethodResult result = new MethodResult(taskExecutor.cancel(id));
        if (!result.isSucceed) {
            // A false from cancel is reported with this fixed, unlocalized message.
            result.msg = "The task has ended";
        }
        return result;
    }

    private TransactionInfo find(String id) {
        TransactionInfo transaction = transactionDao.getTransaction(id);
        if (transaction == null) {
            throw new NotFoundException("No task " + id);
        }
        return transaction;
    }
}
