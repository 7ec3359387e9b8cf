/*
 * Declares a rule lookup by app set id, with a flag selecting template rules.
 */
package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.Rule;

public interface AppSetRuleComponent {
    Rule getRule(String ruleFromAppSetId, boolean isTemplate);
}
