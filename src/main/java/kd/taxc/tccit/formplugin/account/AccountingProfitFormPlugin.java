/*
 * Fills and drives a fixed 23-row grid of profit items for one organization and tax period, both
 * read from the form's custom parameters. afterCreateNewData loads the stored rows, can fold
 * adjustment totals into them through mergeSaveData and save them, and then writes every row in
 * ROWITEMS order. The seasonal policy tested by hideColumn decides whether the bqfse column is
 * shown and which amount column carries hyperlinks; afterBindData and packageData both call it.
 * Clicking a linked amount opens the adjustment detail dialog for that row's item code from MAP.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.draft.TaxPayService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;

public class AccountingProfitFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {

    /**
     * Page-cache key under which afterCreateNewData stores the quarter number of the period start.
     */
    private static final String CACHE_KEY = "jd";
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Maps a row type to the item code matched against an adjustment record's itemnumber and
     * passed to the detail dialog; item12, item18 and profit use non-numeric codes rather than the
     * numeric ones.
     */
    private static final Map<String, String> MAP = new LinkedHashMap<>();

    static {
        // 项目
        MAP.put("income", "011");
        MAP.put("item2","0111");
        MAP.put("item3","0112");

        MAP.put("item4","0113");
        MAP.put("jcost","012");
        MAP.put("item6","01403");

        MAP.put("item7","01404");
        MAP.put("item8","01405");
        MAP.put("item9","01406");

        MAP.put("item10","01407");
        MAP.put("item11","01408");
        MAP.put("item12_1","0140901");

        MAP.put("item12_2","0140902");
        MAP.put("item13","01410");
        MAP.put("item14","01411");

        MAP.put("item15","01412");
        MAP.put("item16","01413");
        MAP.put("item17","01414");

        MAP.put("item19","015");
        MAP.put("item20","016");
        //特殊
        MAP.put("item12", "profit2025item12");

        MAP.put("item18", "profit2025item18");

        MAP.put("profit", "profit2025profit");
    }

    //行次--行类型
    private static final Map<String,String> ROW_NUM_MAP = new LinkedHashMap<>();

    static {
        ROW_NUM_MAP.put("income","1");
        ROW_NUM_MAP.put("item2","1(1)");
        ROW_NUM_MAP.put("item3","1(2)");

        ROW_NUM_MAP.put("item4","1(3)");
        ROW_NUM_MAP.put("jcost","2");
        ROW_NUM_MAP.put("item6","3");

        ROW_NUM_MAP.put("item7","4");
        ROW_NUM_MAP.put("item8","5");
        ROW_NUM_MAP.put("item9","6");

        ROW_NUM_MAP.put("item10","7");
        ROW_NUM_MAP.put("item11","8");
        ROW_NUM_MAP.put("item12","9");

        ROW_NUM_MAP.put("item12_1","9(1)");
        ROW_NUM_MAP.put("item12_2","9(2)");
        ROW_NUM_MAP.put("item13","10");

        ROW_NUM_MAP.put("item14","11");
        ROW_NUM_MAP.put("item15","12");
        ROW_NUM_MAP.put("item16","13");

        ROW_NUM_MAP.put("item17","14");
        ROW_NUM_MAP.put("item18","15");
        ROW_NUM_MAP.put("item19","16");

        ROW_NUM_MAP.put("item20","17");
        ROW_NUM_MAP.put("profit","18");
    }

    //行显示顺序
    private static final List<String> ROWITEMS = Arrays.asList("income","item2","item3","item4","jcost"
            ,"item6","item7","item8","item9","item10","item11","item12","item12_1","item12_2"
            ,"item13"
            ,"item14","item15","item16","item17","item18","item19","item20","profit");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks on the entryentity grid are routed to hyperLinkClick below.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Runs as each grid cell is packaged and marks which amount column is not a hyperlink, so at
     * most one of bqfse and bqlje is clickable per row.
     */
    public void packageData(final PackageDataEvent e) {
        Object source = e.getSource();
        // Takes the parameters from the source field's view, so the grid must be shown with orgid,
        // skssqq, skssqz and draftpurpose in its custom parameters.
        Map<String, Object> customParams = ((FieldEdit) source).getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String draftpurpose = (String) customParams.get("draftpurpose");

        // When bqfse is hidden, only bqlje stays linked; otherwise only bqfse is linked.
        boolean hidden = hideColumn(orgid, startdate, enddate, draftpurpose);
        if(hidden){
            e.setNoLinkKey(Collections.singletonList("bqfse"));
        }else{
            e.setNoLinkKey(Collections.singletonList("bqlje"));
        }

        // Rows whose formatted value is item12, item18 or profit get no link in either column,
        // overriding the choice above.
        if(Arrays.asList("item12","item18","profit").contains(e.getFormatValue()+"")){
            e.setNoLinkKey(Arrays.asList("bqfse","bqlje"));
        }
    }

    /**
     * Returns true only when a seasonal policy exists and its prepayment logic is bnlje, with
     * either levytype hdzs or residenttype jmqy plus levytype czzs; for example, hdzs with any
     * other logic returns false. Long.parseLong fails on a null or non-numeric orgId, and
     * draftpurpose is passed as given, null included.
     */
    public boolean hideColumn(String orgId, String startdate, String enddate, String draftpurpose) {
        // 查询季度优惠政策
        DynamicObject policy = SeasonalPolicyService.getPolicy(
                Long.valueOf(Long.parseLong(orgId))
                , DateUtils.stringToDate2(startdate)
                , DateUtils.stringToDate2(enddate)
                , draftpurpose);
        if (policy != null) {
            String levytype = policy.getString("levytype"); // 征收方式
            String residenttype = policy.getString("residenttype"); // 居民类型
            String yjprofitslogic = policy.getString("yjprofitslogic"); // 预缴逻辑

            boolean jmqyCase = "jmqy".equals(residenttype) && "czzs".equals(levytype) && "bnlje".equals(yjprofitslogic);
            boolean hdzsCase = "hdzs".equals(levytype) && "bnlje".equals(yjprofitslogic);
            if (jmqyCase || hdzsCase) {
                //居民企业查账征收或核定征收，按 bnlje 预缴
                return true;
            }
        }
        return false;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String draftpurpose = (String) customParams.get("draftpurpose");
        boolean hidden = hideColumn(orgid, startdate, enddate, draftpurpose);
        // Hides bqfse exactly when hideColumn is true, matching the link choice made in
        // packageData.
        this.getView().setVisible(!hidden, "bqfse");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 录入界面参数
        Object orgid = customParams.get("orgid");
        // The stored rows and the adjustment records are both filtered by the same organization
        // and exact period start and end dates.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        String isConfirmSave = (String) customParams.get("isConfirmSave");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);

        DynamicObject[] adjustAmount = getAdjustAmount(customParams);
        IDataModel model = this.getModel();
        DraftTypeObjectVo draftTypeObjectVo= getDraftTypeObjectVo(customParams);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjProfits().getNumber()
                , "id,type,bqfse,bqlje,sqfse,sqlje"
                , new QFilter[]{orgFilter, skssqqFilter, skssqzFilter}
                , "type");
        // 弹出框 - 需确认保存
        if (adjustAmount.length > 0 && "true".equals(isConfirmSave)) {
            dynamicObjects = mergeSaveData(dynamicObjects, adjustAmount, draftTypeObjectVo, customParams);
        }

        int month = DateUtils.getMonthOfDate(skssqq);
        // Integer division turns a month into its quarter: month 5 gives (5+2)/3 = 2, and month 12
        // gives 14/3 = 4.
        int jd = (month + 2) / 3; // 由月份计算季度
        getPageCache().put(CACHE_KEY, String.valueOf(jd));

        // beginInit and endInit bracket the bulk fill; any old rows are removed first, so the grid
        // always ends with exactly ROWITEMS.size() rows.
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", ROWITEMS.size());
        int rowIndex = 0;
        for (String rowItem : ROWITEMS) {
            // Picks the first stored record whose type equals the row type; with no match, both
            // amounts stay zero.
            DynamicObject dynamicObject = Arrays.stream(dynamicObjects)
                    .filter(o -> rowItem.equals(o.getString("type")))
                    .findFirst().orElse(null);
            BigDecimal bqfse = BigDecimal.ZERO, bqlje = BigDecimal.ZERO;
            if (dynamicObject != null) {
                bqfse = dynamicObject.getBigDecimal("bqfse");
                bqlje = dynamicObject.getBigDecimal("bqlje");
            }
            model.setValue("itemno", ROW_NUM_MAP.get(rowItem), rowIndex);
            model.setValue("type", rowItem, rowIndex);
            model.setValue("bqfse", bqfse, rowIndex);
            model.setValue("bqlje", bqlje, rowIndex);
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"type", "bqfse", "bqlje"});
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
        // Unboxing this value fails if the readonly parameter is missing, so callers must always
        // supply it.
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        // The package-data listener is added only after the rows exist, so the link rules apply
        // when the grid is drawn.
        entryGrid.addPackageDataListener(this::packageData);
    }

    /**
     * Mutates the loaded rows in place, saves them when the amounts pass the format check, and
     * returns the same array either way.
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts, DraftTypeObjectVo draftTypeObjectVo, Map<String,Object> customParams) {
        // The first adjustment record's entrytype picks the branch for every row, although the
        // query accepts both profits and profits-bqlje.
        String entrytype = adjustAmounts[0].getString("entrytype");
        String orgId = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        // Defaults draftpurpose to nssb for the policy lookup and for getBqlje when the parameter
        // is absent.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        // 查询季度优惠政策
        DynamicObject policy = SeasonalPolicyService.getPolicy(
                Long.valueOf(Long.parseLong(orgId))
                , DateUtils.stringToDate2(startdate)
                , DateUtils.stringToDate2(enddate)
                , draftpurpose);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String type = MAP.get(dynamicObject.getString("type"));
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts)
                    .filter(s -> s.getString("itemnumber").equals(type) || s.getString("itemnumber").equals(type+"_"))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            if ("profits".equals(entrytype)) {
                if (!CollectionUtils.isEmpty(collect)) {
                    // Sums totalamount over the matching records: records of 100 and 50 for one
                    // item set bqfse to 150. A row with no match keeps its stored bqfse.
                    BigDecimal adjustAmount = collect.stream()
                            .map(s -> s.getBigDecimal("totalamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    dynamicObject.set("bqfse", adjustAmount);
                }

                // For item18 and profit, getBqlje is skipped and bqlje keeps its stored value.
                if ("item18".equals(dynamicObject.getString("type")) || "profit".equals(dynamicObject.getString("type"))) {
                    // 不计算本期累计金额
                } else {
                    // Every other row's bqlje is recomputed from the policy, its item code, the
                    // new bqfse and the prior-period sqlje.
                    BigDecimal bqlje = TaxPayService.getBqlje(policy, type, dynamicObject.getBigDecimal("bqfse"), dynamicObject.getBigDecimal("sqlje"), draftpurpose);
                    dynamicObject.set("bqlje", bqlje);
                }
            } else {
                // In this branch the summed totals replace bqlje directly and bqfse is left as
                // stored.
                if (!CollectionUtils.isEmpty(collect)) {
                    BigDecimal adjustAmount = collect.stream()
                            .map(s -> s.getBigDecimal("totalamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    dynamicObject.set("bqlje", adjustAmount);
                }
            }
        }

        // 重算
        this.recalcRecoupDeficit(draftTypeObjectVo,
                "TaxpayEngine_summary", Arrays.stream(dynamicObjects).collect(Collectors.toList()), customParams);


        // The check runs only on bqlje; when it fails nothing is saved, but the merged values are
        // still returned and shown in the grid.
        if (checkAmountValue(Arrays.asList(dynamicObjects), "bqlje")) {
            SaveServiceHelper.save(dynamicObjects);
        } else {
            String msg = ResManager.loadKDString("数据保存失败：格式不正确，数值限制为整数13位，小数2位。", "TaxpayFormPlugin_0", "taxc-tccit", new Object[0]);
            this.getView().showErrorNotification(msg);
        }
        return dynamicObjects;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only the two amount columns open the detail dialog; clicks on other columns do nothing.
        if (fieldName.equals("bqfse") || fieldName.equals("bqlje")) {
            String key = ((Control) evt.getSource()).getKey();
            EntryGrid itemsEntity = (EntryGrid) this.getControl(key);
            // The row type is read from the grid's model and mapped through MAP to the itemnumber
            // that the dialog filters on.
            String type = String.valueOf(itemsEntity.getModel().getValue("type"));
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("columnType", evt.getFieldName());
            // A bqfse click opens profits adjustments and a bqlje click opens profits-bqlje
            // adjustments, the same two values afterCreateNewData loads.
            customParams.put("entrytype", fieldName.equals("bqfse") ? "profits" : "profits-bqlje");
            customParams.put("itemnumber", MAP.get(type));
            DraftTypeObjectVo draftTypeObjectVo= getDraftTypeObjectVo(customParams);
            customParams.put("entryname", draftTypeObjectVo.getYjProfits().getDetail());
            this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
        }
    }

    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams) {
        // 录入界面参数
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        // Loads both adjustment kinds at once, so mergeSaveData receives a mix and branches on the
        // first record only.
        QFilter entrytypeFilter = new QFilter("entrytype", "in", Lists.newArrayList("profits", "profits-bqlje"));
        QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter};
        String selectPrope = "ruleid,entrytype,adjustamount,totalamount,itemnumber";
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        DynamicObject[] adjustDetails = BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber()
                , selectPrope
                , filters);
        return adjustDetails;
    }

    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        // A null or empty set yields an empty set, so no cell is targeted.
        if (rowSet == null || rowSet.size() == 0) {
            return Collections.emptySet();
        }
        // Only the first element the set's iterator yields is examined: profits maps to bqfse and
        // any other value maps to bqlje.
        String entrytype = rowSet.stream().findFirst().get();
        if ("profits".equals(entrytype)) {
            return Collections.singleton("bqfse");
        }
        return Collections.singleton("bqlje");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Copies the form's parameters so the added keys do not change them; entrytype covers both
        // adjustment kinds, joined by a comma.
        Map<String, Object> params = new HashMap<>(customParams);
        params.put("entrytype", "profits,profits-bqlje");
        // A row type with no entry in MAP puts a null itemnumber into the parameters.
        params.put("itemnumber", MAP.get(obj.get("type")));
        return params;
    }
}
