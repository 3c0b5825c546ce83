/*
 * Builds and serves the loss-recoupment worksheet grid. On new data it loads the saved rows for
 * the org and tax period from the draft type's recoupment entity. It then reconciles items 8 to 10
 * against a matching adjustment-detail record, saves them and copies them into the entry grid.
 * Clicking a grid hyperlink opens a modal adjustment dialog with row context, and afterBindData
 * marks the editable cells. The page cache carries the pre-adjustment total from
 * afterCreateNewData to hyperLinkClick.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.utils.DataFormat;

public class RecoupDeficitFormPlugin extends AbstractAccountPlugin implements IDraftTypeObserver, HyperLinkClickListener {
    /**
     * Serves both as the load projection and as the per-row copy list, so each name must exist on
     * the loaded entity and on the grid row type.
     */
    private static final String fields = "id,item,amount,amountresource";
    private static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    private static final String RECOUP_DEFICIT_AMOUNT = "recoup_deficit_amount";
    /**
     * Page-cache key for the total before adjustment, written in afterCreateNewData and read in
     * hyperLinkClick.
     */
    private static final String ORIGNALAMOUNT = "orignalamount";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * For every row except item8, the amount cell is shown with thousands separators behind a
     * "<nolink>" prefix. Other columns and the item8 row keep their default formatting.
     */
    private void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject rowData = e.getRowData();

        StringBuilder link = new StringBuilder("<nolink>");

        if (!"item8".equals(rowData.getString("item")) && "amount".equals(columnDesc.getKey())) {
            e.setFormatValue(link.append(DataFormat.formatMicrometer(rowData.get("amount").toString())).toString());
        }
    }

    /**
     * 新建情况下，从计稿计算表中取数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
        Object orgid = customParams.get("orgid");
        // orgid must arrive as a String holding a long, or the cast or Long.parseLong throws.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));

        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);

        IDataModel model = getModel();
        // Rows are ordered by id, and that order becomes the grid row order in the copy loop
        // below.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load(draftTypeObjectVo.getRecoupDeficit().getNumber(), fields, new QFilter[]{orgFilter, skssqqFilter, skssqzFilter}, "id");
        //合并客户调整数据
        DynamicObject adjustAmount = getAdjustAmount(customParams, draftTypeObjectVo);


        // The merge runs only when an adjustment record exists and there are rows to update. The
        // cached value is totalamount minus adjustAmount, so 1000 and 200 cache "800".
        if (adjustAmount != null
                && dynamicObjects.length > 0) {
            //合并拆分保存数据
            mergeSaveData(dynamicObjects, adjustAmount);
            //保存原始值，用于弹出框查询
            this.getPageCache().put(ORIGNALAMOUNT, String.valueOf(adjustAmount.getBigDecimal("totalamount")
                    .subtract(adjustAmount.getBigDecimal("adjustAmount"))));
        }

        // Clears any existing rows so the batch below creates exactly one grid row per loaded
        // object.
        model.deleteEntryData("entryentity");
        if (dynamicObjects.length > 0) {
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.length);
            DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
            DynamicObjectType dynamicType = entryentity.getDynamicObjectType();
            // rowIndex pairs the n-th loaded object with the n-th new row. setValueFast writes
            // each field straight onto the row object.
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject data = entryentity.get(rowIndex);
                for (String field : fields.split(",")) {
                    Object value = dynamicObject.get(field);
                    dynamicType.getProperty(field).setValueFast(data, value);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, field);
                }

                rowIndex++;
            }
            this.getView().updateView("entryentity");
        }
        // When the readonly parameter is true, the whole grid is disabled, overriding the per-cell
        // enabling above.
        boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, "entryentity");
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        // The formatting listener is attached only after the rows are filled.
        entryGrid.addPackageDataListener(event -> packageData(event));
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Example with item7 = 500 and total = 300: item8 becomes 300, item9 becomes 300 and item10
     * becomes 200. With item7 = -100, item9 is 0 and item10 is -100 minus -100, which is 0. A
     * missing item7 or item8 counts as zero.
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject adjustAmount) {
        //第8项已等于调整后合计时无需重新计算
        BigDecimal amount8 = Arrays.stream(dynamicObjects).filter(e -> "item8".equals(e.getString("item")))
                .map(e -> e.getBigDecimal("amount")).findFirst().orElse(BigDecimal.ZERO);
        BigDecimal totalamount = adjustAmount.getBigDecimal("totalamount");
        // compareTo ignores scale, so 300 and 300.00 match. In that case the method returns
        // without changing or saving anything.
        if (amount8.compareTo(totalamount) == 0) {
            return dynamicObjects;
        }
        //第8项取调整后合计
        Arrays.stream(dynamicObjects).forEach(e -> {if ("item8".equals(e.getString("item"))) {e.set("amount",totalamount);}});
        //第9项=min{第7项, 合计}（第7项不大于0时为0）
        //第10项=第7项 - min{第7项, 合计}
        BigDecimal amount7 = Arrays.stream(dynamicObjects).filter(e -> "item7".equals(e.getString("item")))
                .map(e -> e.getBigDecimal("amount")).findFirst().orElse(BigDecimal.ZERO);
        Arrays.stream(dynamicObjects).forEach(e -> {
            if ("item9".equals(e.getString("item"))) {e.set("amount",amount7.compareTo(BigDecimal.ZERO) <=0?BigDecimal.ZERO:amount7.min(totalamount));}
            if ("item10".equals(e.getString("item"))) {e.set("amount",amount7.subtract(amount7.min(totalamount)));}
        });
        // Persists the recomputed items so the stored worksheet agrees with the adjustment total.
        SaveServiceHelper.save(dynamicObjects);
        return dynamicObjects;
    }

    /**
     * Looks up the single adjustment-detail record for the same org and period whose entrytype
     * marks loss recoupment. The caller treats a null result as meaning no adjustment.
     */
    private DynamicObject getAdjustAmount(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));

        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        QFilter entrytypeFilter = new QFilter("entrytype", "=", RECOUP_DEFICIT_AMOUNT);
        QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter};
        String selectPrope = "adjustamount,totalamount";
        return BusinessDataServiceHelper.loadSingle(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope, filters);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Row and column context is added to the form's parameter map before it is handed to the
        // dialog.
        customParams.put("columnType", evt.getFieldName());
        int rowIndex = evt.getRowIndex();
        customParams.put("rowIndex", rowIndex);
        customParams.put("entrytype", RECOUP_DEFICIT_AMOUNT);
        customParams.put("existsRules", false);
        customParams.put("entryname", "tccit_recoup_deficit");
        String orignalamount = this.getPageCache().get(ORIGNALAMOUNT);
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", evt.getRowIndex());
        String amountresource = (String) this.getModel().getValue("amountresource", evt.getRowIndex());
        // The dialog's original amount is the cached pre-adjustment total when one was cached,
        // otherwise the row's current amount.
        customParams.put("originalamount", StringUtil.isBlank(orignalamount) ? amount : new BigDecimal(orignalamount));
        // The amount source decides which hint text the dialog shows. Other sources add no tip
        // keys.
        if ("lastdeclare".equals(amountresource)) {
            customParams.put("tip", "labelap");
            customParams.put("tipContent", ResManager.loadKDString("原数值为上一纳税年度可结转以后年度弥补亏损额", "RecoupDeficitFormPlugin_0", "taxc-tccit", new Object[0]));
        }
        if ("lastdraft".equals(amountresource)) {
            customParams.put("tip", "labelap");
            customParams.put("tipContent", ResManager.loadKDString("原数值为上期计税底稿金额", "RecoupDeficitFormPlugin_1", "taxc-tccit", new Object[0]));
        }

        this.showForm(customParams);
    }

    /**
     * Opens the adjustment dialog modally in add-new state. The close callback key equals the
     * dialog id, so the close handler can identify it.
     */
    private void showForm(Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tccit_detail_tz_dialog");
        // 弹窗窗口打开方式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 以新增状态打开
        parameter.setStatus(OperationStatus.ADDNEW);
        // 传递页面参数
        parameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, "tccit_detail_tz_dialog");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Looks up the adjust-record entity for this draft type so markEditCells can flag the grid
        // cells open to increase or decrease.
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(this.getView().getFormShowParameter().getCustomParams());
        // 标记调增调减可编辑列
        markEditCells("entryentity", draftTypeObjectVo.getAdjustRecord().getNumber());
    }

    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Works on a copy so that setting entrytype leaves the form's own parameters untouched.
        Map<String, Object> params = new HashMap<>(customParams);
        // Only the item8 row carries the loss-recoupment entrytype. A null object or any other
        // item gets an empty string.
        if (obj != null && obj.getString("item").equals("item8")) {
            params.put("entrytype", RECOUP_DEFICIT_AMOUNT);
        } else {
            params.put("entrytype", "");
        }
        return params;
    }

    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        // The row set is ignored, so "amount" is the only cell name returned for every row.
        return Collections.singleton("amount");
    }
}
