package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.ContactInfo;

import java.util.List;

/**
 * Contacts. selectContactByUserId takes userId separately from the query, while selectContact
 * takes only the query.
 */
public interface ContactsDao {

    /**
     * 添加一个联系人
     * 
     * @param contactInfo
     *            ContactInfo
     * @return long
     */
    public long insertContact(ContactInfo contactInfo);

    /**
     * 更新联系人
     * 
     * @param contactInfo
     *            ContactInfo
     */
    public void updateContact(ContactInfo contactInfo);

    /**
     * 根据userId搜索联系人
     * 
     * @param query
     *            query
     * @return Page<ContactInfo>
     */
    public Page<ContactInfo> selectContactByUserId(QueryRequest query, int userId);

    /**
     * 搜索联系人
     * 
     * @param query
     *            query
     * @return Page<ContactInfo>
     */
    public Page<ContactInfo> selectContact(QueryRequest query);

    /**
     * 根据Id查询联系人
     * 
     * @param id
     *            String
     * @return ContactInfo
     */
    public ContactInfo selectContactById(String id);

    /**
     * 删除联系人
     * 
     * @param id
     *            String[]
     */
    public void deleteContacts(String[] id);

    /**
     * Batch lookup by ids as a plain list, not a page.
     */
    public List<ContactInfo> selectContactByIds(final String[] idList);

}
