/*
 * Moves share plans from the sharing tables into four plan tables (plan, plan name, plan org and
 * plan rule) during an upgrade, and does so only once. It does nothing when the plan table is
 * missing and stops early when that table already holds rows. Otherwise it empties all four
 * targets, runs the copy and then gives each plan a generated fnumber. On a runtime failure it
 * empties the four targets again and rethrows, so the caller gets the exception instead of a
 * result.
 */
package kd.taxc.tccit.business.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class TccitSharePlanSynUpgradeService implements IUpgradeService {
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		StringBuilder message = new StringBuilder("TccitSharePlanSynUpgradeService update start");
		long startTime = System.currentTimeMillis();
		// A missing plan table means nothing is copied; the result is success with only the start
		// and timing text.
		if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_sbx_shareplan")) {
			String query = "select fid from t_tccit_sbx_shareplan;";
			try (DataSet data = DB.queryDataSet("TccitSharePlanSynUpgradeService", DBRoute.of("taxc"), query)) {
				// Any plan row means the move has already happened; the early return skips the
				// timing line.
				if (!data.isEmpty()) {
					message.append("plan is updated");
					result.setLog(message.toString());
					return result;
				}
			}
			//清空全部表
			String clearTable = "delete from t_tccit_sbx_shareplan;";
			String clearTable_l = "delete from t_tccit_sbx_shareplan_l;";
			String clearTable_rule = "delete from t_tccit_shareplan_rule;";
			String clearTable_org = "delete from t_tccit_shareplan_org;";

			DBUtils.execute(clearTable);
			DBUtils.execute(clearTable_l);
			DBUtils.execute(clearTable_rule);
			DBUtils.execute(clearTable_org);
			//同步数据到sbx
			try {
				synPlanToSbxConfig(message);
			} catch (RuntimeException ex) {
				// The partly copied rows are removed so a later run copies again.
				DBUtils.execute(clearTable);
				DBUtils.execute(clearTable_l);
				DBUtils.execute(clearTable_rule);
				DBUtils.execute(clearTable_org);
				throw ex;
			}
		}
		message.append("\nSharePlanSynUpgradeService update complete ").append(System.currentTimeMillis() - startTime)
				.append("ms");
		result.setLog(message.toString());
		return result;
	}
	private void synPlanToSbxConfig(StringBuilder message) {
		// Each sharing row joined to its edit row by fid becomes one plan whose id is the sharing
		// row's fentryid, with status 'C' and enable '1'. The code rule type comes from
		// fsharetype: 'yj' gives GXYJ, 'hj' gives GXNB, and anything else, NULL included, gives
		// GXTZ.
		String updatePlan = "insert into t_tccit_sbx_shareplan (fid,fname,fstatus,fenable,fcreateorgid,fautoshar,fcreatetime,fcoderuletype) " +
				"select s.fentryid,e.fplanname,'C','1',e.forgid,s.fautoshar,s.fcreatetime, " +
				"case e.fsharetype when 'yj' then 'GXYJ' when 'hj' then 'GXNB' else 'GXTZ' end   " +
				"from t_tccit_sharing_edit e inner join t_tccit_sharing s on e.fid = s.fid;";
		DBUtils.execute(updatePlan);
		// Name rows take fentryid as fid, so they point at the plan ids created above.
		String updateName = "insert into t_tccit_sbx_shareplan_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fentryid, flocaleid, fname FROM t_tccit_sharing_l;";
		DBUtils.execute(updateName);
		// Orgs and rules hang off their plan through fentryid as parent fid, with fdetailid as
		// their own entry id.
		String updatePlanOrg = "insert into t_tccit_shareplan_org (fid,forg,fentryid,fseq) select fentryid,forgid,fdetailid,fseq from t_tccit_sharing_orgs;";
		DBUtils.execute(updatePlanOrg);
		// Rule types remincome, remperiod and remajust lose their rem prefix; all other types pass
		// through unchanged.
		String updatePlanRule = "insert into t_tccit_shareplan_rule (fid,frule,fentryid,fseq,ftype) select fentryid,fruleid,fdetailid,fseq,case ftype when 'remincome'then 'income' when 'remperiod'then 'period' when 'remajust'then 'ajust' else ftype end from t_tccit_sharing_rules;";
		DBUtils.execute(updatePlanRule);

		//刷新fnumber
		String sql = "select fid,fcoderuletype from t_tccit_sbx_shareplan";
		try (DataSet data = DB.queryDataSet("TccitSharePlanSynUpgradeService", DBRoute.of("taxc"), sql)) {
			// With no plans, the method returns before adding its success note.
			if (data.isEmpty()) {
				return;
			}
			// One counter serves all plans rather than one per rule type, and it follows the order
			// in which the query returns rows, since the query has no ORDER BY. Example: the third
			// row read, with type GXNB, gets CIT-OLD-GXNB-000003.
			int index = 1;
			while (data.hasNext()) {
				Row row = data.next();
				String number = String.format("%s-%s-%06d", "CIT-OLD", row.getString("FCODERULETYPE"), index);
				DBUtils.execute("update t_tccit_sbx_shareplan set  fnumber = '" + number + "' where fid =" + row.getLong("FID") + ";");
				index++;
			}

		}
		message.append("sbx  TccitSharePlanSynUpgradeService update success");
	}

}
