/*
 * Reads tax adjustment detail rows of "tccit_adjust_detail" for one org, tax period, item number
 * and entry type, either as raw rows or as a single adjustment amount.
 */
package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdjustService {

    /**
     * All five conditions are combined with AND, and the period must match skssqq and skssqz
     * exactly rather than overlap.
     */
    public static DynamicObjectCollection getAdjustOriginalAmount(Long orgid, Date skssqq, Date skssqz,String itemnumber,String entrytype){

        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("org","=",orgid));
        qFilters.add(new QFilter("skssqq","=",skssqq));
        qFilters.add(new QFilter("skssqz","=",skssqz));
        // Item numbers match either as given or with a trailing underscore; for example "A101"
        // matches rows numbered "A101" and "A101_".
        qFilters.add(new QFilter("itemnumber","=",itemnumber).or(new QFilter("itemnumber","=",itemnumber+"_")));
        qFilters.add(new QFilter("entrytype","=",entrytype));
        DynamicObjectCollection results = QueryServiceHelper.query("tccit_adjust_detail", "id,amount,totalamount,adjustamount", qFilters.toArray(new QFilter[qFilters.size()]));

        return results;
    }
    /**
     * Returns zero when nothing matches; otherwise it returns the first row's adjustamount.
     */
    public static BigDecimal getAdjustAmount(Long orgid, Date skssqq, Date skssqz,String itemnumber,String entrytype){
        DynamicObjectCollection results = getAdjustOriginalAmount(orgid, skssqq, skssqz, itemnumber, entrytype);
        // The query sets no sort order, so when several rows match, the amount comes from
        // whichever row the query returns first.
        return CollectionUtils.isEmpty(results)? BigDecimal.ZERO:results.get(0).getBigDecimal("adjustamount");
    }
}
