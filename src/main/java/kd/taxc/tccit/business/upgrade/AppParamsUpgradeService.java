/*
 * Upgrade step that sets the tccit application parameter yjprofitslogic to bqfse for each
 * qualifying organization. An organization qualifies when it has an enabled qysds tax category on
 * an approved tax main record and is also an active taxpayer in the system tax org table.
 * getAllOrgIdOfTax queries the two lists from the taxc and sys databases and intersects them.
 * update then saves the parameter for each org inside a new transaction, while the message builder
 * collects counts along the way for the upgrade log.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AppParamsUpgradeService implements IUpgradeService{

    /**
     * 查询主体信息
     */
    public static final String FETCH_TAX_SQL = "select forgid from t_tctb_tax_main where fbillstatus ='C' and fid in (select fid from t_tctb_categoryinfo where ftaxtype ='qysds' and fenable ='1');";
    /**
     * 查询主体信息
     */
    public static final String FETCH_SYS_SQL = "select forgid from t_bastax_taxorg where fid in (select fid from t_bastax_taxorg_entity where fistaxpayer ='1' and fstatus ='1');";
    /**
     * 应纳所得额逻辑 yjprofitslogic
     */
    public static final String YJPROFITSLOGIC = "yjprofitslogic";

    /**
     * 本期分摊所得额 bqfse
     */
    public static final String BQFSE = "bqfse";

    /**
     * 更新过程
     */
    public StringBuilder message = new StringBuilder("AppParamsUpgradeService update start");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName) {
        final UpgradeResult result = new UpgradeResult();
        // Success is set before update runs. A failure shows up only as the exception text that
        // update returns as the log.
        result.setSuccess(true);
        result.setLog(update());
        return result;
    }

    /**
     * 为符合条件的组织保存应用参数 yjprofitslogic
     *
     * @return
     */
    public String update() {

        try (TXHandle h = TX.requiresNew()) {
            try {

                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put(YJPROFITSLOGIC, BQFSE);
                List<Long> orgIds = getAllOrgIdOfTax();

                orgIds.stream().forEach((orgId) -> saveAppParameter("tccit", orgId, paramMap));
                return message.append("add App params yj " + YJPROFITSLOGIC + " success!").toString();
            } catch (Exception e) {
                // Marks the transaction opened above for rollback and returns the exception text
                // instead of rethrowing it.
                h.markRollback();
                return e.toString();
            }
        }
    }

    /**
     * 获取启用企业所得税且为纳税人的组织id
     * @return
     */
    private List<Long> getAllOrgIdOfTax() {
        try (DataSet taxOrgIdDataSet = (DB.queryDataSet("AppParamsUpgradeService_sql1", DBRoute.of("taxc"), FETCH_TAX_SQL));
             DataSet orgIdDataSet =(DB.queryDataSet("AppParamsUpgradeService_sql2", DBRoute.of("sys"), FETCH_SYS_SQL));) {
            // Counting over a copy sizes the list without consuming the rows that the loop below
            // reads.
            List<Long> taxOrgIds = new ArrayList<>(taxOrgIdDataSet.copy().count("FORGID", false));
            while (taxOrgIdDataSet.hasNext()) {
                Row row = taxOrgIdDataSet.next();
                taxOrgIds.add(row.getLong("FORGID"));
            }
            message.append("fetch tax org count:").append(taxOrgIds.size()).append("\n");

            List<Long> orgIds = new ArrayList<>(orgIdDataSet.copy().count("FORGID", false));
            while (orgIdDataSet.hasNext()) {
                Row row = orgIdDataSet.next();
                orgIds.add(row.getLong("FORGID"));
            }
            message.append("fetch sys org count:").append(orgIds.size()).append("\n");
            // Keeps only ids present in both lists. Duplicates in the taxc list survive, so an org
            // can receive the parameter more than once.
            taxOrgIds.retainAll(orgIds);

            message.append("retainAll org count:").append(taxOrgIds.size()).append("\n");
            return taxOrgIds;
        }

    }


    /**
     * 保存系统参数
     * @param appNumber
     * @param orgId
     * @param paramMap
     */
    public static void saveAppParameter(String appNumber, Long orgId, Map<String, Object> paramMap) {
        // The app id and cloud id come from cached metadata for appNumber. The parameter is saved
        // per org under view type 15.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        apm.setCloudId(appInfo.getCloudId());
        apm.setViewType("15");
        SystemParamServiceHelper.saveAppParameter(apm, paramMap);
    }


}
