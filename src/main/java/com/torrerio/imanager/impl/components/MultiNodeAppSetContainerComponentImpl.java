/*
 * Gives the container list of an app set by passing the request straight to the injected Docker
 * component, which must be set through its setter before use.
 */
package com.torrerio.imanager.impl.components;

import com.torrerio.imanager.commontypes.ContainerEntity;
import com.torrerio.imanager.components.AppSetContainerComponent;
import com.torrerio.imanager.components.DockerComponent;

import java.util.List;

public class MultiNodeAppSetContainerComponentImpl implements AppSetContainerComponent {

    private DockerComponent dockerComponent;

    public void setDockerComponent(DockerComponent dockerComponent) {
        this.dockerComponent = dockerComponent;
    }

    @Override
    public List<ContainerEntity> getContainerEntityList(String appSetId) {
        return this.dockerComponent.getContainerEntityList(appSetId);
    }
}
