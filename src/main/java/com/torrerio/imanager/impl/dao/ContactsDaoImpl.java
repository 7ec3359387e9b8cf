/*
 * Creates, updates, pages, looks up and deletes contact records through the mapper. Paged reads
 * combine a row query and a separate count query into one Page. Inserts assign a generated id
 * before writing and throw if no row is stored.
 */
package com.torrerio.imanager.impl.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.ContactInfo;
import com.torrerio.imanager.dao.ContactsDao;
import com.torrerio.imanager.dao.mapper.ContactsMapper;
import com.torrerio.imanager.util.IdGenerator;

import java.util.List;

public class ContactsDaoImpl implements ContactsDao {

    private ContactsMapper contactsMapper;

    public ContactsDaoImpl(ContactsMapper mapper)
    {
        this.contactsMapper = mapper;
    }

    @Override
    public long insertContact(ContactInfo contactInfo) {
        // The generated id is kept as a long to return and stored on the contact as a string. If
        // the mapper reports no inserted row, an IllegalStateException is thrown instead.
        long id = IdGenerator.next();
        contactInfo.setId(Long.toString(id));
        if( contactsMapper.insertContact(contactInfo) > 0 )
            return id;
        else throw new IllegalStateException();
    }

    @Override
    public void updateContact(ContactInfo contactInfo) {
        contactsMapper.updateContact(contactInfo);
    }

    @Override
    public Page<ContactInfo> selectContactByUserId(QueryRequest request, int userId) {

        // Page size, current page and user id are passed to the mapper as separate arguments
        // rather than as the request object.
        List<ContactInfo> contactInfos = contactsMapper.selectContactByUserId(request.pageSize, request.currentPage, userId);
        Page<ContactInfo> page = new Page<>();
        page.setList(contactInfos);
        // The count call receives the same paging arguments and user id as the row query.
        page.setTotal(contactsMapper.selectContactsCountByUserId(request.pageSize, request.currentPage, userId));
        return page;
    }

    @Override
    public Page<ContactInfo> selectContact(QueryRequest request) {

        // The whole request object goes to the mapper here, unlike the per-user query above.
        List<ContactInfo> roleInfos = contactsMapper.selectContact(request);
        Page<ContactInfo> page = new Page<>();
        page.setList(roleInfos);
        page.setTotal(contactsMapper.selectContactsCount(request));
        return page;
    }

    @Override
    public ContactInfo selectContactById(String id) {
        return contactsMapper.selectContactById(id);
    }

    @Override
    public void deleteContacts(String[] ids) {
        // The ids array is passed as given, with no null or empty check in this class.
        contactsMapper.deleteContacts(ids);
    }

    @Override
    public List<ContactInfo> selectContactByIds(String[] contactIds) {
        // As with deletes, the array reaches the mapper unchecked.
        return contactsMapper.selectContactByIds(contactIds);
    }
}
