/*
 * Creates a transaction from a setting and a serializable task and returns its TransactionIDs.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.icloud.commontypes.TransactionSetting;

import java.io.Serializable;

public interface TaskExecutor {

	TransactionIDs createTransaction(TransactionSetting setting, Serializable task);
}
