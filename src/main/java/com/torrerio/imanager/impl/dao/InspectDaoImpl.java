/*
 * Reads and writes app inspection data through an injected InspectMapper: lists of injected and
 * not-injected apps, links between apps and web scenarios, and per-app change records. Each method
 * passes its arguments to the mapper as given, except the link insert, which packs its two ids
 * into a map first.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Maps;
import com.torrerio.imanager.commontypes.InspectAppInfo;
import com.torrerio.imanager.commontypes.InspectChangedInfo;
import com.torrerio.imanager.dao.InspectDao;
import com.torrerio.imanager.dao.mapper.InspectMapper;

import java.util.List;
import java.util.Map;

public class InspectDaoImpl implements InspectDao {
    private InspectMapper inspectMapper;

    public InspectDaoImpl( InspectMapper inspectMapper ) {
        this.inspectMapper = inspectMapper;
    }

    public List<InspectAppInfo> getNotInjectAppInfos() {
        return inspectMapper.getNotInjectAppInfos();
    }

    @Override
    public List<InspectAppInfo> getInjectedAppInfos() {
        return inspectMapper.getInjectedAppInfos();
    }

    @Override
    public List<String> getWebScenarioIds( long appId ) {
        return inspectMapper.getWebScenarioIds( appId );
    }

    @Override
    public InspectAppInfo getInjectedAppInfo( long appId ) {
        return inspectMapper.getInjectedAppInfo( appId );
    }

    /**
     * The keys "appId" and "webScenarioId" are the names the mapper statement sees, so renaming
     * either key breaks the insert. Both ids are boxed to Long.
     */
    @Override
    public void insertAppWebScenario( long appId, long webScenarioId ) {
        Map<String, Long> paramMap = Maps.newHashMap();
        paramMap.put( "appId", appId );
        paramMap.put( "webScenarioId", webScenarioId );
        inspectMapper.insertAppWebScenario( paramMap );
    }

    @Override
    public void deleteAppWebScenarioByWebscenarioIds( String[] webscenarioIds ) {
        inspectMapper.deleteAppWebScenarioByWebscenarioIds( webscenarioIds );
    }


    @Override
    public void insertAppServiceChanged( InspectChangedInfo inspectChangedInfo ){
        inspectMapper.insertAppServiceChanged( inspectChangedInfo );
    }

    public InspectChangedInfo getInspectChangedInfo( long appId ){
        return inspectMapper.getInspectChangedInfo( appId );

    }
    /**
     * Writes the whole change record passed in. getInspectChangedInfo returns the record for one
     * app id.
     */
    public void updateInspectChangedInfo( InspectChangedInfo inspectChangedInfo ){
        inspectMapper.updateInspectChangedInfo( inspectChangedInfo );
    }

    public void deleteInspectChangedInfo( String[] appIds ){
        inspectMapper.deleteInspectChangedInfo( appIds );
    }
}
