/*
 * List page for asset loss pre-tax deduction records with two operations. After "tblzcsslx" it
 * opens a picker of asset loss types for the selected rows. closedCallBack then writes the chosen
 * type and its recordtype onto every selected record, saves them and refreshes the list. After
 * "syncdata" it opens a modal sync form; a "taskcloseback" callback carrying task info shows the
 * finished task's message, and that branch refreshes the list.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * 资产损失税前扣除管理-list
 */
public class AssetLossPreTaxList extends AbstractListPlugin {
    private static final String TOOLBARAP = "toolbarap";
    private static final String BILLLISTAP = "billlistap";
    private static final String RECORD_TYPE = "recordtype";
    private static final String ASSET_LOSS = "selectedAssetLoss";
    private static final String ASSET_LOSS_MAP = "tpo_assetlossmap_tree";
    private static final String ASSET_LOSS_PRE_TAX = "tccit_asset_loss_pre_tax";
    private static final String SYNCDATA_KEY = "syncdata";
    private static final String ENTITY = "tccit_asset_loss_syncdata";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks are registered here; the two operations are handled after they run, in
        // afterDoOperation.
        this.addItemClickListeners(new String[]{TOOLBARAP});
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        if ("tblzcsslx".equals(key)) {
            BillList billlist = getControl(BILLLISTAP);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // Without a selection there is nothing to retype, so the picker is not opened.
            if (CollectionUtils.isEmpty(list)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AssetLossPreTaxList_0", "taxc-tccit"));
                return;
            }
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(ASSET_LOSS_MAP, false, 0);
            showParameter.setCaption(ResManager.loadKDString("资产损失类型", "AssetLossPreTaxList_1", "taxc-tccit"));
            showParameter.setCustomParam("startdate", new Date());
            // Same date parameters as the loss-type picker on the edit form.
            showParameter.setCustomParam("enddate", DateUtils.stringToDate("2021-01-07 00:00:00"));
            // The ASSET_LOSS action id routes the picked row back to closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, ASSET_LOSS));
            this.getView().showForm(showParameter);

        } else if (SYNCDATA_KEY.equals(key)) {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("customCaption", ResManager.loadKDString("同步数据", "AssetLossPreTaxList_2", "taxc-tccit"));
            PageShowCommon.showForm(ShowType.Modal, ENTITY, this.getView(), customParams, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (ASSET_LOSS.equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            // A null return changes nothing.
            if (null != returnData) {
                // Only the first returned row is used; its primary key is the loss type id stored
                // on each record.
                Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                DynamicObject assetLossMap = BusinessDataServiceHelper.loadSingle(primaryKeyValue, EntityMetadataCache.getDataEntityType(ASSET_LOSS_MAP));
                String recordType = assetLossMap.getString(RECORD_TYPE);
                BillList billlist = getControl(BILLLISTAP);
                // The selection is read again at callback time, so it covers the rows still
                // selected when the picker closes.
                ListSelectedRowCollection list = billlist.getSelectedRows();
                Object[] keys = list.getPrimaryKeyValues();
                DynamicObject[] records = BusinessDataServiceHelper.load(keys, EntityMetadataCache.getDataEntityType(ASSET_LOSS_PRE_TAX));
                // peek and forEach both run per record, so each record gets both recordtype and
                // assetlosstype.
                Arrays.stream(records).peek(i -> i.set(RECORD_TYPE, recordType)).forEach(i -> i.set("assetlosstype", primaryKeyValue));
                SaveServiceHelper.update(records);
                // Clearing the selection and refreshing shows the saved values.
                billlist.clearSelection();
                billlist.refresh();
            }
        } else if ("taskcloseback".equals(evt.getActionId())&& EmptyCheckUtils.isNotEmpty(evt.getReturnData())) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                // A map with non-blank taskinfo holds a serialized TaskInfo; once the task has
                // ended, its data is JSON whose "message" entry is shown.
                Map<String,Object> result = (Map<String, Object>) returnData;
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtil.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map<String,String> customs = SerializationUtils.fromJsonString(data, Map.class);
                        String message = customs.get("message");
                        this.getView().showMessage(message);
                    }
                }
            }
            // The list is refreshed whenever this branch runs, even when the return data is no map
            // or the task has not ended.
            BillList billlist = getControl(BILLLISTAP);
            billlist.refresh();
        }
    }
}
