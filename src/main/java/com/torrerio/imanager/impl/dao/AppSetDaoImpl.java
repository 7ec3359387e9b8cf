/*
 * Reads, creates and removes application sets and their links to users, passing each query to the
 * mapper. Paged reads run two mapper calls with the same request: one fetches the rows and one
 * counts all matches, and the two results are combined into a Page. Inserts assign a freshly
 * generated id before writing. Deletes remove user links before the sets themselves.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;
import com.torrerio.imanager.dao.AppSetDao;
import com.torrerio.imanager.dao.mapper.AppSetMapper;
import com.torrerio.imanager.util.IdGenerator;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class AppSetDaoImpl implements AppSetDao {

    private AppSetMapper appSetMapper;

    public AppSetDaoImpl(AppSetMapper paramMapper) {
        this.appSetMapper = paramMapper;
    }

    @Override
    public Page<AppSetInfo> selectAppSetByUserId(AppSetQueryRequest request) {

        List<AppSetInfo> appSetInfos = appSetMapper.selectAppSetByUserId(request);
        // The total comes from a separate count query, so it covers all matches for the request
        // while the list holds only the fetched rows.
        Page<AppSetInfo> page = new Page<>();
        page.setList(appSetInfos);
        page.setTotal(appSetMapper.selectAppSetCountByUserId(request));
        return page;
    }

    @Override
    public Page<AppSetInfo> selectAppSet(AppSetQueryRequest request) {

        List<AppSetInfo> appSetInfos = appSetMapper.selectAppSet(request);
        Page<AppSetInfo> page = new Page<>();
        page.setList( appSetInfos);
        page.setTotal(appSetMapper.selectAppSetCount(request));
        return page;
    }

    @Override
    public AppSetInfo selectAppSetById(String appSetId) {
        return appSetMapper.selectAppSetInfoById(appSetId);
    }

    @Override
    public void delete(String[] appSetIds) {
        // Both deletes are skipped on a null or empty array. When they run, the user-to-set links
        // go first and the set rows second.
        if(ArrayUtils.isNotEmpty(appSetIds)){
            appSetMapper.deleteUserAppSets(appSetIds);
            appSetMapper.deleteAppSet(appSetIds);
        }
    }

    @Override
    public long insertAppSet(AppSetInfo appSetInfo) {

        // The generated long is stored on the info as a string and parsed back on success. If the
        // mapper reports zero rows, the method returns -1. For example, a generated 42 becomes
        // "42" and 42 is returned.
        appSetInfo.setId(String.valueOf(IdGenerator.next()));
        if(appSetMapper.insertAppSet(appSetInfo)>0)
            return Long.parseLong(appSetInfo.getId());
        else return -1;
    }

    @Override
    public boolean checkAppSetName(String appSetName) {
        // Returns true when the mapper gives any non-null result for the name and false when it
        // returns null.
        return null != appSetMapper.checkAppSetName(appSetName);
    }

    @Override
    public void insertUserAppSet(int userID, long l) {
        appSetMapper.insertUserAppSet(userID,l);
    }

    @Override
    public Page<AppSetInfo> selectAllAppSet(AppSetQueryRequest request) {

        // Unlike the other paged reads here, no count query runs, so the page total is never set
        // by this method.
        List<AppSetInfo> appSetInfos = appSetMapper.selectAllAppSet(request);
        Page<AppSetInfo> page = new Page<>();
        page.setList(appSetInfos);
        return page;
    }

    @Override
    public void updateAppSetNameById(AppSetInfo appSetInfo) {
        appSetMapper.updateAppSetNameById(appSetInfo);
    }

    @Override
    public List<AppSetInfo> selectAppSetByIds(String[] appSetIds) {
        // Null or empty ids return a new empty list without querying.
        if(ArrayUtils.isEmpty(appSetIds)) return Lists.newArrayList();
        return appSetMapper.selectAppSetByIds(appSetIds);
    }
}
