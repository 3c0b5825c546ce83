package kd.taxc.tccit.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Row names of the seasonal overview pages by row type.
 */
public class SeasonalNameTypeUtils {
    private static final SeasonalNameTypeUtils INSTANCE = new SeasonalNameTypeUtils();
    private final Map<String, String> branchNames = new LinkedHashMap<>();

    private SeasonalNameTypeUtils() {
        branchNames.put("1", "分配比例(%)");
        branchNames.put("2", "分配所得税额");
        branchNames.put("3", "减免比例(%)");
        branchNames.put("4", "应补缴税款(元)");
        branchNames.put("5", "申报表本期填报金额(元)");
    }

    public static SeasonalNameTypeUtils getInstance() {
        return INSTANCE;
    }

    /** Branch rows 1-5 of the annual branch tab. */
    public Map<String, String> getBranchNameMap() {
        return branchNames;
    }
}
