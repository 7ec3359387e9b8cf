/*
 * Works out which feature keys the current license unlocks and what counting limits apply. Four
 * tier lists are made cumulative once at class load. getCapabilities then merges the tier of every
 * product the license checker reports, and falls back to the basic tier only when none is
 * reported. License info, limits and clearing all delegate to, or branch on, LicenseChecker's
 * static methods.
 */
package com.torrerio.imanager.components.impl;

import com.google.common.collect.Lists;
import com.torrerio.ProductType;
import com.torrerio.imanager.commontypes.LicenseInfo;
import com.torrerio.imanager.components.CapabilitiesComponent;
import com.torrerio.imanager.license.LicenseChecker;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jersey.repackaged.com.google.common.collect.Maps;

import org.apache.commons.collections.CollectionUtils;

/**
 * 权限控制
 */
public class CapabilitiesComponentImpl implements CapabilitiesComponent {
    /**
     * Basic tier; on its own it is granted only when the license checker reports no products at
     * all.
     */
    private static List<String> basicCapabilities = Lists.newArrayList("addApp","gisGroup","systemCPU","systemMemory","alarm","urlMonitor");
    /**
     * Standard tier list; it repeats some keys (dbMonitor, logCollection, and alarm from the basic
     * tier), which does no harm because getCapabilities de-duplicates its result.
     */
    private static List<String> standardCapabilities = Lists.newArrayList("appCPU","appMemory","avgProcessingTime","requestStatistics","sessionNumber","mapHotspot","dbMonitor","logCollection","alarm","nginx","composeApp","dbMonitor","logCollection");
    private static List<String> professionalCapabilities = Lists.newArrayList("createApp","dynamicStretching","networkIO");
    private static List<String> enterpriseCapabilities = Lists.newArrayList("bigDataLab");
    static {
        // Order matters: standard absorbs basic first, so professional then picks up both, and
        // enterprise ends up holding all four tiers; these lists are changed in place once at
        // class load.
        standardCapabilities.addAll(basicCapabilities);
        professionalCapabilities.addAll(standardCapabilities);
        enterpriseCapabilities.addAll(professionalCapabilities);
    }

    /**
     * 获取当前授权下的系统功能
     *
     * @return 返回系统可用功能列表
     */
    @Override
    public List<String> getCapabilities() {
         List<String> capabilities=Lists.newArrayList();
        Set<ProductType> productTypes=LicenseChecker.getAvailableProducts();
        // Each licensed product adds its whole cumulative tier; product types other than the three
        // listed add nothing, so a license holding only such products yields an empty list rather
        // than the basic tier.
        for (ProductType productType:productTypes){
            if(productType.equals(ProductType.IMANAGER_STANDARD)){
                capabilities.addAll(standardCapabilities);
            }else if(productType.equals(ProductType.IMANAGER_PROFESSIONAL)){
                capabilities.addAll(professionalCapabilities);
            }else if(productType.equals(ProductType.IMANAGER_ENTERPRISE)){
                capabilities.addAll(enterpriseCapabilities);
            }
        }
        if(CollectionUtils.isEmpty(productTypes)){
            capabilities.addAll(basicCapabilities);
        }


        // Holding both standard and enterprise adds the standard keys twice; distinct keeps each
        // key once, in first-seen order.
        return capabilities.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 获取当前授权信息
     *
     * @return 授权信息列表
     */
    @Override
    public List<LicenseInfo> getLicenseInfos() {
         return LicenseChecker.getLicenseInfos();
    }
    @Override
    public Map<String, Integer> getLicLimit() {
        Map<String, Integer> licLimit = Maps.newHashMap();

        if (LicenseChecker.isFreeVersion()) {
            licLimit.put("addiServerNum", 1); // 不带lic添加服务器上限 1
            licLimit.put("addiPortalNum", 1); // 不带lic添加门户上限 1
            licLimit.put("URLNum", 2); // 不带lic的URL监控内外网各限 2 个
            licLimit.put("alarmNum", 1); // 不带lic的邮箱接收上限 1
        } else {
            licLimit.put("addiServerNum", -1); // 带lic添加服务器无上限 -1
            licLimit.put("addiPortalNum", -1); // 带lic添加门户无上限 -1
            licLimit.put("URLNum", -1); // 带lic的URL监控内外网各无限个，当前代码逻辑默认-1表示无限制
            licLimit.put("alarmNum", -1); // 带lic的邮箱接收无上限 -1
        }
        return licLimit;
    }

    @Override
    public void clearLicense() {
        LicenseChecker.clearLicense();
    }
}
