/*
 * Builds, stores and shows a per-organisation, per-tax-period summary of rule-driven adjustment
 * rows in `tccit_non_insurance_sum`, for item types 3010602, 3010603 and a `count` total row. On
 * form creation it may recalculate first, then `initData` loads the stored rows into the
 * `entryentity` grid. `getCalSumResult` clears the period, adds one row per matching rule and can
 * append a total row. Per-rule amounts are cached in `dataMap` and reused by later columns and by
 * the total. Grid hyperlinks and the `Observer` callbacks reuse the view's own custom-parameter
 * map to open the `tccit_detail_tz_dialog` detail dialog or to describe drill-down cells.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

public class NonInsuranceTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String NAME = "name";
    public static final String RULE_ID = "ruleid";
    public static final String ZZJE = "zzje";
    public static final String NON_ALLOW_AMOUNT = "nonallowamount";
    public static final String LIMIT_BASE = "limitbase";
    public static final String RATE = "rate";
    public static final String DEDUCT_AMOUNT = "deductamount";
    public static final String TAX_AMOUNT = "taxincome";
    public static final String NSTZJE = "nstzje";
    /**
     * Item numbers kept by the summary. The same set filters both the rules used in calculation
     * and the stored rows read and cleared per period.
     */
    public static final Set<String> itemTypes = Sets.newHashSet("3010602", "3010603", "count");
    /**
     * Cache of computed amounts keyed `ruleId&column`, filled by `calcAmount` and summed by
     * `getSum`. It is cleared at the start of each `getCalSumResult` call, so it only holds the
     * latest calculation.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Without this registration, clicks on linked amount cells in the grid never reach
        // `hyperLinkClick`.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Recalculation and saving happen before `initData`, so the grid shows freshly saved rows
        // when a recalculation runs.
        if (canReCalc(customParams)) {
            calcForTXHandle(() -> calc(customParams));
        }
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter("itemtype", "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = "itemno,itemtype,ruleid,name,zzje,nonallowamount,limitbase,rate,deductamount,taxincome,nstzje";
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_non_insurance_sum", selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, "itemno");
        // When nothing is stored for the period, the method returns here and leaves the grid's
        // existing rows untouched.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        // Existing rows are removed and exactly `query.size()` blank rows are created, so row `i`
        // of the grid receives record `i`, ordered by `itemno`.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for(int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            // Only the item number, name, rule id and the three amounts are copied; `itemtype`
            // stays in the query result and is used only inside `formatData`.
            dot.getProperty("itemno").setValueFast(data, dynamicObject.getString("itemno"));
            dot.getProperty("name").setValueFast(data, dynamicObject.getString("name"));
            String ruleid = dynamicObject.getString("ruleid");
            dot.getProperty("ruleid").setValueFast(data, ruleid);
            dot.getProperty("zzje").setValueFast(data, formatData(dynamicObject, ZZJE, ruleid));
            dot.getProperty("taxincome").setValueFast(data, formatData(dynamicObject, TAX_AMOUNT, ruleid));
            dot.getProperty("nstzje").setValueFast(data, formatData(dynamicObject, NSTZJE, ruleid));
            rowIndex++;
        }
        // `setValueFast` writes straight into the row objects, so the grid needs an explicit
        // refresh to display them.
        this.getView().updateView("entryentity");
    }

    private String formatData(DynamicObject dynamicObject, String columnType, String ruleId) {
        StringBuilder link = new StringBuilder("<nolink>");
        // Rounds half-up to two places before formatting, for example 1234.565 becomes 1234.57.
        BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2,BigDecimal.ROUND_HALF_UP);
        String itemtype = dynamicObject.getString("itemtype");
        if ("count".equals(itemtype)){
            // On the total row, the difference column is returned without the `<nolink>` prefix,
            // while the other two amounts get it.
            if (NSTZJE.equals(columnType)){
                return DataFormat.formatMicrometer(amount.toString());
            }
            // 合计行的金额不提供联查
            return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
        }
        return DataFormat.formatMicrometer(amount.toString());
    }

    /**
     * `isNew` is false here, so the saved set includes the total row. A null or empty result saves
     * nothing.
     */
    private void calc(Map<String, Object> customParams) {
        DynamicObjectCollection sum = getCalSumResult(customParams, false);
        if (sum != null && sum.size() > 0) {
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams, boolean isNew) {
        dataMap.clear();
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        // Stored rows for the period are cleared before the check below. If no rule matches or
        // `null` is returned, the period is left empty.
        clearCurrentPeriod(customParams, orgid, skssqq, skssqz, "tccit_non_insurance_sum", itemTypes);
        DynamicObjectCollection sum = new DynamicObjectCollection();
        if (checkCalc(customParams)) {
            List<String> orglist = (List)customParams.get("orglist");
            // Rules are fetched for every organisation in `orglist`, which holds strings parsed to
            // longs. Only rules whose item number is in `itemTypes` are kept.
            List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.REMAJUST);
            sellRuleList = sellRuleList.stream()
                    .filter(s -> s.getDynamicObject("item")!=null &&itemTypes.contains(s.getDynamicObject("item").getString("number")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(sellRuleList)) {
                return null;
            }
            int index = 0;
            for (DynamicObject rule : sellRuleList) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_non_insurance_sum");
                String number = rule.getDynamicObject("item").getString("number");
                // Item numbers run from 1 in rule order, and `index` is passed on so the total row
                // takes the next number.
                index++;
                dynamicObject.set(ITEM_NO, index);
                dynamicObject.set(ITEM_TYPE, number);
                dynamicObject.set(NAME, rule.getString(NAME));
                dynamicObject.set(RULE_ID, rule.getString("id"));
                // The order of these three calls matters: `NSTZJE` reads the `ZZJE` and
                // `TAX_AMOUNT` values that the two preceding calls put into `dataMap`.
                dynamicObject.set(ZZJE, calcAmount(rule.getString("id"), ZZJE, customParams, number));
                dynamicObject.set(TAX_AMOUNT, calcAmount(rule.getString("id"), TAX_AMOUNT, customParams, number));
                dynamicObject.set(NSTZJE, calcAmount(rule.getString("id"), NSTZJE, customParams, number));
                dynamicObject.set("orgid", orgid);
                dynamicObject.set("skssqq", skssqq);
                dynamicObject.set("skssqz", skssqz);
                sum.add(dynamicObject);
            }
            // `calcSummaryResult` passes `isNew` as true, so its result holds only rule rows with
            // no total.
            if (!isNew) {
                appendRow(orgid, skssqq, skssqz, sum, index);
            }
        }
        return sum;
    }

    private boolean checkCalc(Map<String, Object> customParams) {
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        // Without a policy the calculation always proceeds. With one, it proceeds only when
        // `deduct6` is set and the industry code's long number exists and does not start with
        // `322.364`.
        if (policy != null ){
            DynamicObject codeandname = QueryServiceHelper.queryOne("tpo_tcvat_industrycode", "longnumber", new QFilter[]{new QFilter("id", "=", policy.getDynamicObject("codeandname").getLong("id"))});
            String longnumber1 =codeandname.getString("longnumber");
            return policy != null && policy.getBoolean("deduct6")&&longnumber1!=null&&!longnumber1.startsWith("322.364");
        }
        return true;
    }

    private void appendRow(Long orgid, Date skssqq, Date skssqz, DynamicObjectCollection sum, int index) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_non_insurance_sum");
        // For example, after two rule rows the total row gets item number 3. It carries no rule
        // id.
        index++;
        dynamicObject.set(ITEM_NO, index);
        dynamicObject.set(ITEM_TYPE, "count");
        // The name is the localised resource string `NonInsuranceTZFormPlugin_0`.
        dynamicObject.set(NAME, ResManager.loadKDString("合计","NonInsuranceTZFormPlugin_0","taxc-tccit",new Object[0]));
        dynamicObject.set(ZZJE, getSum(ZZJE));
        dynamicObject.set(TAX_AMOUNT, getSum(TAX_AMOUNT));
        dynamicObject.set(NSTZJE, getSum(NSTZJE));
        dynamicObject.set("orgid", orgid);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        sum.add(dynamicObject);
    }

    /**
     * Adds every cached value whose key ends with the column name across all rules. Because keys
     * are keyed by rule id, a rule id repeated in the list overwrites its earlier entry and is
     * counted once.
     */
    private Object getSum(String columnType) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
            if (entry.getKey().endsWith(columnType)) {
                sum = sum.add(entry.getValue());
            }
        }
        return sum;
    }

    /**
     * `rowType` is the rule id. Book and tax amounts come from the detail entity through different
     * entry types. The difference is book minus tax, for example 1000 minus 300 gives 700. Any
     * other column is cached and returned as zero.
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams, String itemNumber) {
        if (ZZJE.equals(columnType)) {
            BigDecimal amount = getAmount(rowType, customParams, columnType, "zzjeqs");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if (TAX_AMOUNT.equals(columnType)) {
            BigDecimal amount = getAmount(rowType, customParams, columnType, "ssjeqs");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if (NSTZJE.equals(columnType)) {
            BigDecimal zzjeAmount = dataMap.get(getKey(rowType, ZZJE));
            BigDecimal taxIncome = dataMap.get(getKey(rowType, TAX_AMOUNT));
            BigDecimal nstzje = zzjeAmount.subtract(taxIncome);
            dataMap.put(getKey(rowType, columnType), nstzje);
            return nstzje;
        }
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(String ruleid, Map<String, Object> customParams, String columnType, String entrytype) {
        // Delegates to the inherited `getCellAmount` against the detail entity
        // `tccit_non_insurance_det`. The rule id must parse as a long, or `Long.valueOf` throws.
        return getCellAmount(customParams, columnType, entrytype, null, null, Long.valueOf(ruleid), "tccit_non_insurance_det");
    }

    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The rule id is read from the entry model's current `ruleid` value and sent both as
        // `ruleid` and as `itemnumber`.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
        String fieldName = evt.getFieldName();
        String entrytype = getEntryType(fieldName);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These keys are written into the view's own custom-parameter map, so they stay visible to
        // later reads of that map in this view.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_non_insurance_det");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Maps the two linkable columns to their detail entry types. Any other field, such as
     * `nstzje`, yields an empty string.
     */
    private String getEntryType(String fieldName) {
        String entrytype = "";
        if (ZZJE.equals(fieldName)) {
            entrytype = "zzjeqs";
        } else if (TAX_AMOUNT.equals(fieldName)) {
            entrytype = "ssjeqs";
        }
        return entrytype;
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The detail dialog opens modally in add-new status and receives the whole parameter map.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Runs the same calculate-and-save path as form creation, including the total row, but
        // without reloading the grid.
        calcForTXHandle(() -> calc(customParams));
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Clears the stored summary rows for the engine model's organisation and period. No custom
        // parameters are passed.
        clearCurrentPeriod(null, orgid, skssqq, skssqz, "tccit_non_insurance_sum", itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the book and tax amount columns are drill-down cells; the difference column is
        // derived. `entryName` is not consulted.
        return Sets.newHashSet(ZZJE, TAX_AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills the same keys as `hyperLinkClick` for the given row and column, and returns the
        // view's parameter map itself rather than a separate map.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULE_ID);
        customParams.put("entryname", "tccit_non_insurance_det");
        customParams.put("entrytype", getEntryType(column));
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Returns unsaved rule rows without a total row. It still clears the stored rows for the
        // period first and can return `null` when no rule matches.
        return getCalSumResult(customParams, true);
    }
}
