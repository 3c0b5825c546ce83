/*
 * Builds and shows the B105019 summary for one organisation and tax period: one row per matching
 * adjustment rule plus a totals row. On creation it may first recalculate, which clears the
 * period's stored summary records and, unless the policy disables deduct11, creates one record per
 * REMAJUST rule whose item number is 3010403 and saves them. The display step then reads those
 * stored records back from tccit_dg_b105019_sum, formats the amounts and appends the totals.
 * Hyperlinks on a row open a modal detail dialog keyed by the row's rule id; the same parameters
 * are produced by createParams. deleteData, calcSummery and calcSummaryResult let an engine clear,
 * recompute or return the summary for a period without the grid.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 * Column and parameter keys are shared by the stored summary entity, the grid fields and the query
 * filters, so a renamed key must match in all three.
 */
public class FgyxjzzcFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer{
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    public static final String ITEM_NO = "itemno";
    public static final String NAME = "name";
    public static final String ZZJE = "zzje";
    public static final String SSJE = "ssje";
    public static final String NSTZ = "nstz";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String RULEID = "ruleid";
    public static final String TCCIT_B105019_SUM = "tccit_dg_b105019_sum";
    
    /**
     * Only rules whose item number is in this set become summary rows.
     */
    private Set<String> itemtypes = Sets.newHashSet("3010403");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        // 满足条件时重新计算
        if (canReCalc(customParams)) {
            // Recalculation runs before initData so the grid shows the freshly saved records when
            // recalculation is allowed.
            calc(customParams);
        }
        initData();
    }
    
    /**
     * Shows stored records only; it does not recalculate, so the grid reflects whatever the
     * summary entity holds for this org and period.
     */
    private void initData() {
    	Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 从外部参数中获取组织/申报起始日期/申报结束日期
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        String selectFields = ITEM_NO + "," + NAME + "," + RULEID + "," + 
        		ZZJE + "," + SSJE + "," + NSTZ;
        // Ordered by itemno so rows appear in the numbering assigned by the calculation.
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_B105019_SUM, selectFields,
                new QFilter[] {orgFilter, dateFilter}, "itemno");
        // With no stored records the method returns before deleting rows, so any existing grid
        // rows stay and no totals row is added.
        if(CollectionUtils.isEmpty(query)) {
        	return;
        }
        
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // One extra row is created to hold the totals appended after the loop.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0;i< query.size();i++) {
        	DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty(RULEID).setValueFast(data, dynamicObject.getLong(RULEID));
            dot.getProperty(NAME).setValueFast(data, dynamicObject.getString(NAME));
            dot.getProperty(ZZJE).setValueFast(data, formatData(dynamicObject.getBigDecimal(ZZJE)));
            dot.getProperty(SSJE).setValueFast(data, formatData(dynamicObject.getBigDecimal(SSJE)));
            dot.getProperty(NSTZ).setValueFast(data, formatData(dynamicObject.getBigDecimal(NSTZ)));
            rowIndex++;
		}
        this.getView().updateView("entryentity");
        // rowIndex now equals query.size(), the index of the extra row.
        this.appendCountRow(query, model, rowIndex);
    }
    
    /**
     * Fills the totals row: its item number continues the sequence (three data rows give item 4),
     * its rule id is 0, and each amount column holds the formatted sum of the queried values.
     */
    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
    	model.setValue(ITEM_NO, query.size() + 1, rowIndex);
    	model.setValue(RULEID, 0L, rowIndex);
    	model.setValue(NAME, ResManager.loadKDString("合计", "FgyxjzzcFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
    	String zzje = formatData(getSum(query, ZZJE));
    	// Only the zzje total is stored with a "<nolink>" prefix; the other two totals are stored
    	// as plain text.
    	model.setValue(ZZJE, "<nolink>" + zzje, rowIndex);
    	String ssje = formatData(getSum(query, SSJE));
    	model.setValue(SSJE, ssje, rowIndex);
    	String nstz = formatData(getSum(query, NSTZ));
    	model.setValue(NSTZ, nstz, rowIndex);
    }
    
    /**
     * Adds the named BigDecimal column across all rows starting from zero, so an empty collection
     * sums to 0.
     */
    private BigDecimal getSum(DynamicObjectCollection query, String name) {
    	return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    
    /**
     * Rounds to two decimals half-up before text formatting, e.g. 1234.565 becomes "1234.57",
     * which is then passed to DataFormat.formatMicrometer.
     */
    private String formatData(BigDecimal data) {
        String text = data.setScale(2,BigDecimal.ROUND_HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }

    /**
     * 计算本表的汇总数据并保存
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        // Saves only when the calculation produced at least one record; a null or empty result
        // leaves the period cleared.
        DynamicObjectCollection sum = getCalSumResult(customParams);
        if(sum != null && sum.size() > 0) {
        	SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));	
        } 
        return sum;
    }

    /**
     * Returns unsaved records; callers decide whether to save them.
     */
    private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // Existing summary records for this org and period are removed first, even when the policy
        // check below then returns null.
        clearCurrentPeriod(customParams, orgid, skssqq, skssqz, TCCIT_B105019_SUM, null);
        
        Object policy = customParams.get("policy");
        // A missing policy does not block the calculation; only a present policy with deduct11
        // false does.
        if (policy != null && !((DynamicObject) policy).getBoolean("deduct11")){
            return null;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        List<String> orglist = (List<String>)customParams.get("orglist");
        
        // Rules come from every organisation in orglist, and each entry must parse as a long.
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(
                orglist.stream().map(org->Long.parseLong(org)).collect(Collectors.toList()), RuleTypeEnum.REMAJUST);
        // Rules without an item, or whose item number is not in itemtypes, are dropped.
        sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item") != null 
        		&& itemtypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        int index = 0;
        DynamicObject dynamicObject;
        // Rows are numbered from 1 in rule order, and each stores the rule's name and id plus this
        // org and period so initData can find it.
        for (DynamicObject rule : sellRuleList) {
        	dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_B105019_SUM);
        	index++;
    		dynamicObject.set(ITEM_NO, index);
    		dynamicObject.set(NAME, rule.getString(NAME));
    		dynamicObject.set(RULEID, rule.getLong("id"));
        	
    		// The book amount is taken from the tccit_dg_b105019_det cells for this rule id.
    		BigDecimal zzje = getAmount(customParams, ZZJE, rule.getString("id"));
    		dynamicObject.set(ZZJE, zzje);
    		// Tax amount is fixed at zero, so the adjustment equals the book amount.
    		dynamicObject.set(SSJE, BigDecimal.valueOf(0.0));
    		dynamicObject.set(NSTZ, zzje);
    		dynamicObject.set(ORGID, orgid);
    		dynamicObject.set(SKSSQQ, skssqq);
    		dynamicObject.set(SKSSQZ, skssqz);
    		sum.add(dynamicObject);
        }
        return sum;
    }

    private BigDecimal getAmount(Map<String, Object> customParams,String entrytype,String ruleid) {
        // Looks up only by entry type and rule id in the detail entity; the other criteria are
        // passed as null.
        return getCellAmount(customParams,null,entrytype,null,null,Long.valueOf(ruleid),"tccit_dg_b105019_det");
    }

    /**
     * The clicked row's rule id is sent as both ruleid and itemnumber, and zzje as the entry type,
     * so the dialog opens the detail lines for that rule.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The rule id is read from the model of the grid that fired the click.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULEID));
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("entrytype", "zzje");
        customParams.put("columnType", evt.getFieldName());
        customParams.put(RULEID,ruleid);
        customParams.put("itemnumber",ruleid);
        customParams.put("entryname", "tccit_dg_b105019_det");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens the given form modally in add-new mode with no close callback.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * Engine entry point that recalculates and saves the summary for the given parameters.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    /**
     * Clears stored summary records for the engine model's org and period without recreating them.
     */
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(null , orgid, skssqq, skssqz, TCCIT_B105019_SUM,null);
    }

    /**
     * Only the book amount column carries links, whatever entry is named.
     */
    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(ZZJE);
    }

    /**
     * Sets the same dialog parameters as hyperLinkClick for the given row and column, writing them
     * into the form's own custom-parameter map, which is returned.
     */
    @Override
    public Map<String, Object> createParams(DynamicObject row,String column) {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULEID);
        customParams.put("entryname", "tccit_dg_b105019_det");
        customParams.put("entrytype", "zzje");
        customParams.put("columnType", column);
        customParams.put(RULEID,ruleid);
        customParams.put("itemnumber",ruleid);
        return customParams;
    }

    /**
     * Recomputes rows without saving them, though the period's stored summary records are still
     * cleared first.
     */
    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        return getCalSumResult(customParams);
    }

}
