/*
 * Builds, stores and shows the period adjustment summary for one organization and tax period,
 * limited to item type 3010901. On form creation it may recalculate. The period is cleared through
 * clearCurrentPeriod, and each matching REMAJUST rule becomes one row whose four amounts are
 * computed through the shared dataMap. A total row is then summed from that map, and the rows are
 * saved. The grid is then filled from the stored rows, and amount cells open a modal detail dialog
 * keyed by rule id, while the overridden methods let outside callers recalculate, fetch unsaved
 * results or clear the period.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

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
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

public class PeriodTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    /**
     * 调整明细弹框
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String ITEM_NAME = "itemname";
    public static final String RULE_ID = "ruleid";

    public static final String ZZJE_AMOUNT = "zzjeamount";
    public static final String PAY_AMOUNT = "payamount";
    public static final String TAX_AMOUNT = "taxamount";
    public static final String ADJUST_AMOUNT = "adjustamount";

    /**
     * 存储所有调整项目
     */
    public static final Set<String> itemTypes = Sets.newHashSet("3010901");

    /**
     * Per-run cache of computed amounts keyed by getKey(ruleId, column), filled and read back by
     * calcAmount and summed by getSum for the total row; it is cleared at the start of each
     * getCalSumResult, so a total only ever reflects the rules of the same run.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        // The parent's registration runs first so its listeners stay in place.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Hyperlink clicks on cells of entryentity are routed to hyperLinkClick below.
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Reloads the grid from the stored tccit_period_summary rows of the org and exact period in
     * the form's custom parameters, ordered by itemno so the total row, which gets the highest
     * itemno, comes last.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid and both dates arrive as strings; a missing or non-numeric orgid makes
        // Long.parseLong throw NumberFormatException.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter itemtypeFilter = new QFilter("itemtype", "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = "itemno,ruleid,itemname,zzjeamount,payamount,taxamount,adjustamount";
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_period_summary", selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, "itemno");
        // With no stored rows the method returns before touching the grid, so any rows it already
        // shows stay as they were.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        // Old rows are removed and exactly query.size() new ones created, so entry i lines up with
        // query row r; i and r always advance together.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");//获得模型的分录实体
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int i = 0;
        for (int r = 0; r < query.size(); r++) {
            DynamicObject dynamicObject = query.get(r);
            DynamicObject data = entryentity.get(i);
            dot.getProperty("itemno").setValueFast(data, dynamicObject.getString("itemno"));
            dot.getProperty("itemname").setValueFast(data, dynamicObject.getString("itemname"));
            String ruleid = dynamicObject.getString("ruleid");
            dot.getProperty("ruleid").setValueFast(data, ruleid);
            // zzjeamount and payamount go through formatData, so rows without a usable rule id get
            // the <nolink> prefix; taxamount and adjustamount below are rounded and formatted the
            // same way but never get that prefix.
            dot.getProperty("zzjeamount").setValueFast(data, formatData(dynamicObject, ZZJE_AMOUNT, ruleid));
            dot.getProperty("payamount").setValueFast(data, formatData(dynamicObject, PAY_AMOUNT, ruleid));
            // Rounded to two places half-up before formatting, e.g. 1234.565 becomes 1234.57.
            dot.getProperty("taxamount").setValueFast(data, DataFormat.formatMicrometer(dynamicObject.getBigDecimal("taxamount").setScale(2, RoundingMode.HALF_UP).toString()));
            dot.getProperty("adjustamount").setValueFast(data, DataFormat.formatMicrometer(dynamicObject.getBigDecimal("adjustamount").setScale(2, RoundingMode.HALF_UP).toString()));
            i++;
        }
        // Pushes the filled entry rows to the client grid.
        this.getView().updateView("entryentity");
    }

    /**
     * description: 格式化为千分位，无规则的行不可链接
     *
     * @param dynamicObject
     * @param columnType
     * @param ruleId
     * @return : java.lang.String
     */
    private String formatData(DynamicObject dynamicObject, String columnType, String ruleId) {
        StringBuilder link = new StringBuilder("<nolink>");
        BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, RoundingMode.HALF_UP);
        // A rule id that is non-blank and not "0" yields the plain formatted amount; a blank id or
        // "0" gets <nolink> in front, e.g. ruleid "0" with amount 50 gives <nolink> followed by
        // the formatted 50.00.
        if (!"0".equals(ruleId) && !StringUtil.isBlank(ruleId)) {
            return DataFormat.formatMicrometer(amount.toString());
        }
        return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
    }

    /**
     * Computes the summary and persists it; a null or empty result (policy not confirmed,
     * confirmation check failing, no matching rules) saves nothing, although getCalSumResult has
     * already called clearCurrentPeriod for the period.
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        DynamicObjectCollection sum = getCalSumResult(customParams);
        if (sum != null && sum.size() > 0) {
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }

        return sum;
    }

    /**
     * Produces unsaved summary rows, one per matching rule numbered 1..n, plus a total numbered
     * n+1 unless convertDyn is true; e.g. two rules give itemno 1 and 2 and a total with itemno 3.
     */
    private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // 清除所有
        clearCurrentPeriod(customParams, orgid, skssqq, skssqz, "tccit_period_summary", itemTypes);
        Object policy = customParams.get("policy");
        // A policy that is present but has its getPolicyConfirmKey flag false stops here; a null
        // policy skips this test and leaves the decision to checkPolicyCofirmParams.
        if (policy != null && !((DynamicObject) policy).getBoolean(getPolicyConfirmKey())) {
            return null;
        }
        // 检查政策确认条件
        if (checkPolicyCofirmParams(customParams, getPolicyConfirmKey())) {
            return null;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();

        // orglist must be present as a list of numeric strings, each parsed to Long for the rule
        // lookup; a null list throws NullPointerException.
        List<String> orglist = (List<String>) customParams.get("orglist");
        // 获取所有调整项目规则
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.REMAJUST);
        //筛选出对应项目的规则
        sellRuleList = sellRuleList.stream().filter(s->s.getDynamicObject("item") != null && itemTypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        // Rules with no item, or with an item number outside itemTypes, were dropped just above;
        // with none left no rows are built, not even the total.
        if (CollectionUtils.isEmpty(sellRuleList)) {
            return null;
        }
        // index counts built rows and is handed to appendRow so the total takes the next number.
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            //构建计算结果
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_period_summary");
            index += 1;
            dynamicObject.set("itemno", index);
            dynamicObject.set("itemtype", "3010901");
            dynamicObject.set("itemname", rule.getString("name"));
            dynamicObject.set("ruleid", rule.getString("id"));
            //计算汇总项值
            dynamicObject.set(ZZJE_AMOUNT, calcAmount(rule.getString("id"), ZZJE_AMOUNT, customParams));
            dynamicObject.set(PAY_AMOUNT, calcAmount(rule.getString("id"), PAY_AMOUNT, customParams));
            dynamicObject.set(TAX_AMOUNT, calcAmount(rule.getString("id"), TAX_AMOUNT, customParams));
            dynamicObject.set(ADJUST_AMOUNT, calcAmount(rule.getString("id"), ADJUST_AMOUNT, customParams));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // 非转换计算时追加合计行
        Boolean convertDyn = (Boolean) customParams.getOrDefault("convertDyn", false);
        // convertDyn defaults to false when absent, so the total row is added unless a caller
        // passes true.
        if (!convertDyn) {
            appendRow(orgid, skssqq, skssqz, sum, index);
        }
        return sum;
    }

    /**
     * Builds the total row from dataMap, so it must run after every calcAmount call of the same
     * run; unlike the per-rule rows it sets no ruleid, and raising index here does not change the
     * caller's counter.
     */
    private void appendRow(Long orgid, Date skssqq, Date skssqz, DynamicObjectCollection sum, int index) {
        //构建计算合计结果
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_period_summary");
        index += 1;
        dynamicObject.set("itemno", index);
        dynamicObject.set("itemtype", "3010901");
        // The name is loaded from resource PeriodTZFormPlugin_0 of taxc-tccit, with the literal as
        // the default text.
        dynamicObject.set("itemname", ResManager.loadKDString("合计", "PeriodTZFormPlugin_0", "taxc-tccit", new Object[0]));
        //计算汇总项值
        dynamicObject.set(ZZJE_AMOUNT, getSum(ZZJE_AMOUNT));
        dynamicObject.set(PAY_AMOUNT, getSum(PAY_AMOUNT));
        dynamicObject.set(TAX_AMOUNT, getSum(TAX_AMOUNT));
        dynamicObject.set(ADJUST_AMOUNT, getSum(ADJUST_AMOUNT));
        dynamicObject.set("orgid", orgid);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        sum.add(dynamicObject);
    }


    /**
     * description: 相同列的值求和
     *
     * @param columnType
     * @return : java.lang.Object
     */
    private Object getSum(String columnType) {
        // Adds every dataMap value whose key ends with the column name, i.e. that column across
        // all rules of the run; e.g. "11&payamount"=800 and "12&payamount"=50 give 850, and an
        // empty map gives zero. None of the four column names is a suffix of another, so no column
        // picks up another's values.
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
            if (entry.getKey().endsWith(columnType)) {
                sum = sum.add(entry.getValue());
            }
        }
        return sum;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Given the custom params before canReCalc and calc read the same map.
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        // Runs whether or not recalculation happened, showing whatever is stored for the period.
        initData();
    }

    /**
     * description:获取并填充dataMap 中数据，然后返回当前单元格数据
     *
     * @param rowType    规则id
     * @param columnType 当前列类型
     * @param customParams
     * @return : java.math.BigDecimal
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // zzjeamount and payamount are read from tccit_period_tz_detail entries of types zzje and
        // sjje; taxamount copies payamount and adjustamount is zzjeamount minus taxamount, e.g.
        // zzje 1000.00 and sjje 800.00 give tax 800.00 and adjust 200.00. Any other column stores
        // and returns zero.
        if (ZZJE_AMOUNT.equals(columnType)) {
            //获取值
            BigDecimal amount = getAmount(rowType, customParams, columnType, "zzje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if (PAY_AMOUNT.equals(columnType)) {
            //获取值
            BigDecimal amount = getAmount(rowType, customParams, columnType, "sjje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if (TAX_AMOUNT.equals(columnType)) {
            //等于实际金额
            BigDecimal payAmount = dataMap.get(getKey(rowType, PAY_AMOUNT));
            dataMap.put(getKey(rowType, columnType), payAmount);
            return payAmount;
        } else if (ADJUST_AMOUNT.equals(columnType)) {
            //等于账载金额减税收金额
            BigDecimal zzjeAmount = dataMap.get(getKey(rowType, ZZJE_AMOUNT));
            // Despite its name this variable holds the taxamount entry.
            BigDecimal payAmount = dataMap.get(getKey(rowType, TAX_AMOUNT));
            BigDecimal taxIncome = zzjeAmount.subtract(payAmount);
            dataMap.put(getKey(rowType, columnType), taxIncome);
            return taxIncome;
        }
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(String ruleid, Map<String, Object> customParams, String columnType, String entrytype) {
        // The rule id is converted with Long.valueOf, so a non-numeric id throws
        // NumberFormatException; the two nulls are passed to getCellAmount as they stand.
        return getCellAmount(customParams, columnType, entrytype, null, null, Long.valueOf(ruleid), "tccit_period_tz_detail");
    }


    /**
     * description: 规则id与列名拼接作为key
     *
     * @param rowType    规则id
     * @param columnType 列名
     * @return : java.lang.String
     */
    private String getKey(String rowType, String columnType) {
        // e.g. rule 11 and payamount give "11&payamount"; getSum depends on the column being the
        // key's suffix.
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Rows whose ruleid is "0" open nothing; otherwise a zzjeamount cell asks for zzje detail
        // entries and any other linked column for sjje.
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULE_ID));
        if (ruleid.equals("0")) {
            return;
        }
        String fieldName = evt.getFieldName();
        String entrytype = fieldName.equals(ZZJE_AMOUNT) ? "zzje" : "sjje";
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The dialog's context goes into the form's custom parameter map, which is then passed to
        // showForm; ruleid is used as itemnumber too.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber",ruleid);
        customParams.put("entryname", "tccit_period_tz_detail");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Opened as a modal dialog in ADDNEW status.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recalculates and saves for an outside caller, the same path as recalculation on form
        // creation.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Same period clearing as at the start of getCalSumResult, with null custom params and the
        // org id and dates taken from the engine model strings.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // 清除所有
        clearCurrentPeriod(null, orgid, skssqq, skssqz, "tccit_period_summary", itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // adjustamount is left out; only the three columns read from or copied from detail entries
        // are linkable.
        return Sets.newHashSet(ZZJE_AMOUNT, PAY_AMOUNT, TAX_AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills the same keys as hyperLinkClick, but takes ruleid from the given row and does not
        // skip rule id "0".
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        String entrytype = column.equals(ZZJE_AMOUNT) ? "zzje" : "sjje";
        customParams.put("entryname", "tccit_period_tz_detail");
        customParams.put("entrytype", entrytype);
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber",ruleid);
        return customParams;
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Returns the rows without saving, yet getCalSumResult still calls clearCurrentPeriod for
        // the period first.
        return getCalSumResult(customParams);
    }

    @Override
    public String getPolicyConfirmKey() {
        // Flag name read from the policy in getCalSumResult and passed to checkPolicyCofirmParams.
        return "deduct16";
    }
}
