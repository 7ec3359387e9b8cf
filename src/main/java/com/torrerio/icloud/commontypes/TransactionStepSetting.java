/*
 * A localized step description with the number of tasks in the step.
 */
package com.torrerio.icloud.commontypes;

public class TransactionStepSetting {
    public LocaleMessage<?> description;
    public int taskCount;
}
