/*
 * Upgrade step that rescales stored ratios in the ftzbl column of t_tccit_qysds_a000000_gd before
 * the upgrade SQL runs. update reads each row with a non-null ftzbl, converts values outside 0 to
 * 1 by dividing them by 100, and writes them back in one batch. Values already in that range are
 * left unchanged. beforeExecuteSqlWithResult wraps the call and reports either success or the
 * stack trace through an UpgradeResult.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class A000000GDUpgradeService extends AbstractUpgradeFormPlugin {

    private static final String QUERY_UPDATE_DATA = "select fid,ftzbl from t_tccit_qysds_a000000_gd where ftzbl is not null;";

    private static final String UPDATE_SQL = "update t_tccit_qysds_a000000_gd set ftzbl = ? where fid  = ?;";

    private final static Log LOGGER = LogFactory.getLog(A000000GDUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName) {
        final UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = "A000000GDUpgradeService update start。";
        String info = log;

        try {
            update();

        } catch (Exception e) {
            success = false;
            // On failure, both the log and the error info are rebuilt from the inherited
            // currentData and ERROR_INFO. The error info also carries the stack trace.
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(e);
            LOGGER.error(ERROR_INFO, e);

        }
        result.setLog(log);
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }
    public void update(){
        List<Map<String, Object>> modifyList = new ArrayList<>();
        try {
            modifyList = DBUtils.query(QUERY_UPDATE_DATA);
        } catch (Exception e) {
            LOGGER.error("update data fail for query!", e);
        }
        // A failed query leaves the list empty, so the step returns without updating anything
        // instead of reporting an error.
        if (CollectionUtils.isEmpty(modifyList)) {
            return;
        }
        List<Object[]> paramsList = new ArrayList(modifyList.size());
        for (Map<String, Object> payMap : modifyList) {
            long id = Long.parseLong(String.valueOf(payMap.get("FID")));
            String ftzbl = (String) payMap.get("FTZBL");
            Double number = StringUtil.toNumber(ftzbl);
            // 比例不在 [0,1] 区间内时按百分数换算
            boolean b = number >= 0 & number <= 1;
            if(!b){
                paramsList.add(new Object[]{number / 100, id});
            }
        }
        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }
        DBUtils.executeBatch(UPDATE_SQL, paramsList);
    }


    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }
}
