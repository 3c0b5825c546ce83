/*
 * Builds the business parameter map for the group declaration from group summary data. It finds
 * the completed group draft records in the filing period and sums detail amounts by item number
 * for those periods. It then adds the declared main table amounts and three further sets of summed
 * detail amounts under different key prefixes. In each putAll, a key already in the map is
 * overwritten by the later map.
 */
package kd.taxc.tccit.business.declare.initparam;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.utils.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.utils.metadata.domain.EntityInfo;
import kd.taxc.tccit.business.declare.servicehelper.TaxDeclareServiceHelper;
import kd.taxc.tccit.business.draft.DeadlineService;

public class CitrtaInitParams extends DefaultInitParams {

	@Override
	public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
		long orgId = requestModel.getOrgId();
		String skssqq = requestModel.getSkssqq();
		String skssqz = requestModel.getSkssqz();
		Date startDate = DateUtils.stringToDate2(skssqq);
		Date endDate = DateUtils.stringToDate2(skssqz);

		// By default, drafts are matched whose whole period falls inside the requested start and
		// end dates.
		QFilter q1 = new QFilter("skssqq", QCP.large_equals, startDate).and(new QFilter("skssqz", QCP.less_equals, endDate));
		QFilter q3 = new QFilter("billstatus", QCP.equals, "C");
		QFilter q4 = new QFilter("org", QCP.equals, orgId);
		QFilter q5 = new QFilter("type", QCP.equals, "WP11");
		QFilter q6 = new QFilter("templatetype", QCP.equals, "draft_qysdsjb");
		// 按月申报且当前计提周期为季度时，只取所属期止等于本期止的数据
        String declareLimit = TaxDeclareServiceHelper.getOrgLimit(orgId);
        String jtzq = DeadlineService.getCurrentTaxCycle(orgId);
        // This replaces the range filter, so only drafts whose period end equals the requested end
        // date are matched.
        if ("aysb".equals(declareLimit) && "season".equals(jtzq)) {
            q1 = new QFilter("skssqz", QCP.equals, endDate);
        }
		// The results are ordered by period end, so index 0 is treated as the earliest draft and
		// the last index as the latest.
		DynamicObjectCollection jtdgMainCollection = QueryServiceHelper.query("tccit_sjjt_list", "skssqq,skssqz", new QFilter[] { q1, q3, q4, q5, q6 }, "skssqz");
		DynamicObject earliestObj = null;
		// 集团年度基础数据集团最早一笔所属期期间
		String earliestSkssqq = "";
		String earliestSkssqz = "";
		// 集团年度基础数据集团最晚一笔所属期期间
		String latestSkssqq = "";
		String latestSkssqz = "";
		// 集团年度基础数据第一笔所属期期间
		String firstSkssqq = "";
		String firstSkssqz = "";


		// Every value starts empty or at zero, so when no drafts match, the map still carries
		// every key with "" or "0".
		String jbnsjyjnsdseJtje = "";
		BigDecimal bqybtsdseJtje = BigDecimal.ZERO;
		BigDecimal zjgbqftybtsdseJtje = BigDecimal.ZERO;
		BigDecimal qzzjgftybtsdseJtje = BigDecimal.ZERO;
		BigDecimal czjzfpybtsdseJtje = BigDecimal.ZERO;
		BigDecimal zjgjyztscjyzndbmftsdseJtje = BigDecimal.ZERO;
		BigDecimal mzzzdqqysdsdffxbfjmseJtje = BigDecimal.ZERO;
		BigDecimal sjybtsdseJtje = BigDecimal.ZERO;
		if (CollectionUtils.isNotEmpty(jtdgMainCollection)) {
			earliestObj = jtdgMainCollection.get(0);
			earliestSkssqq = earliestObj.getString("skssqq");
			earliestSkssqz = earliestObj.getString("skssqz");

			DynamicObject latestObj = jtdgMainCollection.get(jtdgMainCollection.size() - 1);
			latestSkssqq = latestObj.getString("skssqq");
			latestSkssqz = latestObj.getString("skssqz");

			// Both "first" and "earliest" read index 0, so the two always hold the same period.
			DynamicObject firstObj = jtdgMainCollection.get(0);
			firstSkssqq = firstObj.getString("skssqq");
			firstSkssqz = firstObj.getString("skssqz");
			QFilter qzlb1 = new QFilter("org", QCP.equals, orgId);
			// The detail rows are fetched for the organization with no period filter. Each row's
			// period is matched against the drafts in the loop.
			DynamicObjectCollection jtzlbCollection = QueryServiceHelper.query("tccit_calc_det_sjjt", "skssqq,skssqz,itemno,sumamount", new QFilter[] { qzlb1 //
			});
			if (CollectionUtils.isNotEmpty(jtzlbCollection)) {
				for (DynamicObject obj : jtzlbCollection) {
					String itemNo = obj.getString("itemno");
					// Item "13" is taken as a raw string, and only from rows in the earliest draft
					// period. This check runs before the unmatched-period skip below.
					if (earliestSkssqq.equals(obj.getString("skssqq")) && earliestSkssqz.equals(obj.getString("skssqz"))) {
						if ("13".equals(itemNo)) {
							jbnsjyjnsdseJtje = obj.getString("sumamount");
						}
					}
					// 空期间处理
					DynamicObject matchedMain = jtdgMainCollection.stream().filter(item -> item.getString("skssqq").equals(obj.getString("skssqq")) && item.getString("skssqz").equals(obj.getString("skssqz"))).findFirst().orElse(null);
					// Detail rows whose period has no matching draft are ignored, so amounts from
					// periods outside the filter never enter the sums.
					if (matchedMain == null) {
						continue;
					}
					// Each of the listed item numbers is added up over all matched periods. Item
					// numbers that are not listed are dropped.
					BigDecimal sumamount = obj.getBigDecimal("sumamount");
					if ("15".equals(itemNo)) {
						bqybtsdseJtje = bqybtsdseJtje.add(sumamount);
					}
					if ("16".equals(itemNo)) {
						zjgbqftybtsdseJtje = zjgbqftybtsdseJtje.add(sumamount);
					}
					if ("17".equals(itemNo)) {
						qzzjgftybtsdseJtje = qzzjgftybtsdseJtje.add(sumamount);
					}
					if ("18".equals(itemNo)) {
						czjzfpybtsdseJtje = czjzfpybtsdseJtje.add(sumamount);
					}
					if ("19".equals(itemNo)) {
						zjgjyztscjyzndbmftsdseJtje = zjgjyztscjyzndbmftsdseJtje.add(sumamount);
					}
					if ("21".equals(itemNo)) {
						mzzzdqqysdsdffxbfjmseJtje = mzzzdqqysdsdffxbfjmseJtje.add(sumamount);
					}
					if ("22".equals(itemNo)) {
						sjybtsdseJtje = sjybtsdseJtje.add(sumamount);
					}
				}
			}

		}
		Map<String, String> param = new HashMap<String, String>(16);
		param.put("orgid", String.valueOf(orgId));
		param.put("startDate", skssqq);
		param.put("endDate", skssqz);
		param.put("latestSkssqq", latestSkssqq);
		param.put("latestSkssqz", latestSkssqz);
		param.put("nszlbd_jbnsjyjnsdse#nszlb_jtje", jbnsjyjnsdseJtje);
		param.put("nszlbd_bqybtsdse#nszlb_jtje", bqybtsdseJtje.toString());
		param.put("nszlbd_zjgbqftybtsdse#nszlb_jtje", zjgbqftybtsdseJtje.toString());
		param.put("nszlbd_qzzjgftybtsdse16zjgftbl#nszlb_jtje", qzzjgftybtsdseJtje.toString());
		param.put("nszlbd_czjzfpybtsdse#nszlb_jtje", czjzfpybtsdseJtje.toString());
		param.put("nszlbd_zjgjyztscjyzndbmftsdse#nszlb_jtje", zjgjyztscjyzndbmftsdseJtje.toString());
		param.put("nszlbd_mzzzdqqysdsdffxbfjmse#nszlb_jtje", mzzzdqqysdsdffxbfjmseJtje.toString());
		param.put("nszlbd_sjybtsdse#nszlb_jtje", sjybtsdseJtje.toString());
		// 本期已申报的季报主表数据
		Map<String, String> nszlbParam = this.getNszlbParam(orgId, skssqq, skssqz);
		// These keys carry the "nszlbd_" prefix, so they can overwrite an earlier entry with the
		// same name.
		param.putAll(nszlbParam);

		// 下级数据
		Map<String, String> nszlbSjjtParam = this.getNszlbSjjtParam(orgId, latestSkssqq, latestSkssqz, "nszlb_jtje_");
		param.putAll(nszlbSjjtParam);

		// 下级数据-当期第一笔
		Map<String, String> nszlbSjjtFirstParam = this.getNszlbSjjtParam(orgId, firstSkssqq, firstSkssqz, "first_nszlb_jtje_");
		param.putAll(nszlbSjjtFirstParam);

		// 下级数据-本期所属期内的所有数据之和
		Map<String, String> nszlbSjjtAllParam = this.getNszlbSjjtParam(orgId, skssqq, skssqz, "all_nszlb_jtje_");
		param.putAll(nszlbSjjtAllParam);
		// The flag is "1" when the period end is on or after a fixed cutoff date, and "0"
		// otherwise.
		param.put("skssqz_flag",endDate.compareTo(DateUtils.stringToDate("2025-09-30"))>=0 ? "1":"0");
		return param;
	}

	/**
	 * Looks up the declared quarterly report for exactly this period and organization. It then
	 * reads that report's main table row and returns each Decimal field as "nszlbd_" plus the
	 * field id. If there is no such declaration or row, the map is empty.
	 */
	private Map<String, String> getNszlbParam(Long orgId, String skssqq, String skssqz) {
		Map<String, String> result = new HashMap<String, String>(16);
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		QFilter startDateFilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate2(skssqq));
		QFilter endDateFilter = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate2(skssqz));
		QFilter typeFilter = new QFilter("type", QCP.equals, "qysdsjb");
		QFilter statusFilter = new QFilter("declarestatus", QCP.equals, "declared");
		DynamicObject declareMain = QueryServiceHelper.queryOne("tccit_query_report", "id", new QFilter[] { orgFilter, startDateFilter, endDateFilter, typeFilter, statusFilter //
		});
		if (declareMain != null) {
			QFilter sbbidFilter = new QFilter("sbbid", QCP.equals, declareMain.getString("id"));
			DynamicObject results = QueryServiceHelper.queryOne("tccit_qysds_zb", MetadataUtil.getAllFieldString("tccit_qysds_zb"), new QFilter[] { sbbidFilter //
			});
			if (results != null) {
				EntityInfo entityInfo = MetadataUtil.getEntityById("tccit_qysds_zb");
				for (EntityField entityField : entityInfo.getFieldList()) {
					if ("Decimal".equals(entityField.getFieldType())) {
						result.put("nszlbd_" + entityField.getFieldId(), results.getString(entityField.getFieldId()));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns an empty map unless at least one completed group draft exists in the range.
	 * Otherwise, it sums the detail amounts by item number into keys made of keyno followed by the
	 * item number.
	 */
	private Map<String, String> getNszlbSjjtParam(Long orgId, String skssqq, String skssqz, String keyno) {
		Map<String, String> result = new HashMap<String, String>(16);
		QFilter q1 = new QFilter("skssqq", QCP.large_equals, DateUtils.stringToDate2(skssqq));
		QFilter q2 = new QFilter("skssqz", QCP.less_equals, DateUtils.stringToDate2(skssqz));
		QFilter q3 = new QFilter("billstatus", QCP.equals, "C");
		QFilter q4 = new QFilter("org", QCP.equals, orgId);
		QFilter q5 = new QFilter("type", QCP.equals, "WP11");
		QFilter q6 = new QFilter("templatetype", QCP.equals, "draft_qysdsjb").and(new QFilter("draftpurpose", QCP.equals, "sjjt"));
		DynamicObjectCollection jtdgMainCollection = QueryServiceHelper.query("tccit_sjjt_list", "skssqq,skssqz", new QFilter[] { q1, q2, q3, q4, q5, q6 }, "skssqz");
		if (jtdgMainCollection == null || jtdgMainCollection.size() == 0) {
			return result;
		}
		// 再取集团归集下来的数据
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		QFilter startDateFilter = new QFilter("skssqq", QCP.large_equals, DateUtils.stringToDate2(skssqq));
		QFilter endDateFilter = new QFilter("skssqz", QCP.less_equals, DateUtils.stringToDate2(skssqz));
		DynamicObjectCollection jtzlbCollection = QueryServiceHelper.query("tccit_calc_det_sjjt", "itemno,sumamount,skssqz", new QFilter[] { orgFilter, startDateFilter, endDateFilter //
		});
		if (jtzlbCollection != null) {
			for (DynamicObject obj : jtzlbCollection) {
				String itemno = obj.getString("itemno");
				// 非最晚一笔的明细，且所属期止早于2025-09-30时，行次需要映射
				if(!"nszlb_jtje_".equals(keyno) && obj.getDate("skssqz").compareTo(DateUtils.stringToDate("2025-09-30")) < 0){
					if("13".equals(itemno)){
						itemno = "30";
					}else if("15".equals(itemno)){
						itemno = "32";
					}else if("16".equals(itemno)){
						itemno = "35";
					}else if("17".equals(itemno)){
						itemno = "36";
					}else if("18".equals(itemno)){
						itemno = "37";
					}else if("19".equals(itemno)){
						itemno = "38";
					}else if("20".equals(itemno)){
						itemno = "39";
					}else if("21".equals(itemno)){
						itemno = "40";
					}else if("22".equals(itemno)){
						itemno = "41";
					}
				}
				String key = keyno + itemno;
				BigDecimal sumamount = BigDecimal.ZERO;
				// Amounts for the same key are added together. Stored values are never empty
				// because of the write below, so the empty check does not skip any additions.
				if (result.containsKey(key)) {
					String value = result.get(key);
					if (StringUtils.isNotEmpty(value)) {
						sumamount = new BigDecimal(value).add(obj.getBigDecimal("sumamount"));
					}
				} else {
					sumamount = obj.getBigDecimal("sumamount");
				}
				// A total that compares equal to zero is stored as "0", whatever its scale. For
				// example, 0.00 is written as "0".
				result.put(key, sumamount.compareTo(BigDecimal.ZERO) == 0 ? "0" : sumamount.toString());
			}
		}
		return result;
	}
}
