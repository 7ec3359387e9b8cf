/*
 * MyBatis mapper with annotated SQL over the external_user table, which links an external string
 * id to an internal numeric id. It supports lookup, insert, and bulk delete by internal id.
 */
package com.torrerio.imanager.dao.mapper;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface ExternalUserMapper {
    /**
     * Returns a boxed Long, so an unknown externalId yields null rather than zero.
     */
    @Select({"select internalId from", "external_user", "where externalId = #{externalId}"})
    public Long getInternalId(@Param("externalId") String externalId);

    @Insert({"insert into ", "external_user", "(externalId,internalId) values(#{externalId},#{internalId})"})
    public int link(@Param("externalId") String externalId, @Param("internalId") long internalId);

    /**
     * Because the array parameter is unannotated, the foreach refers to it as 'array'; each string
     * becomes one bound placeholder, so {"3","7"} becomes in (?,?).
     */
    @Delete({"<script>",
            "delete  from ",
            "external_user",
            " where internalId in ",
            "<foreach item='item' collection='array' open='(' separator=',' close=')'>"
                    + "#{item}"
                    + "</foreach>",
            "</script>"})
    void unlink(String[] userInfos);

}
