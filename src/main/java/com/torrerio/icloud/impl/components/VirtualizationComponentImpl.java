package com.torrerio.icloud.impl.components;

import com.torrerio.icloud.commontypes.PlatformType;
import com.torrerio.icloud.components.VirtualizationComponent;
import com.torrerio.icloud.dao.PropertiesDao;

import org.apache.commons.lang3.StringUtils;

/**
 * The virtualization platform iManager runs on: the property {@code platformType} (a PlatformType name), Docker
 * when it is not set.
 */
public class VirtualizationComponentImpl implements VirtualizationComponent {

    private static final String PLATFORM_TYPE = "platformType";

    private PropertiesDao propertiesDao;

    public void setPropertiesDao(PropertiesDao propertiesDao) {
        this.propertiesDao = propertiesDao;
    }

    @Override
    public PlatformType getPlatformType() {
        // Blank or whitespace-only values count as unset and fall back to Docker instead of
        // reaching valueOf.
        String value = StringUtils.trimToNull(propertiesDao.selectProperty(PLATFORM_TYPE));
        // Case-insensitive match on the stored name. Text that is no PlatformType constant throws
        // IllegalArgumentException.
        return value == null ? PlatformType.DOCKER : PlatformType.valueOf(value.toUpperCase());
    }
}
