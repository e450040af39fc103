/*
 * Loads the classpath file metadata/<entity>.properties and turns the comma-separated field list
 * stored under one entry name into "entry.field" keys.
 */
package kd.fi.cas.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 实体属性：读取类路径下的metadata/<实体>.properties，每个分录一行，值为字段的逗号列表
 */
public class EntityPropertyHelper {

    /**
     * 获取分录的全部属性，形如“分录.字段”
     */
    public static List<String> getEntryPropertys(String entityName, String entryName) {
        Properties metadata = new Properties();
        try (InputStream in = EntityPropertyHelper.class.getResourceAsStream("/metadata/" + entityName + ".properties")) {
            metadata.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> propertys = new ArrayList<>();
        // A missing file or entry line ends in a NullPointerException; fields are trimmed, so "a,
        // b" under cas_payinfo gives cas_payinfo.a and cas_payinfo.b.
        for (String field : metadata.getProperty(entryName).split(",")) {
            propertys.add(String.format("%s.%s", entryName, field.trim()));
        }
        return propertys;
    }
}
