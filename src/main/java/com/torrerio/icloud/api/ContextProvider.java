/*
 * Callback taking a single target object of any type.
 */
package com.torrerio.icloud.api;

public interface ContextProvider {

	void provide(Object target);
}
