/*
 * MyBatis mapper that writes subject-to-target permission rows in OperationControl and inclusion
 * pairs in PermissionInclude. The exists check reads AllOperationControl instead. Permissions are
 * bit masks tested with bitwise and.
 */
package com.torrerio.imanager.dao.mapper;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface OperationControlMapper {
    @Insert({"insert into ", TableNames.OperationControl, "(subjectId, targetId, permission) values(#{subjectId}, #{targetId}, #{permission})"})
    void insert(@Param("subjectId") long subjectId, @Param("targetId") long targetId, @Param("permission") long permission);

    /**
     * Unannotated Long arrays, here and in removeByTargetId, are reached as array. An empty one
     * renders in (), so callers need at least one id.
     */
    @Delete({"<script>", "delete " + " from ", TableNames.OperationControl, " where subjectId in ", "<foreach item='item' collection='array' open='(' separator=',' close=')'>#{item}</foreach>", "</script>"})
    void removeBySubjectId(Long[] subjectIds);

    @Delete({"<script>", "delete " + " from ", TableNames.OperationControl, " where targetId in ", "<foreach item='item' collection='array' open='(' separator=',' close=')'>#{item}</foreach>", "</script>"})
    void removeByTargetId(Long[] targetIds);

    /**
     * Builds one multi-row values list. For example, including 7 with [3, 4] inserts (7,3) and
     * (7,4). An empty array leaves values with no tuple.
     */
    @Insert({"<script>", "insert into", TableNames.PermissionInclude, "(including,included)values",
            "<foreach item='included' collection='includedSubjectIds' open='' separator=',' close=''>(#{including},#{included})</foreach>",
            "</script>"})
    void insertIncluding(@Param("including") long including, @Param("includedSubjectIds") Long[] includedSubjectIds);

    /**
     * The same array fills both lists, so [5] removes every pair in which 5 is either the
     * including or the included side.
     */
    @Delete({"<script>", "delete " + " from ", TableNames.PermissionInclude, " where including in ", "<foreach item='item' collection='array' open='(' separator=',' close=')'>#{item}</foreach>", "or included in", "<foreach item='item' collection='array' open='(' separator=',' close=')'>#{item}</foreach>", "</script>"})
    void deleteIncludesBySubjectId(Long[] includeIds);

    /**
     * The two conditions are joined with and, so every combination is removed. For example,
     * includings [1, 2] with includeds [3] deletes (1,3) and (2,3).
     */
    @Delete({"<script>", "delete " + " from ", TableNames.PermissionInclude, " where including in ", "<foreach item='including' collection='includings' open='(' separator=',' close=')'>#{including}</foreach>","and included in", "<foreach item='included' collection='includeds' open='(' separator=',' close=')'>#{included}</foreach>", "</script>"})
    void deleteIncludes(@Param("includings") Long[] includings, @Param("includeds")Long[] includeds);

    /**
     * Matches only a row holding all requested bits. A stored 6 with a request of 2 gives 6 & 2 =
     * 2 and matches, while a request of 3 gives 2 and fails. With no row MyBatis returns null, not
     * false, and it throws if more than one row matches.
     */
    @Select({"select true from", TableNames.AllOperationControl, "where subjectId = #{subjectId} and targetId = #{targetId} and (permission & #{permission}) = #{permission}"})
    Boolean exists(@Param("subjectId") long subjectId, @Param("targetId") long targetId, @Param("permission") long permission);
}
