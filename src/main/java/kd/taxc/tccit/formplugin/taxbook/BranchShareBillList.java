/*
 * Lists the branch share bills inside the workbench and runs their data collection. Before
 * binding, the period parameter goes into the page cache. The filter then reads the cached period
 * for the year bounds and reads the scheme ids from the parameters. After a datacollect operation,
 * the selected bills go to a modal dialog and a collect log is written. When the dialog reports a
 * save, the list is refreshed.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.taxbook.BranchShareServiceHelper;

/**
 * List of the branch share ledger shown in the workbench (BranchSharePlugin). It lists the bills
 * of the schemes in "nodeIds" (the root passes every scheme) for the year of "period", and opens
 * the data collection dialog on the selected bills.
 */
public class BranchShareBillList extends AbstractListPlugin {
    private static final String ENTITY_NAME = "tccit_branch_share_bill";
    private static final String DIALOG = "tccit_branch_share_dialog";
    private static final String NODEIDS = "nodeIds";
    private static final String PERIOD = "period";
    private static final String DATACOLLECT = "datacollect";

    /**
     * The period goes to the page cache, where the workbench clears it when its period is cleared.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Later filters and the dialog read the period from the cache, not the parameters, so a
        // cleared cache drops the year filter.
        getPageCache().put(PERIOD, (String) getView().getFormShowParameter().getCustomParam(PERIOD));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String nodeIds = (String) getView().getFormShowParameter().getCustomParam(NODEIDS);
        // The root's list starts with the root id "0" fused to the first scheme id; parsing as a
        // long drops it. No scheme lists no bill.
        List<Long> schemes = Arrays.stream(Objects.toString(nodeIds, "").split(",")).filter(StringUtil::isNotBlank).map(Long::parseLong).collect(Collectors.toList());
        // An empty scheme list still adds the in-filter, so the list shows no bills.
        e.getQFilters().add(new QFilter("sumscheme", "in", schemes));
        String period = getPageCache().get(PERIOD);
        // With no period, bills of every year are listed.
        if (StringUtil.isNotBlank(period)) {
            Date date = DateUtils.stringToDate(period);
            // Any date in the period's year widens to the whole year, from its first day to its
            // last inclusive.
            e.getQFilters().add(new QFilter(PERIOD, ">=", DateUtils.getFirstDateOfYear(date)).and(PERIOD, "<=", DateUtils.getLastDateOfYear(date)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Every other operation is left to the platform.
        if (!DATACOLLECT.equals(evt.getOperateKey())) {
            return;
        }
        BillList billList = getControl("billlistap");
        // The primary keys of the selected rows drive both the dialog and the log.
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("caption", ResManager.loadKDString("数据采集", "BranchShareBillList_0", "taxc-tccit", new Object[0]));
        customParams.put("text", ResManager.loadKDString("将按取数规则采集上一年度的营业收入、职工薪酬和资产总额。", "BranchShareBillList_1", "taxc-tccit", new Object[0]));
        customParams.put(PERIOD, getPageCache().get(PERIOD));
        customParams.put("operateKey", DATACOLLECT);
        // The keys travel as a JSON array, together with the JSON form of the operation result.
        customParams.put("pkids", new JSONArray(Arrays.asList(pks)));
        customParams.put("operationResult", (JSONObject) JSON.toJSON(evt.getOperationResult()));
        // The dialog is modal and this plugin receives its close, which closedCallBack handles.
        PageShowCommon.showForm(ShowType.Modal, DIALOG, getView(), customParams, this);
        // The log is written for the loaded bills right after the dialog opens, not after it
        // saves.
        BranchShareServiceHelper.addDataCollectLog(Arrays.asList(BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(ENTITY_NAME))));
    }

    /**
     * The dialog returns true once it has saved the collected figures.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Closing the dialog without true, or any other callback, leaves the list as it is.
        if (DIALOG.equals(evt.getActionId()) && Boolean.TRUE.equals(evt.getReturnData())) {
            BillList billList = getControl("billlistap");
            billList.refresh();
        }
    }
}
