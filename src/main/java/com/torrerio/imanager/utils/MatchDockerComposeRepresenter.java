/*
 * Extends SnakeYAML's representer and hooks two steps of bean output, one for the whole bean and
 * one for each property. Both steps fall back to the default representation for everything they do
 * not change, and the constructor uses default dumper options.
 */
package com.torrerio.imanager.utils;

import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** Dumps beans as plain docker-compose mappings: no class tags, no null properties. */
public class MatchDockerComposeRepresenter extends Representer {

    public MatchDockerComposeRepresenter() {
        super(new DumperOptions());
    }

    @Override
    protected MappingNode representJavaBean(Set<Property> properties, Object javaBean) {
        MappingNode node = super.representJavaBean(properties, javaBean);
        // Replacing the bean's class tag with the map tag makes the dumper write a plain mapping
        // instead of a class-tagged node.
        node.setTag(Tag.MAP);
        return node;
    }

    @Override
    protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue,
            Tag customTag) {
        // Returning null here drops the property, because SnakeYAML skips null tuples while it
        // builds the bean's mapping.
        if (propertyValue == null) {
            return null;
        }
        return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
    }
}
