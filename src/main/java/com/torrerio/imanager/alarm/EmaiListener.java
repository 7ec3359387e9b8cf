/*
 * Callback that receives recipient email addresses and web scenarios with their status
 * information.
 */
package com.torrerio.imanager.alarm;

import com.torrerio.imanager.commontypes.WebScenarioWithStatusInfo;

import java.util.List;

public interface EmaiListener {
  void process(String[] emails,
      List<WebScenarioWithStatusInfo> scenariosWithStatusInfo);
}
