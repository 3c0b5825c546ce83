/*
 * Builds, saves and shows per-rule ledger rows for one organisation and tax period, then opens a
 * detail dialog when a grid amount is clicked. getCalSumResult first calls clearCurrentPeriod and
 * then loads rules for the organisations in "orglist", keeping those whose item number is in
 * itemTypes. For each kept rule, calcAmount computes three amounts and records each one in
 * dataMap, and appendRow can add a total row built from those recorded values. calc saves the
 * result, and initData reads the saved rows back into the "entryentity" grid as formatted strings.
 * For each rule, ZZJE and TAX_AMOUNT must be computed before NSTZJE, because NSTZJE reads both of
 * them back from dataMap.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 按规则汇总的台账 通用表单插件
 */
public abstract class InComeZcCommTZFormPlugin extends AbstractEngine implements HyperLinkClickListener {

    /**
     * Form id of the modal detail dialog that showForm opens when an amount link is clicked.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Field keys shared by the summary entity and the grid. The three amount keys also form the
     * end of every dataMap key, which is what getSum matches on.
     */
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String ITEM_NAME = "itemname";
    public static final String RULE_ID = "ruleid";
    public static final String ZZJE = "zzje";
    public static final String TAX_AMOUNT = "taxamount";
    public static final String NSTZJE = "nstzje";
    /**
     * Holds every amount computed during the current getCalSumResult run, keyed "ruleId&column" by
     * getKey. It is cleared at the start of each run, read back by calcAmount for NSTZJE, and
     * summed by getSum for the total row.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid key must be "entryentity". Registering this instance means clicks on that
        // grid's link cells reach hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    public void initData(String summaryEntryName, Set<String> itemTypes) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Long.parseLong throws NumberFormatException if "orgid" is absent or not numeric, so
        // callers must always supply it.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter(InComeZcCommTZFormPlugin.ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = "itemno,ruleid,itemname,zzje,taxamount,nstzje";
        // Sorting by itemno keeps the grid in stored order, so the total row, which is numbered
        // one past the last rule, comes last whenever "count" is among itemTypes.
        DynamicObjectCollection query = QueryServiceHelper.query(summaryEntryName, selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, "itemno");
        // When nothing is stored for the period, the method returns before the grid is cleared, so
        // any rows already shown stay in place.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        // Existing rows are deleted and exactly query.size() rows are created, so grid row i
        // always lines up with query row i.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();

        for (int i = 0, rowIndex = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);

            // setValueFast writes straight into the row object without going through the view,
            // which is why updateView is called after the loop.
            dot.getProperty(InComeZcCommTZFormPlugin.ITEM_NO).setValueFast(data, dynamicObject.getString("itemno"));
            dot.getProperty(InComeZcCommTZFormPlugin.ITEM_NAME).setValueFast(data, dynamicObject.getString("itemname"));
            String ruleid = dynamicObject.getString("ruleid");
            dot.getProperty(InComeZcCommTZFormPlugin.RULE_ID).setValueFast(data, ruleid);
            dot.getProperty(InComeZcCommTZFormPlugin.ZZJE).setValueFast(data, formatData(dynamicObject, ZZJE, ruleid));
            dot.getProperty(InComeZcCommTZFormPlugin.TAX_AMOUNT).setValueFast(data, formatData(dynamicObject, TAX_AMOUNT, ruleid));
            dot.getProperty(InComeZcCommTZFormPlugin.NSTZJE).setValueFast(data, formatData(dynamicObject, NSTZJE, ruleid));

            rowIndex++;
        }

        this.getView().updateView("entryentity");
    }

    /**
     * Rounds the stored amount to 2 decimals with HALF_UP and formats it with
     * DataFormat.formatMicrometer. Rows whose ruleId is "0" or blank, such as a total row with no
     * rule id, get a "<nolink>" prefix on ZZJE and TAX_AMOUNT, but NSTZJE is never prefixed. For
     * example, 1234.565 is rounded to 1234.57 before it is formatted.
     */
    private String formatData(DynamicObject dynamicObject, String columnType, String ruleId) {
        StringBuilder link = new StringBuilder("<nolink>");
        BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, RoundingMode.HALF_UP);
        if ("0".equals(ruleId) || StringUtil.isBlank(ruleId)) {
            if (columnType.equals("nstzje")) {
                return DataFormat.formatMicrometer(amount.toString());
            }
            return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
        }

        return DataFormat.formatMicrometer(amount.toString());
    }

    /**
     * Computes the rows including the total row and saves them only when there is at least one. It
     * returns null when no rule matched, and nothing is saved in that case.
     */
    public DynamicObjectCollection calc(Map<String, Object> customParams, String summaryEntryName, Set<String> itemTypes, String ruleDetailEntryName, RuleTypeEnum typeEnum) {
        DynamicObjectCollection sum = getCalSumResult(customParams, summaryEntryName, itemTypes, ruleDetailEntryName, typeEnum, true);
        if (sum != null && sum.size() > 0) {
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
        return sum;
    }

    /**
     * 按规则计算汇总行，isNeedSum 为 true 时追加合计行
     *
     * @param customParams
     * @param summaryEntryName
     * @param itemTypes
     * @param ruleDetailEntryName
     * @param typeEnum
     * @param isNeedSum
     * @return
     */
    protected DynamicObjectCollection getCalSumResult(Map<String, Object> customParams, String summaryEntryName, Set<String> itemTypes, String ruleDetailEntryName, RuleTypeEnum typeEnum, boolean isNeedSum) {
        // Clearing dataMap here limits the total row to the amounts from this run. Without it,
        // totals from an earlier run on the same instance would be added in.
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        clearCurrentPeriod(customParams, orgid, skssqq, skssqz, summaryEntryName, itemTypes);

        DynamicObjectCollection sum = new DynamicObjectCollection();

        List<String> orglist = (List<String>) customParams.get("orglist");
        // "orglist" must be a non-null list of numeric strings. Each entry is parsed to a Long
        // before the rules are looked up.
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), typeEnum);
        //过滤获取符合条件的规则
        sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item") != null && itemTypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        // With no matching rules, the method returns null rather than an empty collection and adds
        // no total row, even though clearCurrentPeriod has already run.
        if (CollectionUtils.isEmpty(sellRuleList)) {
            return null;
        }
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
            index++;
            dynamicObject.set(InComeZcCommTZFormPlugin.ITEM_NO, index);
            // The item type becomes the first entry of itemTypes other than "count". With a hash
            // set holding several such entries, which one is picked is not fixed, and get() throws
            // if "count" is the only entry.
            dynamicObject.set(InComeZcCommTZFormPlugin.ITEM_TYPE, itemTypes.stream().filter(s -> !s.equals("count")).findFirst().get());
            dynamicObject.set(InComeZcCommTZFormPlugin.ITEM_NAME, rule.getString("name"));
            dynamicObject.set(InComeZcCommTZFormPlugin.RULE_ID, rule.getString("id"));
            // The call order matters: ZZJE and TAX_AMOUNT store their values in dataMap before
            // NSTZJE reads them.
            dynamicObject.set(InComeZcCommTZFormPlugin.ZZJE, calcAmount(rule.getString("id"), ZZJE, customParams, ruleDetailEntryName));
            dynamicObject.set(InComeZcCommTZFormPlugin.TAX_AMOUNT, calcAmount(rule.getString("id"), TAX_AMOUNT, customParams, ruleDetailEntryName));
            dynamicObject.set(InComeZcCommTZFormPlugin.NSTZJE, calcAmount(rule.getString("id"), NSTZJE, customParams, ruleDetailEntryName));

            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // The total row is numbered index + 1; with three rules it gets item number 4.
        if (isNeedSum) {
            appendRow(orgid, skssqq, skssqz, sum, index, summaryEntryName);
        }

        return sum;
    }

    /**
     * index is passed by value, so the increment here only numbers the total row. The total row is
     * given no rule id, so formatData treats it as a row without a link.
     */
    private void appendRow(Long orgid, Date skssqq, Date skssqz, DynamicObjectCollection sum, int index, String summaryEntryName) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
        index++;
        dynamicObject.set(InComeZcCommTZFormPlugin.ITEM_NO, index);
        dynamicObject.set(InComeZcCommTZFormPlugin.ITEM_TYPE, "count");
        dynamicObject.set(InComeZcCommTZFormPlugin.ITEM_NAME, ResManager.loadKDString("合计", "InComeZcCommTZFormPlugin_0", "taxc-tccit"));
        dynamicObject.set(InComeZcCommTZFormPlugin.ZZJE, getSum(ZZJE));
        dynamicObject.set(InComeZcCommTZFormPlugin.TAX_AMOUNT, getSum(TAX_AMOUNT));
        dynamicObject.set(InComeZcCommTZFormPlugin.NSTZJE, getSum(NSTZJE));

        dynamicObject.set("orgid", orgid);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        sum.add(dynamicObject);


    }

    /**
     * Adds up every dataMap entry whose key ends with the column name. For example, "5&zzje" = 100
     * and "7&zzje" = 50 give a ZZJE total of 150. A ZZJE key never matches a NSTZJE key, because
     * "nstzje" ends in "tzje".
     */
    private Object getSum(String columnType) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : this.dataMap.entrySet()) {
            if (entry.getKey().endsWith(columnType)) {
                sum = sum.add(entry.getValue());
            }
        }
        return sum;
    }

    /**
     * 获取金额
     *
     * @param rowType
     * @param columnType
     * @param customParams
     * @param ruleDetailEntryName
     * @return
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams, String ruleDetailEntryName) {
        // ZZJE reads detail entries of type "zzje", and TAX_AMOUNT reads type "ssje", both through
        // getCellAmount. NSTZJE is derived from those two values: zzje − tax for
        // "tccit_zctz_other_det", otherwise tax − zzje. For example, zzje 100 and tax 80 give 20
        // for that entity and −20 for any other.
        if (ZZJE.equals(columnType)) {
            BigDecimal amount = getAmount(rowType, customParams, columnType, ZZJE, ruleDetailEntryName);
            this.dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if (TAX_AMOUNT.equals(columnType)) {
            BigDecimal taxAmount = getAmount(rowType, customParams, columnType, "ssje", ruleDetailEntryName);
            this.dataMap.put(getKey(rowType, columnType), taxAmount);
            return taxAmount;
        } else if (NSTZJE.equals(columnType)) {
            // Both values must already be in dataMap; a missing entry would make subtract fail on
            // null.
            BigDecimal zzjeAmount = this.dataMap.get(getKey(rowType, ZZJE));
            BigDecimal taxAmount = this.dataMap.get(getKey(rowType, TAX_AMOUNT));
            BigDecimal taxIncome = BigDecimal.ZERO;
            if ("tccit_zctz_other_det".equals(ruleDetailEntryName)) {
                taxIncome = zzjeAmount.subtract(taxAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                taxIncome = taxAmount.subtract(zzjeAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            this.dataMap.put(getKey(rowType, columnType), taxIncome);
            return taxIncome;
        }
        // Any other column name stores and returns zero, so it adds nothing to the totals.
        this.dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    /**
     * The rule id is passed through as a Long, so a non-numeric id makes Long.valueOf throw. The
     * two nulls leave those getCellAmount arguments unset.
     */
    private BigDecimal getAmount(String ruleid, Map<String, Object> customParams, String columnType, String entrytype, String ruleDetailEntryName) {
        return getCellAmount(customParams, columnType, entrytype, null, null, Long.valueOf(ruleid), ruleDetailEntryName);
    }

    private String getKey(String rowType, String columnType) {
        // For example, rule "12" and column "zzje" give the key "12&zzje".
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = (EntryGrid) this.getControl(key);
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULE_ID));
        // Rows whose rule id is "0" open no dialog.
        if (ruleid.equals("0")) {
            return;
        }
        String fieldName = evt.getFieldName();
        // The ZZJE column maps to entry type "zzje", and every other clicked column maps to
        // "ssje".
        String entrytype = fieldName.equals(ZZJE) ? ZZJE : "ssje";
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These keys are written into this view's own custom parameter map and that same map is
        // handed to the dialog, so the keys stay in this view's parameters afterwards.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens the form as a modal dialog in add-new status, passing the prepared parameters.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

}
