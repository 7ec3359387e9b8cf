/*
 * Pairs a match type, where only PREFIX is defined, with its literal text.
 */
package com.torrerio.icloud.commontypes;

public class NginxLocationMatcher {
    public Type type;
    public String literal;

    public enum Type {
        PREFIX
    }
}
