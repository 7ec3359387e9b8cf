/*
 * Builds the container list of a single-node app set from ComposeUI, with one ContainerEntity per
 * app set detail. Each entity is named after its detail, and its id is taken from ComposeUI's
 * container detail for that name.
 */
package com.torrerio.imanager.impl.components;

import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.ComposeUIAppSetDetail;
import com.torrerio.imanager.commontypes.ContainerEntity;
import com.torrerio.imanager.components.AppSetContainerComponent;
import com.torrerio.imanager.compose.ui.ComposeUI;

import java.util.List;
import java.util.Optional;

/**
 * 部署在单节点Docker上的应用集合内部容器组件对象
 *
 */
public class SingleNodeAppSetContainerComponentImpl implements AppSetContainerComponent {

    private ComposeUI composeUI;

    public void setComposeUI(ComposeUI composeUI) {
        // The injected ComposeUI object itself is modified here before it is stored.
        composeUI.setDockerSocker(null);
        this.composeUI = composeUI;
    }

    @Override
    public List<ContainerEntity> getContainerEntityList(String appSetId) {
        List<ComposeUIAppSetDetail> appSetDetails = this.composeUI.getAppSetDetails(appSetId);
        List<ContainerEntity> containers = Lists.newArrayList();
        for (ComposeUIAppSetDetail appSetDetail : appSetDetails) {
            ContainerEntity container = new ContainerEntity();
            container.setName(appSetDetail.getName());
            // When ComposeUI returns no container detail for the name, the entity keeps a null id
            // instead of failing.
            container.setId(Optional.ofNullable(this.composeUI.getContainerDetail(appSetId, appSetDetail.getName()))
                    .map(detail -> detail.getId()).orElse(null));
            containers.add(container);
        }
        return containers;
    }

}
