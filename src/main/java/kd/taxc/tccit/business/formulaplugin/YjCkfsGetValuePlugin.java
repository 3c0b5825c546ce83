/*
 * Builds a comma-separated list of the positions, 1 to 3, of those three amount parameters that
 * are present and are neither "0" nor "0.00".
 */
package kd.taxc.tccit.business.formulaplugin;

import java.util.Map;

import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;

/**
 *  统计3项金额结果值，非零项按顺序拼接对应编码（1、2、3），以逗号分隔；
 */
public class YjCkfsGetValuePlugin extends AbstractCodeGetValueBasePlugin {

	@Override
	public String query(Map<String, Object> params) {
		String codePluginParam0 = (String) params.get("codePluginParam0");
		String codePluginParam1 = (String) params.get("codePluginParam1");
		String codePluginParam2 = (String) params.get("codePluginParam2");
		StringBuilder sb = new StringBuilder();
		// Each code is appended with a leading comma, and the first comma is stripped afterwards.
		// For example, amounts 12.50, 0.00 and 3 give ",1,3" and then "1,3", while all zero or
		// empty gives an empty string.
		if (StringUtils.isNotEmpty(codePluginParam0) && !"0".equals(codePluginParam0) && !"0.00".equals(codePluginParam0)) {
			sb.append(",1");
		}
		if (StringUtils.isNotEmpty(codePluginParam1) && !"0".equals(codePluginParam1) && !"0.00".equals(codePluginParam1)) {
			sb.append(",2");
		}
		if (StringUtils.isNotEmpty(codePluginParam2) && !"0".equals(codePluginParam2) && !"0.00".equals(codePluginParam2)) {
			sb.append(",3");
		}
		String str = sb.toString();
		if (str.length() > 0) {
			str = str.replaceFirst(",", "");
		}
		return str;
	}
}
