/*
 * Records and removes links between long ids: subject-target pairs tagged with an operation type,
 * plus include relations set or cleared singly or in bulk.
 */
package com.torrerio.imanager.components;

public interface OperationControlMisComponent {
    void insert(long subjectId,long targetId,long operationTypeId);

    void subjectRemoved(long[] routerIds);

    void targetRemoved(long[] ids);

    void include(long id, long[] otherIds);

    void removeIncluding(long id, long[] otherIds);

    void removeIncluding(long[] ids, long other);

    void removeIncluding(long[] ids, long[] others);

    void include(long[] ids, long[] others);
}
