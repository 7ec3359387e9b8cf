/*
 * Describes a web scenario on a host: its ordered steps and a default update interval of 30
 * seconds. addStep numbers steps as they are appended, and equality covers every field, the step
 * list included.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixWebScenarioInfo {
    /**
     * id
     */
    public long id;
    /**
     * httptestid
     */
    public String httptestid;
    /**
     * hostid
     */
    public String hostid;
    /**
     * 名称
     */
    public String name;
    /**
     * web Scenarios 对应 step 列表
     */
    public List<ZabbixWebScenarioStepInfo> steps;
    /**
     * 更新间隔时间，单位秒
     */
    public int delay = 30;

    /**
     * 添加 step，并按添加顺序设置其序号
     * @param step
     */
    public void addStep(ZabbixWebScenarioStepInfo step){
        if(steps == null){
            steps = Lists.newArrayList();
        }
        // Numbers are 1-based from the current list size: the first step gets 1 and the third gets
        // 3, overwriting any no already set.
        step.no = steps.size()+1;
        steps.add(step);
    }

    @Override
    public boolean equals(Object obj) {
        if(null == obj || getClass() != obj.getClass()){
            return false;
        }else{
            ZabbixWebScenarioInfo other = (ZabbixWebScenarioInfo) obj;
            // Step lists compare element by element in order, and step equality includes no, so
            // the same steps in another order are unequal.
            return new EqualsBuilder().append(id, other.id).append(httptestid, other.httptestid)
                    .append(hostid, other.hostid).append(name, other.name)
                    .append(steps, other.steps).append(delay, other.delay)
                    .isEquals();
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(id).append(httptestid).append(hostid)
                .append(name).append(steps).append(delay).hashCode();
    }
}
