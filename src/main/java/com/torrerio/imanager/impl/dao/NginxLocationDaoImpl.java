/*
 * Persists nginx location entries, each with a threshold record. Location rows go through a
 * NginxLocationMapper; threshold, relation and created-node rows go through named statements on a
 * raw SqlSession. Usage bounds are multiplied by usageScale before each threshold write and
 * divided by it after each read, so callers work in the small unit while the store holds rounded,
 * scaled values. Reads also migrate locations whose threshold id has no row in the threshold
 * table. As a UserDeleted listener, the class removes every location owned by the deleted users.
 */
package com.torrerio.imanager.impl.dao;

import com.torrerio.icloud.api.UserDeleted;
import com.torrerio.icloud.commontypes.OperationResult;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.icloud.commontypes.ThresholdStatus;
import com.torrerio.icloud.impl.dao.ParamMapBuilder;
import com.torrerio.imanager.commontypes.NginxLocationInfo;
import com.torrerio.imanager.dao.NginxLocationDao;
import com.torrerio.imanager.dao.mapper.NginxLocationMapper;
import com.torrerio.imanager.util.IdGenerator;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;

public class NginxLocationDaoImpl implements UserDeleted, NginxLocationDao {

    private SqlSession sqlSession;
    private NginxLocationMapper nginxLocationMapper;
    /**
     * Factor between caller usage values and stored ones. For example, 0.456 is stored as 46 and
     * reads back as 0.46, so the stored precision is two decimals.
     */
    private int usageScale = 100;

    public NginxLocationDaoImpl(SqlSession sqlSession, NginxLocationMapper nginxLocationMapper) {
        this.sqlSession = sqlSession;
        this.nginxLocationMapper = nginxLocationMapper;
    }

    /**
     * Writes the threshold first. Then it copies the threshold's id into the location, gives the
     * location a generated id and inserts it. Returns that id, or 0 when either insert wrote
     * nothing. The caller's thresholdEntity is left holding the scaled-up bounds.
     */
    @Override
    public long insertNginxLocation( NginxLocationInfo nginxLocationInfo ) {
        long id = 0;
        scaleUsageUp(nginxLocationInfo.thresholdEntity);
        if (sqlSession.insert("Threshold.insertThreshold", nginxLocationInfo.thresholdEntity) > 0) {
            nginxLocationInfo.thresholdId = nginxLocationInfo.thresholdEntity.id;
            nginxLocationInfo.id = IdGenerator.next();
            int alterCount = nginxLocationMapper.insertNginxLocation(nginxLocationInfo);
            id = alterCount > 0 ? nginxLocationInfo.id : 0;
        }
        return id;
    }

    /**
     * Attaches a threshold to each location found, with one threshold lookup per row. Any lookup
     * may create a new threshold row, as loadThreshold describes.
     */
    @Override
    public List<NginxLocationInfo> selectNginxLocation( String urlid, String owner ) {
        List<NginxLocationInfo> locationInfos = nginxLocationMapper.selectNginxLocation(urlid, owner);
        if (locationInfos != null && locationInfos.size() > 0) {
            for (NginxLocationInfo info : locationInfos) {
                info.thresholdEntity = loadThreshold(info.thresholdId);
            }
        }
        return locationInfos;
    }

    /**
     * Threshold ids are fetched before the delete because they are found through the location
     * rows. Thresholds, relation rows and created-node rows are removed only when the delete count
     * equals the number of ids. For example, three ids of which two exist gives false and leaves
     * those rows in place. Null or empty ids give false with no query.
     */
    @Override
    public boolean deleteNginxLocationById( String[] ids ) {
        List<String> thresholdIds = ArrayUtils.isEmpty(ids) ? null : nginxLocationMapper.selectThresholdIds(ids);
        if (ArrayUtils.isNotEmpty(ids) && nginxLocationMapper.deleteNginxLocationById(ids) == ids.length) {
            if (CollectionUtils.isNotEmpty(thresholdIds)) {
                sqlSession.delete("Threshold.deleteThresholds", thresholdIds);
            }
            sqlSession.delete("NinxLocationRelates.deleteLocationRelates", ids);
            sqlSession.delete("NginxCreatedNodes.deleteCreatedNodes", ids);
            return true;
        }
        return false;
    }

    /**
     * Resolves the owners' location ids and deletes them through deleteNginxLocationById. Owners
     * with no locations give an empty array and so false.
     */
    @Override
    public boolean deleteNginxLocationByOwner( String[] owners ) {
        if (ArrayUtils.isNotEmpty(owners)) {
            List<String> ids = nginxLocationMapper.selectIdsByOwner(owners);
            return deleteNginxLocationById(ids.toArray(new String[ids.size()]));
        }
        return false;
    }

    @Override
    public List<String> getAllIdsByNginxUrlId( String nginxurlid ) {
        return nginxLocationMapper.getAllIdsByNginxUrlId(nginxurlid);
    }

    @Override
    public String getUrlIdById(String id) {
        return nginxLocationMapper.getUrlIdById(id);
    }

    @Override
    public int updateLocationInfo(NginxLocationInfo locationInfo) {
        return nginxLocationMapper.updateLocationInfo(locationInfo);
    }

    @Override
    public List<NginxLocationInfo> getLocationInfo(String locationId, String owner) {
        List<NginxLocationInfo> locationInfos = nginxLocationMapper.getLocationInfo(locationId, owner);
        if (locationInfos != null && locationInfos.size() > 0) {
            for (NginxLocationInfo info : locationInfos) {
                info.thresholdEntity = loadThreshold(info.thresholdId);
            }
        }
        return locationInfos;
    }

    /**
     * True when the mapper returns a non-blank full url id for this url id and location pair.
     */
    @Override
    public boolean checkUrl(String urlid, String location) {
        return StringUtils.isNotBlank(nginxLocationMapper.getFullUrlId(urlid, location));
    }

    /**
     * Looks up the location's threshold id, sets it on the passed entity and scales the entity's
     * bounds up in place before the update. Returns true only when exactly one row changed, and
     * false when the location has no threshold id.
     */
    public boolean updateThreshold(String id, ThresholdEntity thresholdEntity) {
        String thresholdId = nginxLocationMapper.selectThresholdId(id);
        if (thresholdId != null) {
            thresholdEntity.id = Integer.valueOf(thresholdId.toString());
            scaleUsageUp(thresholdEntity);
            return sqlSession.update("Threshold.updateThreshold", thresholdEntity) == 1;
        }
        return false;
    }

    public boolean disableThreshold(String id) {
        return updateThresholdStatus(id, ThresholdStatus.DISABLED);
    }

    public boolean enableThreshold(String id) {
        return updateThresholdStatus(id, ThresholdStatus.ENABLED);
    }

    public boolean conflictThreshold(String id) {
        return updateThresholdStatus(id, ThresholdStatus.CONFLICT);
    }

    /**
     * Shared by the enable, disable and conflict methods. The threshold is found through the
     * location id, and the status write counts as success only when exactly one row changed.
     */
    private boolean updateThresholdStatus(String id, ThresholdStatus status) {
        String thresholdId = nginxLocationMapper.selectThresholdId(id);
        if (thresholdId != null) {
            ParamMapBuilder builder = ParamMapBuilder.create().put("id", String.valueOf(thresholdId)).put("thresholdStatus", status);
            return sqlSession.update("Threshold.updateThresholdStatus", builder.map()) == 1;
        }
        return false;
    }

    /**
     * When no threshold row exists for the id, an old-style threshold is fetched through the
     * mapper, scaled up and inserted as a new row. The location's threshold id is then repointed
     * from the old id to the new entity's id. Either way the entity is scaled down before it is
     * returned, so a migrated entity comes back in caller units.
     */
    private ThresholdEntity loadThreshold(int thresholdId) {
        ThresholdEntity entity = (ThresholdEntity) sqlSession.selectOne("Threshold.selectThreshold", String.valueOf(thresholdId));
        if (entity == null) {
            entity = fetchOldThreshold(thresholdId);
            scaleUsageUp(entity);
            sqlSession.insert("Threshold.insertThreshold", entity);
            nginxLocationMapper.updateThresholdId(thresholdId, entity.id);
        }
        scaleUsageDown(entity);
        return entity;
    }

    private ThresholdEntity fetchOldThreshold(int thresholdId) {
        ThresholdEntity entity = null;
        try {
            entity = nginxLocationMapper.getOldThresholdEntity(String.valueOf(thresholdId));
        } catch (Exception e) {
            // an unreadable old threshold falls back to an empty one
        }
        if (entity == null) {
            entity = new ThresholdEntity();
        }
        return entity;
    }

    /**
     * Removes the deleted users' locations by owner and returns null rather than per-user results.
     */
    @Override
    public List<OperationResult> deleted(String[] userIds) {
        this.deleteNginxLocationByOwner(userIds);
        return null;
    }

    /**
     * Rounds to the nearest whole scaled value. For example, a minUsage of 0.456 becomes 46.
     */
    private void scaleUsageUp(ThresholdEntity thresholdEntity) {
        double min = (double) thresholdEntity.minUsage * usageScale;
        double max = (double) thresholdEntity.maxUsage * usageScale;
        thresholdEntity.minUsage = Math.round(min);
        thresholdEntity.maxUsage = Math.round(max);
    }

    /**
     * Plain division with no rounding. For example, 46 becomes 0.46.
     */
    private void scaleUsageDown(ThresholdEntity thresholdEntity) {
        double min = (double) thresholdEntity.minUsage / usageScale;
        double max = (double) thresholdEntity.maxUsage / usageScale;
        thresholdEntity.minUsage = (float)min;
        thresholdEntity.maxUsage = (float)max;
    }
}
