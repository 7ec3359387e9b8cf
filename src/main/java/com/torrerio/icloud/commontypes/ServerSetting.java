/*
 * Serializable server settings that group cluster, controllable and reporter sections; each nested
 * class carries its own serialVersionUID.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;

public class ServerSetting implements Serializable {

    private static final long serialVersionUID = -1503622738459160374L;
    public ClusterSetting clusterSetting;
    public ControllableSetting controllableSetting;
    /**
     * An array, so several reporter sections can be held; it stays null until it is assigned.
     */
    public ReporterSetting[] reporterSettings;

    /**
     * Both flags default to false until they are set.
     */
    public static class ClusterSetting implements Serializable {

        private static final long serialVersionUID = 6107346213512781920L;
        public boolean enabled;
        public boolean useLocal;
    }

    /**
     * enabled defaults to false until it is set.
     */
    public static class ControllableSetting implements Serializable {

        private static final long serialVersionUID = -4413929893458791755L;
        public boolean enabled;
    }

    /**
     * Holds only a serialVersionUID and no settings fields.
     */
    public static class ReporterSetting implements Serializable {

        private static final long serialVersionUID = 8761953372519066011L;
    }
}
