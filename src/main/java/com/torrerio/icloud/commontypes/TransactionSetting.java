/*
 * A localized description plus per-step settings for a transaction.
 */
package com.torrerio.icloud.commontypes;

public class TransactionSetting {
    public LocaleMessage<?> description;
    public TransactionStepSetting[] stepSettings;
}
