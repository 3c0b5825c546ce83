/*
 * Shows and recalculates a per-period summary of adjustment rules stored in tccit_dg_b105020_sum.
 * When the form opens it may first rebuild the stored rows for the organisation and tax period
 * given in the custom parameters. It then loads those rows into entryentity and adds a trailing
 * total row. A rebuild clears the period's rows, then turns each matching rule into one row whose
 * amount comes from tccit_dg_b105020_det through getCellAmount. Clicking a linked cell, or calling
 * createParams, puts the chosen rule id into the custom parameters for a modal detail dialog,
 * while the engine and Observer overrides reuse the same steps to recalculate, preview or delete a
 * period.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

public class QekcdgyxjzFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    public static final String ITEM_NO = "itemno";
    public static final String NAME = "name";
    public static final String ITEM_NAME = "itemname";
    public static final String ITEM_NUMBER = "itemnumber";
    public static final String ZZJE = "zzje";
    public static final String SSJE = "ssje";
    public static final String NSTZ = "nstz";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String RULEID = "ruleid";
    public static final String TCCIT_B105020_SUM = "tccit_dg_b105020_sum";
    /**
     * Only rules whose item number is one of these five codes become summary rows; the list plugin
     * below filters with the same set.
     */
    private Set<String> itemtypes = Sets.newHashSet("301040201", "301040202", "301040203", "301040204", "301040205");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Registered here so clicks on linked cells in entryentity reach hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs first on the same params map that canReCalc and calc read next.
        OpenDraftService.getPolicyCustomer(customParams);
        if(canReCalc(customParams)){
            this.calc(customParams);
        }
        // Loads from storage whether or not a recalculation ran, so the grid shows previously
        // saved rows when none ran.
        this.initData();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid, skssqq and skssqz arrive as strings; a missing orgid makes parseLong throw
        // NumberFormatException.
        Long orgid=Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // 组织
        QFilter orgFilter = new QFilter(ORGID,"=", orgid);
        // 纳税期间
        QFilter dateFilter =new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        // 查询字段
        String selectFields = ITEM_NO + "," + RULEID+","+NAME+","+ ITEM_NAME +","+ ZZJE+","+ SSJE +","+ NSTZ ;
        // Rows come back ordered by itemno, matching the 1-based numbering given at calculation
        // time.
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_B105020_SUM, selectFields, new QFilter[]{orgFilter,dateFilter},ITEM_NO);
        // With no stored rows the grid is left as it was and no total row is added.
        if (CollectionUtils.isEmpty(query)){
            return;
        }
        IDataModel model = getModel();
        model.deleteEntryData("entryentity");
        // One row more than the stored rows: with 3 stored rows, indexes 0 to 2 take data and
        // index 3 is left for the total row.
        model.batchCreateNewEntryRow("entryentity",query.size()+1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();

        int rowIndex = 0;
        for (int i = 0; i < query.size() ;i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);

            // Values are written onto the row objects directly, and the grid is refreshed once
            // after the loop by updateView.
            dot.getProperty(ITEM_NO).setValueFast(data,dynamicObject.getString(ITEM_NO));
            dot.getProperty(RULEID).setValueFast(data,dynamicObject.getLong(RULEID));
            dot.getProperty(NAME).setValueFast(data,dynamicObject.getString(NAME));
            dot.getProperty(ITEM_NAME).setValueFast(data,dynamicObject.getString(ITEM_NAME));
            // Amounts go into the grid as formatted text, not as numbers.
            dot.getProperty(ZZJE).setValueFast(data,formatData(dynamicObject.getBigDecimal(ZZJE)));
            dot.getProperty(SSJE).setValueFast(data,formatData(dynamicObject.getBigDecimal(SSJE)));
            dot.getProperty(NSTZ).setValueFast(data,formatData(dynamicObject.getBigDecimal(NSTZ)));

            rowIndex++;
        }
        this.getView().updateView("entryentity");
        // 合计行
        this.appendCountRow(query, model,rowIndex);
    }

    private void appendCountRow(DynamicObjectCollection query, IDataModel model,int rowIndex) {
        // The total row continues the numbering: with 3 stored rows it gets itemno 4, and its rule
        // id is 0 rather than a real rule id.
        model.setValue(ITEM_NO, (query.size()+1),rowIndex);
        model.setValue(RULEID,0L,rowIndex);
        model.setValue(NAME, ResManager.loadKDString("合计","QekcdgyxjzFormPlugin_0","taxc-tccit",new Object[0]),rowIndex);
        model.setValue(ITEM_NAME,"*",rowIndex);
        // Only the zzje total carries the <nolink> prefix in front of its formatted sum; the ssje
        // and nstz totals are plain text.
        model.setValue(ZZJE,"<nolink>"+formatData(getSum(query,ZZJE)),rowIndex);
        model.setValue(SSJE,formatData(getSum(query,SSJE)),rowIndex);
        model.setValue(NSTZ,formatData(getSum(query,NSTZ)),rowIndex);
    }

    private BigDecimal getSum(DynamicObjectCollection query,String name){
        // Adds up the column over all stored rows starting from zero, so totals are taken from the
        // unformatted values, not from the rounded grid text.
        return query.stream().map(s->s.getBigDecimal(name)).reduce(BigDecimal.ZERO,BigDecimal::add);
    }

    private String formatData(BigDecimal data){
        // Rounds half up to two decimals before DataFormat.formatMicrometer, e.g. 1234.565 becomes
        // 1234.57.
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }

    private DynamicObjectCollection calc(Map<String, Object> customParams){
        DynamicObjectCollection sum = getCalSumResult(customParams);
        // Saving is skipped when the calculation returned null because deduct11 is off, or when no
        // rules matched; the period was already cleared in both cases.
        if (sum!=null && sum.size()>0) {
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
        return sum;
    }

    private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams){
        Long orgid=Long.parseLong((String) customParams.get(ORGID));
        Date skssqq=DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz=DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // Clearing comes before the policy check, so a policy with deduct11 off leaves the period
        // with no summary rows.
        clearCurrentPeriod(customParams,orgid,skssqq,skssqz, TCCIT_B105020_SUM,null);
        Object policy = customParams.get("policy");
        // Only a policy present with deduct11 false stops here; with no policy in the params the
        // calculation continues.
        if(!Objects.isNull(policy) && !((DynamicObject)policy).getBoolean("deduct11")){
            return null;
        }
        //明细
        DynamicObjectCollection sum = new DynamicObjectCollection();
        @SuppressWarnings("unchecked")
		List<String> orglist= (List<String>) customParams.get("orglist");
        // orglist holds organisation ids as strings; all of them are used to fetch the shared and
        // org rules of type REMAJUST.
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.REMAJUST);
        // Rules without an item, or whose item number is not in itemtypes, are dropped.
        sellRuleList=sellRuleList.stream().filter(s->Objects.nonNull(s.getDynamicObject("item")) && itemtypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        int index=0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_B105020_SUM);
            // itemno is 1-based and follows the order of the filtered rules.
            index++;
            dynamicObject.set(ITEM_NO, index);
            dynamicObject.set(NAME,rule.getString("name"));
            dynamicObject.set(RULEID,rule.getLong("id"));
            dynamicObject.set(ITEM_NAME,rule.getDynamicObject("item").getString("name"));
            dynamicObject.set(ITEM_NUMBER,rule.getDynamicObject("item").getString("number"));
            BigDecimal zzje = getAmount(customParams, ZZJE, rule.getString("id"));
            dynamicObject.set(ZZJE,zzje);
            // ssje starts equal to zzje, and nstz starts at zero.
            dynamicObject.set(SSJE,zzje);
            dynamicObject.set(NSTZ,BigDecimal.valueOf(0.0));
            dynamicObject.set("orgid",orgid);
            dynamicObject.set(SKSSQQ,skssqq);
            dynamicObject.set(SKSSQZ,skssqz);
            sum.add(dynamicObject);
        }
        return sum;
    }

    private BigDecimal getAmount(Map<String, Object> customParams,String entrytype,String ruleid){
        // The amount is looked up in tccit_dg_b105020_det by entry type and rule id only, with
        // column, row type and item number passed as null.
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid),"tccit_dg_b105020_det");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The rule id is read from the grid's model as text and sent under both ruleid and
        // itemnumber.
        String ruleid=String.valueOf(itemsEntity.getModel().getValue(RULEID));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("entrytype", "zzje");
        // columnType is the clicked field's name, and entrytype is always zzje.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("ruleid", ruleid);
        customParams.put(ITEM_NUMBER, ruleid);
        customParams.put("entryname", "tccit_dg_b105020_det");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog receives the params map just filled above, including the clicked rule's keys.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recalculates and saves the rows; the grid is not reloaded here.
        this.calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model){
        Long orgid= Long.parseLong(model.getOrgId());
        Date skssqq=DateUtils.stringToDate(model.getStartDate());
        Date skssqz=DateUtils.stringToDate(model.getEndDate());
        // No params map is passed, so the organisation and period come from the engine model
        // instead.
        clearCurrentPeriod(null,orgid,skssqq,skssqz,TCCIT_B105020_SUM,null);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only zzje cells are reported as linked amount cells.
        return Sets.newHashSet(ZZJE);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Mirrors hyperLinkClick but takes the rule id from the given row, so both paths open the
        // detail with the same keys.
        String ruleid = row.getString(RULEID);
        customParams.put("entryname", "tccit_dg_b105020_det");
        customParams.put("entrytype", ZZJE);
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put(ITEM_NUMBER, ruleid);
        return customParams;
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Returns the rebuilt rows unsaved, although the stored rows for the period are still
        // cleared along the way.
        return getCalSumResult(customParams);
    }

}
