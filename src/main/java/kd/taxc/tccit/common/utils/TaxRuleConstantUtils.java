/*
 * Returns a new map on each call that names the source fields for filtering: "org" stays "org",
 * and "date" maps to "bizdate".
 */
package kd.taxc.tccit.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 规则取数常量：取数时按组织、日期过滤来源数据所用的字段名（key: org, date）。
 */
public class TaxRuleConstantUtils {

    public static Map<String, String> getRuleFilterMap() {
        Map<String, String> map = new HashMap<>(4);
        map.put("org", "org");
        map.put("date", "bizdate");
        return map;
    }
}
