/*
 * Runs an investment-asset disposal bill form: it narrows three pickers (transaction type, asset
 * loss type, investment target), checks the disposal entry rows before a save, and keeps derived
 * values such as the cumulative investment cost and the tax gain/loss flag in step with edits and
 * loads. On import, it checks each incoming bill against the matching record in
 * tccit_new_invest_asset, looked up by bill number and org number. It then writes asset references
 * and computed tax amounts back into the source data before the row is imported. The page model is
 * the shared state; every lookup goes through QueryServiceHelper.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.common.utils.BigDecimalUtils;

/**
 * Registers itself as the F7 listener for three controls, so a single beforeF7Select handles all
 * of them by control key; the string constants are field keys of the bill header or of the
 * disposal entry rows.
 */
public class InvestDisposeEdit extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {
    private static final String ASSET_LOSS_TYPE = "assetlosstype";
    private static final String TRANS_TYPE = "transtype";
    private static final String BUSSI_DATE = "bussidate";
    private static final String BILL_NO = "billno";
    private static final String SYCZTSXSWCL = "sycztsxswcl";
    private static final String TSXSWCLSSJE = "tsxswclssje";

    protected static final String INVEST_DISPOSE = "tccit_invest_dispose";
    /**
     * Entry entity whose rows are checked on save and whose rows arrive as a JSON array in the
     * import source data.
     */
    private static final String INVEST_DISPOSE_CZ_ENT = "tccit_invest_cz_ent";
    private static final String CZZCZMJZ = "czzczmjz";
    private static final String SWCZSYSS = "swczsyss";
    private static final String SSJE = "ssje";
    @Override
    public void registerListener(EventObject e) {
        // The superclass hook runs first; the three controls are used without a null check, so the
        // form must contain basedata fields keyed transtype, assetlosstype and name.
        super.registerListener(e);
        BasedataEdit transType = this.getView().getControl(TRANS_TYPE);
        transType.addBeforeF7SelectListener(this);
        BasedataEdit assetLossType = this.getView().getControl(ASSET_LOSS_TYPE);
        assetLossType.addBeforeF7SelectListener(this);
        BasedataEdit type = this.getView().getControl("name");
        type.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfse) {
        // The event source is always one of the BasedataEdit controls registered above, so the
        // cast holds and the key decides the branch.
        String key = ((BasedataEdit) bfse.getSource()).getKey();
        if (TRANS_TYPE.equals(key)) {
            // The transaction type picker gets parentNum "3", containParent true and a caption as
            // custom parameters for the picker form to read, rather than a caption set directly.
            bfse.getFormShowParameter().setCustomParam("parentNum", "3");
            bfse.getFormShowParameter().setCustomParam("containParent",true);
            bfse.getFormShowParameter().setCustomParam("caption",ResManager.loadKDString("投资资产处置交易类型","InvestDisposeEdit_0","taxc-tccit",new Object[0]));
            return;
        } else if (ASSET_LOSS_TYPE.equals(key)) {
            assetLossTypeF7(bfse);
        }else if ("name".equals(key)) {
            // The investment target picker shows only assets of the selected tax org whose
            // assetstatus is "0"; with no org chosen, the picker is cancelled and the user is told
            // to pick the org first.
            bfse.getFormShowParameter().setCaption(ResManager.loadKDString("投资标的名称","InvestDisposeEdit_1","taxc-tccit",new Object[0]));
            Object value = this.getModel().getValue("org");
            if(value!=null){
                DynamicObject org = (DynamicObject) value;
                String orgNumber = org.getString("number");
                bfse.addCustomQFilter(new QFilter("org.number","=",orgNumber));
                bfse.addCustomQFilter(new QFilter("assetstatus","=","0"));
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。","InvestDisposeEdit_2","taxc-tccit",new Object[0]));
                bfse.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Save is checked; every other operation passes after the superclass hook.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (!(source instanceof Save)) return;
        DynamicObjectCollection investCzEnt = this.getModel().getEntryEntity(INVEST_DISPOSE_CZ_ENT);
        // Saving with no entry rows, or with any row whose book value is below zero, is cancelled;
        // for example, rows of 10 and -1 cancel it.
        if (CollectionUtils.isEmpty(investCzEnt)
                || investCzEnt.stream().filter(s -> s.getBigDecimal(CZZCZMJZ).compareTo(BigDecimal.ZERO) < 0).findAny().isPresent()
        ) {
            this.getView().showTipNotification(ResManager.loadKDString("须满足条件：处置资产账面价值≥0。","InvestDisposeEdit_3","taxc-tccit",new Object[0]));
            args.setCancel(true);
        }

        //处置资产账面价值 合计数据格式效验
        BigDecimal totalczzczmjz = BigDecimal.ZERO;
        for (DynamicObject object : investCzEnt) {
            // Sums the book value of every row; for example, rows of 5 and 7.5 give 12.5, well
            // inside the limit of 13 integer digits and 2 decimals that largeMaxValue guards.
            totalczzczmjz = BigDecimalUtil.addObject(totalczzczmjz, object.getBigDecimal(CZZCZMJZ));
        }
        if (BigDecimalUtils.largeMaxValue(totalczzczmjz)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“处置资产账面价值”合计值格式不正确，数值限制为整数13位，小数2位。","InvestDisposeEdit_4","taxc-tccit",new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        // Reacts to three fields: the investment target, the disposal date and the tax amount.
        String name = args.getProperty().getName();

        if ("name".equals(name)) {
            // After the target changes, ljtzcbrzje is looked up again with the bill's own billno
            // and the current org.
            String billno = (String) this.getModel().getValue("billno");
            BigDecimal ljtzcbrzje = this.getLjtzcbrzje(billno);
            this.getModel().setValue("ljtzcbrzje", ljtzcbrzje);
        }

        //检查资产处置时间需晚于资产的入账时间
        if (BUSSI_DATE.equals(name)) {
            // Only the first change entry is read, so this assumes a single-cell edit.
            ChangeData[] changeSet = args.getChangeSet();
            Date newValue = ((Date) changeSet[0].getNewValue());

            DynamicObject investName = (DynamicObject) this.getModel().getValue("name");
            if(investName!=null && newValue!=null){
                long nameId = investName.getLong("id");
                // Reads the dates of the asset's detail rows and takes the earliest non-null one
                // as the asset's booking date; if no row has a date, the check is skipped.
                DynamicObjectCollection obtainDates = QueryServiceHelper.query("tccit_new_invest_asset",
                        "tccit_new_invest_detail.date obtainDate",
                        new QFilter[]{new QFilter("id", "=", nameId)});
                Date obtainDate = obtainDates.stream().map(d -> d.getDate("obtainDate"))
                        .filter(Objects::nonNull)
                        .min(Date::compareTo)
                        .orElse(null);
                if(obtainDate!=null){
                    // A disposal date earlier than the booking date is rejected: the old date is
                    // put back if it was itself valid, otherwise the cell is cleared, so the row
                    // never keeps an early date.
                    if (newValue.compareTo(obtainDate) < 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("资产处置时间应晚于该资产的入账时间。","InvestDisposeEdit_5","taxc-tccit",new Object[0]));
                        int rowIndex = changeSet[0].getRowIndex();
                        Date oldValue = (Date) changeSet[0].getOldValue();
                        if (oldValue != null && oldValue.compareTo(obtainDate) >= 0) {
                            this.getModel().setValue(name, oldValue, rowIndex);
                        } else {
                            this.getModel().setValue(name, null, rowIndex);
                        }
                    }
                }
            }
        }else if(SSJE.equals(name)){

            // When the tax amount of a row changes, the gain/loss flag of the same row is derived
            // from it again.
            ChangeData[] changeSet = args.getChangeSet();
            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();
            int rowIndex = changeSet[0].getRowIndex();
            this.getModel().setValue(SWCZSYSS, setSwczsyss(newValue),rowIndex);
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        // Fills the cumulative cost after load, then clears the changed flag so this derived value
        // alone does not mark the opened bill as modified.
        String billno = (String) this.getModel().getValue(BILL_NO);
        BigDecimal ljtzcbrzje = this.getLjtzcbrzje(billno);
        this.getModel().setValue("ljtzcbrzje", ljtzcbrzje);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        // sourceData is changed in place; the keys put into it below become field values of the
        // imported bill.
        Map<String, Object> sourceData = args.getSourceData();
        Map<String, Object> option = args.getOption();
        String importtype = (String) option.get("importtype");
        // Only the importtype values override and overridenew count as an update; any other value,
        // or none, is a new import.
        boolean isUpdate = option.containsKey("importtype") && ("override".equals(importtype) || "overridenew".equals(importtype));
        JSONObject org = (JSONObject) sourceData.get("org");
        String billno = (String) sourceData.get("billno");
        // The same billno and org-number filters are used for both the disposal bill and the
        // investment asset, so an imported disposal must carry the asset's bill number.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("billno", "=", billno),
                new QFilter("org.number", "=", org.get("number"))
        };

        // 非覆盖导入时，已存在相同编号的处置单则取消
        boolean exists = QueryServiceHelper.exists(INVEST_DISPOSE, qFilters);
        // A new import of an existing bill number is refused; override imports may reuse it.
        if(!isUpdate && exists){
            args.setCancel(true);
            args.setCancelMessages(0,0, Collections.singletonList(ResManager.loadKDString("已存在相同资产编号，请修改。","InvestDisposeEdit_6","taxc-tccit",new Object[0])));
            return;
        }

        boolean inNewInvestAsset = QueryServiceHelper.exists("tccit_new_invest_asset", qFilters);
        if (!inNewInvestAsset) {
            args.setCancel(true);
            args.setCancelMessages(0,0, Collections.singletonList(String.format(ResManager.loadKDString("“%s”数据不存在或者不符合字段筛选条件。","InvestDisposeEdit_7","taxc-tccit",new Object[0]), billno)));
            return;
        }

        // Reads the asset's status, id and type ids with the same filters; a missing row gives the
        // same not-found message as the exists check.
        DynamicObject dynObj = QueryServiceHelper.queryOne("tccit_new_invest_asset",
                "id,assetstatus,name,assettype.id assetTypeId,investtype.id investTypeId",
                qFilters);
        if(dynObj == null){
            args.setCancel(true);
            args.setCancelMessages(0,0, Collections.singletonList(String.format(ResManager.loadKDString("“%s”数据不存在或者不符合字段筛选条件。","InvestDisposeEdit_7","taxc-tccit",new Object[0]), billno)));
            return;
        }

        String status = dynObj.getString("assetstatus");
        // An asset with status "1" cannot be imported for disposal again.
        if("1".equals(status)){
            args.setCancel(true);
            args.setCancelMessages(0,0, Collections.singletonList(ResManager.loadKDString("该资产已处置，请检查已录入的资产信息。","InvestDisposeEdit_8","taxc-tccit",new Object[0])));
            return;
        }
        // 从投资资产带出类型、状态和资产引用
        long assetTypeId = dynObj.getLong("assetTypeId");
        // Copies asset type, investment type and status from the asset, and links the name field
        // to the asset by id, so imported bills do not depend on those columns in the file.
        sourceData.put("assettype.id", assetTypeId);

        long investTypeId = dynObj.getLong("investTypeId");
        sourceData.put("investtype.id", investTypeId);

        sourceData.put("assetstatus", status);

        long assetId = dynObj.getLong("id");
        sourceData.put("name", new JSONObject().fluentPut("id", assetId));

        DynamicObjectCollection obtainDates = QueryServiceHelper.query("tccit_new_invest_asset",
                "tccit_new_invest_detail.date obtainDate",
                new QFilter[]{new QFilter("id", "=", assetId)});
        // Same earliest-date rule as in propertyChanged; with no dated detail rows the import
        // returns here and no per-row checks or tax amounts are applied.
        Date obtainDate = obtainDates.stream().map(d -> d.getDate("obtainDate"))
                .filter(Objects::nonNull)
                .min(Date::compareTo)
                .orElse(null);
        if(obtainDate == null){
            return;
        }
        List<JSONObject> detailList = ((JSONArray) JSONArray.toJSON(sourceData.get(INVEST_DISPOSE_CZ_ENT)))
                .stream()
                .map((Object item) -> ((JSONObject) JSONObject.toJSON(item))).collect(Collectors.toList());
        // Collects every row's transaction type number and checks them all with one query, so each
        // row can then be matched in memory.
        List<Object> transtypeList = detailList.stream().map(v -> v.getJSONObject(TRANS_TYPE).get("number")).collect(Collectors.toList());
        DynamicObjectCollection dynArr = QueryServiceHelper.query("tpo_tccit_bizdef_entry","number",
                new QFilter[]{new QFilter("number", "in", transtypeList)});

        for (JSONObject detail : detailList) {
            JSONObject transtype = (JSONObject) detail.get(TRANS_TYPE);
            Object transNum = transtype.get("number");
            // A row whose number is missing from the query result cancels the whole import at that
            // row.
            Optional<DynamicObject> any = dynArr.stream().filter(v -> v.get("number").equals(transNum)).findAny();
            if(!any.isPresent()){
                args.setCancel(true);
                args.setCancelMessages(0,0, Collections.singletonList(ResManager.loadKDString("交易类型不存在。","InvestDisposeEdit_9","taxc-tccit",new Object[0])));
                return;
            }
            // 资产处置时间需晚于该资产的取得时间
            Date bookedTime = detail.getDate(BUSSI_DATE);
            // Rows without a date pass; a date before the booking date cancels.
            if (bookedTime != null && bookedTime.compareTo(obtainDate) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0,0, Collections.singletonList(ResManager.loadKDString("资产价值变动时间应晚于该资产的取得时间。","InvestDisposeEdit_10","taxc-tccit",new Object[0])));
                return;
            }
            String cycztsxswcl = detail.getString(SYCZTSXSWCL);
            // When sycztsxswcl is "1" or "2", the special tax-treatment amount is required;
            // otherwise a missing amount is set to zero below, so later checks always see a
            // number.
            if ("1".equals(cycztsxswcl) || "2".equals(cycztsxswcl)) {
                if (detail.get(TSXSWCLSSJE) == null) {
                    args.setCancel(true);
                    args.setCancelMessages(0,0, Collections.singletonList(ResManager.loadKDString("请录入“特殊性税务处理税收金额”。","InvestDisposeEdit_11","taxc-tccit",new Object[0])));
                    return;
                }
            }
            if(detail.getBigDecimal(TSXSWCLSSJE) == null){
                detail.put(TSXSWCLSSJE,BigDecimal.ZERO);
            }

            // Checks the numeric fields one after another; the first negative or unparsable value
            // cancels the import and stops the loop.
            if(isInvalidNumeric(args, detail, "czzczmjz", ResManager.loadKDString("处置资产账面价值", "InvestDisposeEdit_12","taxc-tccit",new Object[0]))) return;
            if(isInvalidNumeric(args, detail, "czsyzjjrbnsyje", ResManager.loadKDString("处置损益直接计入本年损益金额", "InvestDisposeEdit_13","taxc-tccit",new Object[0]))) return;
            if(isInvalidNumeric(args, detail, "czsszbjhxje", ResManager.loadKDString("处置损失准备金核销金额", "InvestDisposeEdit_14","taxc-tccit",new Object[0]))) return;
            if(isInvalidNumeric(args, detail, "zcczsr", ResManager.loadKDString("资产处置收入", "InvestDisposeEdit_15","taxc-tccit",new Object[0]))) return;
            if(isInvalidNumeric(args, detail, "qshczgxhlsr", ResManager.loadKDString("其中：清算或撤资属于股息红利的收入", "InvestDisposeEdit_16","taxc-tccit",new Object[0]))) return;
            if(isInvalidNumeric(args, detail, "pcsr", ResManager.loadKDString("赔偿收入", "InvestDisposeEdit_17","taxc-tccit",new Object[0]))) return;
            if(isInvalidNumeric(args, detail, "jsjc", ResManager.loadKDString("计税基础", "InvestDisposeEdit_18","taxc-tccit",new Object[0]))) return;
            if(isInvalidNumeric(args, detail, "tsxswclssje", ResManager.loadKDString("特殊性税务处理税收金额", "InvestDisposeEdit_19","taxc-tccit",new Object[0]))) return;

            // 税收金额 = 资产处置收入 + 赔偿收入 - 计税基础
            BigDecimal zcczsr = detail.getBigDecimal("zcczsr") != null? detail.getBigDecimal("zcczsr"):BigDecimal.ZERO;
            // A missing income, compensation income or tax basis counts as zero. Example: income 100, compensation 20,
            // tax basis 150 gives ssje -30, which is flagged "2".
            BigDecimal pcsr = detail.getBigDecimal("pcsr") != null? detail.getBigDecimal("pcsr"):BigDecimal.ZERO;
            BigDecimal jsjc = detail.getBigDecimal("jsjc") != null? detail.getBigDecimal("jsjc"):BigDecimal.ZERO;
            BigDecimal ssje = zcczsr.add(pcsr).subtract(jsjc);
            detail.put("ssje",ssje);

            // The flag comes from the ssje just stored, so it always agrees with the computed
            // amount.
            detail.put("swczsyss", setSwczsyss(detail.getBigDecimal(SSJE)));
        }
    }

    /*
       通过判断税收金额大于零则税务处理事宜为收益，反之则为损失，0为无
     */
    private String setSwczsyss(BigDecimal ssje) {
        // compareTo ignores scale, so 0.00 gives "0", 30 gives "1" and -30 gives "2"; a null
        // amount is not handled.
        int i = ssje.compareTo(BigDecimal.ZERO);
        return i == 0 ? "0" : i > 0 ? "1" : "2";
    }

    /**
     * Returns true after setting the cancel and message; a null value passes, while a negative
     * value or text that getBigDecimal cannot parse (NumberFormatException) fails with the same
     * "must be ≥ 0" message.
     */
    private boolean isInvalidNumeric(BeforeImportDataEventArgs args, JSONObject detail, String fieldKey, String fieldName) {
        boolean isInvalid = false;
        try {
            BigDecimal num = detail.getBigDecimal(fieldKey);
            if (num != null && num.compareTo(BigDecimal.ZERO) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0,0, Collections.singletonList(
                        String.format(ResManager.loadKDString("须满足条件：数值“%s”≥0。","InvestDisposeEdit_20","taxc-tccit",new Object[0]), fieldName)
                ));
                isInvalid = true;
            }
        } catch (NumberFormatException e) {
            args.setCancel(true);
            args.setCancelMessages(0,0, Collections.singletonList(
                    String.format(ResManager.loadKDString("须满足条件：数值“%s”≥0。","InvestDisposeEdit_20","taxc-tccit",new Object[0]), fieldName)
            ));
            isInvalid = true;
        }
        return isInvalid;
    }

    private void assetLossTypeF7(BeforeF7SelectEvent bfse) {
        // The asset loss type picker gets today as startdate, a fixed enddate and a fixed list of
        // pnumber codes as custom parameters for the picker form to apply.
        FormShowParameter fsp = bfse.getFormShowParameter();
        fsp.setCustomParam("startdate", new Date());
        fsp.setCustomParam("enddate", DateUtils.stringToDate("2021-01-07 00:00:00"));
        fsp.setCustomParam("pnumber", Arrays.asList("7010308", "701030801", "70103080101", "70103080102", "70103080103", "70103080104", "70103080105"
                , "701030802", "7010309", "701030901", "701030902", "7010310", "7010311", "7010312"));
    }

     /**
     * 根据资产编号获取累计投资成本金额
     * @param billno 资产编号
     * @return 累计投资成本金额，无数据时为0
     */
    private BigDecimal getLjtzcbrzje(String billno) {
        // 获取查询条件
        QFilter filter = new QFilter("billno", "=", billno);
        // With no org selected, 0L is used as the org key, so the query then matches no asset
        // unless one is stored with that key.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        filter.and(new QFilter("org", "=", org == null ? 0L : org.getPkValue()));
        DynamicObjectCollection  query = QueryServiceHelper.query("tccit_new_invest_asset",
                "ljtzcbrzje as amount",
                new QFilter[]{filter});
        // Takes the amount from the first matching row only; a matching row whose amount is empty
        // yields that empty value rather than zero.
        return CollectionUtils.isEmpty(query) ? BigDecimal.ZERO : query.get(0).getBigDecimal("amount");
    }
}
