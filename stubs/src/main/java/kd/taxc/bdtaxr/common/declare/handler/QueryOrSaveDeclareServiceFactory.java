// Stand-in for the tax base module's QueryOrSaveDeclareServiceFactory: the handler that calculates
// and saves the reports of a template, and the template registration it reads
// (src/main/resources/declare-templates.json: template type -> {initParams, save}).
package kd.taxc.bdtaxr.common.declare.handler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class QueryOrSaveDeclareServiceFactory {
    private static JSONObject registry;

    public static QueryOrSaveDeclareHandler create(Long templateId) {
        return new QueryOrSaveDeclareHandler(templateId);
    }

    /** The class registered for a template type under `role` ("initParams", "save"), or null. */
    public static synchronized String registered(String templateType, String role) {
        if (registry == null) {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("declare-templates.json")) {
                registry = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("bad declare-templates.json", e);
            }
        }
        JSONObject t = templateType == null ? null : registry.getJSONObject(templateType);
        return t == null ? null : t.getString(role);
    }
}
