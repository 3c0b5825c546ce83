/*
 * List plugin for the new-investment asset ledger. The filter panel's asset-type and
 * investment-type combos are filled from tpo_tccit_bizdef_entry rows under parent numbers "1" and
 * "2", and the same parent filters restrict the matching filter F7 pickers. Before a delete,
 * selected ledgers still referenced by name in tccit_invest_dispose, tccit_invest_asset_jzbd or
 * tccit_invest_cysy cancel the operation and list their numbers. When the "delete" confirmation is
 * answered Yes, the rows are deleted by id, an operation log entry is written and the list is
 * refreshed.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

import org.apache.commons.lang.StringUtils;

public class NewInvestAssetList extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    private static final String ASSET_TYPE_NAME = "assettype.projectname";
    private static final String INVEST_TYPE_NAME = "investtype.projectname";
    private static final String ASSET_TYPE_ID = "assettype.id";
    private static final String INVEST_TYPE_ID = "investtype.id";
    private static final String PROJECT_NAME = "projectname";
    /**
     * Both kinds of value live in the same bizdef entity, and the parent number separates them:
     * "1" for asset types and "2" for investment types.
     */
    private static final String ASSET_TYPE_PARENT_NUM = "1";
    private static final String INVEST_TYPE_PARENT_NUM = "2";
    private static final String PARENT_NUMBER = "parent.number";
    private static final String TCCIT_BIZDEF_ENTRY = "tpo_tccit_bizdef_entry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        // Filter-panel F7 events for every filter field arrive at beforeF7Select, which acts only
        // on the asset-type and investment-type columns.
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        setTccitBizDefFilterComboItems(args, ASSET_TYPE_NAME, ASSET_TYPE_PARENT_NUM);
        setTccitBizDefFilterComboItems(args, INVEST_TYPE_NAME, INVEST_TYPE_PARENT_NUM);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent bffe) {
        String fieldName = bffe.getFieldName();
        // The filter column may be keyed by either the id or the projectname path, so both are
        // matched.
        if (ASSET_TYPE_ID.equals(fieldName) || ASSET_TYPE_NAME.equals(fieldName)) {
            bffe.addCustomParam("caption", ResManager.loadKDString("资产类型", "NewInvestAssetList_0",
                    "taxc-tccit", new Object[0]));
            // Limits the picker to entries whose parent number is "1", the same set used for the
            // combo items.
            bffe.setQfilters(Collections.singletonList(new QFilter(PARENT_NUMBER, "=", ASSET_TYPE_PARENT_NUM)));
        } else if (INVEST_TYPE_ID.equals(fieldName) || INVEST_TYPE_NAME.equals(fieldName)) {
            bffe.addCustomParam("caption", ResManager.loadKDString("投资性质", "NewInvestAssetList_1",
                    "taxc-tccit", new Object[0]));
            bffe.setQfilters(Collections.singletonList(new QFilter(PARENT_NUMBER, "=", INVEST_TYPE_PARENT_NUM)));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate to read the operate key. Only "delete" is
        // checked here.
        if ("delete".equals(((FormOperate) args.getSource()).getOperateKey())) {
        BillList billlist = this.getControl("billlistap");
        // Returns without checking anything when nothing is selected or the list shows a different
        // bill form.
        if (billlist == null || billlist.getSelectedRows() == null || CollectionUtils.isEmpty(billlist.getSelectedRows())
                || !"tccit_new_invest_asset".equals(billlist.getBillFormId())) {
            return;
        }
            // Primary keys are converted to Long through their text form so they can be used in
            // the "in" filter.
            List<Long> ids = billlist.getSelectedRows().stream().map(s -> Long.valueOf(s.getPrimaryKeyValue()
                    .toString())).collect(Collectors.toList());
            // Any reference in any of the three entities blocks the whole delete. A ledger
            // referenced twice appears twice, so "A" linked from dispose and cysy is reported as
            // "A,A".
            List<String> validNumbers = validNumbers(ids);
            if (!CollectionUtils.isEmpty(validNumbers)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”：存在已经关联的数据，无法删除。",
                        "NewInvestAssetList_2", "taxc-tccit", new Object[0]), validNumbers.stream().collect(Collectors.joining(","))));
                args.setCancel(true);
            }
        }
    }

    /**
     * Concatenates referenced ledger numbers from the three entities in a fixed order: dispose,
     * then jzbd, then cysy.
     */
    public List<String> validNumbers(List<Long> ids) {
        List<String> result = new ArrayList<>();
        result.addAll(getNumbers("tccit_invest_dispose", ids));
        result.addAll(getNumbers("tccit_invest_asset_jzbd", ids));
        result.addAll(getNumbers("tccit_invest_cysy", ids));
        return result;
    }

    public List<String> getNumbers(String table, List<Long> ids) {
        // name.number follows each record's reference to read the ledger's own number.
        DynamicObjectCollection collections = QueryServiceHelper.query(table, "id,name.number as number",
                new QFilter[]{new QFilter("name", "in", ids)});
        // An empty query result gives a new empty list, so addAll in validNumbers needs no null
        // check.
        return CollectionUtils.isEmpty(collections) ? new ArrayList<>() : collections.stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String billFormId = ((ListView) this.getView()).getBillFormId();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Runs only for the "delete" confirmation answered Yes. The selected rows are deleted by
        // primary key: a bill number may stand in another org too.
        if (StringUtils.equals("delete", callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListSelectedRowCollection collection = ((IListView) this.getView()).getSelectedRows();
            // Bill numbers are collected before the delete, for use in the log text.
            List<String> bizNos = collection.stream().map(ListSelectedRow::getBillNo).collect(Collectors.toList());
            DeleteServiceHelper.delete(billFormId, new QFilter[]{new QFilter("id", "in", collection.getPrimaryKeyValues())});
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "NewInvestAssetList_3", "taxc-tccit", new Object[0]));
            final String operateName = ResManager.loadKDString("删除", "NewInvestAssetList_4", "taxc-tccit", new Object[0]);
            final String operateDescription = String.format(ResManager.loadKDString("资产编号为“%s”的台账删除成功。",
                    "NewInvestAssetList_5", "taxc-tccit", new Object[0]), bizNos.toString().replace("[", "").replace("]", ""));
            String appPId = "qysds";
            // Records the delete under the application id "qysds" and the new-invest-asset form
            // id.
            OperatorDialogUtils.operateDialog(appPId, NewInvestAssetEdit.NEW_INVEST_ASSET, operateName, operateDescription);
            BillList billlist = this.getControl("billlistap");
            // Clears the selection so deleted rows do not stay selected, then reloads the rows.
            billlist.clearSelection();
            billlist.refreshData();
        }
    }

    /**
     * 设置列表界面 过滤器 投资性质、资产类型下拉值
     * @param args 过滤容器初始化事件
     */
    private void setTccitBizDefFilterComboItems(FilterContainerInitArgs args, String fieldName, String parentNum) {
        CommonFilterColumn cfc = args.getFilterColumn(fieldName);
        QFilter parentFilter = new QFilter(PARENT_NUMBER, "=", parentNum);
        // Sorted by number, so the combo items follow the entries' number order.
        DynamicObjectCollection assetType = QueryServiceHelper.query(TCCIT_BIZDEF_ENTRY, "id,projectname",
                new QFilter[]{parentFilter}, "number");
        List<ComboItem> collect = assetType.stream().map(at -> {
            ComboItem comboItem = new ComboItem();
            // The combo value is the entry id as text and the caption is its projectname.
            comboItem.setValue(String.valueOf(at.getLong("id")));
            comboItem.setCaption(new LocaleString(at.getString(PROJECT_NAME)));
            return comboItem;
        }).collect(Collectors.toList());
        cfc.setComboItems(collect);
    }
}
