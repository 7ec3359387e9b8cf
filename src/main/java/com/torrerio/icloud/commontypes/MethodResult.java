/*
 * A method result made of a success flag, a message and a result id; equals and hashCode both use
 * all three fields.
 */
package com.torrerio.icloud.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MethodResult {
    public boolean isSucceed;
    /**
     * The message starts empty rather than null, so a new result has "" for msg.
     */
    public String msg = "";
    public String resultId;

    public MethodResult() {
    }

    public MethodResult(boolean value) {
        isSucceed = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // Because of the exact class check, a TrueMethodResult never equals a plain MethodResult,
        // even when all fields match.
        if (this.getClass() != obj.getClass()) return false;
        MethodResult the = (MethodResult) obj;
        return new EqualsBuilder()
                .append(isSucceed, the.isSucceed)
                .append(resultId, the.resultId)
                .append(msg, the.msg)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal results get equal hash codes.
        return new HashCodeBuilder()
                .append(isSucceed)
                .append(resultId)
                .append(msg)
                .hashCode();
    }

    /**
     * A subclass whose no-argument constructor sets isSucceed to true.
     */
    public static class TrueMethodResult extends MethodResult {
        public TrueMethodResult() {
            super(true);
        }
    }
}
