/*
 * Decides whether table A105120 may be selected on the annual report tab. The selection is
 * rejected when the declared industry is blank, or when the industry code record's number is blank
 * or does not start with 66. Both values are read from the form context under a single-cell key,
 * with a fallback to a multi-row key. The result is returned as the string "true" or "false".
 */
package kd.taxc.tccit.business.formulaplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 职能：校验选择项， 请选择 所属行业 根据 "所属行业代码表"中属于：66**  的 显示项为行的A105120 才能录入
 */
public class YearReporTabA105100SelectCellCheckFormulaPlugin extends AbstractCodeGetValueBasePlugin {
	
	private static final String TPO_TCVAT_INDUSTRYCODE = "tpo_tcvat_industrycode";
	private static final String TARGET_CELLKEY = "tccit_qysds_a000000#1#ssgmjjhybasedata";
	private static final String TARGET_CELLKEY_MULTI = "tccit_qysds_a000000_1#tccit_qysds_a000000_ssgmjjhybasedata";
	private static final String CURRENT_CELLKEY = "tccit_qysds_tab#A105120#tabname";
	private static final String CURRENT_CELLKEY_MULTI = "tccit_qysds_tab_A105120#tccit_qysds_tab_tabname";
	
	@Override
	public String query(Map<String, Object> params) {
		String targetCellKeyValue = (String) super.context.getData().get(TARGET_CELLKEY);
		// The multi-row key is used only when the single-cell key is absent; a present key holding
		// null keeps the null, which is handled below.
		targetCellKeyValue = super.context.getData().containsKey(TARGET_CELLKEY) ? targetCellKeyValue : (String) super.context.getData().get(TARGET_CELLKEY_MULTI);
		String a105120 = (String) super.context.getData().get(CURRENT_CELLKEY);
		a105120 = super.context.getData().containsKey(CURRENT_CELLKEY) ? a105120 : (String) super.context.getData().get(CURRENT_CELLKEY_MULTI);
		// A missing industry becomes an empty string, so the blank checks below treat it as
		// having no value. A missing selection becomes "0".
		targetCellKeyValue = targetCellKeyValue == null  ? "" : targetCellKeyValue;
		a105120 = a105120 == null ? "0" : a105120;
		
		// 所属行业没有值且选择了A105120，校验不通过
		if (StringUtil.isBlank(targetCellKeyValue) && "1".equals(a105120)) {
			return "false";
		}
		// 所属行业没有值，无需查询行业代码
		if (StringUtil.isBlank(targetCellKeyValue)) {
			return "true";
		}
		// The industry value is expected to be a numeric base data id; a non-numeric value makes
		// parseLong throw.
		long targetCellKeyBaseDataId = Long.parseLong(targetCellKeyValue);
		DynamicObject obj = QueryServiceHelper.queryOne(TPO_TCVAT_INDUSTRYCODE, "id,number", new QFilter[] { new QFilter("id", "=", targetCellKeyBaseDataId)});
		// When no industry code record matches the id, the selection is accepted.
		if (null != obj) {
			String number = obj.getString("number");
			// 行业代码如果不是66开头
			if (StringUtil.isBlank(number) || !number.startsWith("66")) {
				if ("1".equals(a105120)) {
					return "false";
				}
			}
		}
		return "true";
	}
}
