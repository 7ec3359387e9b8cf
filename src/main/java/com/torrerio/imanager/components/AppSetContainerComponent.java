/*
 * Declares a lookup of the containers belonging to one app set id.
 */
package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.ContainerEntity;

import java.util.List;

public interface AppSetContainerComponent {

    List<ContainerEntity> getContainerEntityList(String appSetId);
}
