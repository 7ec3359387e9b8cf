/*
 * Maintains department records and walks the department hierarchy through the mapper. Insert,
 * update and delete check the affected row counts with Preconditions and throw
 * IllegalArgumentException on a mismatch. The mapper returns children one level at a time, and the
 * full set of descendants is gathered by recursing over those levels.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.torrerio.imanager.commontypes.DepartmentInfo;
import com.torrerio.imanager.dao.DepartmentDao;
import com.torrerio.imanager.dao.mapper.DepartmentMapper;

import java.util.List;
import java.util.Set;

public class DepartmentDaoImpl implements DepartmentDao {

    private DepartmentMapper departmentMapper;

    public DepartmentDaoImpl(DepartmentMapper paramMapper) {
        this.departmentMapper = paramMapper;
    }

    @Override
    public int insertDepartment(DepartmentInfo info) {
        // Exactly one row must be inserted. The returned id is read back from info after the
        // insert.
        Preconditions.checkArgument( departmentMapper.insertDepartment(info) == 1, "insert Department" + info.depName + " error" );
        return info.id;
    }

    @Override
    public List<DepartmentInfo> selectDepartMents(List<String> ids) {
        return departmentMapper.selectDepartments( ids );
    }

    @Override
    public DepartmentInfo selectDepartMentById(String id) {
        return departmentMapper.selectDepartMentById( id );
    }

    @Override
    public List<DepartmentInfo> selectChildrenDepartMents(String departmentId) {
        return departmentMapper.selectChildrenDepartments( departmentId );
    }

    @Override
    public void updateDepartment(DepartmentInfo info) {
        // Any result other than exactly one updated row throws, and the message includes the
        // department name.
        Preconditions.checkArgument( departmentMapper.updateDepartment(info) == 1, "update Department" + info.depName +" error" );
    }

    @Override
    public void deleteDepartments(List<String> ids) {
        // The number of deleted rows must equal the number of ids given. For example, ids
        // ["3","9"] where only 3 exists delete 1 row, and since 1 differs from 2 the check throws.
        Preconditions.checkArgument( departmentMapper.deleteDepartment( ids ) == ids.size(), "delete department " + ids.toString() + " error" );
    }

    @Override
    public String getParentDepartmentId(String departmentId){
        return departmentMapper.selectParentDepartmentId( departmentId );
    }

    @Override
    public Set<String> getChildrenDepartmentId(String departmentId){

        // Collects descendant ids depth-first. Each direct child is added, then, if it has
        // children, the method recurses on it and merges the result. For example, if 1 has
        // children 2 and 3 and 2 has child 4, the result is {2,3,4}. The starting id itself is not
        // included.
        Set<String> result = Sets.newHashSet();
        List<DepartmentInfo> subDepartmentIds = selectChildrenDepartMents(departmentId);
        for( DepartmentInfo subId : subDepartmentIds ) {
            String id = String.valueOf( subId.id );
            result.add( id );
            List<DepartmentInfo> tmpSubDepartmentIds = selectChildrenDepartMents( id );
            // Children of id are fetched here only to decide whether to recurse; the recursive
            // call queries them again.
            if( tmpSubDepartmentIds.size() > 0 ){
                Set<String>  tmpResult = getChildrenDepartmentId( id );
                result.addAll( tmpResult );
            }
        }

        return result;

    }
}
