/*
 * Declares a class with no fields or methods of its own.
 */
package com.torrerio.icloud.commontypes;

public class AlarmInfo {
}
