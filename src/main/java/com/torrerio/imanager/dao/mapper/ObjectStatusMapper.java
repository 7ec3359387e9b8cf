/*
 * Keeps a set of status values per target id in the ObjectStatus table. It inserts and removes
 * single or batched statuses, and can clear every status of one or more targets.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.ObjectStatus;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;

public interface ObjectStatusMapper {

    /**
     * Inserts through a one-row derived table guarded by not exists, so a repeat call with the
     * same targetId and status adds nothing. #{status.value} reads the value property of the
     * ObjectStatus.
     */
    @Insert({"insert into", TableNames.ObjectStatus,
            "(targetId, status) select * from (select #{targetId}, #{status.value}) as tmp where not exists(select targetId from ",
            TableNames.ObjectStatus, "where targetId = #{targetId} and status = #{status.value}) limit 1"})
    void insertIfAbsent(@Param("targetId") long targetId, @Param("status") ObjectStatus status);

    void insert(@Param("targetId") long targetId, @Param("statusArray") ObjectStatus[] statusArray);
    void remove(@Param("targetId") long targetId, @Param("statusArray") ObjectStatus[] statusArray);
    void remove(@Param("targetId") long targetId, @Param("status") ObjectStatus status);

    /**
     * The unannotated array is reached as array, so ids 1, 2 and 3 render (1,2,3). An empty array
     * renders in (), so callers need at least one id.
     */
    @Delete({"<script>", "delete " + " from ", TableNames.ObjectStatus, " where targetId in ", "<foreach item='item' collection='array' open='(' separator=',' close=')'>#{item}</foreach>", "</script>"})
    void clearByTargetIds(long[] targetIds);

    @Delete({"delete from", TableNames.ObjectStatus,
            "where targetId=#{targetId}"})
    void clearByTargetId(@Param("targetId") long targetId);
}
