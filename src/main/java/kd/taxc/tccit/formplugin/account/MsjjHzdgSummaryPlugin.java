/*
 * Computes the amount column of the MSJJJJ summary worksheet. Rows 1 to 4 each read one value from
 * a different worksheet summary entity under the base period filters, and row 5 adds rows 1 to 4
 * through getSum over ARRAY_LIST. The plugin also declares the four worksheet plugins it depends
 * on and clears its period data on delete.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.dto.DraftProperties;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.draft.AbstractSummaryPlugin;

public  class MsjjHzdgSummaryPlugin extends AbstractSummaryPlugin {
    /**
     * Row types that row 5 adds together.
     */
    private final static ArrayList<String> ARRAY_LIST = Lists.newArrayList("1","2","3","4");

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.MSJJJJ;
    }

    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // Rows 3 and 4 each add one more filter to this list before querying.
        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);
        BigDecimal amount;
        amount = BigDecimal.ZERO;
        // Only the "amount" column is computed; any other row or column combination returns zero.
        if ("1".equals(rowType) && "amount".equals(columnType)) {
            // Rows 1 and 2 total a column with a sum() select, while rows 3 and 4 take one
            // record's value through getOne.
            amount = getSum(rowType, columnType,
                    "tccit_dg_b105037_sum", "sum(qddbtzzc) as qddbtzzc",
                    baseQfilters.toArray(new QFilter[baseQfilters.size()]), "qddbtzzc");
        }
        if ("2".equals(rowType) && "amount".equals(columnType)) {
            amount = getSum(rowType, columnType,
                    "tccit_dg_b105036_sum", "sum(tzhdmsyhje) as tzhdmsyhje",
                    baseQfilters.toArray(new QFilter[baseQfilters.size()]), "tzhdmsyhje");
        }
        if ("3".equals(rowType) && "amount".equals(columnType)) {
            // Row 3 narrows to the record whose name is "4".
            baseQfilters.add(new QFilter("name","=","4"));
            amount = getOne(rowType, columnType,
                    "tccit_dg_b105038_sum", "ssyhje",
                    baseQfilters.toArray(new QFilter[baseQfilters.size()]), "ssyhje");
        }
        if ("4".equals(rowType)&&"amount".equals(columnType)) {
            // Row 4 reads the amount of the bndyffyjjkcze item from the development deduction
            // summary.
            baseQfilters.add(new QFilter("itemtype", "=", "bndyffyjjkcze"));

            amount = getOne(rowType, columnType,
                    "tccit_dev_jjkc_summary", "amount,originalamount",
                    baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
        }
        if ("5".equals(rowType) && "amount".equals(columnType)) {

            // Row 5 totals the amounts of rows 1 to 4.
            amount = getSum(ARRAY_LIST, "amount");
        }
        return amount;
    }

    /**
     * 删除汇总数据
     */
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        //清除本期数据
        clearCurrentPeriod(null, orgid, skssqq, skssqz, DraftSummaryEnum.MSJJJJ.getBill(), null);
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Keyed by simple class names, this summary node depends on four worksheet plugins.
        return new HashMap<String, List<String>>() {{
            put(MsjjHzdgSummaryPlugin.class.getSimpleName(), Lists.newArrayList(FhmstjdtzsyFormPlugin.class.getSimpleName(),
                    QshczzyqrdgxsdtzdgFormPlugin.class.getSimpleName(),
                    OtherFreeTaxFormPlugin.class.getSimpleName(),
                    DevJjkcTZFormPlugin.class.getSimpleName()));
        }};
    }
    /**
     * 获取汇总行对应的底稿属性
     */
    @Override
    public List<DraftProperties> getDraftProperties() {
        // Each item type of MSJJJJ produces one DraftProperties, with the type passed as all three
        // arguments.
        List<DraftProperties> list = new ArrayList<>(16);
        ArrayList<String> itemTypes =  DraftSummaryEnum.MSJJJJ.getItemTypes();
        for (String itemType : itemTypes) {
            list.add(new DraftProperties(itemType, itemType, itemType));
        }
        return list;
    }
}
