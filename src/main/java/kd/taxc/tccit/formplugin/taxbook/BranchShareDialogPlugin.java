/*
 * Shows the branch-share bills whose ids the caller passes, warns before existing data is
 * overwritten, and saves the grid through BranchShareDialogService. The caller's custom parameters
 * drive everything: preOpenForm takes the caption, and afterCreateNewData reads the label text,
 * period, operateKey, bill ids and an optional operation result. afterCreateNewData then loads the
 * bills into entryentity with setData and registers packageData to reformat taxpayer cells. On
 * btok in datacollect mode, rows with datastatus "1" trigger a confirm box. The OK path in
 * confirmCallBack, or the path with no such rows, calls runEngine, returns true to the parent and
 * closes. The period written into the model at creation is read again for the confirm message and
 * for the save.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.taxbook.BranchShareDialogService;

public class BranchShareDialogPlugin extends AbstractFormPlugin {
    /**
     * Bill entity that afterCreateNewData loads by id; its rows become the grid's entries.
     */
    private final static String ENTITY_NAME = "tccit_branch_share_bill";

    /**
     * A single static service instance is shared by every open dialog; runEngine is its only
     * caller here.
     */
    private static BranchShareDialogService branchShareDialogService = new BranchShareDialogService();

    @Override
    public void initialize() {
    }

    /**
     * Runs once per grid cell through the listener added in afterCreateNewData. Only taxpayer
     * cells whose row has hbfnszt "0" are changed: their display text becomes the org name with a
     * localized independent-department suffix. The row's stored value is left untouched.
     */
    public void packageData(PackageDataEvent e){
        FieldEdit columnDesc = (FieldEdit)e.getSource();
        String key = columnDesc.getKey();
        DynamicObject d = e.getRowData();

        if("taxpayer".equals(key) && Objects.equals("0", d.get("hbfnszt"))){
            String msg = String.format(ResManager.loadKDString("%s（独立生产经营部门）", "BranchShareDialogPlugin_0", "taxc-tccit", new Object[0]), d.getString("org.name"));
            e.setFormatValue(msg);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args){
        // The caption has to be set here, before the form opens, so that the new title takes
        // effect.
        FormShowParameter parameter = args.getFormShowParameter();
        Map<String,Object> customParams = parameter.getCustomParams();
        String caption = (String) customParams.get("caption");
        parameter.setCaption(caption);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons are registered, so click can cast every event source to Button.
        addClickListeners("cancel","btok");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String text = (String)customParams.get("text");
        Label labelap = (Label) this.getControl("labelap");
        labelap.setText(text);
        String periodStr = (String)customParams.get("period");
        // The period arrives as a string and is kept as a Date in the model, where click reads it
        // back for the year and runEngine reads it for the save.
        Date period = DateUtils.stringToDate(periodStr);
        this.getModel().setValue("period", period);
        String operateKey = (String)customParams.get("operateKey");
        // In datacollect mode the amount and status columns are hidden. The same key gates btok in
        // click, so with any other operateKey btok does nothing.
        if("datacollect".equals(operateKey)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"income", "salary", "asset", "billstatus"});
        }

        // Empty rows are cleared first so that setData's rows start at index 0.
        this.getModel().clearNoDataRow();
        JSONArray pkids = (JSONArray)customParams.get("pkids");
        String selectFields = "id,org,unifiedsocialcode,taxoffice,sumscheme,declaration,period,income,salary,asset,sharerate,billstatus,auditor,auditdate,datasource,shareid,datastatus,nsrmc,taxorg,billno,hbfnszt,orgname,participation,operator,operatetime,refreshtime,initsharerate,org_id,taxoffice_id,sumscheme_id,auditor_id,taxorg_id";
        // Loads the bills whose ids are in pkids, sorted by declaration, and the grid rows follow
        // that order.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, new QFilter[]{new QFilter("id", "in", pkids)}, "declaration");
        List<DynamicObject> billList = new ArrayList<>(bills.length);
        billList.addAll(Arrays.asList(bills));

        // An operation result the caller passes is shown only when it carries at least one error.
        JSONObject optResult = (JSONObject)customParams.get("operationResult");
        if(optResult != null){
            OperationResult operationResult = optResult.toJavaObject(OperationResult.class);
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            if(allErrorInfo.size() > 0){
                this.getView().showOperationResult(operationResult);
            }
        }

        // If no bill matches, setData is skipped and the grid stays empty.
        if(billList.size() > 0){
            setData(billList);
        }

        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addPackageDataListener(s -> packageData(s));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        String key = source.getKey();
        // Cancel closes the dialog without saving and without returning data to the parent.
        if("cancel".equals(key)){
            this.getView().close();
        }else if("btok".equals(key)){
            IDataModel model = this.getModel();
            DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
            StringBuilder sb = new StringBuilder();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String operateKey = (String)customParams.get("operateKey");
            if ("datacollect".equals(operateKey)) {
                for(DynamicObject dyo : entryentity){
                    String datastatus = dyo.getString("datastatus");
                    // Rows with datastatus "1" already hold data for the period. Each one adds a
                    // name and a separator to the warning: a generic label when hbfnszt is "0",
                    // otherwise the tax org's taxpayer.
                    if("1".equals(datastatus)){
                        String hbfnszt = dyo.getString("hbfnszt");
                        if(Objects.equals("0", hbfnszt)){
                            sb.append(ResManager.loadKDString("独立生产经营部门", "BranchShareDialogPlugin_1", "taxc-tccit", new Object[0])).append("、");
                        }else{
                            sb.append(dyo.getString("taxorg.taxpayer")).append("、");
                        }
                    }
                }
                // 展示弹框并且引入后继续引入
                if(sb.length() > 0){
                    Date period = (Date)model.getValue("period");
                    String yyyy = DateUtils.format(period, "yyyy");
                    // The substring drops the trailing separator, so "A、B、" becomes "A、B". The
                    // year comes from the model's period.
                    String confirmMsg = String.format(ResManager.loadKDString("%1$s在%2$s年已生成数据，重新采集将会覆盖当前数据，是否需要重新采集？", "BranchShareDialogPlugin_2", "taxc-tccit", new Object[0]),sb.substring(0, sb.length() - 1),yyyy);
                    // The callback id "datacollect" is what confirmCallBack matches on.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("datacollect", this);
                    this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, confirmCallBackListener);
                } else {
                    // 引入
                    runEngine();
                    // Signals true to the parent only after runEngine has saved the rows.
                    this.getView().returnDataToParent(true);
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if ("datacollect".equals(callBackId)) {
            // Cancel closes the dialog without saving and without returning anything.
            if (MessageBoxResult.Cancel.getValue() == result.getValue()) {
                this.getView().close();
            } else {
                // OK takes the same path as a click with no existing data: save, return true,
                // close.
                runEngine();
                this.getView().returnDataToParent(true);
                this.getView().close();
            }
        }
    }

    /**
     * Copies each bill into grid row i by index, between beginInit and endInit, and then refreshes
     * entryentity. Every bill must reference a sumscheme, because its name and id are read from
     * that object.
     */
    private void setData(List<DynamicObject> billList){
        IDataModel model = this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", billList.size());
        for(int i = 0; i < billList.size(); i++){
            DynamicObject entry = billList.get(i);
            model.setValue("billid", entry.get("id"), i);
            model.setValue("org", entry.get("org"), i);
            model.setValue("taxorg", entry.get("taxorg"), i);
            model.setValue("sumschemename",entry.getDynamicObject("sumscheme").getString("name"), i);
            model.setValue("declaration", entry.get("declaration"), i);
            model.setValue("shareid", entry.get("shareid"), i);
            model.setValue("income", entry.get("income"), i);
            model.setValue("salary", entry.get("salary"), i);
            model.setValue("asset", entry.get("asset"), i);
            model.setValue("datastatus", entry.get("datastatus"), i);
            model.setValue("hbfnszt", entry.get("hbfnszt"), i);
            model.setValue("sumschemeid", entry.getDynamicObject("sumscheme").getLong("id"), i);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Saves every grid row with the model's period, not only the rows named in the overwrite
     * warning.
     */
    private void runEngine(){
        IDataModel model = this.getModel();
        Date period = (Date)model.getValue("period");
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        branchShareDialogService.save(period, entryentity);
    }
}
