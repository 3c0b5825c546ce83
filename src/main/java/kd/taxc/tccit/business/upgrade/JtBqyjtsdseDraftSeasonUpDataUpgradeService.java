/*
 * Copies an amount into fbqyjtsdse of t_tccit_seasonal_dg_bill for each declaration row.
 * Declarations are matched with t_tccit_calc_det_sjjt rows for items 11 and 15 on org and period
 * start and end. A WP11 bill takes item 15 and a WP13 bill takes item 11, and all updates run in
 * one batch. The result is null when there are no declarations, and reports failure with the error
 * message if the batch throws.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class JtBqyjtsdseDraftSeasonUpDataUpgradeService implements IUpgradeService {
    /**
     * Parameters are the amount first and the bill fid second.
     */
    private static final String UPDATE_BQYJTSDSE =
            "update t_tccit_seasonal_dg_bill set fbqyjtsdse = ? where fid  = ?;";

    private static final String LOGO_INFO = "DRAFT_QYSDS_SEASON BQYJTSDSE MIGRATED SUCCESS!";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = LOGO_INFO;
        String info = LOGO_INFO;
        // Only item rows 11 and 15 are read, since only these two can match a bill type below.
        List<Map<String, Object>> updatePayList = DBUtils
                .query("select forgid,fskssqq,fskssqz,fitemno,fsumamount from t_tccit_calc_det_sjjt where fitemno in ('11','15')");
        List<Map<String, Object>> draftColList = DBUtils
                .query("select forgid,fskssqq,fskssqz,ftype,b.fid as entryid from t_tpo_declare_main_tsd a inner join t_tccit_seasonal_dg_bill b on a.fid=b.fid");
        // With no declarations the method returns null rather than an UpgradeResult.
        if (draftColList == null || draftColList.size() == 0){
            return null;
        }
        List<Object[]> paramsList = new ArrayList<>(draftColList.size());
        // Compares every declaration with every item row; if more than one item row matches a
        // bill, more than one update for the same fid is queued.
        for (int i = 0; i < draftColList.size(); i++) {
            for(Map<String,Object> obj: updatePayList){
                 // Org is compared with Objects.equals; the period values are compared with equals
                 // on the raw values, so their types must match as well.
                 boolean draftMatch = Objects.equals(obj.get("FORGID"), draftColList.get(i).get("FORGID"))
                    && obj.get("FSKSSQQ").equals(draftColList.get(i).get("FSKSSQQ"))
                    && obj.get("FSKSSQZ").equals(draftColList.get(i).get("FSKSSQZ"));
                if(draftMatch){
                    // WP11 取行次15，WP13 取行次11
                    if(("WP11".equals(draftColList.get(i).get("FTYPE")) && "15".equals(obj.get("FITEMNO"))) || ("WP13".equals(draftColList.get(i).get("FTYPE")) && "11".equals(obj.get("FITEMNO")))){
                        // The order must match UPDATE_BQYJTSDSE: the amount first, then the bill
                        // fid (selected as entryid).
                        paramsList.add(new Object[] {obj.get("FSUMAMOUNT"),draftColList.get(i).get("ENTRYID"), });
                    }
                }
            }
        }
        // Only the batch is guarded; an error in either query leaves the method before any result
        // is built.
        try {
            if (paramsList.size()>0) {
                DBUtils.executeBatch(UPDATE_BQYJTSDSE, paramsList);
            }
        } catch (Exception e) {
            success = false;
            log = e.getMessage();
            info = log;
        }

        result.setLog(log);
        result.setSuccess(success);
        // The error info always matches the log: the success text, or the exception message.
        result.setEl("");
        result.setErrorInfo(info);

        return result;
    }

    //测试主方法
    public static void main(String[] args) {
        // Runs the upgrade with all arguments null; beforeExecuteSqlWithResult does not read them.
        JtBqyjtsdseDraftSeasonUpDataUpgradeService s = new JtBqyjtsdseDraftSeasonUpDataUpgradeService();
        s.beforeExecuteSqlWithResult(null, null,null, null);
    }
}
