package com.isupermap.common;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

public final class PropertiesUtil {
    /**
     * "${" and "}" delimit placeholders, null disables default-value syntax, and true leaves
     * unresolvable placeholders as they are instead of failing.
     */
    private static final PropertyPlaceholderHelper PLACEHOLDER_HELPER = new PropertyPlaceholderHelper("${", "}", null, true);

    private PropertiesUtil() {
    }

    /**
     * Reading through a Reader honours the given charset, unlike Properties.load(InputStream),
     * which assumes ISO-8859-1; the reader is closed even when loading fails.
     */
    public static Properties load(File file, Charset charset) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), charset)) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Returns a copy of {@code properties} whose values have their ${key} references replaced by the values of the
     * other keys of {@code properties}; references to missing keys are left as they are.
     */
    public static Properties processPlaceHolder(Properties properties) {
        Properties result = new Properties();
        // Only String keys with String values, defaults included, are copied. Lookups go to the
        // unchanged input, so iteration order does not matter.
        for (String name : properties.stringPropertyNames()) {
            result.setProperty(name, PLACEHOLDER_HELPER.replacePlaceholders(properties.getProperty(name), properties));
        }
        return result;
    }
}
