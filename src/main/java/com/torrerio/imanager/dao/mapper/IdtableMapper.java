package com.torrerio.imanager.dao.mapper;

/**
 * getValue returns a primitive long, so the row must exist, or MyBatis throws.
 */
public interface IdtableMapper {
    /***
     * 获取数据库id
     * 
     * @return long
     */
    public long getValue();

    /***
     * 更新数据库id
     * 
     * @param i
     */
    public void updateValue(long i);
}
