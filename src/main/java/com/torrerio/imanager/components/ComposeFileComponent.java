package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.RuleCreateAppSetPage;

import java.util.List;
import java.util.Map;

/**
 * getContent takes helps and params in addition to the app set id. getComposeFile and getEnvFile
 * take only the id.
 */
public interface ComposeFileComponent {

    /**
     * 获取 yaml 文件内容
     * @param appSetId
     * @param helps
     * @param params
     * @return
     */
    String getContent(String appSetId, List<RuleCreateAppSetPage> helps, Map<String, String> params);

    String getComposeFile(String appSetId);

    /**
     * 获取 env 文件内容
     * @param appSetId
     * @return
     */
    String getEnvFile(String appSetId);

}
