/*
 * Copies rule rows from six per-type rule tables into one combined rule configuration table and
 * its _l name table during an upgrade. It runs only when the combined table exists and holds no
 * rows. beforeExecuteSqlWithResult checks that state, empties both target tables, then calls the
 * six copy methods in a fixed order, each only if its source table exists. Every copy method
 * appends a status note to a shared StringBuilder that becomes the upgrade log. Each copy tags its
 * rows with a fixed fgroupid per rule kind, and some kinds fill fname afterwards from the zh_CN
 * row of the source name table.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * @description 规则配置同步
 */
public class TccitRuleConfigSynUpgradeService implements IUpgradeService {

	/**
	 * Name of the combined target table; only the existence check uses this constant, and the SQL
	 * strings below spell the name out literally.
	 */
	public final static String T_TCCIT_ALL_RULE_CONFIG = "t_tccit_all_rule_config";
	private Log LOGGER = LogFactory.getLog(TccitRuleConfigSynUpgradeService.class);

	/**
	 * Runs before the upgrade SQL. It copies rule rows from each per-type rule table into
	 * t_tccit_all_rule_config and its _l name table. The result is marked failed when a copy step
	 * throws, and the partly copied rows are removed.
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		StringBuilder message = new StringBuilder("TccitRuleConfigSynUpgradeService update start");
		long startTime = System.currentTimeMillis();
		// When the combined table does not exist nothing is copied, and the result is success with
		// only the start and timing text.
		if (DB.exitsTable(DBRoute.of("taxc"), T_TCCIT_ALL_RULE_CONFIG)) {
			String query = "select fid from t_tccit_all_rule_config;";
			try (DataSet data = DB.queryDataSet("RuleConfigSynUpgradeService", DBRoute.of("taxc"), query)) {
				// Any row already in the combined table counts as a finished copy, so the method
				// returns success at once; that log lacks the timing line, and the note is
				// appended without a line break.
				if (data.copy().count("FID", false) > 0) {
					message.append("plan is updated");
					result.setLog(message.toString());
					return result;
				}
				
			}
			//清空主表
			String clearTable = "delete from t_tccit_all_rule_config;";
			String clearTable_l = "delete from t_tccit_all_rule_config_l;";
			// Only the main table was checked for rows, so the _l table is cleared too before new
			// name rows go in.
			DBUtils.execute(clearTable);
			DBUtils.execute(clearTable_l);
			//同步rule数据到配置表
			try{
				//利润构成规则
				if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_profits_items")) {
					// The steps run in this order inside one try block, so a failure in one step
					// skips every later step.
					synProfitsRuleToSbxConfig(message);
				}
				//优惠规则
				if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_preferential_item")) {
					synPreferentialRuleToSbxConfig(message);
				}
				//折旧
				if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_depreciate_rule")) {
						synDepreciationRuleToSbxConfig(message);
				}
				//其他规则
				if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_other_rule")) {
					synOtherRuleToSbxConfig(message);
				}
				//年度数据组成规则
				if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_year_rule")) {
					synYearRuleToSbxConfig(message);
				}
				//台账
				if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_standbook_items")) {
					synStandbookRuleToSbxConfig(message);
				}

			}
			catch (Exception ex){
				// The exception is logged, success is set to false and the partly copied rows are
				// removed so a later run copies again. The failure text is kept in the message below.
				message.append("\nrule update fail");
				result.setSuccess(false);
				LOGGER.error("TccitRuleConfigSynUpgradeService FAILURE", ex);
				DBUtils.execute(clearTable);
				DBUtils.execute(clearTable_l);
			}
		}
		message.append("\nTccitRuleConfigSynUpgradeService update complete ").append(System.currentTimeMillis() - startTime)
				.append("ms");
		result.setLog(message.toString());
		return result;
	}

	private void synProfitsRuleToSbxConfig(StringBuilder message) {
		// Profit rules take fname directly, forgid goes into forg, and each row gets a fixed
		// fgroupid, fitemtype 'tpo_yearitems_tree' and a single space in fspap.
		String ruleUpdateSql = "insert into t_tccit_all_rule_config"
				+ "(fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
				"select fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,1928968801094093824,fitemid,'tpo_yearitems_tree',' ' from t_tccit_profits_items;";
		DBUtils.execute(ruleUpdateSql);
		// Name rows keep their source fpkid and fid, so they stay linked to the main rows inserted
		// just before.
		String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tccit_profits_items_l;";
		DBUtils.execute(updateName);
		message.append("synProfitsRuleToSbxConfig update sucess");
	}

	private void synPreferentialRuleToSbxConfig(StringBuilder message) {
		// Unlike the profit copy, this insert leaves fname out; the zh_CN update below fills it
		// in.
		String ruleUpdateSql = "insert into t_tccit_all_rule_config"
				+ "(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
				"select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,1928969244809516032,fitemid,'tpo_discount_tree',' ' from t_tccit_preferential_item;";
		DBUtils.execute(ruleUpdateSql);
		String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tccit_preferential_item_l;";
		DBUtils.execute(updateName);
		// For each row in this group, fname becomes the zh_CN name from the source _l table; a row
		// with no zh_CN name gets NULL, because a scalar subquery that finds nothing yields NULL.
		String updateLanguage = "update t_tccit_all_rule_config c set fname = (select fname from t_tccit_preferential_item_l where fid=c.fid and flocaleid='zh_CN') where c.fgroupid in(1928969244809516032);";
		DBUtils.execute(updateLanguage);
		message.append("synPreferentialRuleToSbxConfig update sucess");
	}

	private void synDepreciationRuleToSbxConfig(StringBuilder message) {
		// Depreciation rules use fdepreciatetypeid as the item id and, like preferential rules,
		// get fname from the zh_CN update below.
		String ruleUpdateSql = "insert into t_tccit_all_rule_config"
				+ "(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
				"select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,1928969677351308288,fdepreciatetypeid,'tpo_yearitems_tree',' ' from t_tccit_depreciate_rule;";
		DBUtils.execute(ruleUpdateSql);
		String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tccit_depreciate_rule_l;";
		DBUtils.execute(updateName);
		String updateLanguage = "update t_tccit_all_rule_config c set fname = (select fname from t_tccit_depreciate_rule_l where fid=c.fid and flocaleid='zh_CN') where c.fgroupid in(1928969677351308288);";
		DBUtils.execute(updateLanguage);
		message.append("synDepreciationRuleToSbxConfig update sucess");
	}


	private void synOtherRuleToSbxConfig(StringBuilder message) {
		// Same shape as the profit copy, with its own fixed fgroupid.
		String ruleUpdateSql = "insert into t_tccit_all_rule_config"
				+ "(fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
				"select fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,1928970280542557184,fitemid ,'tpo_yearitems_tree',' ' from t_tccit_other_rule;";
		DBUtils.execute(ruleUpdateSql);
		String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tccit_other_rule_l;";
		DBUtils.execute(updateName);
		message.append("synOtherRuleToSbxConfig update sucess");
	}

	private void synYearRuleToSbxConfig(StringBuilder message) {
		// Template with two positional slots: %1$s is the group id, inserted unquoted as a number,
		// and %2$s is the ftype value, inserted inside quotes; frulepurpose becomes a single
		// space, while fitemtype and fspap come from the source row.
		String ruleSql = "insert into t_tccit_all_rule_config"
				+ "(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
				"select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,' ',fruletype,forgid,%1$s,fitemid ,fitemtype ,fspap from t_tccit_year_rule where ftype = '%2$s';";
		// Maps each fgroupid to the ftype of the year rules it receives; one insert runs per
		// entry.
		Map<String, String> map = new HashMap<>(16);
		map.put("1928961577395311616", "income");
		map.put("1928962011790986240", "period");
		map.put("1928965294681115648", "ajust");
		map.put("1928965632825906176", "dsale");
		map.put("1928965938892657664", "zcajust");
		map.put("1928966301834171392", "srajust");
		map.put("1928966623143023616", "tssx");
		map.put("1928966964920079360", "other");
		map.put("1928967322140562432", "ssyh");
		// The keys are joined with commas for the IN list of the name update, so that update
		// covers every group filled here; HashMap order changes only the order of the inserts and
		// of the list, not the result.
		String ids = map.keySet().stream().collect(Collectors.joining(","));
		// Example: the entry 1928961577395311616 to income gives an insert with
		// 1928961577395311616 as fgroupid that selects only rows where ftype = 'income'. Year rows
		// whose ftype is not in the map are not copied, but their _l rows are still copied below.
		map.forEach((k, v) -> DBUtils.execute(String.format(ruleSql, k, v)));
		String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tccit_year_rule_l;";
		DBUtils.execute(updateName);
		String updateLanguage = "update t_tccit_all_rule_config c set fname = (select fname from t_tccit_year_rule_l where fid=c.fid and flocaleid='zh_CN') where c.fgroupid in(" + ids + ")";
		DBUtils.execute(updateLanguage);
		message.append("synYearRuleToSbxConfig update sucess");
	}


	private void synStandbookRuleToSbxConfig(StringBuilder message) {
		// Standbook rules take fname directly, a single space as frulepurpose and fstandingbooks
		// as the item id.
		String ruleUpdateSql = "insert into t_tccit_all_rule_config"
				+ "(fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
				"select fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,' ',fruletype,forgid,1928972325081205760,fstandingbooks ,'tpo_standingbook_tree',' ' from t_tccit_standbook_items;";
		DBUtils.execute(ruleUpdateSql);
		String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tccit_standbook_items_l;";
		DBUtils.execute(updateName);
		message.append("synOtherRuleToSbxConfig update sucess");
	}
}
