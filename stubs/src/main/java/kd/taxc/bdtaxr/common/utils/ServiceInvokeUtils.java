// Stand-in for the tax base module's ServiceInvokeUtils: calls a service of the tax rule library
// app (tpo). Only PresetRuleService.downloadRule(ruleIds, orgId, ruleType) is served: each seeded
// preset rule (tpo_rule: number, name, entity = the rule form it becomes, ruledetail = JSON of the
// rule's values) becomes a rule of that org and rule type, numbered by the code rule and saved
// through the rule form's save operation (its operation plug-ins run). A preset whose name the
// org already has in that entity is skipped. The answer's data is the message to show.
package kd.taxc.bdtaxr.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ServiceInvokeUtils {
    @SuppressWarnings("unchecked")
    public static <T> TaxResult<T> invokeTaxcTpoService(Class<?> resultType, String service, String method, Object[] args) {
        if (!"PresetRuleService".equals(service) || !"downloadRule".equals(method)) {
            return TaxResult.fail("no tpo service " + service + "." + method);
        }
        return (TaxResult<T>) TaxResult.ok(downloadRule((List<?>) args[0], (Long) args[1], (String) args[2]));
    }

    private static String downloadRule(List<?> ruleIds, Long orgId, String ruleType) {
        List<String> done = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (DynamicObject preset : QueryServiceHelper.query("tpo_rule", "id,name,entity,ruledetail", new QFilter[]{new QFilter("id", "in", ruleIds)})) {
            String entity = preset.getString("entity");
            if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("org", "=", orgId), new QFilter("name", "=", preset.getString("name"))})) {
                skipped.add(preset.getString("name"));
                continue;
            }
            DynamicObject rule = DynamicObjectUtils.serializeToDataEntity(preset.getString("ruledetail"), entity);
            rule.set("name", preset.getString("name"));
            rule.set("org", orgId);
            rule.set("ruletype", ruleType);
            rule.set("enable", "1");
            rule.set("status", "C");
            rule.set("number", CodeRuleServiceHelper.getNumber(entity, rule, String.valueOf(orgId)));
            OperationResult r = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{rule}, OperateOption.create());
            if (r.isSuccess()) {
                done.add(preset.getString("name"));
            } else {
                skipped.add(preset.getString("name") + "（" + r.getAllErrorInfo() + "）");
            }
        }
        return "已下载预置规则" + done.size() + "条" + done + (skipped.isEmpty() ? "" : "，未下载" + skipped.size() + "条" + skipped) + "。";
    }
}
