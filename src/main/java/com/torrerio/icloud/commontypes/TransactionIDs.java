/*
 * A serializable transaction id with timeline ids and a ragged table of step content ids; clone
 * returns arrays that don't depend on the source.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;

public class TransactionIDs implements Serializable, Cloneable {

    private static final long serialVersionUID = 7324153092263807261L;
    public String transactionID;
    public long[] timelineId;
    public String[][] stepContentIds;

    @Override
    public TransactionIDs clone() {
        TransactionIDs result;
        try {
            result = (TransactionIDs) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        if (timelineId != null) {
            // Cloning a primitive array gives a fully separate copy.
            result.timelineId = timelineId.clone();
        }
        if (stepContentIds != null) {
            // The outer array is rebuilt and each row is cloned on its own, because cloning a 2D
            // array alone would share its rows; null rows stay null. With two rows, both become
            // new arrays.
            result.stepContentIds = new String[stepContentIds.length][];
            for (int i = 0; i < stepContentIds.length; i++) {
                result.stepContentIds[i] = stepContentIds[i] == null ? null : stepContentIds[i].clone();
            }
        }
        return result;
    }
}
