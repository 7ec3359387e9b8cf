/*
 * Loads the YAML rule for an app set type and rewrites its page validations before returning it.
 * getRule asks ruleLoader for the rule, then on every item keeps only the validations marked
 * configure. Each kept validation becomes a regex validation whose pattern comes from regexMap
 * when its key is present there. The default loader builds the rule.yml path from appsetFilePath,
 * the type and, for multi-node sets, multiNodeFileName, and it refuses paths that resolve outside
 * appsetFilePath.
 */
package com.torrerio.imanager.impl.components;

import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.Rule;
import com.torrerio.imanager.commontypes.RuleAbstractValidation;
import com.torrerio.imanager.commontypes.RuleCreateAppSetPage;
import com.torrerio.imanager.commontypes.RuleItem;
import com.torrerio.imanager.commontypes.RuleRegexValidation;
import com.torrerio.imanager.components.AppSetRuleComponent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class AppSetRuleComponentImpl implements AppSetRuleComponent {
    private static Logger logger = LoggerFactory.getLogger(AppSetRuleComponentImpl.class);
    private Map<String, String> regexMap;
    private String appsetFilePath;
    private String multiNodeFileName;

    public void setRegexMap(Map<String, String> regexMap) {
        this.regexMap = regexMap;
    }

    public void setAppsetFilePath(String appsetFilePath) {
        this.appsetFilePath = appsetFilePath;
    }

    public void setMultiNodeFileName(String multiNodeFileName) {
        this.multiNodeFileName = multiNodeFileName;
    }

    @Override
    public Rule getRule(final String type, final boolean hasMulti) {
        Rule rule = null;
        try {
            // Goes through the ruleLoader field, so a loader swapped in through setRuleLoader is
            // used instead of the file-based one.
            rule = ruleLoader.load(type, hasMulti);
            for (RuleCreateAppSetPage createAppSetPage : rule.getCreateAppSetPage()) {
                for (RuleItem runItem : createAppSetPage.getItem()) {
                    List<RuleAbstractValidation> ruleValidations = runItem.getValidation();
                    if (ruleValidations != null) {
                        List<RuleAbstractValidation> resultRuleValidations = Lists.newArrayList();
                        for (RuleAbstractValidation ruleAlidation : ruleValidations) {
                            // Validations without the configure flag are dropped from the item,
                            // not passed through.
                            if (ruleAlidation.isConfigure()) {
                                RuleRegexValidation ruleRegexValidation = new RuleRegexValidation();
                                // When the pattern key is found in regexMap, that template is
                                // formatted with the validation's params; otherwise the
                                // validation's own fixed pattern is used.
                                ruleRegexValidation.setRegex(regexMap.containsKey(ruleAlidation.getPatternKey()) ? ruleAlidation.getFormatPattern(regexMap.get(ruleAlidation.getPatternKey()), ruleAlidation.getFormatPatternParams()) : ruleAlidation.getPattern());
                                ruleRegexValidation.setMessage(ruleAlidation.getMessage());
                                resultRuleValidations.add(ruleRegexValidation);
                            }
                        }
                        // Replaces the item's list in place on the loaded Rule, so the returned
                        // object carries only regex validations.
                        runItem.setValidation(resultRuleValidations);
                    }
                }
            }
        } catch (IOException e) {
            // A load failure, including a path outside the folder, is only logged at debug level,
            // and getRule then returns null.
            logger.debug(e.getMessage(), e);
        }
        return rule;
    }

    private RuleLoader ruleLoader = new RuleLoader() {
        @Override
        public Rule load(String type, boolean hasMulti) throws IOException {
            String ruleFileName = "";
            String path = "";
            if (hasMulti) {
                // With appsetFilePath "/data/appsets/", type "redis" and multiNodeFileName
                // "multi", this yields "/data/appsets/redis/multi/rule.yml".
                path = String.format(appsetFilePath + "%s/" + multiNodeFileName + "/rule.yml", type);
            } else {
                path = String.format(appsetFilePath + "%s/rule.yml", type);
            }
            // Checked before the file is opened, because type comes from the caller and could
            // contain segments like "../".
            ensureInsideAppsetFolder(path);
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                Yaml yaml = new Yaml();
                // Maps the YAML straight onto a Rule bean; try-with-resources closes the reader.
                return yaml.loadAs(in, Rule.class);
            }
        }
    };

    private void ensureInsideAppsetFolder(String path) throws IOException {
        // Both paths are made absolute and normalized so that "." and ".." are resolved; a null
        // appsetFilePath falls back to the working directory.
        Path base = Paths.get(appsetFilePath == null ? "" : appsetFilePath).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/data/appsets2/x" does not count as
        // inside "/data/appsets". "/data/appsets/../etc/rule.yml" normalizes to
        // "/data/etc/rule.yml" and is rejected.
        if (!target.startsWith(base)) {
            throw new IOException("Rule file is outside the appset folder: " + path);
        }
    }

    /**
     * Package-private hook that replaces the default file-based loader.
     */
    void setRuleLoader(RuleLoader ruleLoader) {
        this.ruleLoader = ruleLoader;
    }

    interface RuleLoader {
        Rule load(String type, boolean hasMulti) throws IOException;
    }
}
