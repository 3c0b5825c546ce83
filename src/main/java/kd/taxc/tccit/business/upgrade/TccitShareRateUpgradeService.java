/*
 * Rewrites branch share rates stored as percent strings into fractions during an upgrade. The
 * entry point calls update, which finds the affected rows by SQL, loads them as
 * tccit_branch_share_bill objects, converts each rate and saves them all at once; its return text,
 * or the failure message, becomes the upgrade log.
 */
package kd.taxc.tccit.business.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @description 分摊比例数据修复
 */
public class TccitShareRateUpgradeService implements IUpgradeService {

	/**
	 * The backslash makes the middle percent sign a literal character where the database uses
	 * backslash as its LIKE escape, so only rates containing '%' match.
	 */
	private static final String QUERY_UPDATE_DATA = "select fid from t_tccit_branch_share where fsharerate like '%\\%%';";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		try {
			// The text returned by update goes to ResManager.loadKDString under the key
			// TccitShareRateUpgradeService_0, and that call's result becomes the log.
			result.setLog(ResManager.loadKDString(update(),"TccitShareRateUpgradeService_0","taxc-tccit",new Object[0]));
		} catch (IllegalStateException e) {
			// update wraps every failure in IllegalStateException, so any failure ends here as an
			// unsuccessful result that carries its message.
			result.setSuccess(false);
			result.setLog(e.getMessage());
		}
		return result;
	}

	/**
	 * Converts percent strings to fractions with 10 decimals, rounding HALF_UP. For example,
	 * "12.5%" becomes 0.1250000000. Null, empty, zero or negative values are left unchanged. Any
	 * exception, including a non-numeric rate, is passed on to the caller, which marks the upgrade
	 * result as failed.
	 */
	public String update(){

		try {

			List<Map<String, Object>> updatePayList = DBUtils.query(QUERY_UPDATE_DATA);
			// With no matching rows, nothing is loaded or saved.
			if(CollectionUtils.isEmpty(updatePayList)) {
				return "no data";
			}
			List<Long> shareids = updatePayList.stream().filter(s -> Objects.nonNull(s.get("Fid")))
					.map(u-> Long.parseLong(u.get("FID").toString())).collect(Collectors.toList());
			DynamicObject[] shareList = BusinessDataServiceHelper.load(shareids.toArray(),
					EntityMetadataCache.getDataEntityType("tccit_branch_share_bill"));
			for (DynamicObject dynamicObject : shareList) {

				//分摊比例
				String sharerate = Optional.ofNullable(dynamicObject.getString("sharerate")).map(s->s.replaceAll("%", ""))
						.filter(s-> StringUtil.isNotEmpty(s)).orElse("0");
				BigDecimal BsharerateN = new BigDecimal(sharerate);
				if(BsharerateN.compareTo(BigDecimal.ZERO) >0){

					// Example: "33.333333333%" becomes 33.333333333, and dividing by 100 at scale
					// 10 with HALF_UP gives 0.3333333333.
					dynamicObject.set("sharerate",BsharerateN.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP));
				}
			}
			// Every loaded object is saved, including those whose rate was left unchanged.
			SaveServiceHelper.save(shareList);
			return ResManager.loadKDString("更新分摊比例成功。", "TccitShareRateUpgradeService_1", "taxc-tccit", new Object[0]);
		} catch (Exception e){
			throw new IllegalStateException(e.getLocalizedMessage(), e);
		}

	}


}
