/*
 * Copies zero-rating summary data into a separate entry entity as part of a platform upgrade.
 * update loads every summary header whose sbbid is null. For each header with no stored rows under
 * the same sbbid, it builds one new entry record per detail row, combining header fields with that
 * row's yearly amounts. All new records are saved in one call at the end.
 * beforeExecuteSqlWithResult always reports success with the returned message, and exceptions are
 * not caught here, so they reach the caller.
 */
package kd.taxc.tccit.business.upgrade;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ZeroRatingUpgradeService implements IUpgradeService {

    public  final static String BIZNO = "bizno";
    /**
     * 收入日期
     */
    public  final static String INCOME_DATE = "incomedate";
    /**
     * 类型
     */
    public  final static String TYPE = "type";

    public final static String FISCAL_AMOUNT = "fiscalamount";
    /**
     * 零税率收入
     */
    public final static String ZERO_RATING_AMOUNT = "zeroratingamount";

    /**
     * 年度
     */
    public final static String YEAR = "year";
    /**
     * 年度收款日期
     */
    public final static String INCOME_DATE_YEAR = "incomedateyear";
    /**
     * 本年收入
     */
    public final static String INCOME_AMOUNT = "incomeamount";
    /**
     * 本年支出
     */
    public final static String PAYAMOUNT = "payamount";

    public final static String EXPENSING_AMOUNT = "expensingamount";

    public final static String BALANCE_AMOUNT = "balanceamount";

    public final static String FINANCIAL_AMOUNT = "financialamount";
    /**
     * 含税金额
     */
    public final static String INCLUDED_TAX_AMOUNT = "includedtaxamount";

    /**
     * 组织
     */
    public final static String ORGID = "orgid";

    /**
     * 父级组织
     */
    public final static String PARENT_ORGID = "parentorgid";

    public final static String SKSSQQ = "skssqq";
    public final static String SKSSQZ = "skssqz";
    /**
     * Header entity read by the upgrade; its entryentity collection supplies the yearly rows.
     */
    private static final String SUMMARY_ENTITY_NAME = "tccit_zero_rating_summary";
    /**
     * Entity that receives the flattened rows; an existence check against it by sbbid decides
     * whether a header is copied.
     */
    private static final String SUMMARY_ENTRY_NAME = "tccit_zero_rating_sum_ent";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(Boolean.TRUE);
        result.setLog(update());
        return result;
    }


    public String update(){
        //取出原数据
        QFilter q1=new QFilter("sbbid", "is null",null);
        DynamicObjectCollection ids = QueryServiceHelper.query(SUMMARY_ENTITY_NAME, "id", new QFilter[] {q1});
        // With nothing to migrate, the same message as a full run is returned, so the log does not
        // show whether rows were written.
        if(CollectionUtils.isEmpty(ids)){
            return "update zero yj admindivision success!";
        }
        // Collects the new rows from all headers so they can be saved in a single call.
        DynamicObjectCollection sum=new DynamicObjectCollection();
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(SUMMARY_ENTITY_NAME));

        for (DynamicObject object : load) {
            // Reset for each header, so itemno restarts at 1 for every header's rows.
            int index=0;
            String sbbid = object.getString("sbbid");
            QFilter qFilter = new QFilter("sbbid", "=", sbbid);
            // The check sees stored rows only; rows built earlier in this run are not saved yet,
            // so two headers with the same sbbid are both copied.
            boolean isExist = QueryServiceHelper.exists(SUMMARY_ENTRY_NAME, qFilter);
            if(!isExist){
                // Example: a header with three entry rows yields three records numbered 1, 2 and
                // 3, each repeating the header's date, type, amounts, org and period and carrying
                // one entry's year figures.
                DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryEntity) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SUMMARY_ENTRY_NAME);

                    //序号
                    dynamicObject.set("itemno", ++index);

                    // Header-level values, copied unchanged onto every row built from this header.
                    dynamicObject.set(INCOME_DATE,object.getDate(INCOME_DATE));
                    dynamicObject.set(TYPE,object.getString(TYPE));
                    dynamicObject.set(FISCAL_AMOUNT,object.getBigDecimal(FISCAL_AMOUNT));
                    BigDecimal zeroRatingAmount = object.getBigDecimal(ZERO_RATING_AMOUNT);
                    dynamicObject.set(ZERO_RATING_AMOUNT,zeroRatingAmount);
                    dynamicObject.set(ORGID,object.getLong(ORGID));
                    dynamicObject.set(SKSSQQ,object.getDate(SKSSQQ));
                    dynamicObject.set(SKSSQZ,object.getDate(SKSSQZ));

                    // Per-year values taken from the current detail row.
                    int year = entry.getInt(YEAR);
                    dynamicObject.set(YEAR,year);
                    dynamicObject.set(INCOME_AMOUNT,entry.getBigDecimal(INCOME_AMOUNT));
                    dynamicObject.set(PAYAMOUNT,entry.getBigDecimal(PAYAMOUNT));
                    dynamicObject.set(EXPENSING_AMOUNT,entry.getBigDecimal(EXPENSING_AMOUNT));
                    dynamicObject.set(BALANCE_AMOUNT,entry.getBigDecimal(BALANCE_AMOUNT));
                    dynamicObject.set(FINANCIAL_AMOUNT,entry.getBigDecimal(FINANCIAL_AMOUNT));
                    dynamicObject.set(INCLUDED_TAX_AMOUNT,entry.getBigDecimal(INCLUDED_TAX_AMOUNT));

                    sum.add(dynamicObject);
                }
            }

        }

        // Runs even when no header needed copying, in which case an empty array is saved.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[sum.size()]));

        return "update zero yj admindivision success!";
    }
}
