/*
 * Declares a public class with no fields and no methods.
 */
package com.torrerio.icloud.impl.web;

public class NetworkResource {
}
