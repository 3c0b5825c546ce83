/*
 * Builds, saves and shows a summary grid of nstzje amounts, one row per rule. getCalSumResult
 * fetches the rules for the listed organisations and keeps those whose item number is in the given
 * item types. It makes one summary record per kept rule, taking the amount from the inherited
 * getCellAmount on a rule detail entity, and can add a "count" total row; calc saves that result.
 * initData reloads the saved records for the form's organisation and period into "entryentity".
 * hyperLinkClick opens a detail dialog for the clicked row's rule. dataMap is shared by calcAmount
 * and getSum, so it holds only the amounts of the latest calculation.
 */
package kd.taxc.tccit.formplugin.account;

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
import kd.bos.orm.query.QCP;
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
 * @Description: 通用取数
 **/
public abstract class OtherCommTZFormPlugin extends AbstractEngine implements HyperLinkClickListener {

    /**
     * Form id of the modal drill-down dialog that hyperLinkClick opens through showForm.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Field keys used on the summary records built in getCalSumResult; all but itemtype are also
     * grid fields filled by initData.
     */
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String ITEM_NAME = "itemname";
    public static final String RULE_ID = "ruleid";


    /**
     * The only amount column: calcAmount computes a real value just for this key, and getSum
     * totals the dataMap keys that end with it.
     */
    public static final String NSTZJE = "nstzje";

    /**
     * Keys are "ruleId&column" and values are that rule's amount. Cleared at the start of each
     * getCalSumResult and read by getSum to build the total row.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid key must match the entry that initData fills, so clicks on its link cells reach
        // hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }


    /**
     * Loads the saved summary rows whose itemtype is in itemTypes and whose orgid, skssqq and
     * skssqz equal the form's custom params, ordered by itemno. orgid must be a numeric string or
     * parseLong throws.
     */
    public void initData(String summaryEntryName, Set<String> itemTypes) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        String selectFields = "itemno,ruleid,itemname,nstzje";
        DynamicObjectCollection query = QueryServiceHelper.query(summaryEntryName, selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, "itemno");

        // With no saved rows it returns before deleting anything, so the grid keeps whatever it
        // already showed.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        IDataModel model = this.getModel();
        // Old rows are removed first and exactly query.size() new rows are created, so the i-th
        // query row fills the i-th grid row and rowIndex always equals i.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            // Values are written through the entry type's properties; the updateView call after
            // the loop pushes them to the grid.
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString("itemno"));
            dot.getProperty(ITEM_NAME).setValueFast(data, dynamicObject.getString("itemname"));
            String ruleid = dynamicObject.getString("ruleid");
            dot.getProperty(RULE_ID).setValueFast(data, ruleid);
            // The amount is stored as formatted text, not as a number.
            dot.getProperty(NSTZJE).setValueFast(data, formatData(dynamicObject, NSTZJE, ruleid));
            rowIndex++;
        }

        this.getView().updateView("entryentity");
    }

    /**
     * Rounds the amount to two places with rounding mode 4 (half-up), so 1234.565 becomes 1234.57,
     * and passes its text to DataFormat.formatMicrometer. A ruleId of "0" or blank gets a
     * "<nolink>" prefix. That covers the total row, which appendRow creates without a ruleid.
     */
    private String formatData(DynamicObject dynamicObject, String columnType, String ruleId) {

        StringBuilder link = new StringBuilder("<nolink>");
        BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, 4);

        if ("0".equals(ruleId) || StringUtil.isBlank(ruleId)) {// 无子表明细的，不能下钻
            return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
        }
        return DataFormat.formatMicrometer(amount.toString());
    }


    /**
     * Runs the calculation with a total row and saves every resulting record. It returns null when
     * getCalSumResult does (policy switch off or no matching rules), and then nothing is saved.
     */
    public DynamicObjectCollection calc(Map<String, Object> customParams, String summaryEntryName, Set<String> itemTypes, String ruleDetailEntryName, RuleTypeEnum typeEnum) {
        DynamicObjectCollection sum = getCalSumResult(customParams, summaryEntryName, itemTypes, ruleDetailEntryName, typeEnum, false);
        if (sum != null && sum.size() > 0) {
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
        return sum;
    }

    /**
     * With isNew false a "count" total row is appended; with true only the rule rows are returned.
     */
    protected DynamicObjectCollection getCalSumResult(Map<String, Object> customParams, String summaryEntryName, Set<String> itemTypes, String ruleDetailEntryName, RuleTypeEnum typeEnum, boolean isNew) {
        // Cleared first so getSum totals only this run's amounts.
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Runs before the policy and rule checks, so it happens even when the method then returns
        // null.
        clearCurrentPeriod(customParams, orgid, skssqq, skssqz, summaryEntryName, itemTypes);
        Object policy = customParams.get("policy");
        // A "policy" object in the params can switch a summary off: spectz false stops
        // tccit_other_spec_sum, and tssxother false stops tccit_spec_other_sum. Any other entity
        // name, or a missing policy, goes on.
        if (policy != null && !(((DynamicObject) policy).getBoolean("spectz")) && "tccit_other_spec_sum".equals(summaryEntryName)) {
            return null;
        }
        if (policy != null && !(((DynamicObject) policy).getBoolean("tssxother")) && "tccit_spec_other_sum".equals(summaryEntryName)) {
            return null;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // orglist must hold numeric strings; each is parsed to Long for the rule lookup.
        List<String> orglist = (List<String>) customParams.get("orglist");
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), typeEnum);
        // Keeps only rules that have an item whose number is in itemTypes; rules with no item are
        // dropped.
        sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item") != null && itemTypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(sellRuleList)) {
            return null;
        }
        // Rows are numbered from 1, and index is handed to appendRow so the total gets the next
        // number. For example, three rules give itemno 1, 2 and 3, and the total row gets 4.
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
            index++;
            dynamicObject.set(ITEM_NO, index);
            // Every rule row takes the first item type other than "count". itemTypes must hold at
            // least one such value or get() throws NoSuchElementException; with a set of one code
            // plus "count", that code is used.
            dynamicObject.set(ITEM_TYPE, itemTypes.stream().filter(s -> !s.equals("count")).findFirst().get());
            dynamicObject.set(ITEM_NAME, rule.getString("name"));
            dynamicObject.set(RULE_ID, rule.getString("id"));
            // calcAmount also records this amount in dataMap under "ruleId&nstzje" for the total.
            dynamicObject.set(NSTZJE, calcAmount(rule.getString("id"), NSTZJE, customParams, ruleDetailEntryName));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        if (isNew == false)
            appendRow(orgid, skssqq, skssqz, sum, index, summaryEntryName);
        return sum;
    }

    /**
     * index is a copy, so incrementing it does not affect the caller. The total row has itemtype
     * "count", a localized name, no ruleid, and an amount from getSum.
     */
    private void appendRow(Long orgid, Date skssqq, Date skssqz, DynamicObjectCollection sum, int index, String summaryEntryName) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
        index++;
        dynamicObject.set(ITEM_NO, index);
        dynamicObject.set(ITEM_TYPE, "count");
        dynamicObject.set(ITEM_NAME, ResManager.loadKDString("合计","OtherCommTZFormPlugin_0","taxc-tccit",new Object[0]));
        dynamicObject.set(NSTZJE, getSum(NSTZJE));
        dynamicObject.set("orgid", orgid);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        sum.add(dynamicObject);
    }

    /**
     * Adds every dataMap value whose key ends with columnType. For example, "101&nstzje"=10.00 and
     * "102&nstzje"=5.50 give 15.50. An empty map gives ZERO, and two rules with the same id leave
     * one map entry, counted once.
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
     * Only nstzje is looked up; any other column is recorded and returned as zero.
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams, String ruleDetailEntryName) {
        if (NSTZJE.equals(columnType)) {
            BigDecimal amount = getAmount(rowType, customParams, columnType, NSTZJE, ruleDetailEntryName);
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else {
            dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
            return BigDecimal.ZERO;
        }
    }

    /**
     * Passes only entrytype, the rule id parsed as Long and the detail entity to getCellAmount,
     * with nulls elsewhere. A non-numeric id throws NumberFormatException.
     */
    private BigDecimal getAmount(String ruleid, Map<String, Object> customParams, String columnType, String entrytype, String ruleDetailEntryName) {
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), ruleDetailEntryName);
    }


    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = (EntryGrid) this.getControl(key);
        // Reads the ruleid of the grid's current row from the model; "0" means the row has no
        // detail, so nothing opens.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULE_ID));
        if (ruleid.equals("0")) {
            return;
        }
        String entrytype = NSTZJE;
        // The view's own custom param map is changed and passed on, so these keys stay in it
        // afterwards. The clicked field name becomes columnType, and ruleid is stored under both
        // ruleid and itemnumber.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);

        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens formId as a modal dialog in ADDNEW status carrying the given params.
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
