// Stand-in for the tax base module's AbstractEngineHandler: one-key generation of a declaration
// type's draft for an org and period (model custom "declaretype" = the declaration type, e.g.
// "qysdsnb"; "draftpurpose" defaults to "nssb"). execute clears every engine's data, then the
// seasonal policy hook, creates the draft bill (step status getStatus(), number
// getDraftNumberPrefix + "-" + yyyyMM of the end + "-" + id) or moves the existing one to that
// status, and runs every engine, in list order, on a new model whose custom map is
// createCustomMap(model, null). The engines of each pass are reported to the output sink (the
// host's one-key step prints them). handleException shows a refusal on the page that started
// the run.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractEngineHandler implements EngineHandler {
    private static Consumer<String> output = LogFactory.getLog(AbstractEngineHandler.class)::info;

    /** Where each engine call is reported; returns the previous sink. */
    public static Consumer<String> setOutput(Consumer<String> sink) {
        Consumer<String> old = output;
        output = sink;
        return old;
    }

    public void execute(EngineModel engineModel) {
        String purpose = purpose(engineModel);
        List<IEngine> engines = getEngineList(engineModel);
        output.accept("deleteData: " + names(engines));
        engines.forEach(engine -> engine.deleteData(engineModel));
        deleteSeasonalPolicy(engineModel);
        String draftType = TemplateEnum.getEnumByDeclareType(engineModel.getDeclareType(), purpose).getDraftType();
        String org = engineModel.getOrgId(), start = engineModel.getStartDate(), end = engineModel.getEndDate();
        if (StatusUtils.queryOne(draftType, org, start, end, purpose) == null) {
            StatusUtils.createStatus(draftType, org, start, end, getStatus(), purpose, org);
            updateDraftCodeNumber(engineModel, draftType);
        } else {
            StatusUtils.updateStatus(draftType, org, start, end, getStatus(), purpose);
        }
        EngineModel runModel = new EngineModel(org, start, end);
        runModel.getCustom().putAll(createCustomMap(runModel, null));
        output.accept("runEngine: " + names(engines));
        engines.forEach(engine -> engine.runEngine(runModel));
    }

    /** The step status the generated draft gets. */
    protected abstract String getStatus();

    public String getDraftNumberPrefix(EngineModel model, String draftType) {
        return StatusUtils.getDrafttype(draftType).toUpperCase();
    }

    /** Numbers the period's draft bill: prefix-yyyyMM-id. */
    public void updateDraftCodeNumber(EngineModel model, String draftType) {
        String purpose = purpose(model);
        DynamicObject draft = StatusUtils.queryOne(draftType, model.getOrgId(), model.getStartDate(), model.getEndDate(), purpose);
        if (draft != null) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(draft.get("id"), StatusUtils.entity(purpose));
            bill.set("billno", getDraftNumberPrefix(model, draftType) + "-"
                    + DateUtils.format(DateUtils.stringToDate(model.getEndDate()), "yyyyMM") + "-" + bill.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /** The custom map the engines run with: the org and period (and the policy when given). */
    protected Map<String, Object> createCustomMap(EngineModel engineModel, DynamicObject policy) {
        Map<String, Object> custom = new HashMap<>();
        custom.put("orgid", engineModel.getOrgId());
        custom.put("skssqq", engineModel.getStartDate());
        custom.put("skssqz", engineModel.getEndDate());
        if (policy != null) {
            custom.put("policy", policy);
        }
        return custom;
    }

    /** Declaration types that keep a seasonal policy clear it here; by default there is none. */
    public void deleteSeasonalPolicy(EngineModel engineModel) {
    }

    public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
        view.showErrorNotification(exception.getMessage());
    }

    private static String names(List<IEngine> engines) {
        return engines.stream().map(e -> e.getClass().getSimpleName()).collect(java.util.stream.Collectors.joining(", "));
    }

    private static String purpose(EngineModel model) {
        return String.valueOf(model.getCustom().getOrDefault("draftpurpose", "nssb"));
    }
}
