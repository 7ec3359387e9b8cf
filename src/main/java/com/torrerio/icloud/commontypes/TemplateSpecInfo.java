/*
 * The CPU, memory and disk sizes of a template spec.
 */
package com.torrerio.icloud.commontypes;

public class TemplateSpecInfo {
    public int cpu;
    public int memory;
    public int disk;
}
