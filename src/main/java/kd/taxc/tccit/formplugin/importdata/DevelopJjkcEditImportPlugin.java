/*
 * Validates and reshapes imported research-expense deduction bills. beforeSave runs a chain of
 * checks on each bill: org, year, declare type, deduction codes, existing records and the detail
 * entries. On a failure it logs against the bill's start index and drops the bill through the
 * iterator. recombine pads every entry to its full set of numbered rows and computes total and
 * derived rows. The detail totals come first, then the summary entry, then the calculation entry
 * that reads the summary's row 8. It then copies each row amount into a flat header field. Both
 * methods run the inherited hasMaxValue check and drop any bill it flags.
 */
package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.taxbook.DevelopJjkcService;
import kd.taxc.tccit.common.enums.DevJjkcAmtMapEnum;
import kd.taxc.tccit.common.enums.DevJjkcEntryTypeEnum;

/**
 * 研发费用加计扣除新增_批量数据引入插件
 */
public class DevelopJjkcEditImportPlugin extends AbstractBatchImportPlugin {
	
	private static final Log LOGGER = LogFactory.getLog(DevelopJjkcEditImportPlugin.class);
	/** 预缴 */
    public static final String BY_SEASONAL = "1";
    /** 按纳税年度 */
    public static final String BY_YEAR = "2";
    
    public static final String DEDUCTION_TYPE_1 = "1";
    public static final String DEDUCTION_TYPE_2 = "2";
    public static final String DEDUCTION_TYPE_3 = "3";
    
    /**
     * Links item types 1 to 7 of the summary entry to the detail entry whose total row fills that
     * summary row. recombine looks it up for every summary row except row 8, which holds the
     * running total instead.
     */
    private static final Map<String ,DevJjkcEntryTypeEnum> SUM_MAPPING=new HashMap(){
        {
            put("1", DevJjkcEntryTypeEnum.RGRYFY_ENTITY);
            put("2",DevJjkcEntryTypeEnum.ZJTRFY_ENTITY);
            put("3",DevJjkcEntryTypeEnum.ZJFY_ENTITY);
            put("4",DevJjkcEntryTypeEnum.WXZCTXFY_ENTITY);
            put("5",DevJjkcEntryTypeEnum.XCPSJFY_ENTITY);
            put("6",DevJjkcEntryTypeEnum.QTXGFY_ENTITY);
            put("7",DevJjkcEntryTypeEnum.XETZHFY_ENTITY);
        }
    };
	    protected boolean isForceBatch() {
	        return true;
	    }
	    /**
	     * The three field names form the default key as one comma-separated string; they are the
	     * org, year and declare type that beforeSave validates.
	     */
	    public String getDefaultKeyFields() {
	        return "org,year,declaretype";
	    }
	    
	    /**
	     * Each failed check logs against the bill's start index, removes the bill with it.remove()
	     * and continues, so a removed bill never reaches later checks. Any exception thrown inside
	     * the chain, such as the missing org number, is caught at the bottom and handled the same
	     * way. The import type and discount tree are read once before the loop and shared by every
	     * bill.
	     */
	    @Override
	    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
	        super.beforeSave(billdatas, logger);
	        Map<String, Object> currentOption = getCurrentOption();
	        String importtype = (String)currentOption.get("importtype");
	        Iterator<ImportBillData> it = billdatas.iterator();
	        // Loaded once for the whole batch; getDiscountId then filters it in memory for each
	        // bill's year and code.
	        DynamicObjectCollection yhxmTree = querytpoDiscountTree();
	        while(it.hasNext()){
	            ImportBillData billdata = it.next();
	            int index = billdata.getStartIndex();
	            Map<String, String> allProperties = getAllProperties(billdata);
	            // Value-to-label maps for each entry's item-type combo, used only to print
	            // readable item names in checkEntity's duplicate and required-row messages.
	            Map<String, String> rgryfyitemComboItemMap = getComboItemMap(billdata, "rgryfyitemtype");
	            Map<String, String> zjtrfyitemComboItemMap = getComboItemMap(billdata, "zjtrfyitemtype");
	            Map<String, String> zjfyitemComboItemMap = getComboItemMap(billdata, "zjfyitemtype");
	            Map<String, String> wxzctxfyitemComboItemMap = getComboItemMap(billdata, "wxzctxfyitemtype");
	            Map<String, String> xcpsjfyitemComboItemMap = getComboItemMap(billdata, "xcpsjfyitemtype");
	            Map<String, String> qtxgfyitemComboItemMap = getComboItemMap(billdata, "qtxgfyitemtype");
	            Map<String, String> xetzhfyitemComboItemMap = getComboItemMap(billdata, "xetzhfyitemtype");
	            Map<String, String> wtyfxmmxitemComboItemMap = getComboItemMap(billdata, "wtyfxmmxitemtype");
	            Map<String, String> yffyjjkcjejsitemComboItemMap = getComboItemMap(billdata, "yffyjjkcjejsitemtype");
	            try {
	                JSONObject data = billdata.getData();
	                // A missing org object throws here, and the catch block turns that into a
	                // logged failure for this bill.
	                String orgNumebr = Optional.ofNullable((JSONObject) data.get("org"))
	                        .map((s) -> ((JSONObject) s).getString("number"))
	                        .orElseThrow(() -> new KDBizException("org number can not empty!"));
	                // The inherited checkOrg tests the org number against this form entity and the
	                // given id; a failing result's message becomes the bill's log entry.
	                DataResultVo dataResultVo = checkOrg(orgNumebr, "tccit_develop_jjkc", "47156aff000000ac");
	                if (!dataResultVo.getSuccess()) {
	                    logger.log(index, dataResultVo.getMessage()).fail();
	                    it.remove();
	                    continue;
	                }

	                // The parsed year is checked together with the raw text of the year cell; an
	                // invalid year stops the bill before any of the year-based lookups below.
	                DataResultVo yearResult = validDate(data.getString("year"), allProperties.get("year"), index);
                    if (!yearResult.getSuccess()) {
                        logger.log(index, yearResult.getMessage()).fail();
                        it.remove();
                        continue;
                    }
	                
	                String declaretype = data.getString("declaretype");
	                // Only declare types 1 and 2 are accepted; the later branches treat 1 as
	                // prepayment and 2 as annual settlement, as their messages state.
	                if (!Lists.newArrayList("1", "2").contains(declaretype)) {
	                    logger.log(index, ResManager.loadKDString("申报类型异常，请重新检查。", "DevelopJjkcEditImportPlugin_0", "taxc-tccit")).fail();
	                    it.remove();
	                    continue;
	                }
	                String deductiontype = data.getString("deductiontype");

	                // Annual settlement needs a deduction type of 1, 2 or 3; prepayment bills skip
	                // this check and their deduction type is cleared near the end.
	                if("2".equals(declaretype) && (!Lists.newArrayList("1", "2","3").contains(deductiontype))) {
	                    logger.log(index, ResManager.loadKDString("当前申报类型为汇算清缴，“研发费用加计扣除类型（汇算清缴）”输入不符合规范，请修改。", "DevelopJjkcEditImportPlugin_1", "taxc-tccit")).fail();
	                    it.remove();
	                    continue;
	                }
	                
	                // A missing method object yields null, which fails the membership test below,
	                // but only when the declare type is 2.
	                String jjkcbljjsff = Optional.ofNullable((JSONObject) data.get("jjkcbljjsff"))
	                        .map((s) -> ((JSONObject) s).getString("number")).orElseGet(() -> {
	                            return null;
	                        });
	                Date year = DateUtils.getFirstDateOfYear(data.getDate("year"));
	                // The allowed method codes depend on the year, so the same code can pass for
	                // one year and fail for another.
	                List <String> jjkcbljjsffTypes  =  DevelopJjkcService.queryjjkcMethod(year);
	                if("2".equals(declaretype)  && !jjkcbljjsffTypes.contains(jjkcbljjsff)) {
	                    logger.log(index, ResManager.loadKDString("当前申报类型为汇算清缴，“加计扣除比例及计算方法.编码”输入不符合规范，请修改。", "DevelopJjkcEditImportPlugin_2", "taxc-tccit")).fail();
	                    it.remove();
	                    continue;
	                 }
	                
	                String yjdeductiontype = Optional.ofNullable((JSONObject) data.get("yjdeductiontype"))
	                        .map((s) -> ((JSONObject) s).getString("number")).orElseGet(() -> {
	                            return null;
	                        });
	                // For prepayment the code must be one of these fixed codes; a null code from a
	                // missing object also fails.
	                if("1".equals(declaretype) && (!Lists.newArrayList("JJKC011", "JJKC012", "JJKC013","JJKC021", "JJKC022","JJKC023","JJKC015","JJKC025").contains(yjdeductiontype))){
	                    logger.log(index, ResManager.loadKDString("当前申报类型为预缴，“研发费用加计扣除类型（预缴）”输入不符合规范，请修改。", "DevelopJjkcEditImportPlugin_3", "taxc-tccit")).fail();
	                    it.remove();
	                    continue;
	                }
	                if ("1".equals(declaretype)) {
                        // The code must also exist in the discount tree for a period covering
                        // January 1 of the bill's year. The found id is then written into the
                        // imported object, so the reference points at that node.
                        Long discountId = getDiscountId(yhxmTree,DateUtils.getFirstDateOfYear(year),yjdeductiontype);
                        if (discountId == null) {
                            logger.log(index, ResManager
                                .loadKDString("对应申报年度的预缴扣除类型不存在，请检查。", "DevelopJjkcEditImportPlugin_4",
                                    "taxc-tccit"))
                                .fail();
                            it.remove();
                            continue;
                        }
                        JSONObject yjdeductiontypeObj = (JSONObject)data.get("yjdeductiontype");
                        yjdeductiontypeObj.put("id",discountId);
                    }
	                String ismanufacturerate = data.getString("ismanufacturerate");
	                // Prepayment requires an explicit 0 or 1; settlement bills skip this check and
	                // the value is cleared later.
	                if("1".equals(declaretype) && (!Lists.newArrayList("0", "1").contains(ismanufacturerate))){
	                    logger.log(index, ResManager.loadKDString("当申报类型为预缴时，“适用100%加计扣除”请选择：是或否。", "DevelopJjkcEditImportPlugin_5", "taxc-tccit")).fail();
	                    it.remove();
	                    continue;
	                 }
	                // 覆写校验
	                boolean isUpdate = Lists.newArrayList("override", "overridenew").contains(importtype);
	                // Looks for a stored record with the same org, year, declare type and
	                // deduction type.
	                boolean exists = DevelopJjkcService.isExists(orgNumebr, year, declaretype, deductiontype);
	                // Only a non-override import is rejected when such a record exists. The
	                // message is chosen by whether the deduction type is 1 or 2, or anything else.
	                if (!isUpdate && exists) {
	                    if ("1".equals(deductiontype) || "2".equals(deductiontype)) {
	                        logger.log(index, ResManager.loadKDString("已存在“开发新技术、新产品、新工艺发生的研究开发费用加计扣除”或“科技型中小企业开发新技术、新产品、新工艺发生的研究开发费用加计扣除”的数据，当前研发费用加计扣除类型无法引入。", "DevelopJjkcEditImportPlugin_6", "taxc-tccit")).fail();
	                    }else {
	                        logger.log(index, ResManager.loadKDString("已存在“企业为获得创新性、创意性、突破性的产品进行创意设计活动而发生的相关费用加计扣除”，当前研发费用加计扣除类型无法保存。", "DevelopJjkcEditImportPlugin_7", "taxc-tccit")).fail();
	                    }
	                    it.remove();
	                    continue;
	                }
	                // 校验研发费用明细
                    if (checkEntity(DevJjkcEntryTypeEnum.RGRYFY_ENTITY.getEntryName(), DevJjkcEntryTypeEnum.RGRYFY_ENTITY.getItemTypeField(), Lists.newArrayList("1","2","3"),DevJjkcEntryTypeEnum.RGRYFY_ENTITY.getAmountField(),logger, it, index, rgryfyitemComboItemMap, data) ||
                        
                        checkEntity(DevJjkcEntryTypeEnum.ZJTRFY_ENTITY.getEntryName(),DevJjkcEntryTypeEnum.ZJTRFY_ENTITY.getItemTypeField(),Lists.newArrayList("1","2","3","4","5","6","7","8"),DevJjkcEntryTypeEnum.ZJTRFY_ENTITY.getAmountField(),logger, it, index, zjtrfyitemComboItemMap, data) ||
                        
                        checkEntity(DevJjkcEntryTypeEnum.ZJFY_ENTITY.getEntryName(),DevJjkcEntryTypeEnum.ZJFY_ENTITY.getItemTypeField(),Lists.newArrayList("1","2"),DevJjkcEntryTypeEnum.ZJFY_ENTITY.getAmountField(),logger, it, index, zjfyitemComboItemMap, data) ||
                        
                        checkEntity(DevJjkcEntryTypeEnum.WXZCTXFY_ENTITY.getEntryName(),DevJjkcEntryTypeEnum.WXZCTXFY_ENTITY.getItemTypeField(),Lists.newArrayList("1","2","3"),DevJjkcEntryTypeEnum.WXZCTXFY_ENTITY.getAmountField(),logger, it, index, wxzctxfyitemComboItemMap, data) ||
                        
                        checkEntity(DevJjkcEntryTypeEnum.XCPSJFY_ENTITY.getEntryName(),DevJjkcEntryTypeEnum.XCPSJFY_ENTITY.getItemTypeField(),Lists.newArrayList("1","2","3","4"),DevJjkcEntryTypeEnum.XCPSJFY_ENTITY.getAmountField(),logger, it, index, xcpsjfyitemComboItemMap, data) ||
                        
                        checkEntity(DevJjkcEntryTypeEnum.QTXGFY_ENTITY.getEntryName(),DevJjkcEntryTypeEnum.QTXGFY_ENTITY.getItemTypeField(),Lists.newArrayList("1","2","3","4","5"),DevJjkcEntryTypeEnum.QTXGFY_ENTITY.getAmountField(),logger, it, index, qtxgfyitemComboItemMap, data) ||
                        
                        checkEntity(DevJjkcEntryTypeEnum.XETZHFY_ENTITY.getEntryName(),DevJjkcEntryTypeEnum.XETZHFY_ENTITY.getItemTypeField(),Lists.newArrayList("1"),DevJjkcEntryTypeEnum.XETZHFY_ENTITY.getAmountField(),logger, it, index, xetzhfyitemComboItemMap, data) ||
                        
                        checkEntity(DevJjkcEntryTypeEnum.WTYFXMMX_ENTITY.getEntryName(),DevJjkcEntryTypeEnum.WTYFXMMX_ENTITY.getItemTypeField(),Lists.newArrayList("1","2","3","4"),DevJjkcEntryTypeEnum.WTYFXMMX_ENTITY.getAmountField(),logger, it, index, wtyfxmmxitemComboItemMap, data)){
	                    // The checks are chained with ||, so evaluation stops at the first entry
	                    // that fails. By then checkEntity has already removed the bill, and a
	                    // second it.remove() on the same element would throw
	                    // IllegalStateException.
	                    continue;
	                }
                    if(year.before(DateUtils.stringToDate("2023-01-01"))){ // 2023年之前第12、13、16、17行也是必录项
                        // checkEntity skips the non-negative amount test for this entry, so only
                        // duplicate rows and the required rows are enforced here.
                        if(checkEntity(DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getEntryName(),DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getItemTypeField(),Lists.newArrayList("2","3","4","5","7","9","10","12","13","16","17"),DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getAmountField(),logger, it, index, yffyjjkcjejsitemComboItemMap, data)){
                            continue;
                        }
                    }else {
                        if(checkEntity(DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getEntryName(),DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getItemTypeField(),Lists.newArrayList("2","3","4","5","7","9","10"),DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getAmountField(),logger, it, index, yffyjjkcjejsitemComboItemMap, data)){
                            continue;
                        }
                        // 2023年起去掉第12、13、16、17行的数据
                        JSONArray entitys =data.getJSONArray(DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getEntryName());
                        // Rows 12, 13, 16 and 17 in a later-year file pass the check above and are
                        // only then dropped before saving.
                        ArrayList<String> excludes = Lists.newArrayList("12", "13", "16", "17");
                        entitys.removeIf(s->excludes.contains(((JSONObject) s).getString(DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getItemTypeField())));
                    }
                    
	                // 委托研发明细：第3行金额不得大于第2行金额
	                JSONArray wtyfxmmxentity = data.getJSONArray("wtyfxmmxentity");
	                if (wtyfxmmxentity != null) {
	                    // Only the first row of type 3 and the first of type 2 are compared, and a
	                    // missing row counts as zero. For example, row 3 = 500 against row 2 = 400
	                    // fails, while 400 against 400 passes.
	                    BigDecimal row3 = wtyfxmmxentity.stream()
	                            .filter(s -> ((JSONObject) s).getString("wtyfxmmxitemtype").equals("3"))
	                            .map(s -> ((JSONObject) s).getBigDecimal("wtyfxmmxamount")).findFirst()
	                            .orElseGet(() -> BigDecimal.ZERO);
	                    BigDecimal row2 = wtyfxmmxentity.stream()
	                            .filter(s -> ((JSONObject) s).getString("wtyfxmmxitemtype").equals("2"))
	                            .map(s -> ((JSONObject) s).getBigDecimal("wtyfxmmxamount")).findFirst()
	                            .orElseGet(() -> BigDecimal.ZERO);
	                    if (row3.compareTo(row2) > 0) {
	                        // This failure is logged two rows below the bill's start index rather
	                        // than at the index itself.
	                        logger.log((index + 2), ResManager.loadKDString("须满足条件：该金额≤委托境外机构进行研发活动发生的费用。",
	                                "DevelopJjkcEditImportPlugin_8", "taxc-tccit")).fail();
	                        it.remove();
	                        continue;
	                    }
	                }
	                // Fields that belong to the other declare type are cleared. A prepayment bill
	                // saves no deduction type or method, and a settlement bill saves no prepayment
	                // code or 100% flag.
	                if("1".equals(declaretype)) {
	                    data.put("deductiontype",null);
	                    data.put("jjkcbljjsff",null);
	                }
	                if("2".equals(declaretype)) {
	                    data.put("yjdeductiontype",null);
	                    data.put("ismanufacturerate",null);
	                }
	                // The inherited hasMaxValue runs in mode "1" here; when it reports true the
	                // bill is removed, and this method logs nothing itself for that case.
	                boolean hasMaxValue = hasMaxValue(billdata,logger,"1");
	                if(hasMaxValue) {
	                	it.remove();
	                }
	              
	            }
	            catch (Exception e) {
	                // Any runtime error, including a ClassCastException from a cell that is not a
	                // JSON object, becomes this bill's failure message.
	                logger.log(index, e.getMessage()).fail();
	                it.remove();
	            }
	        }
	    }
	    
	    
	    /**
	     * 校验
	     *
	     * @param entryentity    单据体属性key
	     * @param itemType       收入项目类型属性key
	     * @param mustInputs     必填项
	     * @param amountField    金额字段属性key
	     * @param logger         日志
	     * @param it             迭代器
	     * @param rgryfyitemComboItemMap 收入项目类型映射
	     * @param data           JSONObject数据
	     */
	    private boolean checkEntity(String entryentity, String itemType, List <String> mustInputs, String amountField, ImportLogger logger, Iterator <ImportBillData> it, int index, Map <String, String> rgryfyitemComboItemMap, JSONObject data) {
	        // Returns true exactly when it has removed the bill, which tells the caller to stop. A
	        // null entry passes untouched. Duplicate item types are reported first, then missing
	        // required types, then bad amounts.
	        JSONArray entitys = data.getJSONArray(entryentity);
	        if (entitys != null) {
	            // Rows are grouped by item type, and any group with more than one row counts as a
	            // duplicate. For example, two rows of type 2 print the combo label of 2 in the
	            // message.
	            Map <String, List <Object>> itemtypeMap = entitys.stream().collect(Collectors.groupingBy(s -> ((JSONObject) s).getString(itemType)));
	            Set <String> itemtypekeys = itemtypeMap.entrySet().stream().filter(s -> s.getValue().size() > 1).map(s -> s.getKey()).collect(Collectors.toSet());
	            if (itemtypekeys != null && itemtypekeys.size() > 0) {
	                String msg = itemtypekeys.stream().map(s -> rgryfyitemComboItemMap.get(s)).collect(Collectors.joining(","));
	                logger.log(index, String.format(ResManager.loadKDString("项目“%s”重复，请检查。", "DevelopJjkcEditImportPlugin_9", "taxc-tccit"), msg)).fail();
	                it.remove();
	                return true;
	            }
	            // Every required type must appear at least once; when any is missing, the message
	            // lists every required label, not only the missing ones.
	            if (!itemtypeMap.keySet().containsAll(mustInputs)) {
	                String msg = mustInputs.stream().map(s -> rgryfyitemComboItemMap.get(s)).collect(Collectors.joining(","));
	                logger.log(index, String.format(ResManager.loadKDString("收入项目类型：“%s”为必录项，请检查。", "DevelopJjkcEditImportPlugin_10", "taxc-tccit"), msg)).fail();
	                it.remove();
	                return true;
	            }
	            // The log index starts at the bill's start index and rises by one per entry row,
	            // so with start index 10 a bad third row is reported at 12. Every bad row is
	            // logged, and then the bill is removed once.
	            int tempindex = index;
	            boolean flag = false;
	            for (Object o : entitys) {
	                JSONObject o1 = (JSONObject) o;
	                // The calculation entry is exempt. Other entries need an amount that passes
	                // the inherited isNumeric and is not below zero.
	                if (!"yffyjjkcjejsentity".equals(entryentity) && (!isNumeric(o1.getString(amountField)) || o1.getBigDecimal(amountField).compareTo(BigDecimal.ZERO) < 0)) {
	                    logger.log(tempindex, ResManager.loadKDString("须满足条件：金额列输入数值≥0。", "DevelopJjkcEditImportPlugin_11", "taxc-tccit")).fail();
	                    flag = true;
	                }
	                tempindex++;
	            }
	            if (flag) {
	                it.remove();
	            }
	            return flag;
	        }
	        return false;
	    }
	    
	    
	    /**
	     * Sets the year to January 1, fills every entry to its full row count, computes totals,
	     * and rejects a bill whose calculation row 1 is below rows 2 plus 3. It then runs
	     * hasMaxValue in mode "2" and copies every row amount to its own header field. The bills
	     * label lets that rejection skip straight to the next bill.
	     */
	    @Override
	    public void recombine(List<ImportBillData> rowdatas, ImportLogger logger) {
	        Iterator<ImportBillData> it = rowdatas.iterator();
	        bills: while(it.hasNext()){
	            ImportBillData rowdata = it.next();
	            int index = rowdata.getStartIndex();
	            JSONObject data = rowdata.getData();
	            // 1.设置纳税年度为当年1月1日
                Date year = DateUtils.getFirstDateOfYear(data.getDate("year"));
                data.put("year", year);
	            // 3、补全行项目缺少的数据
	            DevJjkcEntryTypeEnum[] values = DevJjkcEntryTypeEnum.values();
	            for (DevJjkcEntryTypeEnum value : values) {
                    JSONArray entity = data.getJSONArray(value.getEntryName());
                    Function <String,JSONObject> rowFunction = t -> createRow(value.getItemTypeField(),
                            value.getAmountField(), value.getTypeField(), t, BigDecimal.ZERO,
                            value.getEntryTypeValue());
                    data.put(value.getEntryName(),
                            completesItems(entity, value.getItemTypeField(), value.getRowCount(), rowFunction));
                }
                // 4、求和
                ArrayList <DevJjkcEntryTypeEnum> needSums = Lists.newArrayList(DevJjkcEntryTypeEnum.RGRYFY_ENTITY,
                        DevJjkcEntryTypeEnum.ZJTRFY_ENTITY,
                        DevJjkcEntryTypeEnum.ZJFY_ENTITY, DevJjkcEntryTypeEnum.WXZCTXFY_ENTITY,
                        DevJjkcEntryTypeEnum.XCPSJFY_ENTITY, DevJjkcEntryTypeEnum.QTXGFY_ENTITY,
                        DevJjkcEntryTypeEnum.WTYFXMMX_ENTITY,DevJjkcEntryTypeEnum.ZZYFHZ_ENTITY,DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY);
                // The order of the list matters. Detail totals are written before the summary
                // entry reads them, and the summary's row-8 total kept in entrySum8 is ready
                // before the calculation entry copies it into row 1. XETZHFY_ENTITY is not in the
                // list, so its total row is read as imported or as the padded zero.
                BigDecimal entrySum8 = BigDecimal.ZERO;
                BigDecimal row1 = BigDecimal.ZERO;
                for (DevJjkcEntryTypeEnum need : needSums) {
                    String entryName = need.getEntryName();
                    JSONArray jsonArray = data.getJSONArray(entryName);
                    if (need == DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY) {
                        BigDecimal row2 = BigDecimal.ZERO;
                        BigDecimal row3 = BigDecimal.ZERO;
                        BigDecimal row6 = BigDecimal.ZERO;
                        BigDecimal row7 = BigDecimal.ZERO;
                        BigDecimal row8 = BigDecimal.ZERO;
                        BigDecimal row9 = BigDecimal.ZERO;
                        BigDecimal row10 = BigDecimal.ZERO;
                        BigDecimal row11 = BigDecimal.ZERO;
                        //获取15行适用的比例
                        BigDecimal rate = BigDecimal.ZERO;
                        // Rows arrive sorted by numeric item type from completesItems, so each
                        // derived row sees its inputs already set: row 6 before 8, 8 before 11, 14
                        // before 15 and 11 before 18. Rows 2, 3, 7, 9 and 10 are read as imported.
                        for (Object o : jsonArray) {
                            JSONObject o1 = (JSONObject)o;
                            if ("1".equals(o1.getString(need.getItemTypeField()))) {
                                // a.设置第1行为自主研发汇总第8行的合计
                                row1 = entrySum8;
                                o1.put(need.getAmountField(), row1);
                            }
                            if ("2".equals(o1.getString(need.getItemTypeField()))) {
                                row2 = o1.getBigDecimal(need.getAmountField());
                            }
                            if ("3".equals(o1.getString(need.getItemTypeField()))) {
                                row3 = o1.getBigDecimal(need.getAmountField());
                            }
                            if ("6".equals(o1.getString(need.getItemTypeField()))) {
                                // d.第6行为需求和各行的合计
                                row6 =  jsonArray.stream()
                                        .filter(s -> need.getSumRows()
                                                .contains(((JSONObject) s).getString(need.getItemTypeField())))
                                        .map(s -> ((JSONObject) s).getBigDecimal(need.getAmountField()))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                                o1.put(need.getAmountField(), row6);
                            }
                            if ("7".equals(o1.getString(need.getItemTypeField()))) {
                                row7 = o1.getBigDecimal(need.getAmountField());
                            }
                            if ("8".equals(o1.getString(need.getItemTypeField()))) {
                                // e.第8行为:6 - 7
                                row8 = row6.subtract(row7);
                                o1.put(need.getAmountField(), row8);
                            }
                            if ("9".equals(o1.getString(need.getItemTypeField()))) {
                                row9 = o1.getBigDecimal(need.getAmountField());
                            }
                            if ("10".equals(o1.getString(need.getItemTypeField()))) {
                                row10 = o1.getBigDecimal(need.getAmountField());
                            }
                            if ("11".equals(o1.getString(need.getItemTypeField()))) {
                                // f.设置第11行为：8-9-10
                                row11 = row8.subtract(row9).subtract(row10);
                                o1.put(need.getAmountField(), row11);
                            }
                            if ("14".equals(o1.getString(need.getItemTypeField()))) {
                                //  设置第14行为相关条款的取值
                                List <String> list = AssistService.queryAssistParams("YFFY-JJKC", null, DateUtils.format(year), DateUtils.format(year));
                                rate = (list != null && list.size() > 0) ? new BigDecimal(list.get(0)) : BigDecimal.ZERO;
                                o1.put(need.getAmountField(), rate);
                            }
                            if ("15".equals(o1.getString(need.getItemTypeField()))) {
                                // g.设置第15行为第11行 * 第14行 / 100
                                o1.put(need.getAmountField(),row11.multiply(rate).divide(new BigDecimal("100"),2, RoundingMode.HALF_UP));
                            }
                            if ("18".equals(o1.getString(need.getItemTypeField()))) {
                            	// 第18行：第11行为负数时取其绝对值，否则为0
                            	o1.put(need.getAmountField(),row11.compareTo(BigDecimal.ZERO)<0?row11.abs():BigDecimal.ZERO);
                            }
                        }
                        // 校验
                        if(row1.compareTo(row2.add(row3))<0) {
                            // Fails when row 1 is below rows 2 plus 3. For example, row 1 = 100
                            // with rows 2 and 3 of 60 and 50 fails, while row 1 = 110 passes.
                            logger.log(index, ResManager.loadKDString("“本年费用化金额”+“本年资本化金额”应等于年度研发费用小计（人员人工费用+直接投入费用+折旧费用+无形资产摊销费用+新产品设计费用等+经限额调整后的其他相关费用+委托境内机构或个人进行研发活动所发生的费用*80%+允许加计扣除的委托境外机构进行研发活动发生的费用）。", "DevelopJjkcEditImportPlugin_12", "taxc-tccit")).fail();
                            it.remove();
                            continue bills;
                        }
                    }else if(need == DevJjkcEntryTypeEnum.ZZYFHZ_ENTITY){
                        // 7、自主研发汇总
                        // a、1~7行取对应费用明细的合计行
                        // b、8行是1~7行合计
                        for (Object o1 : jsonArray) {
                            JSONObject o = (JSONObject)o1;
                            String itemTypeValue = o.getString(need.getItemTypeField());
                            if(!"8".equals(itemTypeValue)){
                                // Summary rows 1 to 7 take the amount of their detail entry's
                                // total row through SUM_MAPPING and add it to entrySum8. Row 8
                                // gets the running sum, so it must come after rows 1 to 7, which
                                // the sort in completesItems ensures.
                                DevJjkcEntryTypeEnum devJjkcEntryTypeEnum = SUM_MAPPING.get(itemTypeValue);
                                BigDecimal toSumRowValue =
                                        getEntrySum(devJjkcEntryTypeEnum.getToSumRow(),
                                        data.getJSONArray(devJjkcEntryTypeEnum.getEntryName()),
                                        devJjkcEntryTypeEnum.getItemTypeField(),
                                        devJjkcEntryTypeEnum.getAmountField()
                                );
                                o.put(need.getAmountField(),toSumRowValue);
                                entrySum8 = entrySum8.add(toSumRowValue);
                            }else{ //  8行求和，而其他行直接取值
                                o.put(need.getAmountField(),entrySum8);
                            }
                        }
                    }else{
                        // For detail entries, the rows named by getSumRows are added, and the
                        // result replaces the amount of the row whose item type equals
                        // getToSumRow.
                        Predicate <JSONObject> predicate = s -> need.getSumRows()
                                .contains(s.getString(need.getItemTypeField()));
                        BigDecimal sum = jsonArray.stream().
                                filter(s -> predicate.test((JSONObject)s))
                                .map(s -> ((JSONObject) s).getBigDecimal(need.getAmountField()))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        for (Object o : jsonArray) {
                            JSONObject o1 = (JSONObject ) o;
                            if(o1.getString(need.getItemTypeField()).equals(need.getToSumRow())){
                                o1.put(need.getAmountField(),sum);
                            }
                        }
                    }
            }
	            
	            // Mode "2" runs here, after all derived amounts exist. A flagged bill is removed,
	            // and its amounts are not copied to header fields.
	            boolean hasMaxValue = hasMaxValue(rowdata,logger,"2");
	            if (hasMaxValue) {
	            	it.remove();
	            }
	            else {
	                for (DevJjkcEntryTypeEnum value : values) {
	                    JSONArray jsonArray = data.getJSONArray(value.getEntryName());
	                    for (Object o : jsonArray) {
	                        JSONObject o1 = (JSONObject) o;
	                        BigDecimal amount = o1.getBigDecimal(value.getAmountField());
	                        Integer rowNum = o1.getInteger("rowNum");
	                        // rowNum equals the numeric item type set by completesItems, so row 3
	                        // of an entry maps through index 2 to its header save key, and that
	                        // row's amount is written into data under it.
	                        DevJjkcAmtMapEnum devJjkcAmtMapEnum =DevJjkcAmtMapEnum.byAmt(value.getAmountField(),rowNum-1);
	                        data.put(devJjkcAmtMapEnum.getSaveKey(),amount);
	                    }
	                }
	            }
	        }
	    }

	    /**
	     * Despite the name, returns the amount of the first row whose item type equals the given
	     * type, or zero when none matches. recombine uses it to read a detail entry's total row.
	     */
	    private BigDecimal getEntrySum(String type, JSONArray jsonArray, String itemTypeField, String amountField) {
        return jsonArray.stream().filter(s -> ((JSONObject) s).getString(itemTypeField).equals(type))
            .map(s -> ((JSONObject) s).getBigDecimal(amountField)).findFirst()
            .orElseGet(() -> BigDecimal.ZERO);
        
      }



	    /**
	     * Builds a padding row holding the item type, amount and entry type value under the
	     * entry's own field names; recombine passes zero as the amount.
	     */
	    public JSONObject createRow(String itemTypeField, String amountField, String typeField, String itemType,
                                    BigDecimal amount,String type){
            JSONObject row = new JSONObject();
            row.put(itemTypeField, itemType);
            row.put(amountField, amount);
            row.put(typeField,type);
            return row;
        }
        /**
         * 获取所有项目类型的行, 如果数据集中缺失某种项目类型则补偿
         */
        public JSONArray completesItems(JSONArray entryentity,String type,int rows, Function <String, JSONObject> rowFunction) {
            // Pads an entry to item types 1 through rows. A null entry gets a fresh row for each
            // type; otherwise only missing types are added, and existing duplicates stay. Example:
            // rows = 3 with types "1" and "3" adds "2".
            JSONArray row = entryentity;
            if (row == null) {
                row = new JSONArray();
                List <String> allTypes =
                    IntStream.rangeClosed(1, rows).boxed().map(s -> String.valueOf(s))
                        .collect(Collectors.toList());
                for (String t : allTypes) {
                    row.add(rowFunction.apply(t));
                }

            } else {
                List <String> types = row.stream().map(s -> ((JSONObject) s).getString(type))
                    .collect(Collectors.toList());
                List <String> allTypes =
                    IntStream.rangeClosed(1, rows).boxed().map(s -> String.valueOf(s))
                        .collect(Collectors.toList());
                    allTypes.removeAll(types);
                if (allTypes != null && allTypes.size() > 0) {
                    for (String t : allTypes) {
                        row.add(rowFunction.apply(t));
                    }
                }
            }
            // Sorting by the item type as an integer keeps 10 after 9, which string order would
            // not, so item types must be numeric. rowNum then copies the item type, and recombine
            // uses it to pick each header field.
            row = (JSONArray) row.stream()
                .sorted(Comparator.comparing(s -> ((JSONObject) s).getInteger(type)))
                .collect(Collectors.toCollection(JSONArray::new));
            row.stream().forEach(s -> ((JSONObject) s).put("rowNum", ((JSONObject) s).getInteger(type)));
            return row;
        }
        /**
         * Fetches only discount-tree nodes of type yhxm under the qysdsyj template whose long
         * number starts with the given prefix, with just the columns getDiscountId needs.
         */
        private DynamicObjectCollection querytpoDiscountTree() {
            QFilter q1 = new QFilter("type", "=", "yhxm");
            QFilter q2 = new QFilter("longnumber", "like", "YJ-JJKC2021%");//此处只取预缴加计扣除相关优惠
            QFilter q3 = new QFilter("template", "=", "qysdsyj");
            return QueryServiceHelper.query("tpo_discount_tree",
                "id,number,start,end",
                new QFilter[] {q1,q2,q3});
        }
        
        /**
         * Picks the first node whose number matches and whose start is on or before the given
         * date, with no end or an end on or after it. Null means no node covers that date, and
         * beforeSave then rejects the bill.
         */
        private Long getDiscountId(DynamicObjectCollection yhxmTree,Date year,String number) {
            List <DynamicObject> collect = (List <DynamicObject>)yhxmTree.stream().filter(
                v -> v.getString("number").equals(number) && v.getDate("start").compareTo(year) <= 0 && (
                    v.getDate("end") == null || v.getDate("end").compareTo(year) >= 0)).collect(
                Collectors.toList());
            if (CollectionUtils.isEmpty(collect)) {
                return null;
            }
            return collect.get(0).getLong("id");
        }
}
