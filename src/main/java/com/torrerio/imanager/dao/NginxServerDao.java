/*
 * Declares storage of nginx server records linked to location info ids and product ids.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.NginxServerInfo;

import java.util.List;

/**
 * Inserts and updates return ints and deletes a boolean; getNginxServersByProductIds takes a List
 * while getProductIds and deleteNginxServer take arrays.
 */
public interface NginxServerDao {

    /*
     * 插入一条Nginx Server信息
     */
    public int insertNginxServer(final NginxServerInfo nginxServerInfo);

    /*
     * 根据id查询Server信息
     */
    public List<NginxServerInfo> selectNginxServer(final String id);

    /*
     * 删除Nginx Server信息
     */
    public boolean deleteNginxServer(final String[] ids);

    /*
     * 根据location的信息id匹配server信息表的id
     */
    public List<String> getAllIdsByLocationId(String locationInfoId);

    /*
     * 根据id获取Server信息
     */
    public List<NginxServerInfo> getNginxServerById(String id);

    /*
     * 更新Nginx Server的信息。
     */
    public int updateServerInfo(final NginxServerInfo newServerInfo);

    /*
     * 根据productid查询相关信息。
     */
    public List<NginxServerInfo> getNginxServersByProductIds(final List<String> productIds);

    /*
     * 根据传入的nginx location ids获取产品id
     */
    public List<String> getProductIds(String[] productIds);

}
