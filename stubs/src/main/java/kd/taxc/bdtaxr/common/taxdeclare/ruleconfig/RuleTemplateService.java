// Stand-in for the tax base module's RuleTemplateService: the advanced fetch settings of a rule
// grid row and the saving of preset rules.
// - operationConfigClick opens the advanced-settings page (bdtaxr_advancedconf, modal) for the
//   focused row of grid entryKey, with the row's source, amount field and current settings; its
//   close callback carries the operation key. Without an amount field it cancels with a tip.
// - setAdvanceConfDefaultValue writes the default settings (no currency conversion) of a source
//   and amount field into the row's settings text and JSON fields.
// - saveRule keeps a rule as a preset rule (tpo_rule: number, name, entity, ruletype = the rule's
//   type, else the page's "type" parameter, ruledetail = JSON of its values), under the rule's own
//   id, replacing an earlier one.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;

public class RuleTemplateService {
    public static void operationConfigClick(AdvanceConfDto dto, BeforeDoOperationEventArgs args, EntryGrid grid, DynamicObject amountfield,
                                            Long tableEntityId, IFormView view, int focusRow, String entryKey, IFormPlugin plugin) {
        if (amountfield == null) {
            view.showTipNotification("请先选择取数字段。");
            args.setCancel(true);
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bdtaxr_advancedconf");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("entryKey", entryKey);
        p.setCustomParam("rowIndex", focusRow);
        p.setCustomParam("tableid", tableEntityId);
        p.setCustomParam("fieldname", amountfield.getString("fieldname"));
        p.setCustomParam("advancedconfjson", dto.getAdvancedConfJson());
        p.setCustomParam("datatype", dto.getDataType());
        p.setCustomParam("vatrate", dto.getVatRate());
        p.setCustomParam("convert_rate_json", dto.getConvertExrateJson());
        p.setCloseCallBack(new CloseCallBack(plugin, ((FormOperate) args.getSource()).getOperateKey()));
        view.showForm(p);
    }

    public static void setAdvanceConfDefaultValue(IDataModel model, int row, DynamicObject table, DynamicObject amountfield, String confKey, String confJsonKey) {
        // A missing source or field clears both row fields instead of writing defaults.
        if (table == null || amountfield == null) {
            model.setValue(confKey, null, row);
            model.setValue(confJsonKey, null, row);
            return;
        }
        Map<String, Object> conf = new LinkedHashMap<>();
        conf.put("table", table.getString("name"));
        conf.put("field", amountfield.getString("fieldname"));
        conf.put("exrate", "none");
        // Example: source "t_a" and field "amount" give the text "t_a.amount：不折算汇率" and the JSON
        // {"table":"t_a","field":"amount","exrate":"none"}; the LinkedHashMap keeps that key
        // order.
        model.setValue(confKey, table.getString("name") + "." + amountfield.getString("fieldname") + "：不折算汇率", row);
        model.setValue(confJsonKey, JSON.toJSONString(conf), row);
    }

    public static DynamicObject saveRule(DynamicObject rule, Map<String, Object> params) {
        // The id is assigned before the copy so the rule and its preset always share it.
        if (rule.getLong("id") == 0L) {
            rule.set("id", MemoryStore.newId());
        }
        DynamicObject preset = BusinessDataServiceHelper.newDynamicObject("tpo_rule");
        preset.set("id", rule.getLong("id"));
        preset.set("number", rule.getString("number"));
        preset.set("name", rule.getString("name"));
        preset.set("entity", rule.getDataEntityType().getName());
        preset.set("ruletype", rule.getString("type").trim().isEmpty() ? params.get("type") : rule.getString("type"));
        preset.set("ruledetail", JSON.toJSONString(MemoryStore.toMap(rule)));
        SaveServiceHelper.save(new DynamicObject[]{preset});
        return preset;
    }
}
