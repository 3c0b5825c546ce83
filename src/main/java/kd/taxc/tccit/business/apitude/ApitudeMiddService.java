/*
 * Builds, stores and returns rows of an intermediate preferential-amount record, the entity named
 * by draftTypeObjectVo.getJmsdMiddApitude(), for one org and one tax period. The two
 * createMiddApitudeTable variants run the same steps in order. They first delete that period's
 * stored rows and keep only entries whose yxsy flag is set. Next they move FTA001 entries to the
 * end and build one row per entry through getSumAmount or getSumAmountNew. They then append rows
 * grouped by companytype from the getQyyh entity and save everything at once. The itemno counter
 * keeps running from the per-entry rows into the summary rows.
 */
package kd.taxc.tccit.business.apitude;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.ApitudeMiddEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * The DraftTypeObjectVo supplies the entity numbers this class reads and writes, so one instance
 * serves one draft type.
 */
public class ApitudeMiddService {
	private DraftTypeObjectVo draftTypeObjectVo;
 
	/**
	 * These enum sets pick the rule getSumAmount and getSumAmountNew apply. The sets are checked
	 * in a fixed order, and the first matching branch that returns decides the amount.
	 */
	private Set<ApitudeMiddEnum> list24 = Sets.newHashSet(ApitudeMiddEnum.RJJCDLQY_110,
			ApitudeMiddEnum.RJJCDLQY_400_ORIGINAL, ApitudeMiddEnum.RJJCDLQY_500_ORIGINAL,
			ApitudeMiddEnum.RJJCDLQY_600_ORIGINAL, ApitudeMiddEnum.RJJCDLQY_140_ORIGINAL,
			ApitudeMiddEnum.RJJCDLQY_140_NEW, ApitudeMiddEnum.RJJCDLQY_600_NEW, ApitudeMiddEnum.RJJCDLQY_500_NEW,
			ApitudeMiddEnum.RJJCDLQY_400_NEW, ApitudeMiddEnum.GXJSQYLX_HT002, ApitudeMiddEnum.QTZZQYLX_ETC001,
			ApitudeMiddEnum.SSYHQYLX_FTA002, ApitudeMiddEnum.RJJCDLQY_240_ORIGINAL,
			ApitudeMiddEnum.RJJCDLQY_330_ORIGINAL, ApitudeMiddEnum.RJJCDLQY_240_NEW,
			ApitudeMiddEnum.RJJCDLQY_330_NEW);
	private Set<ApitudeMiddEnum> list59 = Sets.newHashSet(ApitudeMiddEnum.RJJCDLQY_120, ApitudeMiddEnum.RJJCDLQY_130,
			ApitudeMiddEnum.RJJCDLQY_131, ApitudeMiddEnum.RJJCDLQY_160, ApitudeMiddEnum.RJJCDLQY_151_ORIGINAL,
			ApitudeMiddEnum.RJJCDLQY_151_NEW);
	private Set<ApitudeMiddEnum> list15Rates = Sets.newHashSet(ApitudeMiddEnum.RJJCDLQY_250,
			ApitudeMiddEnum.RJJCDLQY_340);
	private Set<ApitudeMiddEnum> list10Rates = Sets.newHashSet(ApitudeMiddEnum.JSXJXFWQY_230,
			ApitudeMiddEnum.SSYHQYLX_FTA004, ApitudeMiddEnum.SSYHQYLX_FTA006, ApitudeMiddEnum.SSYHQYLX_FTA007,
			ApitudeMiddEnum.SSYHQYLX_FTA008, ApitudeMiddEnum.SSYHQYLX_FTA009, ApitudeMiddEnum.HTSGHZQ);

	private final Set<ApitudeMiddEnum> list40Rates = Sets.newHashSet(ApitudeMiddEnum.GXJSQYLX_HT001,
			ApitudeMiddEnum.JSXJXFWQY_110, ApitudeMiddEnum.JSXJXFWQY_120, ApitudeMiddEnum.JSXJXFWQY_130,
			ApitudeMiddEnum.JSXJXFWQY_210, ApitudeMiddEnum.JSXJXFWQY_220, ApitudeMiddEnum.JSXJXFWQY_240,
			ApitudeMiddEnum.QTZZQYLX_ETC004);

	private Set<ApitudeMiddEnum> list04 = Sets.newHashSet(ApitudeMiddEnum.QTZZQYLX_ETC002);
	private Set<ApitudeMiddEnum> list02 = Sets.newHashSet(ApitudeMiddEnum.QTZZQYLX_ETC003);

 
	private static final BigDecimal ZERO_FIVE = new BigDecimal("0.5");
	private static final BigDecimal ZERO_ONE_FIVE = new BigDecimal("0.15");

	private static final  BigDecimal ZERO_ONE = new BigDecimal("0.10"); 

	private static final BigDecimal ZERO_FOUR = new BigDecimal("0.40");

	public ApitudeMiddService(DraftTypeObjectVo draftTypeObjectVo) {
		this.draftTypeObjectVo = draftTypeObjectVo;
	}

	/**
	 * Deletes by exact equality on orgid, skssqq and skssqz, so rows stored for any other period
	 * bounds are left alone.
	 */
	public void clearMiddApitude(Long orgid, Date skssqq, Date skssqz) {
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		DeleteServiceHelper.delete(draftTypeObjectVo.getJmsdMiddApitude().getNumber(), new QFilter[] { orgFilter, dateFilter });
	}

	/**
	 * Both parameter rows are passed through as the base amounts for the rules; row10 serves only
	 * as the divisor in buildBySummary. The period's existing rows are deleted before any check,
	 * so they are also gone when this returns null.
	 */
	public DynamicObjectCollection createMiddApitudeTable(Date skssqq, Date skssqz, String orgid,
			DynamicObjectCollection apitudeEntryEntity, String suittype, 
			BigDecimal row9, BigDecimal row10,
			BigDecimal row11) {
		// clear
		clearMiddApitude(Long.valueOf(orgid), skssqq, skssqz);

		DynamicObjectCollection sumObj = new DynamicObjectCollection();
		// apitude
		List<DynamicObject> collects = apitudeEntryEntity.stream().filter(s -> s.getBoolean("yxsy"))
				.collect(Collectors.toList());
		// filter invalid data
		if (CollectionUtils.isEmpty(collects)) {
			// No entry has yxsy set, so nothing is built or saved. The earlier delete still
			// stands.
			return null;
		}


	 
		int index = 1;


		// Returns the next free item number, so the summary rows built next continue the numbering
		// without gaps or repeats.
		index = buildByApitudeType(orgid, skssqq, skssqz, suittype, row9, row11, sumObj, collects, index);

		buildBySummary(orgid, skssqq, skssqz, row9, row10, row11, sumObj, index, suittype);

		if (CollectionUtils.isNotEmpty(sumObj)) {
			// Saves once after both phases, so nothing built in this call reaches storage while
			// its rows are being computed.
			SaveServiceHelper.save(sumObj.toArray(new DynamicObject[0]));
		}
		return sumObj;
	}


	/**
	 * Same flow as createMiddApitudeTable, but the per-entry amounts come from row27 alone. row25,
	 * row26 and row27 are passed to buildBySummary as its row9, row10 and row11.
	 */
	public DynamicObjectCollection createMiddApitudeTableNew(Date skssqq, Date skssqz, String orgid,
			DynamicObjectCollection apitudeEntryEntity, String suittype, BigDecimal row25, BigDecimal row26,
			BigDecimal row27) {
		// clear
		clearMiddApitude(Long.valueOf(orgid), skssqq, skssqz);

		DynamicObjectCollection sumObj = new DynamicObjectCollection();
		// apitude
		List<DynamicObject> collects = apitudeEntryEntity.stream().filter(s -> s.getBoolean("yxsy"))
				.collect(Collectors.toList());
		// filter invalid data
		if (CollectionUtils.isEmpty(collects)) {
			return null;
		}


	 
		int index = 1;


		// Unlike the older variant, only row27 goes into the per-entry rules.
		index = buildByApitudeTypeNew(orgid, skssqq, skssqz, suittype,  row27, sumObj, collects, index);

		buildBySummary(orgid, skssqq, skssqz, row25, row26, row27, sumObj, index, suittype);

		   
		if (CollectionUtils.isNotEmpty(sumObj)) {
			SaveServiceHelper.save(sumObj.toArray(new DynamicObject[0]));
		}
		return sumObj;
	}



	// 按照优惠类型统计
	private void buildBySummary(String orgid, Date skssqq, Date skssqz, BigDecimal row9, BigDecimal row10, BigDecimal row11,
			DynamicObjectCollection sumObj, int index, String suittype) {
		// Builds one row per distinct companytype among the getQyyh records of this org and
		// period; nothing is added when no such record exists.
		QFilter filter = QFilter.of("orgid=? and skssqq=? and skssqz=?", Long.parseLong(orgid), skssqq, skssqz);
		// select company
		DynamicObject[] summary = BusinessDataServiceHelper.load(draftTypeObjectVo.getQyyh().getNumber(),
				"companytype,ftrate,jmrate",
				new QFilter[] { filter });
		if (summary == null || summary.length == 0) {
			return;
		}
		Map<DynamicObject, List<DynamicObject>> groupMap = Arrays.stream(summary)
				.collect(Collectors.groupingBy(s -> s.getDynamicObject("companytype")));

		for (Map.Entry<DynamicObject, List<DynamicObject>> entry : groupMap.entrySet()) {
			DynamicObject companytype = entry.getKey();
			String name = companytype.getString("projectname");
			String parentnumber = companytype.getString("parentnumber");
			String number = companytype.getString("number");

			List<DynamicObject> values = entry.getValue();

			BigDecimal amount = BigDecimal.ZERO;
			for (DynamicObject dynamicObject : values) {
				BigDecimal ftrate = dynamicObject.getBigDecimal("ftrate");
				BigDecimal jmrate = dynamicObject.getBigDecimal("jmrate");

				// Each record adds row11 × ftrate × jmrate. The total is then divided by row10,
				// rounded half-up to 2 places. Example: row11 1000 and two records at ftrate 0.5,
				// jmrate 0.1 give 100; with row10 = 4 the row gets 25.00. row10 must be nonzero,
				// since BigDecimal.divide throws on zero.
				amount = amount.add(row11.multiply(ftrate).multiply(jmrate));
			}
			amount = amount.divide(row10, 2, BigDecimal.ROUND_HALF_UP);

			List<ApitudeMiddEnum> apitudeMiddEnums = ApitudeMiddEnum.filterByCode(parentnumber, number);

			ApitudeMiddEnum apitudeMiddEnum = null;
			if (!CollectionUtils.isEmpty(apitudeMiddEnums)) {
				apitudeMiddEnum = getApitudeMiddEnum(apitudeMiddEnums, parentnumber, number, suittype);
			}
			// Company types that match no enum, or that match several but none with the suttype's
			// suffix, produce no row and do not consume an item number.
			if (apitudeMiddEnum == null) {
				continue;
			}

			DynamicObject object = buildTable(Long.valueOf(orgid), skssqq, skssqz, name,
					apitudeMiddEnum != null ? apitudeMiddEnum.getKeyword() : null, amount, parentnumber, number,
					String.valueOf(index));
			sumObj.add(object);
			index++;
		}

	}

	// 按照优惠政策统计
	private int buildByApitudeType(String orgid, Date skssqq, Date skssqz, String suittype, BigDecimal row9,
			BigDecimal row11, DynamicObjectCollection sumObj, List<DynamicObject> collects, int index) {
		// declareYear is the year of the period start. Each rule compares it with profitmyear to
		// find how many years have passed since the profit year.
		int declareYear = DateUtils.getYearOfDate(skssqq);

		// Reorders the shared list in place, which getSumAmount depends on when it reads the
		// second entry.
		ApitudeMiddService.makeToLastOne(collects);

		for (DynamicObject dynamicObject : collects) {
			String apitudetype = dynamicObject.getString("apitudetype");
			String type = ApitudeService.getApitudeTypeMap().get(apitudetype);
			// Entries whose mapped parent type is SSYHQYLX are skipped here, and getApitudeTypeMap
			// turns the stored apitudetype into that parent code.
			if ("SSYHQYLX".equals(type)) {// 申请税收优惠共性的不在此统计
				continue;
			}
			DynamicObject companytype = dynamicObject.getDynamicObject("companytype");
			String code = companytype.getString("number");
			// 盈利年度
			int profitmyear = dynamicObject.getInt("profitmyear");

			DynamicObject middApitude = BusinessDataServiceHelper
					.newDynamicObject(draftTypeObjectVo.getJmsdMiddApitude().getNumber());
			middApitude.set("orgid", Long.valueOf(orgid));
			middApitude.set("skssqq", skssqq);
			middApitude.set("skssqz", skssqz);
			middApitude.set("parentcode", type);
			middApitude.set("code", code);

			List<ApitudeMiddEnum> apitudeMiddEnums = ApitudeMiddEnum.filterByCode(type, code);

			ApitudeMiddEnum apitudeMiddEnum = null;
			// An entry whose type and code match no enum is skipped before an item number is
			// taken. The row object created above is then simply discarded.
			if (CollectionUtils.isEmpty(apitudeMiddEnums)) {
				continue;
			}
			apitudeMiddEnum = getApitudeMiddEnum(apitudeMiddEnums, type, code, suittype);
			middApitude.set("itemname", apitudeMiddEnum != null ? apitudeMiddEnum.getMsg() : "");
			middApitude.set("item",
					getItemByName(apitudeMiddEnum != null ? apitudeMiddEnum.getKeyword() : null));

			BigDecimal sumAmount = getSumAmount(Long.valueOf(orgid), skssqq, skssqz, declareYear, 
					profitmyear, apitudeMiddEnum, collects, row9,
					row11);
			// Amounts are stored rounded half-up to 2 places, and a null result is stored as zero.
			middApitude.set("sumamount", sumAmount != null ? sumAmount.setScale(2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO);
			// Post-increment: this row gets the current number, and the next row gets the one
			// after it.
			middApitude.set("itemno", String.valueOf(index++));
			sumObj.add(middApitude);
		}
		return index;
	}

	// 按照优惠政策统计
	private int buildByApitudeTypeNew(String orgid, Date skssqq, Date skssqz, String suittype, BigDecimal row27,
			DynamicObjectCollection sumObj, List<DynamicObject> collects, int index) {
		int declareYear = DateUtils.getYearOfDate(skssqq);

		// Same ordering step as in buildByApitudeType, so the second entry that getSumAmountNew
		// reads is chosen the same way.
		ApitudeMiddService.makeToLastOne(collects);

		for (DynamicObject dynamicObject : collects) {
			String apitudetype = dynamicObject.getString("apitudetype");
			String type = ApitudeService.getApitudeTypeMap().get(apitudetype);
			if ("SSYHQYLX".equals(type)) {// 申请税收优惠共性的不在此统计
				continue;
			}
			DynamicObject companytype = dynamicObject.getDynamicObject("companytype");
			String code = companytype.getString("number");
			// 盈利年度
			int profitmyear = dynamicObject.getInt("profitmyear");

			DynamicObject middApitude = BusinessDataServiceHelper
					.newDynamicObject(draftTypeObjectVo.getJmsdMiddApitude().getNumber());
			middApitude.set("orgid", Long.valueOf(orgid));
			middApitude.set("skssqq", skssqq);
			middApitude.set("skssqz", skssqz);
			middApitude.set("parentcode", type);
			middApitude.set("code", code);

			List<ApitudeMiddEnum> apitudeMiddEnums = ApitudeMiddEnum.filterByCode(type, code);

			ApitudeMiddEnum apitudeMiddEnum = null;
			if (CollectionUtils.isEmpty(apitudeMiddEnums)) {
				continue;
			}
			apitudeMiddEnum = getApitudeMiddEnum(apitudeMiddEnums, type, code, suittype);
			middApitude.set("itemname", apitudeMiddEnum != null ? apitudeMiddEnum.getMsg() : "");
			middApitude.set("item",
					getItemByName(apitudeMiddEnum != null ? apitudeMiddEnum.getKeyword() : null));

			// Only row27 is passed, because the new-model rules use a single base amount.
			BigDecimal sumAmount = getSumAmountNew(Long.valueOf(orgid), skssqq, skssqz, declareYear,
					profitmyear, apitudeMiddEnum, collects, row27);
			middApitude.set("sumamount", sumAmount != null ? sumAmount.setScale(2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO);
			middApitude.set("itemno", String.valueOf(index++));
			sumObj.add(middApitude);
		}
		return index;
	}

	/**
	 * Looks up a tpo_discount_tree node with template qysdsyj and type yhxm whose name contains
	 * the given text. It returns the id of the first loaded node, or 0 when none matches.
	 */
	private static Long getItemByName(String itemname) {
		QFilter q1 = new QFilter("template", "=", "qysdsyj");
		QFilter q2 = new QFilter("type", "=", "yhxm");
		QFilter q3 = new QFilter("name", "like", "%" + itemname + "%");
		DynamicObject[] discountTrees = BusinessDataServiceHelper.load("tpo_discount_tree", "id,name,number",
				new QFilter[] { q1, q2, q3 });
		if (discountTrees != null & discountTrees.length > 0) {
			return discountTrees[0].getLong("id");
		}
		return 0L;
	}

	/**
	 * Single-row variant for ISXXWLQY_ISXXWLQY. It replaces the period's rows with one row
	 * carrying the given amount as item "1".
	 */
	public DynamicObject createMiddApitudeTable(Date skssqq, Date skssqz, String orgid, BigDecimal amount) {
		// clear
		clearMiddApitude(Long.valueOf(orgid), skssqq, skssqz);
		DynamicObject object = buildTable(Long.valueOf(orgid), skssqq, skssqz,
				ApitudeMiddEnum.ISXXWLQY_ISXXWLQY.getMsg(), ApitudeMiddEnum.ISXXWLQY_ISXXWLQY.getKeyword(), amount,
				ApitudeMiddEnum.ISXXWLQY_ISXXWLQY.getParentCode(), ApitudeMiddEnum.ISXXWLQY_ISXXWLQY.getCode(), "1");
		// save
		SaveServiceHelper.save(new DynamicObject[] { object });
		return object;
	}

	/**
	 * Only builds the row; callers must save it. The item field comes from a name lookup on the
	 * keyword.
	 */
	public DynamicObject buildTable(Long orgid, Date skssqq, Date skssqz, String itemname, String keyword,
			BigDecimal amount, String parentcode, String code, String itemno) {
		DynamicObject middApitude = BusinessDataServiceHelper
				.newDynamicObject(draftTypeObjectVo.getJmsdMiddApitude().getNumber());
		middApitude.set("orgid", orgid);
		middApitude.set("skssqq", skssqq);
		middApitude.set("skssqz", skssqz);
		middApitude.set("parentcode", parentcode);
		middApitude.set("code", code);
		middApitude.set("itemname", itemname);
		middApitude.set("item", getItemByName(keyword));
		middApitude.set("sumamount", amount);
		middApitude.set("itemno", itemno);
		return middApitude;
	}

	/**
	 * Stable partition: entries whose companytype number is not FTA001 keep their order and come
	 * first, then the FTA001 entries follow. Example: [FTA001, A, B] becomes [A, B, FTA001]. The
	 * list must be mutable because it is cleared and refilled.
	 */
	public static void makeToLastOne(List<DynamicObject> collects) {
		Map<Boolean, List<DynamicObject>> maps = collects.stream().collect(Collectors
				.partitioningBy(s -> s.getDynamicObject("companytype").getString("number").equals("FTA001")));
		collects.clear();
		collects.addAll(maps.get(false));
		collects.addAll(maps.get(true));
	}

	/**
	 * With several candidates, suittype "1" selects the first enum whose name ends in _NEW, and
	 * any other value selects _ORIGINAL. The result is null when no candidate carries that suffix.
	 */
	private static ApitudeMiddEnum getApitudeMiddEnum(List<ApitudeMiddEnum> apitudeMiddEnums, String parentCode,
			String code, String suittype) {
		// 只有一个时直接取
		if (apitudeMiddEnums.size() == 1) {
			return apitudeMiddEnums.get(0);
		}
		// 取原/现实优惠
		String flag = "1".equals(suittype) ? "_NEW" : "_ORIGINAL";
		Optional<ApitudeMiddEnum> first = apitudeMiddEnums.stream().filter(s -> s.name().endsWith(flag)).findFirst();
		return first.isPresent() ? first.get() : null;
	}

	public BigDecimal getSumAmount(Long orgid, Date startDate, Date endDate, int declareYear,  int profitmyear,
			ApitudeMiddEnum apitudeMiddEnum, List<DynamicObject> collects,BigDecimal row9,
			BigDecimal row11) {
		// diff counts whole years since the profit year. Example: declareYear 2024 and profitmyear
		// 2021 give diff 3. The year windows are inclusive-exclusive as written, so test02 covers
		// 0–1, test24 covers 2–4 and test05 covers 0–4.
		int diff = declareYear - profitmyear;
		IntFunction<Boolean> test02 = a -> 0 <= a && a < 2;
		IntFunction<Boolean> test24 = a -> 2 <= a && a <= 4;
		IntFunction<Boolean> test05 = a -> 0 <= a && a < 5;
		IntFunction<Boolean> test59 = a -> 5 <= a && a <= 9;
		IntFunction<Boolean> test04 = a -> 0 <= a && a <= 4;
		// after2030 is true only for years past 2030, so 2030 itself still counts as before2030.
		IntFunction<Boolean> after2030 = year -> 2030 - year < 0;
		IntFunction<Boolean> before2030 = year -> 2030 - year >= 0;
		// With diff 3 the entry falls in the half window and gets row11 × 0.5. With diff 1 it gets
		// the full row11. With diff 6 no branch of this set returns, so evaluation continues to
		// the later sets.
		if (list24.contains(apitudeMiddEnum)) {// 两免三减半
			if (test02.apply(diff)) {// 免
				return row11;
			} else if (test24.apply(diff)) {// 减半
				return row11.multiply(ZERO_FIVE);
			}
		}
		// Full row11 for diff 0–4, half for diff 5–9. Example: diff 7 with row11 800 gives 400.
		if (list59.contains(apitudeMiddEnum)) {// 五免五减半
			if (test05.apply(diff)) {// 免
				return row11;
			} else if (test59.apply(diff)) {// 减半
				return row11.multiply(ZERO_FIVE);
			}
		}

		if (list15Rates.contains(apitudeMiddEnum)) {// 是否属于15%税率的优惠

			if (test05.apply(diff)) {// 免
				return row11;
			} else if (test59.apply(diff)) {
				// In the second window the amount is based on row9, not row11. Example: row9 2000
				// gives 300; a non-positive row9 gives zero.
				return row9.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:row9.multiply(ZERO_ONE_FIVE);
			}
		}
		if (list10Rates.contains(apitudeMiddEnum)) {// 是否属于10%税率的优惠
			//特殊判断高新技术企业
			if(ApitudeMiddEnum.GXJSQYLX_HT001 == apitudeMiddEnum && isSZTaxOffice(orgid)){
				return  row11.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO: row11.multiply(ZERO_FOUR).setScale(2, RoundingMode.HALF_UP);
			}
			// For the other members of this set the amount is row9 × 0.10, rounded half-up to 2
			// places. Example: row9 1234.56 gives 123.46.
			return row9.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:row9.multiply(ZERO_ONE).setScale(2, RoundingMode.HALF_UP);
		}
		if (list40Rates.contains(apitudeMiddEnum)) {// 是否属于40%比例的优惠
			 return row11.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:row11.multiply(ZERO_FOUR);
		}
		// Full row11 only while diff is 0–4; after that evaluation falls through and usually ends
		// at zero.
		if (list04.contains(apitudeMiddEnum)) {
			if (test04.apply(diff)) {// 前五年免征
				return row11;
			}
		}
		// Full row11 up to and including 2030, zero afterwards, whatever the profit year.
		if (list02.contains(apitudeMiddEnum)) {
			if (after2030.apply(declareYear)) {// 2030年后不再减免
				return BigDecimal.ZERO;
			} else {
				return row11;
			}
		}
		if (ApitudeMiddEnum.QTZZQYLX_ETC009 == apitudeMiddEnum) {
			return row11;
		}
		// With a single entry in collects, years up to 2030 give row9 × 0.10. Later years fall
		// through to the remaining checks.
		if (ApitudeMiddEnum.SSYHQYLX_FTA001 == apitudeMiddEnum) {
			// 是否只有一条资质
			if (collects.size() == 1) {
				if (before2030.apply(declareYear)) {// 2030年前
					return row9.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:row9.multiply(ZERO_ONE);// 应纳税所得额 ×10%
				}
			} else {// 多条资质时按本期已统计的减免金额计算
				QFilter orgFilter = new QFilter("orgid", "=", orgid);
				QFilter quarterFilter = new QFilter("skssqq", "=", startDate)
						.and(new QFilter("skssqz", "=", endDate));

				// Takes the entry at index 1 of the reordered list, which needs at least two
				// entries; this branch only runs when collects does not hold exactly one.
				DynamicObject second = collects.stream().skip(1).findFirst().get();
				String apitudetype = second.getString("apitudetype");
				String type = ApitudeService.getApitudeTypeMap().get(apitudetype);
				QFilter q1 = new QFilter("parentcode", "=", type);
				DynamicObject companytype = second.getDynamicObject("companytype");
				QFilter q2 = new QFilter("code", "=", companytype.getString("number"));
				// Sums sumamount over stored rows of this org and period only; the parentcode and
				// code filters built above are not passed to the query.
				DynamicObjectCollection collection = QueryServiceHelper.query(draftTypeObjectVo.getJmsdMiddApitude().getNumber(),
						"sum(sumamount) as sumamount", new QFilter[] { orgFilter, quarterFilter });
				BigDecimal bnlj = CollectionUtils.isEmpty(collection) ? BigDecimal.ZERO
						: collection.get(0).getBigDecimal("sumamount");
				if (before2030.apply(declareYear)) {
					// Example: row9 1000 and row11 500. A stored total of 500 gives 0, a total of
					// 0 gives 100, and a total of 200 gives 1000 × 0.5 × 0.10 = 50.
					if (row11.compareTo(bnlj) == 0) {
						return BigDecimal.ZERO;
					}
					if (bnlj.compareTo(BigDecimal.ZERO)==0) {
						return row9.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:row9.multiply(ZERO_ONE);
					}
					if ((bnlj.compareTo(BigDecimal.ZERO)!=0) && (row11.compareTo(bnlj) == 0)) {
						return BigDecimal.ZERO;
					} else {
						/* 计算当年应摊销摊销费用 */
						return row9.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:row9.multiply(ZERO_FIVE).multiply(ZERO_ONE);
					}
				}
			}
		}
		if (ApitudeMiddEnum.SSYHQYLX_FTA003 == apitudeMiddEnum) {
			// Needs both conditions: a declare year up to 2030 and diff 0–4.
			if (before2030.apply(declareYear) && test04.apply(diff)) { // 前五年免征
				return row11;
			}
		}
		if (ApitudeMiddEnum.SSYHQYLX_FTA005 == apitudeMiddEnum) {
			if (test04.apply(diff)) { // 前五年免征
				// Within diff 0–4 the amount is row9 × 0.10; outside that window the method
				// returns zero.
				return row9.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:row9.multiply(ZERO_ONE);
			}
		}
		// Reached when no set or enum check above returns, including null or unlisted enums.
		return BigDecimal.ZERO;
	}//以下是新模型部分
	/**
	 * Same rule order as getSumAmount, but every branch uses the single base amount row27 in place
	 * of row9 and row11.
	 */
	public BigDecimal getSumAmountNew(Long orgid, Date startDate, Date endDate, int declareYear, 
			int profitmyear, ApitudeMiddEnum apitudeMiddEnum, List<DynamicObject> collects, 
			BigDecimal row27) {
		int diff = declareYear - profitmyear;
		IntFunction<Boolean> test02 = a -> 0 <= a && a < 2;
		IntFunction<Boolean> test24 = a -> 2 <= a && a <= 4;
		IntFunction<Boolean> test05 = a -> 0 <= a && a < 5;
		IntFunction<Boolean> test59 = a -> 5 <= a && a <= 9;
		IntFunction<Boolean> test04 = a -> 0 <= a && a <= 4;
		IntFunction<Boolean> after2030 = year -> 2030 - year < 0;
		IntFunction<Boolean> before2030 = year -> 2030 - year >= 0;
		if (list24.contains(apitudeMiddEnum)) {// 两免三减半
			if (test02.apply(diff)) {// 免
				return row27;
			} else if (test24.apply(diff)) {// 减半
				return row27.multiply(ZERO_FIVE);
			}
		}
		if (list59.contains(apitudeMiddEnum)) {// 五免五减半
			if (test05.apply(diff)) {// 免
				return row27;
			} else if (test59.apply(diff)) {// 减半
				return row27.multiply(ZERO_FIVE);
			}
		}

		if (list15Rates.contains(apitudeMiddEnum)) {// 是否属于15%税率的优惠

			if (test05.apply(diff)) {// 免
				return row27;
			} else if (test59.apply(diff)) {
				// In the second window the new model keeps row27 × 0.6 rather than 15% of a
				// separate base. Example: row27 1000 gives 600.
				return row27.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO
						: row27.multiply(new BigDecimal("0.6"));
			}
		}
		if (list10Rates.contains(apitudeMiddEnum)) {// 是否属于10%税率的优惠
			//特殊判断高新技术企业
			if(ApitudeMiddEnum.GXJSQYLX_HT001 == apitudeMiddEnum && isSZTaxOffice(orgid)){
				return  row27.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO: row27.multiply(ZERO_FOUR).setScale(2, RoundingMode.HALF_UP);
			}
			// Example: row27 555.55 gives 55.56 after half-up rounding to 2 places.
			return row27.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:row27.multiply(ZERO_ONE).setScale(2, RoundingMode.HALF_UP);
		}
		if (list40Rates.contains(apitudeMiddEnum)) {// 是否属于40%比例的优惠
			return row27.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO: row27.multiply(ZERO_FOUR);

		}
		if (list04.contains(apitudeMiddEnum)) {
			if (test04.apply(diff)) {// 前五年免征
				return row27;
			}
		}
		if (list02.contains(apitudeMiddEnum)) {
			if (after2030.apply(declareYear)) {// 2030年后不再减免
				return BigDecimal.ZERO;
			} else {
				return row27;
			}
		}
		if (ApitudeMiddEnum.QTZZQYLX_ETC009 == apitudeMiddEnum) {
			return row27;
		}
		if (ApitudeMiddEnum.SSYHQYLX_FTA001 == apitudeMiddEnum) {
			// 是否只有一条资质
			if (collects.size() == 1) {
				if (before2030.apply(declareYear)) {// 2030年前
					return row27.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row27.multiply(ZERO_ONE);
				}
			} else {// 多条资质时按本期已统计的减免金额计算
				QFilter orgFilter = new QFilter("orgid", "=", orgid);
				QFilter quarterFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));

				DynamicObject second = collects.stream().skip(1).findFirst().get();
				String apitudetype = second.getString("apitudetype");
				String type = ApitudeService.getApitudeTypeMap().get(apitudetype);
				QFilter q1 = new QFilter("parentcode", "=", type);
				DynamicObject companytype = second.getDynamicObject("companytype");
				QFilter q2 = new QFilter("code", "=", companytype.getString("number"));
				// Like the older model, the query uses only the org and period filters, summing
				// every stored row for them.
				DynamicObjectCollection collection = QueryServiceHelper.query(
						draftTypeObjectVo.getJmsdMiddApitude().getNumber(), "sum(sumamount) as sumamount",
						new QFilter[] { orgFilter, quarterFilter });
				BigDecimal bnlj = CollectionUtils.isEmpty(collection) ? BigDecimal.ZERO
						: collection.get(0).getBigDecimal("sumamount");
				if (before2030.apply(declareYear)) {
					// Example: row27 1000. A stored total of 1000 gives 0, a total of 0 gives 100,
					// and any other total gives 1000 × 0.5 × 0.10 = 50.
					if (row27.compareTo(bnlj) == 0) {
						return BigDecimal.ZERO;
					}
					if (bnlj.compareTo(BigDecimal.ZERO) == 0) {
						return row27.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row27.multiply(ZERO_ONE);
					}
					if ((bnlj.compareTo(BigDecimal.ZERO) != 0) && (row27.compareTo(bnlj) == 0)) {
						return BigDecimal.ZERO;
					} else {
						/* 计算当年应摊销摊销费用 */
						return row27.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO
								: row27.multiply(ZERO_FIVE).multiply(ZERO_ONE);
					}
				}
			}
		}
		if (ApitudeMiddEnum.SSYHQYLX_FTA003 == apitudeMiddEnum) {
			if (before2030.apply(declareYear) && test04.apply(diff)) { // 前五年免征
				return row27;
			}
		}
		if (ApitudeMiddEnum.SSYHQYLX_FTA005 == apitudeMiddEnum) {
			if (test04.apply(diff)) { // 前五年免征
				return row27.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row27.multiply(ZERO_ONE);
			}
		}
		return BigDecimal.ZERO;
	}

	// 主管税务机关是否为指定的税务机关
	private boolean isSZTaxOffice(Long orgid){
		if(orgid == null)
			return false;
		DynamicObject object=OrgGroupService.loadTaxMainByOrgId(orgid.toString());
		String taxoffice = "14403000000";
		return taxoffice.equals(Optional.ofNullable(object.getDynamicObject("taxoffice")).map(s->s.getString("number")).orElseGet(()->""));
	}
	//以上是新模型部分

}
