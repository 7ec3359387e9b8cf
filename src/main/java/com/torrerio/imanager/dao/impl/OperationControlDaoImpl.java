/*
 * Implements OperationControlDao by forwarding each call to an OperationControlMapper that is
 * injected through the setter, which must run before any other method. Primitive long arrays are
 * boxed with ArrayUtils.toObject before they reach the mapper. A null or empty array skips the
 * mapper call altogether, because ArrayUtils.isEmpty treats null as empty.
 */
package com.torrerio.imanager.dao.impl;

import com.torrerio.imanager.dao.OperationControlDao;
import com.torrerio.imanager.dao.mapper.OperationControlMapper;

import org.apache.commons.lang3.ArrayUtils;

public class OperationControlDaoImpl implements OperationControlDao {
    private OperationControlMapper mapper;

    public void setOperationControlMapper(OperationControlMapper operationControlMapper) {
        this.mapper = operationControlMapper;
    }

    @Override
    public void insert(long subjectId, long targetId, long permisson) {
        mapper.insert(subjectId, targetId, permisson);
    }

    @Override
    public void removeBySubjectId(long[] subjectIds) {
        if (!ArrayUtils.isEmpty(subjectIds)) {
            // Boxed once and reused, so both the removal and deleteIncludesBySubjectId receive the
            // same Long[]; for example, {4, 9} is sent to both calls.
            Long[] lsubjectIds = ArrayUtils.toObject(subjectIds);
            mapper.removeBySubjectId(lsubjectIds);
            mapper.deleteIncludesBySubjectId(lsubjectIds);
        }
    }

    @Override
    public void removeByTargetId(long[] targetIds) {
        if (!ArrayUtils.isEmpty(targetIds)) {
            mapper.removeByTargetId(ArrayUtils.toObject(targetIds));
        }

    }

    @Override
    public void include(long subjectId, long[] includedSubjectIds) {
        // An empty list of included ids inserts nothing, even if subjectId is valid.
        if (!ArrayUtils.isEmpty(includedSubjectIds)) {
            mapper.insertIncluding(subjectId, ArrayUtils.toObject(includedSubjectIds));
        }
    }

    @Override
    public void removeIncludes(long[] includingSubjectIds, long[] includedSubjectIds) {
        // Both arrays must be non-empty; for example, including ids {1, 2} with an empty included
        // array makes no mapper call.
        if (!ArrayUtils.isEmpty(includingSubjectIds)
                && !ArrayUtils.isEmpty(includedSubjectIds)) {
            mapper.deleteIncludes(ArrayUtils.toObject(includingSubjectIds),
                    ArrayUtils.toObject(includedSubjectIds));
        }

    }

}
