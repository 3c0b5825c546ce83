// Host runner step "batch" (stand-in for the tax workbench's batch run, as the host drives a batch
// handler): {"batch": "<category>", "batchType": "draft"|"declare"|"sjjt", "orgs": ["1", ...] (or
// "orgId"), "executeTime": "2025-10-15", "startDate"/"endDate" (optional period), "from":
// "checkBeforeRun" (default) | "initDateAndType" | "initData" | "runTask", "data": {...}}.
// BatchServiceFactory.createHandler(category, batchType) gives the handler; per org the stages run
// in order from "from": checkBeforeRun, initDateAndType, initData, then runTask on an EngineModel
// of the org and the period in the initData map ("skssqq"/"skssqz") whose custom map is that map
// ("data", with "orgid" added, when starting at runTask). Each result is printed; a failed stage,
// or an exception, ends that org's run.
package host;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.BatchServiceFactory;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.pojo.DataResultVo;

public class BatchStep implements Step {
    private static final List<String> STAGES = Arrays.asList("checkBeforeRun", "initDateAndType", "initData", "runTask");

    @Override
    public void run(Host host, JSONObject step) {
        String category = step.getString("batch");
        String batchType = step.getString("batchType");
        IBatchHandler handler = BatchServiceFactory.createHandler(category, batchType);
        String name = handler.getClass().getSimpleName();
        host.print("batch " + category + "/" + batchType + " -> " + name);
        List<String> orgs = step.containsKey("orgs") ? step.getJSONArray("orgs").toJavaList(String.class) : List.of(step.getString("orgId"));
        Date exec = date(step.getString("executeTime"));
        Date start = date(step.getString("startDate"));
        Date end = date(step.getString("endDate"));
        int from = STAGES.indexOf(step.getString("from") == null ? "checkBeforeRun" : step.getString("from"));
        for (String org : orgs) {
            Map<String, Object> data = step.getJSONObject("data") == null ? new LinkedHashMap<>() : new LinkedHashMap<>(step.getJSONObject("data"));
            data.putIfAbsent("orgid", org);
            for (int i = Math.max(from, 0); i < STAGES.size(); i++) {
                String stage = STAGES.get(i);
                String prefix = "batch " + name + "." + stage + " org=" + org + " -> ";
                try {
                    if (i == 3) {
                        EngineModel model = new EngineModel(org, (String) data.get("skssqq"), (String) data.get("skssqz"));
                        model.getCustom().putAll(data);
                        handler.runTask(model);
                        host.print(prefix + "done");
                        continue;
                    }
                    DataResultVo r = i == 0 ? handler.checkBeforeRun(org, category, batchType)
                            : i == 1 ? handler.initDateAndType(org, start, end, exec) : handler.initData(org, start, end, exec);
                    host.print(prefix + "success=" + r.getSuccess() + " message=" + oneLine(r.getMessage()) + (r.getData() == null ? "" : " data=" + show(r.getData())));
                    if (!Boolean.TRUE.equals(r.getSuccess())) {
                        break;
                    }
                    if (i == 2 && r.getData() instanceof Map) {
                        ((Map<?, ?>) r.getData()).forEach((k, v) -> data.put(String.valueOf(k), v));
                    }
                } catch (Throwable t) {
                    host.print(prefix + "exception: " + t);
                    if (Boolean.getBoolean("host.trace")) {
                        t.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    private static Date date(String text) {
        return text == null ? null : DateUtils.stringToDate(text);
    }

    /** A result's data: objects as entity#id, collections by their size. */
    private static String show(Object data) {
        if (!(data instanceof Map)) {
            return com.alibaba.fastjson.JSON.toJSONStringWithDateFormat(data, "yyyy-MM-dd");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        ((Map<?, ?>) data).forEach((k, v) -> m.put(String.valueOf(k), v instanceof Collection ? ((Collection<?>) v).size() + " rows"
                : v instanceof DynamicObject ? ((DynamicObject) v).getDataEntityType().getName() + "#" + ((DynamicObject) v).getPkValue() : v));
        return Host.json(m);
    }

    private static String oneLine(String s) {
        return s == null ? null : s.replace("\n", " | ").replaceAll(" \\| $", "");
    }
}
