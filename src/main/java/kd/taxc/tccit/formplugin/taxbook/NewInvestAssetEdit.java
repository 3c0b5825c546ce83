/*
 * Form plugin for a new-investment asset ledger bill. It keeps the header totals ljtzcbrzje,
 * ljjysf and ljjsjc equal to the sums of tzcbrzje, tradetaxfee and taxbase over the
 * tccit_new_invest_detail rows, and fills yczzczmjz from a summed query on tccit_invest_dispose
 * for the same billno and org. updateLjAmount does this work and runs after new data is created,
 * after binding, after edits to the three amount fields and after an entry row is deleted. A save
 * is cancelled when the summed tzcbrzje fails a size check, and a successful save copies the
 * asset's type, investment type and status onto linked records in three other entities. Imported
 * bills are checked row by row, and their totals are filled in before import.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.common.utils.BigDecimalUtils;

/**
 * Also serves as the F7 listener for the assettype and investtype pickers, so beforeF7Select below
 * receives both fields.
 */
public class NewInvestAssetEdit extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    protected static final String NEW_INVEST_DETAIL = "tccit_new_invest_detail";
    protected static final String NEW_INVEST_ASSET = "tccit_new_invest_asset";
    private static final String TZCBRZJE = "tzcbrzje";
    private static final String TRADETAXFEE = "tradetaxfee";
    private static final String TAXBASE = "taxbase";
    private static final String TZBL = "tzbl";
    private static final String LJTZCBRZJE = "ljtzcbrzje";
    private static final String LJJYSF = "ljjysf";
    private static final String LJJSJC = "ljjsjc";
    private static final String BILL_NO = "billno";
    private static final String ASSET_TYPE = "assettype";
    private static final String INVEST_TYPE = "investtype";
    private static final String ASSET_STATUS = "assetstatus";
    private static final String YCZZCZMJZ = "yczzczmjz";
    /**
     * The order here matters only for readability in updateRefTaxBook. updateRefTaxBookSingle
     * picks the entity by name, and tccit_invest_dispose is the one that skips assetstatus.
     */
    private static final List<String> syncSaveEntry = Arrays.asList("tccit_invest_asset_jzbd", "tccit_invest_dispose", "tccit_invest_cysy");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both controls register this plugin, so each picker opens with the caption chosen by
        // field key in beforeF7Select.
        BasedataEdit assettype = this.getView().getControl("assettype");
        assettype.addBeforeF7SelectListener(this);

        BasedataEdit investtype = this.getView().getControl("investtype");
        investtype.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfse) {
        BasedataEdit source = (BasedataEdit) bfse.getSource();
        String fieldKey = source.getFieldKey();
        // Only the dialog caption changes. Any other field key falls to the empty default and
        // leaves the picker untouched.
        switch (fieldKey) {
            case "assettype": {
                bfse.getFormShowParameter().setCaption(ResManager.loadKDString("资产类型", "NewInvestAssetEdit_0",
                        "taxc-tccit", new Object[0]));
                break;
            }
            case "investtype": {
                bfse.getFormShowParameter().setCaption(ResManager.loadKDString("投资性质", "NewInvestAssetEdit_1",
                        "taxc-tccit", new Object[0]));
                break;
            }
            default:
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        updateLjAmount();
        // updateLjAmount writes header values through setValue, which marks the model as changed.
        // Resetting the flag keeps a fresh bill from looking edited.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateLjAmount();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only these three row fields change the totals. An edit to tzbl or any header field does
        // not trigger a recompute.
        if (Lists.newArrayList(TZCBRZJE, TRADETAXFEE, TAXBASE).contains(name)) {
            updateLjAmount();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            // Sums tzcbrzje over all detail rows with BigDecimalUtil.addObject. For example, rows
            // of 100.50 and 200 give a total of 300.50, which is then passed to largeMaxValue.
            DynamicObjectCollection collection = this.getModel().getEntryEntity(NEW_INVEST_DETAIL);
            if (EmptyCheckUtils.isNotEmpty(collection)) {
                BigDecimal totaltzcbrzje = BigDecimal.ZERO;
                for (DynamicObject object : collection) {
                    totaltzcbrzje = BigDecimalUtil.addObject(totaltzcbrzje, object.getBigDecimal(TZCBRZJE));
                }
                // When largeMaxValue returns true for the total, an error notification is shown
                // and the save is cancelled before it runs.
                if (BigDecimalUtils.largeMaxValue(totaltzcbrzje)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“投资成本入账金额”合计值格式不正确，数值限制为整数13位，小数2位。",
                            "NewInvestAssetEdit_2", "taxc-tccit", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        // Linked records are synced only after a save that reported success, so a failed save
        // leaves them unchanged.
        if ("save".equals(optKey) && args.getOperationResult().isSuccess()) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            long orgId = org.getLong("id");
            Object id = this.getModel().getValue("id");
            updateRefTaxBook(id, orgId, getModel().getValue("assettype"), getModel().getValue("investtype"), getModel().getValue("assetstatus"));
        }
        // Deleting a row changes the sums, so the totals and yczzczmjz are recomputed.
        if ("deleteentry".equals(optKey)) {
            updateLjAmount();
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs args) {
        List<Map<String, Object>> sourceDataList = args.getSourceDataList();
        for (Map<String, Object> data : sourceDataList) {
            // The detail entry is converted to a JSONArray and each element to a JSONObject, so
            // getBigDecimal can be used on every row whatever its original map type.
            List<JSONObject> detailList = ((JSONArray) JSONArray.toJSON(data.get(NEW_INVEST_DETAIL))).stream()
                    .map(obj -> (JSONObject) JSONObject.toJSON(obj)).collect(Collectors.toList());
            BigDecimal ljtzcbrzje = BigDecimal.ZERO;
            BigDecimal ljjysf = BigDecimal.ZERO;
            BigDecimal ljjsjc = BigDecimal.ZERO;
            for (JSONObject detail : detailList) {
                ljtzcbrzje = ljtzcbrzje.add(detail.getBigDecimal(TZCBRZJE));
                BigDecimal tradeTaxFee = detail.getBigDecimal(TRADETAXFEE);
                // A missing tradetaxfee counts as zero. For example, rows (tzcbrzje 100, fee null,
                // taxbase 90) and (50, 2, 45) give totals of 150, 2 and 135.
                ljjysf = ljjysf.add(Optional.ofNullable(tradeTaxFee).orElse(BigDecimal.ZERO));
                ljjsjc = ljjsjc.add(detail.getBigDecimal(TAXBASE));
            }
            data.put(LJTZCBRZJE, ljtzcbrzje);
            data.put(LJJYSF, ljjysf);
            data.put(LJJSJC, ljjsjc);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        Map<String, Object> sourceData = args.getSourceData();
        Map<String, Object> option = args.getOption();
        String importtype = (String) option.get("importtype");
        // isUpdate is true only when importtype is "override" or "overridenew". In those modes an
        // existing billno is allowed.
        boolean isUpdate = option.containsKey("importtype") && ("override".equals(importtype) || "overridenew".equals(importtype));
        //不符合条件的（投资成本入账金额、交易税费、计税基础、投资比例）  不能导入；
        List<JSONObject> detailList = ((JSONArray) JSONArray.toJSON(sourceData.get(NEW_INVEST_DETAIL))).stream()
                .map(obj -> (JSONObject) JSONObject.toJSON(obj)).collect(Collectors.toList());
        // The first failing row cancels the import with a message at index (0, i) and returns, so
        // later rows and the billno uniqueness check are not evaluated.
        for (int i = 0; i < detailList.size(); i++) {
            JSONObject detail = detailList.get(i);
            BigDecimal tzcbrzje = detail.getBigDecimal(TZCBRZJE);
            if (tzcbrzje.compareTo(BigDecimal.ZERO) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, i, Collections.singletonList(ResManager.loadKDString("须满足条件：投资成本入账金额≥0。",
                        "NewInvestAssetEdit_3", "taxc-tccit", new Object[0])));
                return;
            }
            BigDecimal tradetaxfee = Optional.ofNullable(detail.getBigDecimal(TRADETAXFEE)).orElse(BigDecimal.ZERO);
            if (tradetaxfee.compareTo(BigDecimal.ZERO) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, i, Collections.singletonList(ResManager.loadKDString("须满足条件：交易税费≥0。",
                        "NewInvestAssetEdit_4", "taxc-tccit", new Object[0])));
                return;
            }
            BigDecimal taxbase = detail.getBigDecimal(TAXBASE);
            if (taxbase.compareTo(BigDecimal.ZERO) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, i, Collections.singletonList(ResManager.loadKDString("须满足条件：计税基础≥0。",
                        "NewInvestAssetEdit_5", "taxc-tccit", new Object[0])));
                return;
            }
            BigDecimal tzbl = detail.getBigDecimal(TZBL);
            // tzbl is optional, but when present it must lie in the closed range [0, 1]. For
            // example, 0.35 and 1 pass while 1.2 or -0.1 cancel the import.
            if (tzbl != null && (tzbl.compareTo(BigDecimal.ZERO) < 0 || tzbl.compareTo(BigDecimal.ONE) > 0)) {
                args.setCancel(true);
                args.setCancelMessages(0, i, Collections.singletonList(ResManager.loadKDString("“投资比例”请录入[0，1]的小数。",
                        "NewInvestAssetEdit_6", "taxc-tccit", new Object[0])));
                return;
            }
        }
        //组织内台账编码唯一
        JSONObject org = (JSONObject) sourceData.get("org");
        String billno = (String) sourceData.get(BILL_NO);
        // Uniqueness is checked per org: billno is matched against existing ledgers whose org
        // number equals the number in the import's org object.
        boolean exists = QueryServiceHelper.exists(NEW_INVEST_ASSET, new QFilter[]{
                new QFilter(BILL_NO, "=", billno),
                new QFilter("org.number", "=", org.get("number"))});
        if (!isUpdate && exists) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("已存在相同资产编码，请修改。",
                    "NewInvestAssetEdit_7", "taxc-tccit", new Object[0])));
        }
    }

    private void updateRefTaxBook(Object id, Object orgId, Object assetType, Object investType, Object assetStatus) {
        updateRefTaxBookSingle(syncSaveEntry.get(0), id, orgId, assetType, investType, assetStatus);
        updateRefTaxBookSingle(syncSaveEntry.get(1), id, orgId, assetType, investType, assetStatus);
        updateRefTaxBookSingle(syncSaveEntry.get(2), id, orgId, assetType, investType, assetStatus);
    }

    private void updateRefTaxBookSingle(String entryName, Object id, Object orgId, Object assetType, Object investType, Object assetStatus) {
        // Linked records point at this ledger through their "name" field holding its id, and are
        // narrowed to the same org.
        QFilter[] qFilters = new QFilter[]{new QFilter("name", "=", id), new QFilter("org", "=", orgId)};
        boolean exists = QueryServiceHelper.exists(entryName, qFilters);
        if (exists) {
            DynamicObject dyo;
            // tccit_invest_dispose is loaded without assetstatus, so only the type fields are set
            // there. The other two entities also receive the status.
            if ("tccit_invest_dispose".equals(entryName)) {
                dyo = BusinessDataServiceHelper.loadSingle(entryName, "id,assettype,investtype", qFilters);
            } else {
                dyo = BusinessDataServiceHelper.loadSingle(entryName, "id,assettype,investtype,assetstatus", qFilters);
                dyo.set(ASSET_STATUS, assetStatus);
            }
            dyo.set(ASSET_TYPE, assetType);
            dyo.set(INVEST_TYPE, investType);
            // Writes back only the loaded object, so fields outside the selected property list are
            // not touched.
            SaveServiceHelper.update(dyo);
        }
    }

    /**
     * 更新累计金额 以及已处置资产账面价值
     */
    private void updateLjAmount() {
        BigDecimal ljtzcbrzje = BigDecimal.ZERO;
        BigDecimal ljjysf = BigDecimal.ZERO;
        BigDecimal ljjsjc = BigDecimal.ZERO;
        IDataModel model = getModel();
        // Each row's three amounts are cast to BigDecimal and added. An empty entry leaves all
        // three totals at zero.
        int count = model.getEntryRowCount(NEW_INVEST_DETAIL);
        for (int i = 0; i < count; i++) {
            ljtzcbrzje = ljtzcbrzje.add((BigDecimal) model.getValue(TZCBRZJE, i));
            ljjysf = ljjysf.add((BigDecimal) model.getValue(TRADETAXFEE, i));
            ljjsjc = ljjsjc.add((BigDecimal) model.getValue(TAXBASE, i));
        }
        model.setValue(LJTZCBRZJE, ljtzcbrzje);
        model.setValue(LJJYSF, ljjysf);
        model.setValue(LJJSJC, ljjsjc);
        // yczzczmjz is refreshed together with the totals, from the dispose bills sharing this
        // ledger's bill number.
        model.setValue(YCZZCZMJZ, getYczzczmjz(String.valueOf(model.getValue(BILL_NO))));
    }

    /**
     * 获取已处置资产账面价值
     */
    private BigDecimal getYczzczmjz(String billno) {
        QFilter filter = new QFilter(BILL_NO, "=", billno);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // With no org chosen, the filter uses 0L as the org value.
        filter.and(new QFilter("org", "=", org == null ? 0L : org.getPkValue()));
        // Aggregates czzczmjz across the tccit_invest_cz_ent rows of every matching dispose bill
        // into one "amount" row.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_invest_dispose", "sum(tccit_invest_cz_ent.czzczmjz) as amount", new QFilter[]{filter});
        // An empty result yields zero. Otherwise the single aggregate row's amount is returned.
        return CollectionUtils.isEmpty(query) ? BigDecimal.ZERO : query.get(0).getBigDecimal("amount");
    }
}
