package kd.taxc.tccit.business.policy;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * 年度申报预选报表
 */
public class YearReportPreSelectService {

    // 必须锁定的单元格，格式为 表单名 + "#" + 报表编号 + "#" + 字段名
	public static List<String> LOCK_CELLS = Arrays.asList(
            "tccit_qysds_tab#A000000#tabname",
            "tccit_qysds_tab#A100000#tabname",
            "tccit_qysds_tab#A105000#tabname");
    // 可预选的单元格
    public static List<String> cellKeyList = Arrays.asList(
            "tccit_qysds_tab#A000000#tabname",
            "tccit_qysds_tab#A100000#tabname",
            "tccit_qysds_tab#A101010#tabname",
            "tccit_qysds_tab#A101020#tabname",
            "tccit_qysds_tab#A102010#tabname",
            "tccit_qysds_tab#A102020#tabname",
            "tccit_qysds_tab#A103000#tabname",
            "tccit_qysds_tab#A104000#tabname",
            "tccit_qysds_tab#A105000#tabname",
            "tccit_qysds_tab#A105010#tabname",
            "tccit_qysds_tab#A105020#tabname",
            "tccit_qysds_tab#A105030#tabname",
            "tccit_qysds_tab#A105040#tabname",
            "tccit_qysds_tab#A105050#tabname",
            "tccit_qysds_tab#A105060#tabname",
            "tccit_qysds_tab#A105070#tabname",
            "tccit_qysds_tab#A105080#tabname",
            "tccit_qysds_tab#A105090#tabname",
            "tccit_qysds_tab#A105100#tabname",
            "tccit_qysds_tab#A105110#tabname",
            "tccit_qysds_tab#A105120#tabname",
            "tccit_qysds_tab#A106000#tabname",
            "tccit_qysds_tab#A107010#tabname",
            "tccit_qysds_tab#A107011#tabname",
            "tccit_qysds_tab#A107012#tabname",
            "tccit_qysds_tab#A107020#tabname",
            "tccit_qysds_tab#A107030#tabname",
            "tccit_qysds_tab#A107040#tabname",
            "tccit_qysds_tab#A107041#tabname",
            "tccit_qysds_tab#A107042#tabname",
            "tccit_qysds_tab#A107050#tabname",
            "tccit_qysds_tab#A108000#tabname",
            "tccit_qysds_tab#A108010#tabname",
            "tccit_qysds_tab#A108020#tabname",
            "tccit_qysds_tab#A108030#tabname",
            "tccit_qysds_tab#A109000#tabname",
            "tccit_qysds_tab#A109010#tabname"
    );

	// 可预选的报表
	public static List<String> sheets = Lists.newArrayList("A000000", "A100000", "A101010", "A101020", "A102010", "A102020", "A103000",
			"A104000", "A105000", "A105010", "A105020", "A105030", "A105040", "A105050", "A105060", "A105070", "A105080", "A105090",
			"A105100", "A105110", "A105120", "A106000", "A107010", "A107011", "A107012", "A107020", "A107030", "A107040", "A107041",
			"A107042", "A107050", "A108000", "A108010", "A108020", "A108030", "A109000", "A109010");

	// 必须锁定的报表
	public static List<String> mustLockSheets = Lists.newArrayList("A000000", "A100000", "A105000");
}
