/*
 * Holds the Node and Virtualization used by the web layer. The Node is whatever was set. If no
 * Virtualization was set, a DefaultVirtualizationImpl is created on first request.
 */
package com.torrerio.icloud.impl.web;

import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.impl.DefaultVirtualizationImpl;

public class APIFactory {

    private Node node;
    private Virtualization virtualization;

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * Synchronized together with the setter, so two first callers share one lazily created
     * instance.
     */
    public synchronized Virtualization getVirtualization() {
        if (virtualization == null) {
            virtualization = new DefaultVirtualizationImpl();
        }
        return virtualization;
    }

    public synchronized void setVirtualization(Virtualization virtualization) {
        this.virtualization = virtualization;
    }
}
