/*
 * Three lifecycle operations, start, stop and dispose, each taking no arguments and returning
 * nothing.
 */
package com.torrerio.icloud.api;

public interface LifeCycle {

	void start();

	void stop();

	void dispose();
}
