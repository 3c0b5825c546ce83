/*
 * Recomputes the sheets affected by one adjusted cell, as a background task. It rebuilds the year
 * run's custom params for the org and period, then asks the year graph for the node order that
 * starts from the edited node. Each node's sheet instances run calcSummery with those params in
 * that order. Progress moves from 5 to 95 as nodes finish. A final custom-data map reports the
 * period, the edited node and the list of recalculated node names back to the caller.
 */
package kd.taxc.tccit.business.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.tccit.business.graph.BuilderYearEngineGraphService;
import kd.taxc.tccit.formplugin.account.SonGetReduceFormPlugin;
import kd.taxc.tccit.formplugin.account.ZczjtxFormPlugin;

/**
 * Background recalculation after a sheet cell was adjusted (dispatched by the adjustment dialog):
 * the edited sheet ("nodeName") and every sheet that reads it, directly or through others, run
 * their summary again in the year graph's order, with the year run's params rebuilt for the org
 * and period. The custom data fed back tells the dialog which page to refresh ("parentPageId") and
 * that the page shows saved data ("isConfirmSave").
 */
public class YearAdjustCalcTask extends AbstractCalcTask {

    private static final Log LOGGER = LogFactory.getLog(YearAdjustCalcTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The first progress report is fixed at 5, so the per-node steps below share the range 5
        // to 95.
        feedbackProgress(5, ResManager.loadKDString("数据调整计算中，请稍候。", "YearAdjustCalcTask_0", "taxc-tccit", new Object[0]), null);
        String orgid = String.valueOf(params.get("orgid"));
        String skssqq = String.valueOf(params.get("skssqq"));
        String skssqz = String.valueOf(params.get("skssqz"));
        String nodeName = String.valueOf(params.get("nodeName"));
        // An explicit declaretype wins; otherwise the company type is looked up for the org as of
        // the period end.
        String declaretype = params.get("declaretype") != null ? String.valueOf(params.get("declaretype"))
                : DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, skssqz);
        // The params are built with the same builder the year run uses, so the recalculated sheets
        // see the same custom params as a full run.
        Map<String, Object> runParams = new YearCalcTask().getCustomParamsInfos(orgid, skssqq, skssqz, declaretype, Boolean.FALSE);
        BuilderYearEngineGraphService graph = BuilderYearEngineGraphService.getInstance();
        Map<String, IEngine> plugins = graph.getYearEnginePluginMapper();
        // Nodes run in exactly this list's order, because a sheet may read sheets recalculated
        // before it.
        List<String> nodes = graph.getTopologicallys(nodeName);
        for (int i = 0; i < nodes.size(); i++) {
            String name = nodes.get(i);
            // A node with no plugin and no special case yields an empty list: it is skipped but
            // still counted in progress and in "recalculated".
            for (Object sheet : sheets(name, plugins)) {
                ((Observer) sheet).calcSummery(runParams);
            }
            LOGGER.info("YearAdjustCalcTask: {} recalculated", name);
            // Integer arithmetic; with 3 nodes the reports are 5+30=35, then 65, then 95.
            feedbackProgress(5 + 90 * (i + 1) / nodes.size(), ResManager.loadKDString("已重算：", "YearAdjustCalcTask_1", "taxc-tccit",
                    new Object[0]) + name, null);
        }
        Map<String, Object> data = new HashMap<>(16);
        data.put("parentPageId", params.get("parentPageId"));
        // The flag is sent as the text "true", not as a Boolean.
        data.put("isConfirmSave", "true");
        data.put("orgid", orgid);
        data.put("skssqq", skssqq);
        data.put("skssqz", skssqz);
        data.put("nodeName", nodeName);
        // The whole node list goes back, so the receiver can tell which sheets changed.
        data.put("recalculated", nodes);
        feedbackCustomdata(data);
    }

    /** The sheet instances of a node; the two table-code sheets run both their tables, as in the year run. */
    private static List<Object> sheets(String name, Map<String, IEngine> plugins) {
        if ("ZczjtxFormPlugin".equals(name)) {
            return Arrays.asList(new ZczjtxFormPlugin("B105046-1"), new ZczjtxFormPlugin("B105046"));
        }
        if ("SonGetReduceFormPlugin".equals(name)) {
            return Arrays.asList(new SonGetReduceFormPlugin("B105050"), new SonGetReduceFormPlugin("B105051"));
        }
        List<Object> one = new ArrayList<>();
        if (plugins.get(name) != null) {
            one.add(plugins.get(name));
        }
        return one;
    }
}
