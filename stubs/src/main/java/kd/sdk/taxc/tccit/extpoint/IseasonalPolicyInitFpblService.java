// Stand-in for the SDK's IseasonalPolicyInitFpblService: extension point that gives the default
// sharing ratios (zjgftbl, czjzfpbl, qbfzjgftbl) of a seasonal policy.
package kd.sdk.taxc.tccit.extpoint;

import java.math.BigDecimal;
import java.util.Map;

public interface IseasonalPolicyInitFpblService {
    Map<String, BigDecimal> initFpbl(String orgid, String startDate, String endDate, String declareType, String draftpurpose);
}
