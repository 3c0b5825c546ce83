/*
 * Builds the branch-office tab of the seasonal calculation for one org and tax period, and holds
 * helpers for branch split records and split preconditions. buildBranchOfficeSummary computes rows
 * 1 to 5 in order through branchCalc. Each rounded amount is cached in dataMap, and rows 4 and 5
 * read rows 2 and 3 from that cache. The allocated tax and the row 5 amount are then written to
 * the annual draft bill. Finally, inside one transaction, the period's branch rows in
 * tccit_seasonal_calc_det are deleted and the newly built rows are saved.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.sbb.SbbQueryService;
import kd.taxc.tccit.common.utils.SeasonalNameTypeUtils;

/**
 * 分支机构页签-用于构建数据
 *
 */
public class BranchCalcPageService {
    private static final String ITEM_NO = "itemno";
    private static final String ITEM_TYPE = "itemtype";
    private static final String NAME = "name";
    private static final String SUM_AMOUNT = "sumamount";
    private static final String ORGID = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TYPE = "type";
    private static final String TYPE_BRANCH = "2";
    private static final String TCCIT_SEASONAL_CALC_DET = "tccit_seasonal_calc_det";
    private static final Log logger = LogFactory.getLog(BranchCalcPageService.class);
    /**
     * Keys are "row&column", for example "2&sumamount". Rows 2 and 5 also store their raw values
     * under "fpse" and "ybtsdse". The map is instance state, so every method call on the same
     * instance sees the same values.
     */
    private final Map<String, BigDecimal> dataMap = new HashMap<>();

    /**
     * 清空当期属性的数据
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     */
    public void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz){
        // Only rows whose type is "2" (branch) and whose start and end dates match exactly are
        // deleted, so other row types for the period are kept.
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        QFilter typeFilter = new QFilter(TYPE, QCP.equals, TYPE_BRANCH);
        DeleteServiceHelper.delete(TCCIT_SEASONAL_CALC_DET, new QFilter[]{orgFilter, dateFilter, typeFilter});
    }

    private String getName(Map<String, String> map, String itemType){
        return map.get(itemType);
    }

    /**
     * 同步至年度申报主表
     */
    public void updateYearDraftData(Long orgid, Date skssqq, Date skssqz, BigDecimal fpssde, BigDecimal ybtsdse){
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter skssqqFilter = new QFilter("startdate", QCP.equals, skssqq);
        QFilter skssqzFilter = new QFilter("enddate", QCP.equals, skssqz);
        QFilter templateFilter = new QFilter("templatetype", QCP.equals, "draft_qysdsnb");
        // Finds the annual draft bill built from template draft_qysdsnb for exactly this period.
        // If there is none, the method changes nothing.
        DynamicObject bill = QueryServiceHelper.queryOne("tccit_year_dg_bill", "id,billno",
                new QFilter[]{orgFilter,templateFilter,skssqqFilter,skssqzFilter});
        if(bill!=null){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bill.get("id"),"tccit_year_dg_bill");
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // The amounts go into the first entry row, or into a new row when the entry collection
            // is empty.
            DynamicObject sub = CollectionUtils.isEmpty(entryentity)?entryentity.addNew():entryentity.get(0);
            // A zero ybtsdse falls back to the allocated tax. For example, ybtsdse 0 and fpssde
            // 1200.00 give bnybtsdse 1200.00.
            BigDecimal bnybtsdse = ybtsdse.compareTo(BigDecimal.ZERO) == 0 ? fpssde : ybtsdse;
            sub.set("taxamount",BigDecimal.ZERO);
            sub.set("sumpaytaxamount",BigDecimal.ZERO);
            sub.set("bnybtsdse",bnybtsdse);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

   /**
    * Matches the stored row by itemtype equal to itemNo. When no row exists, nothing is saved and
    * the cache is left unchanged.
    */
   public void updateData(QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter, String itemNo, BigDecimal amount,String type){
        DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter(ITEM_TYPE, QCP.equals, itemNo),type);
        if(object!=null){
            object.set(SUM_AMOUNT, amount);
            SaveServiceHelper.update(object);
            putDataMap(itemNo, SUM_AMOUNT, amount);
        }
    }

    public BigDecimal putDataMap(String rowType, String columnType, BigDecimal amount){
        // Every cached row amount is kept at two decimals, so 12.345 becomes 12.35.
        amount = amount.setScale(2, RoundingMode.HALF_UP);
        dataMap.put(getKey(rowType, columnType), amount);
        return amount;
    }

    private String getKey(String rowType, String columnType){
        return rowType + "&" + columnType;
    }

    public DynamicObject getSeasonalCalcDet(QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter, QFilter typeFilter,String type){
        QFilter filter = new QFilter(TYPE, QCP.equals, type);
        // Loads only the listed fields. The type filter picks branch rows (type "2") or other row
        // types.
        DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingle(TCCIT_SEASONAL_CALC_DET, "id,itemno,itemtype,sumamount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, typeFilter, filter});
        return dynamicObjects;
    }

    private BigDecimal branchCalc(String rowType, String columnType, Long orgid, Date skssqq, Date skssqz){
        // Rows 1 and 2 read this declaration record. When it is null, both rows fall back to zero.
        DynamicObject dynamicObject = SbbQueryService.queryQysdsA109010Fz(skssqq, skssqz, String.valueOf(orgid));
        QFilter orgIdFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter skssqqFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
        QFilter skssqzFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);

        // Rows 1 and 2 come from the declaration, row 3 from the saved row, and rows 4 and 5 from
        // the cache. Rows 4 and 5 are therefore only right when rows 2 and 3 were computed earlier
        // in the same pass.
        if ("1".equals(rowType)) {
            // 1.分摊比例(%) = 申报表分配比例 * 100
            BigDecimal fpbl = dynamicObject!=null ? dynamicObject.getBigDecimal("fpbl").multiply(new BigDecimal(100)):BigDecimal.ZERO;
            return putDataMap(rowType, columnType, fpbl);

        } else if ("2".equals(rowType)) {
            // 2.分配税额 = 申报表分配税额
            BigDecimal fpssde = dynamicObject!=null ? dynamicObject.getBigDecimal("fpse") : BigDecimal.ZERO;
            // The unrounded value is kept for updateYearDraftData.
            dataMap.put("fpse", fpssde);
            return putDataMap(rowType, columnType, fpssde);

        } else if ("3".equals(rowType)) {
            // 3.取已保存的本期第3行金额
            DynamicObject object = getSeasonalCalcDet(orgIdFilter, skssqqFilter, skssqzFilter, new QFilter(ITEM_TYPE, QCP.equals, rowType),TYPE_BRANCH);
            // Row 3 is read from the previously saved row, as set through updateData. This read
            // happens before buildBranchOfficeSummary deletes and re-saves the period, so the
            // value carries over.
            BigDecimal amount = object!=null ? object.getBigDecimal(SUM_AMOUNT):BigDecimal.ZERO;
            return putDataMap(rowType, columnType, amount);

        } else if ("4".equals(rowType)) {
            // 4.应补缴税款(元) = 2*40%*3/100
            BigDecimal row2 = dataMap.getOrDefault(getKey("2", columnType), BigDecimal.ZERO);
            BigDecimal row3 = dataMap.getOrDefault(getKey("3", columnType), BigDecimal.ZERO);
            // With row 2 at 1000.00 and row 3 at 50, the result is 1000 × 0.4 × 50 / 100 = 200.00.
            BigDecimal row4 = row2.multiply(new BigDecimal("0.4")).multiply(row3).divide(new BigDecimal("100"),2,RoundingMode.HALF_UP);
            return putDataMap(rowType, columnType, row4);

        } else if ("5".equals(rowType)) {
            // 5.申报表本期填报金额(元)=IF(第3行 > 0,第2行-第四行)
            BigDecimal row5 = BigDecimal.ZERO;
            BigDecimal row3 = dataMap.getOrDefault(getKey("3", columnType), BigDecimal.ZERO);
            // When row 3 is zero or negative, row 5 stays 0. Continuing the row 4 example: 1000.00
            // − 200.00 = 800.00.
            if (row3.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal row2 = dataMap.getOrDefault(getKey("2", columnType), BigDecimal.ZERO);
                BigDecimal row4 = dataMap.getOrDefault(getKey("4", columnType), BigDecimal.ZERO);
                row5 = row2.subtract(row4);
            }
            // When this value is zero, the annual update uses the allocated tax instead.
            dataMap.put("ybtsdse", row5);
            return putDataMap(rowType, columnType, row5);
        }
        // Any other row type gives zero and is not cached.
        return BigDecimal.ZERO;
    }

    /**
     * 构建二级页签数据
     *
     * @param customParams
     * @return
     */
    public DynamicObject[] buildBranchOfficeSummary(Map<String, Object> customParams) {
        // Clearing first stops values left from an earlier call from feeding into rows 4 and 5.
        dataMap.clear();
        // customParams must hold orgid, skssqq and skssqz as strings. A missing or non-numeric
        // orgid makes parsing throw.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        // The order matters because rows 4 and 5 depend on rows 2 and 3.
        List<String> showItems = Lists.newArrayList("1", "2", "3", "4", "5");
        DynamicObjectCollection sum = new DynamicObjectCollection();
        Map<String, String> branchNameMap = SeasonalNameTypeUtils.getInstance().getBranchNameMap();
        for (String itemType : showItems) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_SEASONAL_CALC_DET);
            dynamicObject.set(ITEM_NO, itemType);
            dynamicObject.set(ITEM_TYPE, itemType);
            String name = getName(branchNameMap, itemType);
            dynamicObject.set(NAME, name);
            BigDecimal sumAmount = branchCalc(itemType, SUM_AMOUNT, orgid, skssqq, skssqz);
            dynamicObject.set(SUM_AMOUNT, sumAmount);
            dynamicObject.set(TYPE, TYPE_BRANCH);
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }
        BigDecimal fpssde = dataMap.get("fpse");
        BigDecimal ybtsdse = dataMap.get("ybtsdse");
        // Both values are present because rows 2 and 5 always ran above. This update runs before,
        // and outside, the transaction block below.
        updateYearDraftData(orgid, skssqq, skssqz,fpssde,ybtsdse);
        // The delete and the save share one transaction. Any failure marks it for rollback, is
        // logged and is rethrown, so the old rows are not left deleted without replacements.
        try (TXHandle h = TX.required()) {
            try {
                clearCurrentPeriod(orgid, skssqq, skssqz);
                return SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                h.markRollback();
                logger.error("save  error", e);
                throw e;
            }
        }
    }


    public DynamicObjectCollection querySeasonalSplitSjjtCollection(Map<String, Object> customParams) {
        QFilter filters = buildSeasonalSplitSjjtFilter(customParams);
        // Returns plain query rows. This field list also includes yxsmzdfyhje and qnljyhje, which
        // the load variant below does not.
        return QueryServiceHelper.query("tccit_seasonal_split_sjjt",
            "id,unifiedsocialcode,branchorgid,branchspiltratio,branchybtse,branchreductionratio,branchreductiontax,sjybtsdse,itemno15sum,qbfzjgftbl,orgstatus,branchsjyjtsdse,branchljyjtsdse,yxsmzdfyhje,qnljyhje",
            new QFilter[]{filters});
    }

    public DynamicObject[] loadSeasonalSplitSjjtCollection(Map<String, Object> customParams) {
        QFilter filters = buildSeasonalSplitSjjtFilter(customParams);
        // Returns loaded entity objects that can be changed and saved, unlike the query rows
        // above.
        return BusinessDataServiceHelper.load("tccit_seasonal_split_sjjt",
            "id,unifiedsocialcode,branchorgid,branchspiltratio,branchybtse,branchreductionratio,branchreductiontax,sjybtsdse,itemno15sum,qbfzjgftbl,orgstatus,branchljyjtsdse,branchsjyjtsdse",
            new QFilter[]{filters});
    }

    /**
     * The dates are parsed with stringToDate2, whereas buildBranchOfficeSummary uses stringToDate.
     * businesstype defaults to "sjjt" when draftpurpose is absent.
     */
    private QFilter buildSeasonalSplitSjjtFilter(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate2((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate2((String) customParams.get("skssqz"));
        //业务类型，默认sjjt
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "sjjt");
        return new QFilter(ORGID, QCP.equals, orgid).and(new QFilter(SKSSQQ, QCP.equals, skssqq))
            .and(new QFilter(SKSSQZ, QCP.equals, skssqz)).and(new QFilter("businesstype", QCP.equals, draftpurpose));
    }

    /**
     * Packs the arguments into a map for the map-based check.
     */
    public boolean checkBeforeCalcSplit(String draftpurpose, String declaretype, String levytype, String billstatus) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("draftpurpose", draftpurpose);
        customParams.put("declaretype", declaretype);
        customParams.put("levytype", levytype);
        customParams.put("billstatus", billstatus);
        return checkBeforeCalcSplit(customParams);
    }

    /**
     * Returns true only when declaretype is 210, 220 or 230, levytype is "czzs", and billstatus is
     * "A" or absent.
     */
    public boolean checkBeforeCalcSplit(Map<String, Object> customParams) {
        //校验前置条件
        if (checkBeforeCalcSplitWithoutBillStatus(customParams)) {
            return false;
        }
        return !checkBillstatus(customParams);
    }

    /**
     * A true result means the preconditions fail. For example, declaretype "210" with levytype
     * "czzs" returns false, while declaretype "240" returns true.
     */
    public boolean checkBeforeCalcSplitWithoutBillStatus(Map<String, Object> customParams) {
        //校验前置条件
        String declaretype = (String) customParams.get("declaretype");
        if (!"210".equals(declaretype) && !"220".equals(declaretype) && !"230".equals(declaretype)) {
            return true;
        }
        String levytype = (String) customParams.get("levytype");
        return !"czzs".equals(levytype);
    }

    public boolean checkBillstatus(Map<String, Object> customParams) {
        // An absent billstatus counts as "A". Any other status makes the method return true.
        String billstatus = (String) customParams.getOrDefault("billstatus", "A");
        return !billstatus.equals("A");
    }
}
