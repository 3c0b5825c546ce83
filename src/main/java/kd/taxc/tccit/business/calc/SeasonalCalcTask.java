/*
 * Runs the quarterly draft calculation as a scheduled task. execute reads the org and period from
 * the task parameters, and createEngineModel packs them with the display flags, the org list and
 * the matching seasonal policy into an EngineModel. SeasonalDraftEngineHandler then computes the
 * draft. Progress is reported at 5 and then 100, and the custom data echoes the period back to the
 * caller.
 */
package kd.taxc.tccit.business.calc;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.engine.refactoring.handler.SeasonalDraftEngineHandler;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;

/**
 * 季度取数任务
 */
public class SeasonalCalcTask extends AbstractTask {

    public static final String SHOW_NONTAX = "shownontax";
    public static final String SHOW_TREDUCED = "showtreduced";
    public static final String SHOW_INCRED = "showincred";
    public static final String SHOW_TECH_INCRED = "showtechincred";
    public static final String DECLARETYPE = "declaretype";
    public static final String ORG_LIST = "orglist";
    public static final String LEVY_TYPE = "levytype";

    /**
     * orglist must be present and iterable; each entry is converted through toString, so "1001"
     * and 1001L both become 1001L.
     */
    private EngineModel createEngineModel(String orgid, String startdate, String enddate,  Map<String, Object> customParams) {

        EngineModel model = new EngineModel(orgid, startdate, enddate);
        List<Long> orglist = new ArrayList<>(16);
        for (Object orgitem : (List)customParams.get("orglist")) {
            Long org = Long.valueOf(orgitem.toString());
            orglist.add(org);
        }
        model.addCustom("orglist", orglist);
        model.addCustom("declaretype", customParams.get("declaretype"));
        model.addCustom("shownontax", customParams.get("shownontax"));
        model.addCustom("showtreduced", customParams.get("showtreduced"));
        model.addCustom("showincred", customParams.get("showincred"));
        model.addCustom("draftpurpose", customParams.get("draftpurpose"));
        model.addCustom("levytype", customParams.get("levytype"));
        model.addCustom("operateType",customParams.get("operateType"));
        // orgid must parse as a long, and both dates must be in the form stringToDate2 reads;
        // draftpurpose falls back to "nssb" only when the model has no entry under that key.
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.parseLong(model.getOrgId()),
                DateUtils.stringToDate2(model.getStartDate()),
                DateUtils.stringToDate2(model.getEndDate()),(String) model.getCustom().getOrDefault("draftpurpose","nssb"));
        model.addCustom("policy",policy);
        return model;
    }


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        Instant start = Instant.now();
        // The resource key is the one the yearly task uses, so both tasks show the same text.
        feedbackProgress(5, ResManager.loadKDString("数据计算中，请稍候。", "YearCalcTask_0", "taxc-tccit", new Object[0]), null);
        // The org id is read under the key "orgid" here, while the yearly task reads it under
        // "orgId".
        String oganizationId = (String)customParams.get("orgid");
        String startdate = (String)customParams.get("startdate");
        String enddate = (String)customParams.get("enddate");
        String focusPage = (String) customParams.get("focusPage");
        EngineModel model = createEngineModel(oganizationId, startdate, enddate, customParams);
        SeasonalDraftEngineHandler handler = new SeasonalDraftEngineHandler();
        // Runs synchronously; if it throws, the 100 percent report and the custom data below are
        // skipped.
        handler.run(model);
        feedbackProgress(100,null,null);
        // The caller receives the period under the declaration keys skssqq and skssqz, plus
        // focusPage unchanged.
        Map<String, Object> customData = new HashMap<>(16);
        customData.put("success", "true");
        customData.put("orgid",oganizationId);
        customData.put("skssqq", startdate);
        customData.put("skssqz", enddate);
        customData.put("focusPage", focusPage);
        this.feedbackCustomdata(customData);
    }
}
