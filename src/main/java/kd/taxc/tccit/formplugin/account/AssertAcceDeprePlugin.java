/*
 * Fills an entry grid of asset depreciation rows for one organisation and tax period, and lets the
 * user open an adjustment dialog from six amount columns. On new data it loads the stored rows.
 * When a ruleid parameter is passed, it overlays summed adjustment-detail totals onto the column
 * named by columnType, saves each changed row and recalculates the summary, then copies the rows
 * into the grid. Clicking an amount cell writes the row's org, rule, item number and entry type
 * into the custom parameters and shows the detail dialog. MAP links each clickable column to its
 * adjustment entry type, and adaptDraftCellName and createParams use it together with ENTRYTYPES
 * for the draft observer.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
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
import kd.taxc.tccit.business.draft.AssertAcceDepreService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

import org.apache.commons.lang3.StringUtils;

public class AssertAcceDeprePlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {
    /**
     * Fields loaded from the stored bill and then copied by name into each grid row, so every one
     * must also exist as a property of the entry entity.
     */
    private static final String SELECTED_FIELDS = "taxorg,rule,ewblname,ewblxh,zcyz,bntotalzzdepre,bntotalsfdepre,bntotaljsdepre,zzzjje,azssybgdjsdzjje,xsjszjyhjsdzjje,currentadjustamount,preadjustamount,ispredata,zzzjje1,xsjszjyhjsdzjje1,currentadjustamount1";
    private static final String ORG = "org";
    private static final String TAXORG = "taxorg";
    private static final String ID = "id";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TAXPAYER = "taxpayer";
    private static final String ENTRY_ENTITY = "entryentity";
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Clickable column key to adjustment entry type; the two columns ending in 1 share the types
     * of their base columns, and the LinkedHashMap keeps this insertion order when
     * adaptDraftCellName streams the entries.
     */
    private final Map<String, String> MAP = new LinkedHashMap<String,String>(){{
        this.put("zcyz", "origin");
        this.put("zzzjje", "depreciate");
        this.put("azssybgdjsdzjje", "normal");
        this.put("xsjszjyhjsdzjje", "quick");
        this.put("zzzjje1", "depreciate");
        this.put("xsjszjyhjsdzjje1", "quick");
    }};


    /**
     * All entry types; createParams joins them with commas so the dialog covers every adjustment
     * kind of a row.
     */
    private static final String[] ENTRYTYPES = {"depreciate","origin", "normal", "quick"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
        // Without this listener, clicks on the grid's hyperlink cells would not reach
        // hyperLinkClick.
        entryGrid.addHyperClickListener((HyperLinkClickListener)this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
        Object orgid = customParams.get(ORGID);
        String columnType =(String) customParams.get("columnType");
        QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong(orgid.toString()));
        // Empty unless a ruleid parameter was passed, so a plain open skips the merge.
        DynamicObject[] adjustAmount = this.getAdjustAmount(customParams,draftTypeObjectVo);
        String startDate = (String)customParams.get(SKSSQQ);
        String endDate = (String)customParams.get(SKSSQZ);
        QFilter q1 = new QFilter(SKSSQZ, "=", DateUtils.stringToDate(endDate));
        QFilter q2 = new QFilter(SKSSQQ, "=", DateUtils.stringToDate(startDate));
        // Rows must match the org and both period bounds exactly; the dates are parsed from the
        // skssqq and skssqz string parameters.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getAssertAcce().getNumber(), SELECTED_FIELDS, new QFilter[]{orgFilter,q1,q2});
        if (adjustAmount.length>0) {
            dynamicObjects = this.mergeSaveData(dynamicObjects, adjustAmount, columnType,draftTypeObjectVo,customParams);
        }
        // Existing entries are cleared first so the grid holds exactly the loaded rows, in load
        // order.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (dynamicObjects.length>0) {
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dynamicObjects.length);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            DynamicObjectType dot = entryEntity.getDynamicObjectType();
            for (int i = 0; i < dynamicObjects.length; ++i) {
                DynamicObject dynamicObject = dynamicObjects[i];
                DynamicObject dataEntity = entryEntity.get(i);
                //查询企业名
                DynamicObject taxorg = QueryServiceHelper.queryOne(BASTAX_TAXORG, TAXPAYER, new QFilter[]{new QFilter(ID, "=", dynamicObject.getDynamicObject(TAXORG).getLong(ID))});
                String taxpayer = taxorg.getString(TAXPAYER);
                //给企业名赋值
                dot.getProperty(TAXPAYER).setValueFast(dataEntity, taxpayer);
                //给其余字段赋值
                for (String field : SELECTED_FIELDS.split(",")) {
                    dot.getProperty(field).setValueFast(dataEntity, dynamicObject.get(field));
                }
            }
            // Refreshes the grid once, after every row has been filled.
            this.getView().updateView(ENTRY_ENTITY);
        }

    }


    /**
     * Overlays adjustment totals onto the loaded rows for the column named by columnType. Only
     * rows whose taxorg id equals that of the first adjustment record are touched; getAdjustAmount
     * filters by a single taxorg, so all records share it. For each such row, the records with the
     * column's entry type and the row's rule id are summed by totalamount. If none match, the row
     * stays as loaded and is not saved. Returns the same array after the summary recalculation.
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts, String columnType,DraftTypeObjectVo draftTypeObjectVo,Map<String, Object> customParams) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.getDynamicObject("taxorg").getLong("id") == adjustAmounts[0].getLong("taxorg")) {
                DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter((s) -> {
                    // An unknown or null columnType gives a null MAP lookup, so no record matches
                    // and the row is left alone.
                    boolean equalEntrytype = s.getString("entrytype").equals(MAP.get(columnType));
                    boolean equalRule = s.getLong("ruleid") == dynamicObject.getDynamicObject("rule").getLong("id");
                    return equalEntrytype&equalRule;
                }).collect(Collectors.toCollection(DynamicObjectCollection::new));
                if (!CollectionUtils.isEmpty(collect)){
                    BigDecimal adjustAmount = collect.stream()
                            .map((s) -> s.getBigDecimal("totalamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    switch (columnType) {
                        case "zcyz":
                            dynamicObject.set("zcyz", adjustAmount);
                            break;
                        case "zzzjje":
                            dynamicObject.set("zzzjje", adjustAmount);
                            // currentadjustamount becomes the stored xsjszjyhjsdzjje minus the new
                            // zzzjje; for example, 100 and a summed 60 give 40.
                            dynamicObject.set("currentadjustamount", dynamicObject.getBigDecimal("xsjszjyhjsdzjje").subtract(adjustAmount));
                            break;
                        case "azssybgdjsdzjje":
                            dynamicObject.set("azssybgdjsdzjje", adjustAmount);
                            break;
                        case "xsjszjyhjsdzjje":
                            dynamicObject.set("xsjszjyhjsdzjje", adjustAmount);
                            // The same difference taken from the other side: the new
                            // xsjszjyhjsdzjje minus the stored zzzjje, e.g. 80 minus 50 gives 30.
                            dynamicObject.set("currentadjustamount", adjustAmount.subtract(dynamicObject.getBigDecimal("zzzjje")));
                            break;
                        // The columns ending in 1 land here: no field changes, yet the row is
                        // still saved below.
                        default:
                    }
                    // Each changed row is saved on its own, inside the loop.
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            }
        }
        // Runs over the whole array, including rows that were not changed, but only when
        // adjustment records exist.
        recalcRecoupDeficit(draftTypeObjectVo,"AssertAcceDepreEngine_summary",Arrays.stream(dynamicObjects).collect(Collectors.toList()),customParams);
        return dynamicObjects;
    }

    /**
     * Opens the adjustment detail dialog for a clicked amount cell, and ignores clicks on any
     * other column. The current row's item number, org, rule and pre-data flag, plus the clicked
     * column and its entry type, are put into the custom parameters that are then passed to
     * showForm.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String entrytype = evt.getFieldName();
        if (entrytype.equals("zcyz") || entrytype.equals("zzzjje") ||
                entrytype.equals("azssybgdjsdzjje") || entrytype.equals("xsjszjyhjsdzjje") ||
                entrytype.equals("zzzjje1") || entrytype.equals("xsjszjyhjsdzjje1")) {
            String key = ((Control) evt.getSource()).getKey();
            EntryGrid itemsEntity = this.<EntryGrid>getControl(key);
            String number = String.valueOf(itemsEntity.getModel().getValue("ewblxh"));
            // get(0) reads the first property of the taxorg object; it must be numeric, because
            // the getPreData call below parses it with Long.parseLong.
            String taxorg = String.valueOf(((DynamicObject)itemsEntity.getModel().getValue("taxorg")).get(0));
            String ruleid = String.valueOf(((DynamicObject)itemsEntity.getModel().getValue("rule")).get("id"));
            Boolean ispredata = (Boolean) itemsEntity.getModel().getValue("ispredata");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("taxorg", taxorg);
            customParams.put("columnType", evt.getFieldName());
            customParams.put("entrytype", MAP.get(entrytype));
            customParams.put("itemnumber", number);
            customParams.put("ruleid", ruleid);
            // Optional keys are removed first so that only those set below for this column reach
            // the dialog.
            customParams.remove("noadjusttype");
            customParams.remove("originalamount");
            customParams.remove("existsRules");
            customParams.remove("tip");
            customParams.remove("tipContent");
            if (entrytype.equals("zzzjje1") || entrytype.equals("xsjszjyhjsdzjje1")){
                // Columns ending in 1 are flagged with noadjusttype and never get the
                // previous-period lookup.
                customParams.put("noadjusttype", "1");
            }
            // For pre-data rows, the earlier stored amount for this column is fetched;
            // draftpurpose defaults to nssb when absent.
            if (ispredata && !(entrytype.equals("zzzjje1") || entrytype.equals("xsjszjyhjsdzjje1"))){
                String startDate = (String)customParams.get(SKSSQQ);
                String endDate = (String)customParams.get(SKSSQZ);
                DynamicObject preData = AssertAcceDepreService.getPreData(Long.parseLong(taxorg), Long.parseLong(ruleid), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), this.getDraftTypeObjectVo(customParams).getAssertAcce().getNumber(),(String) customParams.getOrDefault("draftpurpose","nssb"));
                // With no previous record the original amount is zero; otherwise it is read from
                // the field named like the clicked column.
                BigDecimal originalamount = preData==null?BigDecimal.ZERO:preData.getBigDecimal(entrytype);
                customParams.put("originalamount",originalamount);
                customParams.put("existsRules",false);
                customParams.put("tip","labelap");
                customParams.put("tipContent",ResManager.loadKDString("原数值为上期计税底稿金额","AssertAcceDeprePlugin_0", "taxc-tccit",new Object[0]));
            }

            DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
            customParams.put("entryname", draftTypeObjectVo.getAssertAcce().getDetail());
            this.showForm(customParams,TCCIT_DETAIL_TZ_DIALOG);
        }
    }

    /**
     * Loads adjustment-detail records for the org, exact period and rule given in customParams. A
     * blank ruleid returns an empty array, which makes afterCreateNewData skip merging. Records
     * with ruleid 0 are loaded alongside the given rule. The taxorg parameter must be a numeric
     * String, since it is cast and then parsed.
     */
    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams,DraftTypeObjectVo draftTypeObjectVo) {
        String ruleid = (String)customParams.get("ruleid");
        if (StringUtils.isBlank(ruleid)) {
            return new DynamicObject[0];
        }
        QFilter ruleIdFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid),0});
        Object taxorg = customParams.get("taxorg");
        QFilter taxorgFilter = new QFilter(TAXORG, "=", Long.parseLong((String)taxorg));
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        QFilter[] filters = new QFilter[]{taxorgFilter, startFilter, endFilter,ruleIdFilter};
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,itemnumber";
        return BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope, filters);
    }

    /**
     * Maps the entry types found in rowSet back to their base column keys, leaving out the two
     * columns ending in 1; for example, {depreciate, quick} gives {zzzjje, xsjszjyhjsdzjje}. Types
     * not in MAP are dropped.
     */
    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        return MAP.entrySet().stream().filter(m -> rowSet.contains(m.getValue())).filter(m -> !"zzzjje1".equals(m.getKey()) && !"xsjszjyhjsdzjje1".equals(m.getKey())).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * Builds dialog parameters for the given row in a copy of the view's custom parameters. It
     * adds the row's org id, rule id and item number, and sets entrytype to
     * depreciate,origin,normal,quick.
     */
    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final Map<String, Object> params = new HashMap<>(customParams);
        String number = obj.getString("ewblxh");
        String taxorg = obj.getString("taxorg_id");
        String ruleid = obj.getString("rule_id");
        params.put("taxorg", taxorg);
        params.put("entrytype", String.join(",", ENTRYTYPES));
        params.put("itemnumber", number);
        params.put("ruleid", ruleid);
        return params;
    }
}
