// Stand-in for the tax base module's TemplateUtils: report templates and declared report data.
// A template is a tpo_template row (number = template type, content_tag = its JSON); the preset
// templates that ship with the module are read from the resource templates/<id>.json when the
// store has no row of that id.
package kd.taxc.bdtaxr.common.refactor.template;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TemplateUtils {
    public static DynamicObject getTemplateObjectById(String templateType, String id) {
        long pk = Long.parseLong(id);
        if (QueryServiceHelper.exists("tpo_template", new QFilter[]{new QFilter("id", "=", pk)})) {
            return BusinessDataServiceHelper.loadSingle(pk, "tpo_template");
        }
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("templates/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            DynamicObject t = BusinessDataServiceHelper.newDynamicObject("tpo_template");
            t.set("id", pk);
            t.set("number", templateType);
            t.set("content_tag", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            SaveServiceHelper.save(new DynamicObject[]{t});
            return t;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void deleteReport(long orgid, String templateType, Date start, Date end, String billno) {
        deleteReport(String.valueOf(orgid), templateType, start, end, billno);
    }

    /** Deletes the declared report data (tpo_declare_main_tsd) of the org, template and period. */
    public static void deleteReport(String orgid, String templateType, Date start, Date end, String billno) {
        QFilter f = new QFilter("org", "=", Long.parseLong(orgid)).and(new QFilter("templatetype", "=", templateType))
                .and(new QFilter("skssqq", "=", start)).and(new QFilter("skssqz", "=", end));
        if (billno != null) {
            f.and(new QFilter("billno", "=", billno));
        }
        DeleteServiceHelper.delete("tpo_declare_main_tsd", new QFilter[]{f});
    }
}
