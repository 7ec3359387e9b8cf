package com.torrerio.imanager.dao.mapper;

import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.ContactInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Contact records. The per-user queries take pageSize and currentPage as named parameters, and so
 * does the count query.
 */
public interface ContactsMapper {
    /***
     * 插入人员信息
     * 
     * @param contactInfo 人员联系信息对象
     * @return
     */
    public int insertContact(ContactInfo contactInfo);

    /***
     * 更新人员信息
     * 
     * @param contactInfo 人员联系信息对象
     * 
     */
    public void updateContact(ContactInfo contactInfo);

    /***
     * 根据用户id获取联系人信息
     * 
     * @param pageSize 每页条数
     * @param currentPage 当前页码
     * @param userId 用户id
     * @return
     */
    public List<ContactInfo> selectContactByUserId(@Param("pageSize") int pageSize,
            @Param("currentPage") int currentPage, @Param("userId") int userId);

    /***
     * 查询人员
     * 
     * @param queryRequest 查询请求对象
     * @return List<ContactInfo>
     */
    List<ContactInfo> selectContact(QueryRequest queryRequest);

    /***
     * 根据用户id查询联系人个数
     * 
     * @param pageSize 每页条数
     * @param currentPage 当前页码
     * @param userId 用户id
     * @return
     */
    public Integer selectContactsCountByUserId(@Param("pageSize") int pageSize,
            @Param("currentPage") int currentPage, @Param("userId") int userId);

    /**
     * Returns Integer rather than int, like selectContactsCountByUserId.
     */
    Integer selectContactsCount(QueryRequest queryRequest);

    /**
     * Looks up one contact by a String id.
     */
    ContactInfo selectContactById(String id);

    /**
     * 删除某个用户
     * 
     * @param ids id列表
     */
    void deleteContacts(String[] ids);

    /**
     * 获取用户列表
     * 
     * @param contactIds 用户id
     * @return List<ContactInfo>
     */
    List<ContactInfo> selectContactByIds(String[] contactIds);
}
