/*
 * Form logic for a bill that records holding income on a registered investment asset. The header
 * holds the org, the asset ("name") and the investment type; entry rows hold a business date, an
 * income type, a ratio, a taxable amount and the recognized income. The asset picker is limited to
 * the header org, and edits keep each row's ratio in line with the asset's acquisition records.
 * Edits also keep the income-type choices in line with the investment type and recompute
 * recognized income. The static cysytypeMap decides which income types each investment type
 * allows; the form edits and beforeImportData both read it, and the import check cancels on the
 * first bad row.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.account.InvestCysyService;
import kd.taxc.tccit.common.utils.BigDecimalUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class InvestCysyEdit extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    /**
     * Loads an asset's acquisition records by asset id; the callers read each record's obtainDate
     * and tzbl (ratio) fields.
     */
    private InvestCysyService investCysyService = new InvestCysyService();

    /**
     * Filled once in the static block and only read afterwards, so every form instance shares it.
     * The keys are investment-type numbers; a number that is not listed gets null from get.
     */
    private static final Map<String, List<ComboItem>> cysytypeMap = new HashMap<>();
    private static final String BILL_NO = "billno";
    private static final String BIZ_DATE = "bizdate";

    protected static final String INVEST_CYSY = "tccit_invest_cysy";

    private static final String ENTRY = "entryentity";

    /**
     * Investment-type number that the code treats specially: only for this type are ratio and
     * taxable amount kept, recognized income computed from them, and those columns accepted on
     * import.
     */
    private static final String ZJTZJNHHQY = "202";

    /**
     * \n
     */
    private static final String tabLine = "\n";

    static {
        // The stored values "1", "2" and "3" are the cysytype codes that afterCreateNewData and
        // beforeImportData compare row values against.
        ComboItem gxhl = new ComboItem(new LocaleString(ResManager.loadKDString("股息红利", "InvestCysyEdit_0", "taxc-tccit", new Object[0])), "1");
        ComboItem hhqyfpsr = new ComboItem(new LocaleString(ResManager.loadKDString("合伙企业分配收入", "InvestCysyEdit_1", "taxc-tccit", new Object[0])), "2");
        ComboItem qt = new ComboItem(new LocaleString(ResManager.loadKDString("其他", "InvestCysyEdit_2", "taxc-tccit", new Object[0])), "3");

        // Type "209" allows only "3" and type "202" only "2"; the types listed below allow "1" and
        // "3".
        cysytypeMap.put("209", Collections.singletonList(qt));
        cysytypeMap.put("202", Collections.singletonList(hhqyfpsr));

        // One fixed-size list instance is shared by all eleven keys below and handed as-is to
        // setComboItems.
        List<ComboItem> comboItems = Arrays.asList(gxhl, qt);
        cysytypeMap.put("201", comboItems);
        cysytypeMap.put("203", comboItems);
        cysytypeMap.put("204", comboItems);
        cysytypeMap.put("205", comboItems);
        cysytypeMap.put("206", comboItems);
        cysytypeMap.put("207", comboItems);
        cysytypeMap.put("208", comboItems);
        cysytypeMap.put("210", comboItems);
        cysytypeMap.put("211", comboItems);
        cysytypeMap.put("212", comboItems);
        cysytypeMap.put("213", comboItems);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks the asset field's picker so that beforeF7Select can filter or cancel it.
        BasedataEdit type = getView().getControl("name");
        type.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfse) {
        BasedataEdit source = (BasedataEdit) bfse.getSource();
        String fieldKey = source.getFieldKey();
        // Only the asset field is handled. Its picker is restricted to assets of the header org
        // whose assetstatus is "0"; the import check likewise rejects status "1". Without an org
        // the picker is cancelled and an error is shown.
        if ("name".equals(fieldKey)) {
            bfse.getFormShowParameter().setCaption(ResManager.loadKDString("投资标的名称", "InvestCysyEdit_3", "taxc-tccit", new Object[0]));
            Object value = getModel().getValue("org");
            if (value != null) {
                DynamicObject org = (DynamicObject) value;
                // 组织编码
                String orgNumber = org.getString("number");
                // Filters on the org's number rather than its id, matching the org.number filter
                // used during import.
                bfse.addCustomQFilter(new QFilter("org.number", "=", orgNumber));
                bfse.addCustomQFilter(new QFilter("assetstatus", "=", "0"));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "InvestCysyEdit_4", "taxc-tccit", new Object[0]));
                bfse.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();

        // Date edits: only the first change entry is read, and its row index locates the row.
        if ("bizdate".equals(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            Date newValue = (Date) changeSet[0].getNewValue();
            DynamicObject investName = (DynamicObject) getModel().getValue("name");
            if (investName != null && newValue != null) {
                long nameId = investName.getLong("id");
                DynamicObjectCollection obtainDates = investCysyService.getInvestAsset(nameId);
                // The ratio is refreshed before the date is checked, so a rejected date still
                // updates the ratio first. The later setValue on the date re-enters this branch
                // for the restored date; a null date skips this block.
                updateInvestratio(obtainDates, newValue, changeSet[0].getRowIndex());
                //业务日期不能早于资产取得时间
                Date obtainDate = obtainDates.stream().map(d -> d.getDate("obtainDate")).filter(Objects::nonNull).min(Date::compareTo).orElse(null);
                if (obtainDate != null && newValue.compareTo(obtainDate) < 0) {
                    getView().showTipNotification(ResManager.loadKDString("确认持有收益的时间应晚于该资产的取得时间。", "InvestCysyEdit_5", "taxc-tccit", new Object[0]));
                    int rowIndex = changeSet[0].getRowIndex();
                    Date oldValue = (Date) changeSet[0].getOldValue();
                    // Example: records on day 10 and day 40, new date day 5, so it is rejected. An
                    // old value of day 20 is restored; an old value of day 8 would also break the
                    // rule, so the cell is cleared instead.
                    if (oldValue != null && oldValue.compareTo(obtainDate) >= 0) {
                        //设置旧值
                        getModel().setValue(name, oldValue, rowIndex);
                    } else {
                        //清空
                        getModel().setValue(name, null, rowIndex);
                    }
                }
            }
        } else if ("investtype".equals(name)) {
            // 根据选择的投资性质，过滤持有收益类型选项数据；同时，清空投资比例、合伙企业应纳税所得额两列数据
            DynamicObject investtype = (DynamicObject) getModel().getValue("investtype");
            // When the type changes, the income-type choices are replaced with that type's list.
            // Values already in rows are not checked here; afterCreateNewData does that for new
            // bills.
            if (investtype != null) {
                String number = investtype.getString("number");
                ComboEdit comboEdit = getControl("cysytype");
                comboEdit.setComboItems(cysytypeMap.get(number));

                // For any type other than "202", and when the type is emptied, ratio and taxable
                // amount are zeroed in every row. Switching to "202" leaves them as they are.
                if (!ZJTZJNHHQY.equals(number)) {
                    refreshInvestratioYnse();
                }
            } else {
                refreshInvestratioYnse();
            }
        } else if ("investratio".equals(name) || "ynse".equals(name)) {
            // 金额字段影响后，实时更新"确认收入金额"=投资比例* 合伙企业应纳税所得额
            int rowIndex = args.getChangeSet()[0].getRowIndex();
            // Recognized income is derived only for type "202", and only on the edited row.
            DynamicObject investtype = (DynamicObject) getModel().getValue("investtype");
            Date bizdate = (Date) getModel().getValue("bizdate", rowIndex);
            if (investtype != null) {
                String number = investtype.getString("number");
                if (ZJTZJNHHQY.equals(number)) {
                    // 业务日期为空且修改字段为“投资比例”，则提示“请先录入“业务日期”。
                    if (bizdate == null && "investratio".equals(name)) {
                        getView().showErrorNotification(ResManager.loadKDString("请先录入“业务日期”。", "InvestCysyEdit_14", "taxc-tccit", new Object[0]));
                        getModel().setValue("investratio", BigDecimal.ZERO, rowIndex);
                        return;
                    }

                    BigDecimal investratio = (BigDecimal) getModel().getValue("investratio", rowIndex);
                    BigDecimal ynse = (BigDecimal) getModel().getValue("ynse", rowIndex);

                    // qrsrje = investratio × ynse to two decimals; for example 0.25 × 10000 gives
                    // 2500.00.
                    getModel().setValue("qrsrje", BigDecimalUtil.multiplyObject(investratio, ynse, 2), rowIndex);
                }
            }
        } else if ("name".equals(name)) {
            // 投资标的名称改变后，根据各行业务日期相邻的前一次的投资新增数据中的投资比例进行取值填充
            DynamicObject investName = (DynamicObject) getModel().getValue("name");
            // When the asset changes, every row that has a date gets its ratio recomputed from the
            // new asset's records. Rows without a date keep their ratio, and dates are not
            // re-checked against the new asset's acquisition dates.
            if (investName != null) {
                long nameId = investName.getLong("id");
                DynamicObjectCollection obtainDates = investCysyService.getInvestAsset(nameId);

                DynamicObjectCollection entryentityCols = getModel().getEntryEntity(ENTRY);
                for (int index = 0; index < entryentityCols.size(); index++) {
                    Date bizDate = (Date) getModel().getValue(BIZ_DATE, index);
                    if (bizDate != null) {
                        updateInvestratio(obtainDates, bizDate, index);
                    }
                }
            }
        }
    }


    /**
     * 根据离他相邻的前一次的投资新增数据中的投资比例进行取值填充
     *
     * @param obtainDates 投资列表
     * @param bizDate     业务日期
     * @param index       分录行号
     */
    private void updateInvestratio(DynamicObjectCollection obtainDates, Date bizDate, int index) {
        // Picks the record with the latest obtainDate strictly before bizDate, so a record on the
        // same day does not count. Example: day 10 with ratio 0.3 and day 40 with ratio 0.5. Day
        // 40 gives 0.3, day 41 gives 0.5, and day 5 finds nothing and gives zero.
        DynamicObject object = obtainDates.stream()
                .filter(d -> d.getDate("obtainDate") != null && d.getDate("obtainDate").compareTo(bizDate) < 0)
                .max(Comparator.comparing(d -> d.getDate("obtainDate"))).orElse(null);
        if (object != null) {
            getModel().setValue("investratio", object.getBigDecimal("tzbl"), index);
        } else {
            getModel().setValue("investratio", BigDecimal.ZERO, index);
        }
    }

    /**
     * 切换投资性质类型，清空投资比例、合伙企业应纳税所得额数据
     */
    private void refreshInvestratioYnse() {
        // Zeroes both columns in every entry row. Callers only do this when the type is not "202"
        // or is empty, so the recompute branch in propertyChanged leaves qrsrje untouched.
        DynamicObjectCollection entryentityCols = getModel().getEntryEntity(ENTRY);
        for (int index = 0; index < entryentityCols.size(); index++) {
            getModel().setValue("investratio", BigDecimal.ZERO, index);
            getModel().setValue("ynse", BigDecimal.ZERO, index);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new bill may arrive with a default investment type. Its allowed income types are
        // applied to the choices, and row values outside them are blanked.
        DynamicObject investtype = (DynamicObject) getModel().getValue("investtype");
        if (investtype != null) {
            if (investtype.get("number") != null) {
                String number = investtype.getString("number");
                ComboEdit comboEdit = getControl("cysytype");
                List<ComboItem> items = cysytypeMap.get(number);
                comboEdit.setComboItems(items);

                int count = getModel().getEntryRowCount(ENTRY);
                // The allowed codes are collected into a set. A row value that is not in it, null
                // included, is replaced by an empty string.
                Set<String> set = items.stream().map(ComboItem::getValue).collect(Collectors.toSet());
                for (int i = 0; i < count; i++) {
                    String cysytype = (String) getModel().getValue("cysytype", i);
                    if (!set.contains(cysytype)) {
                        getModel().setValue("cysytype", "", i);
                    }
                }
            }
        }
    }

    /**
     * Runs once per imported record and reads org as a JSON object with a number and billno as a
     * string. The checks run in a fixed order, and the first failure cancels the record with a
     * single message and returns. Fields taken from the asset record overwrite the file's values
     * for asset type, investment type, status and asset.
     */
    public void beforeImportData(BeforeImportDataEventArgs args) {
        Map<String, Object> sourceData = args.getSourceData();
        JSONObject org1 = (JSONObject)sourceData.get("org");

        String billno = (String)sourceData.get("billno");
        // Both lookups use the same pair of filters, bill number plus org number. A duplicate in
        // this bill's own entity is rejected first, and then a matching asset-registration record
        // must exist.
        QFilter[] qFilters = {new QFilter("billno", "=", billno), new QFilter("org.number", "=", org1.get("number"))};
        boolean exists = QueryServiceHelper.exists(INVEST_CYSY, qFilters);
        if (exists) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("已存在相同资产编码，请修改。", "InvestCysyEdit_6", "taxc-tccit", new Object[0])));
            return;
        }

        // 【资产登记】单据编码
        boolean inNewInvestAsset = QueryServiceHelper.exists("tccit_new_invest_asset", qFilters);
        if (!inNewInvestAsset) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("“%s”数据不存在或者不符合字段筛选条件。", "InvestCysyEdit_7", "taxc-tccit", new Object[0]), billno)));
            return;
        }

        // 资产状态
        // 查询【资产登记】
        DynamicObject dynObj = QueryServiceHelper.queryOne("tccit_new_invest_asset", "id,assetstatus,name,assettype.id assetTypeId,investtype.id investTypeId,investtype.number investTypeNumber", qFilters);

        // The single-record query can still come back empty, so the same not-found message is
        // issued for it.
        if (dynObj == null) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("“%s”数据不存在或者不符合字段筛选条件。", "InvestCysyEdit_7", "taxc-tccit", new Object[0]), billno)));
            return;
        }
        String status = dynObj.getString("assetstatus");
        // Status "1" is rejected, matching the picker filter that offers only status "0".
        if ("1".equals(status)) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("该资产已处置，请检查已录入的资产信息。", "InvestCysyEdit_8", "taxc-tccit", new Object[0])));
            return;
        }

        // 资产类型
        long assetTypeId = dynObj.getLong("assetTypeId");
        sourceData.put("assettype.id", assetTypeId);

        // 投资性质
        long investTypeId = dynObj.getLong("investTypeId");
        sourceData.put("investtype.id", investTypeId);

        sourceData.put("assetstatus", status);

        // 资产名称
        long assetId = dynObj.getLong("id");
        // The asset reference is written as an object holding only the registration record's id.
        sourceData.put("name", new JSONObject().fluentPut("id",assetId));

        // 查询投资新增的取得时间
        DynamicObjectCollection obtainDates = QueryServiceHelper.query("tccit_new_invest_asset", "tccit_new_invest_detail.date obtainDate", new QFilter[]{
                new QFilter("id", "=", assetId)
        });
        //取得时间不能晚于录入时间
        Date obtainDate = obtainDates.stream().map(d -> d.getDate("obtainDate")).filter(Objects::nonNull).min(Date::compareTo).orElse(null);

        // 投资性质编码
        String investTypeNumber = dynObj.getString("investTypeNumber");
        // Each entry row is converted to a JSONObject. The earliest acquisition date found in the
        // asset's detail rows serves as the lower bound checked for each row below.
        List<JSONObject> detailList = ((JSONArray)JSONArray.toJSON(sourceData.get(ENTRY))).stream().map(item -> (JSONObject) JSONObject.toJSON(item)).collect(Collectors.toList());
        for (JSONObject detail : detailList) {
            // The row's income type must be one of the codes allowed for the asset's investment
            // type. Example: type "209" with a row value of "1" is rejected, and a missing value
            // never matches.
            List<ComboItem> comboItems = cysytypeMap.get(investTypeNumber);
            String cysytype = (String) detail.get("cysytype");
            boolean noneMatch = comboItems.stream().noneMatch(c -> StringUtils.equals(cysytype, c.getValue()));
            if (noneMatch) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("“持有收益类型”与“投资性质”不符，请重新选择“持有收益类型”。", "InvestCysyEdit_9", "taxc-tccit", new Object[0])));
                return;
            }

            Date bookedTime =  detail.getDate("bizdate");
            //业务日期不能早于资产取得时间
            if (obtainDate != null && bookedTime != null && bookedTime.compareTo(obtainDate) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("确认持有收益的时间应晚于该资产的取得时间。", "InvestCysyEdit_5", "taxc-tccit", new Object[0])));
                return;
            }

            String sfsjms = detail.getString("sfsjms");
            String mssrjeStr = detail.getString("mssrje");

            // When sfsjms is "1" the exempt amount must be present. A blank string is not null, so
            // it passes this check and is read as zero below.
            if ("1".equals(sfsjms) && Objects.isNull(mssrjeStr)) {
                args.setCancel(true);
                args.setCancelMessages(0, 0,
                        Collections.singletonList(ResManager.loadKDString("请录入“免税收入金额”。",
                                "InvestCysyEdit_10", "taxc-tccit", new Object[0])));
                return;
            } else if (StringUtils.isNotBlank(mssrjeStr) && !NumberUtils.isCreatable(mssrjeStr)) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("“免税收入金额”应为≥0的数值。", "InvestCysyEdit_11", "taxc-tccit", new Object[0])));
                return;
            }

            // A blank exempt amount counts as zero; a value that parsed must not be negative.
            BigDecimal mssrje = StringUtils.isNotBlank(mssrjeStr) ? new BigDecimal(mssrjeStr) : BigDecimal.ZERO;
            if (mssrje.compareTo(BigDecimal.ZERO) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("“免税收入金额”应为≥0的数值。", "InvestCysyEdit_11", "taxc-tccit", new Object[0])));
                return;
            }

            // 确认收入金额
            String qrsrjeStr = detail.getString("qrsrje");
            // Unlike the exempt amount, recognized income is mandatory and must be numeric.
            if (StringUtils.isBlank(qrsrjeStr) || !NumberUtils.isCreatable(qrsrjeStr)) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("“确认收入金额”应为≥0的数值。", "InvestCysyEdit_12", "taxc-tccit", new Object[0])));
                return;
            }
            BigDecimal qrsrje = new BigDecimal(qrsrjeStr);

            if (qrsrje.compareTo(BigDecimal.ZERO) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("“确认收入金额”应为≥0的数值。", "InvestCysyEdit_12", "taxc-tccit", new Object[0])));
                return;
            }

            // The exempt amount may not exceed recognized income; for example 120 against 100 is
            // rejected, while 100 against 100 passes.
            if (mssrje.compareTo(qrsrje) > 0) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("免税收入金额须满足条件：免税收入金额≤确认收入金额。", "InvestCysyEdit_13", "taxc-tccit", new Object[0])));
                return;
            }

            String investratioName = ResManager.loadKDString("“投资比例”", "InvestCysyEdit_15", "taxc-tccit", new Object[0]);
            String ynseName = ResManager.loadKDString("“合伙企业应纳税所得额”", "InvestCysyEdit_16", "taxc-tccit", new Object[0]);
            String investratio = detail.getString("investratio");
            String ynse = detail.getString("ynse");
            // Maps each column's display label to its raw value, so that checkNumeric can name
            // each failing column in its message.
            Map<String,String> valueMap = new HashMap<>();
            valueMap.put(investratioName,investratio);
            valueMap.put(ynseName,ynse);
            String checkNumericMessage = checkNumeric(valueMap);
            if(StringUtils.isNotBlank(checkNumericMessage)){
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(checkNumericMessage));
                return;
            }
            // For any type other than "202", the mere presence of either column rejects the row.
            // The message names only the columns that are present: a row of type "201" carrying
            // only ynse gets just the taxable-amount label, and the ratio slot stays an empty
            // string.
            if(!ZJTZJNHHQY.equals(investTypeNumber) && (investratio != null || ynse != null)) {
                String investratioTipName = "";
                String ynseTipName = "";
                if(investratio != null){
                    investratioTipName = investratioName;
                }
                if(ynse != null){
                    ynseTipName = ynseName;
                }
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("引入失败，当投资性质=“直接投资境内合伙企业”才需要录入%1$s%2$s。", "InvestCysyEdit_17", "taxc-tccit", new Object[0]), investratioTipName, ynseTipName)));
                return;
            }
        }
    }

    /**
     * Returns an empty string when every value passes. Otherwise it joins one line per failing
     * label; the line order follows HashMap iteration.
     */
    private String checkNumeric(Map<String,String> valueMap) {
        StringBuilder message = new StringBuilder();
        for(Map.Entry<String,String> value : valueMap.entrySet()){
            //校验格式
            boolean isNumeric = BigDecimalUtils.checkNumeric(value.getValue());
            if (!isNumeric) {
                errorMsg(message, String.format(ResManager.loadKDString("%s：格式不正确。", "InvestCysyEdit_18", "taxc-tccit", new Object[0]), value.getKey()));
            }
        }
        return message.toString();
    }

    private static void errorMsg(StringBuilder errors, String msg) {
        // Each message is followed by a newline, so a non-empty result always ends with one.
        errors.append(msg).append(tabLine);
    }

}
