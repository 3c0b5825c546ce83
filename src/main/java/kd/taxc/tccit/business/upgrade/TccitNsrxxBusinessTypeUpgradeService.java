/*
 * After the upgrade SQL runs, this copies the business type from each row of t_tccit_qysds_zb to
 * the t_tctb_declare_main record whose fid equals that row's fsbbid. Only records whose fnsrtype
 * is qysdsjb or qysds_hdzs_jb are touched, and one update statement is issued per source row.
 */
package kd.taxc.tccit.business.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 *  升级程序
 */
public class TccitNsrxxBusinessTypeUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(TccitNsrxxBusinessTypeUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("TccitNsrxxBusinessTypeUpgradeService update businesstype start");
            // Rows whose business type is a single space are skipped.
            String sql = "select fsbbid ,fbusinesstype from t_tccit_qysds_zb where fbusinesstype <>' '";
            DataSet data = DB.queryDataSet("TccitNsrxxBusinessTypeUpgradeService", DBRoute.of("taxc"), sql);
            try (data) {
                if(!data.isEmpty()){
                    while (data.hasNext()){
                        Row row = data.next();
                        String businessType = row.getString("FBUSINESSTYPE");
                        // 转义单引号，避免拼接进 SQL 时破坏语句
                        String escapedBusinessType = businessType == null ? null : businessType.replace("'", "''");
                        // A source row with no matching fid, or whose matching record has another
                        // fnsrtype, updates nothing.
                        DBUtils.execute("update t_tctb_declare_main set fbusinesstype ='"+escapedBusinessType+"' where fid ="+row.getLong("FSBBID")+" and fnsrtype in ('qysdsjb','qysds_hdzs_jb')");
                    }
                }
            }
            result.setLog("TccitNsrxxBusinessTypeUpgradeService update businesstype end");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("TccitNsrxxBusinessTypeUpgradeService update businesstype fail:", e);
        }
        return result;
    }
}
