/*
 * Reports, for a step identified by its content id, a localized message, a float progress value
 * and a step status.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.TransactionStep;

public interface TransactionContext {

	void message(String stepContentId, LocaleMessage<?> message);

	void progress(String stepContentId, float progress);

	void stepStatus(String stepContentId, TransactionStep.StepStatus status);
}
