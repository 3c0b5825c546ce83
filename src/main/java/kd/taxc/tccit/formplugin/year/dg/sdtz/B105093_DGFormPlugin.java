/*
 * Builds and shows a two-level tax adjustment summary, stored per organisation and period:
 * per-rule exemption rows (mle) and nine adjustment total rows (nstz). calc deletes the period's
 * stored rows, derives one exemption row per qualifying rule and entry type through
 * getCalSumResult, saves them, then totals them into the nstz rows and saves those. When a new
 * form opens, afterCreateNewData may first recalculate, then initData reloads the saved rows into
 * the nstzentity, mleentity and mleentity1 grids, and registerPackageData decides per row which
 * cells stay linkable. Hyperlink clicks and the engine's createParams both use getStringObjectMap
 * to build parameters for the modal detail dialog.
 */
package kd.taxc.tccit.formplugin.year.dg.sdtz;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

public class B105093_DGFormPlugin extends AbstractEngine implements Observer, HyperLinkClickListener {
    /**免征额汇总表*/
    public static final String SUMMARY_MLE_ENTRY_NAME = "tccit_dg_b105093mle_sum";
    
    /**纳税调整汇总表*/
    public static final String SUMMARY_NSTZ_ENTRY_NAME = "tccit_dg_b105093nstz_sum";
    
    /**规则明细从表*/
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dg_b105093_det";
    
    /**调整明细弹框*/
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    /** 序号 */
    public static final String ITEM_NO = "itemno";
    /** 类型 */
    public static final String ITEM_TYPE = "itemtype";
    /** 项目名称 */
    public static final String ITEM_NAME = "itemname";
    /**规则ID */
    public static final String RULE_ID = "ruleid";
    /**收入金额*/
    public static final String SRJE = "srje";
    /**毛利率 */
    public static final String MLL = "mll";
    /**预计免征额 */
    public static final String YJMLE = "yjmle";
    
    /**项目编码：收入规则*/
    public static final String ITEM_NUMBER_XSWWGCPSR = "8010501";
    /**项目编码：实际发生的税金*/
    public static final String ITEM_NUMBER_SJFSDSJ = "8010502";
    
    /**
     * Entry types processed by getCalSumResult, in this order. Rows of the second type fill
     * mleentity1 and rows of any other type fill mleentity. itemno numbering runs across both
     * types in this order.
     */
    private final List<String> entrytypes = Lists.newArrayList(DynamicYearRuleEnum.XSWSGCPSR.getProjecttype(),
                                                               DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype());
    
    /**
     * The nine nstz codes saved by calc, in display order. Each code X takes its amount from the
     * key amount_X in calc's amountMap. Its position gives the row's itemno, so 001 is 1 and 003
     * is 9.
     */
    private final List<String> itemTypes = Lists.newArrayList("001", "001_01", "001_02", "001_03", "002", "002_01", "002_02", "002_03", "003");
  
    @Override
    public void initialize() {
        super.initialize();
        
    }
    
    // 按是否取数成功设置不可联查的列
    private void registerPackageData() {
        EntryGrid mleentity = this.getControl("mleentity");
        EntryGrid mleentity1 = this.getControl("mleentity1");
        // Each rendered row keeps one of two links. When fetchok is true (yjmle was read from
        // detail data), mll is made unlinkable and yjmle stays linkable. When it is false (yjmle
        // was derived from srje and mll), yjmle is made unlinkable and mll stays linkable.
        mleentity.addPackageDataListener(packageDataEvent -> {
            DynamicObject rowData = packageDataEvent.getRowData();
            
            if(rowData.getBoolean("fetchok")){
                packageDataEvent.getNoLinkKey().add("mll");
                
            }else{
                packageDataEvent.getNoLinkKey().add("yjmle");
            }
            
        });
        
        // Same rule for the second grid, whose field keys end in 1 as initMleData sets them.
        mleentity1.addPackageDataListener(packageDataEvent -> {
            DynamicObject rowData = packageDataEvent.getRowData();
            
            if(rowData.getBoolean("fetchok1")){
                packageDataEvent.getNoLinkKey().add("mll1");
                
            }else{
                packageDataEvent.getNoLinkKey().add("yjmle1");
            }
            
        });
    }
    
    
    @Override
    public void registerListener(EventObject e) {
        // Clicks on link cells in all three grids reach hyperLinkClick on this instance.
        EntryGrid mleentity = this.getControl("mleentity");
        mleentity.addHyperClickListener(this);
        
        EntryGrid mleentity1 = this.getControl("mleentity1");
        mleentity1.addHyperClickListener(this);
        
        EntryGrid nstzentity = this.getControl("nstzentity");
        nstzentity.addHyperClickListener(this);
    }   
    
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        
        // Recalculation, when canReCalc allows it, must run before initData so the grids load the
        // freshly saved rows and not the previous ones.
        if (canReCalc(customParams)) {
            calcForTXHandle(() -> calc(customParams));
        }
        
        initData();
        
        // The listeners are added after loading; they read fetchok or fetchok1 each time a row is
        // packaged for display.
        registerPackageData();
    }
    
    public void initData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 公共参数
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        //公共过滤条件
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        // Stored rows match only when both period bounds equal these dates exactly.
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        
        initNstzData(orgFilter, dateFilter);
        initMleData(orgFilter, dateFilter);
    }
    
    private void initNstzData(QFilter orgFilter, QFilter dateFilter) {
        // 纳税调整表头
        DynamicObjectCollection query = QueryServiceHelper.query(SUMMARY_NSTZ_ENTRY_NAME, 
                                                                 "itemno,itemtype,amount", 
                                                                 new QFilter[] { 
                                                                   orgFilter, 
                                                                   dateFilter
                                                                 }, 
                                                                ITEM_TYPE);
        
        // With no saved rows the grid is left untouched.
        if (query == null || query.size() == 0) {
            return;
        }
        // The grid is rebuilt wholesale. Existing entries are deleted, exactly query.size() blank
        // rows are created, and they are filled in the itemtype order the query sorts by.
        getModel().beginInit();
        
        getModel().deleteEntryData("nstzentity");
        getModel().batchCreateNewEntryRow("nstzentity", query.size());
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            
            String itemnumber = dynamicObject.getString(ITEM_TYPE);
            getModel().setValue("itemnumber", itemnumber, rowIndex);
            // amount is shown as the string from formatData, which marks every code except 001_03
            // and 002_03 as nolink.
            getModel().setValue("amount", formatData(dynamicObject, "amount", itemnumber), rowIndex);
            
            rowIndex++;
        }
        getModel().endInit();
        
        getView().updateView("nstzentity");
    }
    
    private void initMleData(QFilter orgFilter, QFilter dateFilter) {
        // 免征额表头
        DynamicObjectCollection query = QueryServiceHelper.query(SUMMARY_MLE_ENTRY_NAME, 
                                                                 "itemno,itemtype,itemname,ruleid,srje,mll,yjmle,fetchok", 
                                                                 new QFilter[] { 
                                                                   orgFilter, 
                                                                   dateFilter
                                                                 });
        
        if (query == null || query.size() == 0) {
            return;
        }
        
        // Rows are split by itemtype so each entry type fills its own grid. The second entry type
        // uses keys ending in 1 (mleentity1, srje1, fetchok1); any other type uses the unsuffixed
        // keys.
        Map<String, List<DynamicObject>> map = query.stream().collect(Collectors.groupingBy(o -> o.getString(ITEM_TYPE)));
        
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            
            String itemnumber = entry.getKey();
            
            String suffix = "";
            
            if(DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype().equals(itemnumber)) {
                suffix = "1";
            }
            
            List<DynamicObject> list = entry.getValue();
            IDataModel model = getModel();
            model.beginInit();
            
            // Each grid is emptied, then gets one row per stored summary row of its type.
            model.deleteEntryData("mleentity" + suffix);
            model.batchCreateNewEntryRow("mleentity" + suffix, list.size());
            
            int rowIndex = 0;
            for (int i = 0; i < list.size(); i++) {
                DynamicObject dynamicObject = list.get(i);
                model.setValue("number"+suffix, dynamicObject.getString(ITEM_TYPE), rowIndex);
                model.setValue("itemname"+suffix, dynamicObject.getString(ITEM_NAME), rowIndex);
                String ruleid = dynamicObject.getString(RULE_ID);
                model.setValue("ruleid"+suffix, ruleid, rowIndex);
                model.setValue("srje"+suffix, dynamicObject.get(SRJE), rowIndex);
                model.setValue("mll"+suffix, dynamicObject.get(MLL), rowIndex);
                model.setValue("yjmle"+suffix, dynamicObject.get(YJMLE), rowIndex);
                // fetchok is copied into the grid so the package-data listener can choose the
                // linkable column per row.
                model.setValue("fetchok"+suffix, dynamicObject.get("fetchok"), rowIndex);
                
                rowIndex++;
                
            }
            model.endInit();
            getView().updateView("mleentity"+suffix);
        }
    }
    
    /**
     * Computes one exemption row for each pair of entry type and qualifying rule, without saving.
     * calc saves the result and calcSummaryResult returns it as it is. An empty collection comes
     * back when the policy's income4 flag is false.
     */
    private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
        DynamicObjectCollection sum = new DynamicObjectCollection();
        
        // 公共参数
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        
        //参数方案
        Object policy = customParams.get("policy");
        // A missing policy counts as enabled; only an explicit false income4 stops the
        // computation.
        if (policy != null && !((DynamicObject)policy).getBoolean("income4")) {
            return sum;
        }
        
        // 纳税人主体
        List<String> orglist = (List<String>)customParams.get("orglist");
        // 共享及组织规则数据
        List<DynamicObject> ruleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.TSSX);
        
        // Only rules whose item number is 8010501 qualify, and rules without an item are dropped.
        ruleList = ruleList.stream().filter(s -> s.getDynamicObject("item") != null && ITEM_NUMBER_XSWWGCPSR.equals(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        
        // itemno keeps counting across both entry types. With three rules, the first type gets 1
        // to 3 and the second gets 4 to 6.
        int index = 1;
        for (String entrytype : entrytypes) {
            for(DynamicObject rule : ruleList) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SUMMARY_MLE_ENTRY_NAME);
                dynamicObject.set("itemno", index++);
                dynamicObject.set("itemtype", entrytype);
                dynamicObject.set("itemname", rule.getString("name"));
                dynamicObject.set("ruleid", rule.getString("id"));
                
                BigDecimal srje = calcAmount(rule.getString("id"), null, entrytype,customParams, RULE_DETAIL_ENTRY_NAME);
                dynamicObject.set("srje", srje);
                
                // The margin rate is read under the entry type key with _mll appended, the same
                // key getStringObjectMap uses for the mll links.
                BigDecimal mll = calcAmount(rule.getString("id"), null, entrytype+"_mll",customParams, RULE_DETAIL_ENTRY_NAME);
                dynamicObject.set("mll", mll);
                
                // onylAmount reads the rule's detail rows only. The yjmle column key is
                // xswwgcpyjmle when entrytype is the literal xswsgcpsr, and zhdxswwgcpyjmle
                // otherwise.
                BigDecimal onylAmount = getCellAmountOnlyDetail(customParams, "yjmle", entrytype.equals("xswsgcpsr") ? "xswwgcpyjmle" : "zhdxswwgcpyjmle"
                                              ,null, null, rule.getLong("id"), RULE_DETAIL_ENTRY_NAME);
                BigDecimal yjmle = calcAmount(rule.getString("id"), null, entrytype.equals("xswsgcpsr") ? "xswwgcpyjmle" : "zhdxswwgcpyjmle",customParams, RULE_DETAIL_ENTRY_NAME);
                
                // A nonzero detail amount sets fetchok and keeps the calculated yjmle. A zero one
                // falls back to srje times mll with scale argument 2; for example, srje 1000 and
                // mll 0.25 give 250.
                boolean fetchok = onylAmount.compareTo(BigDecimal.ZERO) != 0;
                dynamicObject.set("yjmle", fetchok ? yjmle : BigDecimalUtil.multiplyObject(srje, mll, 2));
                dynamicObject.set("fetchok", fetchok);
                // orgid and the period dates are stored so initMleData and clearCurrentPeriod find
                // the row with the same filter.
                dynamicObject.set("orgid", orgid);
                dynamicObject.set("skssqq", skssqq);
                dynamicObject.set("skssqz", skssqz);
                
                sum.add(dynamicObject);
            }
        }
        
        return sum;
    }
    
    /**
     * The order matters. The period's stored rows are deleted first, so when income4 is false the
     * period is left empty. Exemption rows are saved next, then the nstz totals derived from them.
     */
    public void calc(Map<String, Object> customParams) {
       
        // 公共参数
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));        
        //差异调整影响比例        
        String adjustRate = (String)customParams.get("adjustRate");
        // 1、清除当前属期所有数据
        clearCurrentPeriod(orgid, skssqq, skssqz);
        
        // 2、参数方案校验
        Object policy = customParams.get("policy");
        if (policy != null && !((DynamicObject)policy).getBoolean("income4")) {
            return;
        }
        
        DynamicObjectCollection sum = getCalSumResult(customParams);
        // An empty result saves nothing but calc still continues. The exemption-based totals then
        // come out as zero and all nine nstz rows are still saved.
        if(sum != null && sum.size() > 0) {
            // 1.数据源归集-汇总数据保存：免征额
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }else {
            sum = new DynamicObjectCollection();
        }
        
        // 纳税调整各项金额
        Map<String, BigDecimal> amountMap = new HashMap<>();
        
        //001_01 收入金额合计
        BigDecimal amount_001_01 = getTotalAmount(sum, DynamicYearRuleEnum.XSWSGCPSR.getProjecttype(), SRJE);
        amountMap.put("amount_001_01", amount_001_01);
        
        //001_02 预计免征额合计
        BigDecimal amount_001_02 = getTotalAmount(sum, DynamicYearRuleEnum.XSWSGCPSR.getProjecttype(), YJMLE);
        amountMap.put("amount_001_02", amount_001_02);
        
        //001_03 实际发生的税金
        BigDecimal amount_001_03 = calcAmount(null, ITEM_NUMBER_SJFSDSJ, DynamicYearRuleEnum.SJFSDYYSJJFJTDZZS.getProjecttype(), customParams, RULE_DETAIL_ENTRY_NAME);
        amountMap.put("amount_001_03", amount_001_03);
        
        //002_01 收入金额合计
        BigDecimal amount_002_01 = getTotalAmount(sum, DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype(), SRJE);
        amountMap.put("amount_002_01", amount_002_01);
        
        //002_02 预计免征额合计
        BigDecimal amount_002_02 = getTotalAmount(sum, DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype(), YJMLE);
        amountMap.put("amount_002_02", amount_002_02);
        
        //002_03 实际发生的税金
        BigDecimal amount_002_03 = calcAmount(null, ITEM_NUMBER_SJFSDSJ, DynamicYearRuleEnum.ZHSJFSDYYSJJFJTDZZS.getProjecttype(), customParams, RULE_DETAIL_ENTRY_NAME);
        amountMap.put("amount_002_03", amount_002_03);
        
        //001 = 001_02 - 001_03
        BigDecimal amount_001 = BigDecimalUtil.subtractObject(amount_001_02, amount_001_03);
        amountMap.put("amount_001", amount_001);
        
        //002 = 002_02 - 002_03
        BigDecimal amount_002 = BigDecimalUtil.subtractObject(amount_002_02, amount_002_03);
        amountMap.put("amount_002", amount_002);
        
        //003 = 001 - 002
        BigDecimal amount_003 = BigDecimalUtil.subtractObject(amount_001, amount_002);
        amountMap.put("amount_003", amount_003);
     
        int nstzIndex = 1;
        List<DynamicObject> nstzList = new ArrayList<DynamicObject>(32);
        // One row is created per code in itemTypes, with itemno 1 to 9, and every code has a
        // matching amountMap key.
        for(String itemType : itemTypes) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SUMMARY_NSTZ_ENTRY_NAME);
            dynamicObject.set(ITEM_NO, nstzIndex++);
            dynamicObject.set(ITEM_TYPE, itemType);
            dynamicObject.set("amount", amountMap.get("amount_" + itemType));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            nstzList.add(dynamicObject);
        }
        SaveServiceHelper.save(nstzList.toArray(new DynamicObject[0]));
    }
    
    /**
     * Sums amountField over the rows of the given itemtype, and returns zero when that type has no
     * rows. The grouping is rebuilt on each call.
     */
    private BigDecimal getTotalAmount(DynamicObjectCollection sum, String entrytype, String amountField) {
        Map<String, List<DynamicObject>> map = sum.stream().collect(Collectors.groupingBy(e -> e.getString(ITEM_TYPE)));
        List<DynamicObject> objects = map.get(entrytype);
        BigDecimal total = BigDecimal.ZERO;
        if (objects == null || objects.isEmpty()) {
            return total;
        }
        for(DynamicObject object : objects) {
            total = BigDecimalUtil.addObject(total, object.getBigDecimal(amountField));
        }
        return total;
    }
    
    /**
     * 计算金额
          * @param ruleid 规则ID
          * @param itemnumber 科目编码
          * @param entrytype 分录类型
     * @param customParams 参数信息
     * @return
     */
    private BigDecimal calcAmount(String ruleid, String itemnumber, String entrytype, Map<String, Object> customParams, String ruleDetailEntryName) {
    
        BigDecimal amount = getAmount(ruleid, itemnumber, customParams, entrytype, ruleDetailEntryName);
        
        return amount;
    }
    
    /**
     * 获取指定单元格的数值
          * @param ruleid 规则ID
          * @param itemnumber 科目编码
          * @param entrytype 分录类型
     * @param customParams 参数信息
     * @return
     */
    private BigDecimal getAmount(String ruleid, String itemnumber, Map<String, Object> customParams, String entrytype, String ruleDetailEntryName) {
        // A null ruleid is passed on as null. A non-null one must be a numeric string, or
        // Long.valueOf throws.
        return getCellAmount(customParams, null, entrytype, null,
                            itemnumber, ruleid != null ? Long.valueOf(ruleid) : null, ruleDetailEntryName);
    }
    
    private String formatData(DynamicObject dynamicObject, String columnType, String itemnumber) {
        StringBuilder link = new StringBuilder("<nolink>");
        // Rounds to 2 places half up, so 1234.565 becomes 1234.57, before
        // DataFormat.formatMicrometer formats it. The nolink prefix is skipped only for 001_03 and
        // 002_03, the only codes for which getStringObjectMap sets an entry type.
        BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP);
        if("001_03".equals(itemnumber) || "002_03".equals(itemnumber)){
            return DataFormat.formatMicrometer(amount.toString());
        }
        return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
    }
   
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The clicked column decides the dialog parameters. columnType and entryname are added so
        // the dialog receives the clicked cell and the detail entity name.
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        
        Map<String, Object> customParams = getStringObjectMap(fieldName, rowIndex);
        
        customParams.put("columnType", fieldName);
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME); 
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private Map<String, Object> getStringObjectMap(String fieldName, int rowIndex) {
        // Puts entrytype, itemnumber and ruleid for the clicked column into the custom params. For
        // the srje and yjmle columns, the rule id also goes in as itemnumber. An unknown column
        // leaves the params as they were.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        
        if("srje".equals(fieldName)) {
            customParams.put("entrytype", DynamicYearRuleEnum.XSWSGCPSR.getProjecttype());
            customParams.put("itemnumber", getModel().getValue(RULE_ID, rowIndex));
            customParams.put("ruleid", getModel().getValue(RULE_ID, rowIndex));
            
        }else if("srje1".equals(fieldName)) {
            customParams.put("entrytype", DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype());
            customParams.put("itemnumber", getModel().getValue("ruleid1", rowIndex));
            customParams.put("ruleid", getModel().getValue("ruleid1", rowIndex));
            
        }else if("yjmle".equals(fieldName)) {
            customParams.put("entrytype", DynamicYearRuleEnum.XSWWGCPYJMLE.getProjecttype());
            customParams.put("itemnumber", getModel().getValue(RULE_ID, rowIndex));
            customParams.put("ruleid", getModel().getValue(RULE_ID, rowIndex));
            
        }else if("yjmle1".equals(fieldName)) {
            customParams.put("entrytype", DynamicYearRuleEnum.ZHDXSWWGCPYJMLE.getProjecttype());
            customParams.put("itemnumber", getModel().getValue("ruleid1", rowIndex));
            customParams.put("ruleid", getModel().getValue("ruleid1", rowIndex));
            
        }else if("amount".equals(fieldName)) {
            Object itemnumber = getModel().getValue("itemnumber", rowIndex);
            // Only 001_03 and 002_03 get an entry type. ruleid is removed because these amounts
            // are read by item number 8010502 and not per rule, as in calc.
            if("001_03".equals(itemnumber)) {
                customParams.put("entrytype", DynamicYearRuleEnum.SJFSDYYSJJFJTDZZS.getProjecttype());
            }else if("002_03".equals(itemnumber)) {
                customParams.put("entrytype", DynamicYearRuleEnum.ZHSJFSDYYSJJFJTDZZS.getProjecttype());
            }
            customParams.put("itemnumber", ITEM_NUMBER_SJFSDSJ);
            customParams.remove("ruleid");
            
        }else if("mll".equals(fieldName)) {
            // The mll links reuse the income rule item number 8010501 and the _mll entry type key
            // used in getCalSumResult.
            customParams.put("entrytype", DynamicYearRuleEnum.XSWSGCPSR.getProjecttype()+"_mll");
            customParams.put("itemnumber", ITEM_NUMBER_XSWWGCPSR);
            customParams.put("ruleid", getModel().getValue(RULE_ID, rowIndex));
            
        }else if("mll1".equals(fieldName)) {
            customParams.put("entrytype", DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype()+"_mll");
            customParams.put("itemnumber", ITEM_NUMBER_XSWWGCPSR);
            customParams.put("ruleid", getModel().getValue("ruleid1", rowIndex));
        }
        
        return customParams;
    }
    
    private void showForm(Map<String, Object> customParams, String formId) {
        // Opens the dialog modally in add-new status with the prepared params.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }
    
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Runs the same calculation, wrapped in calcForTXHandle, that afterCreateNewData runs when
        // recalculation is allowed.
        calcForTXHandle(() -> calc(customParams));
    }
    
    @Override
    public void deleteData(EngineModel model) {
        // Removes both summary entities' rows for the engine model's organisation and period,
        // through the base-class overload and not the local three-argument one.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        
        // 1.清理中间处理结果 - 报表数据-纳税调整表头
        clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_NSTZ_ENTRY_NAME, null);
        
        // 2.清理中间处理结果 - 报表数据-免征额
        clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_MLE_ENTRY_NAME, null);
    }
    
    /**
     * 清除本期数据
     */
    protected void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        //公共过滤条件
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        // Deletes both summary entities' rows for the organisation and exact period. calc depends
        // on this, because it saves newly created rows each time and would otherwise add to the
        // old ones.
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        
        //清除纳税调整表头数据
        DeleteServiceHelper.delete(SUMMARY_NSTZ_ENTRY_NAME, new QFilter[] { orgFilter, dateFilter});
        
        //清除免征额数据
        DeleteServiceHelper.delete(SUMMARY_MLE_ENTRY_NAME, new QFilter[] { orgFilter, dateFilter});
    }
    
    @Override
    public String getEntryName() {
        // Comma-separated keys of the three grids.
        return "nstzentity,mleentity,mleentity1";
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Linkable cells per grid. Any entry name other than nstzentity or mleentity gets the
        // suffixed set of mleentity1.
        return "nstzentity".equals(entryName) 
             ? Sets.newHashSet("amount") 
             : "mleentity".equals(entryName) ? Sets.newHashSet("srje", "mll","yjmle") 
             : Sets.newHashSet("srje1", "mll1","yjmle1");
    }
    
    @Override
    public Map<String, Object> createParams(DynamicObject row, String column){
        // seq is 1-based while model row indexes start at 0, so seq 3 reads row 2.
        Map<String, Object> customParams = getStringObjectMap(column, row.getInt("seq") - 1);
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("columnType", column);
        return customParams;
    }
    
    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Returns the computed exemption rows without saving them.
        return getCalSumResult(customParams);
    }
}
