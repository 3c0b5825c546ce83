// Stand-in for the SDK's ISeasonalCalcSummaryPageExtService: extension point that gives amounts of
// the accrual (sjjt) seasonal overview by row number (e.g. "13").
package kd.sdk.taxc.tccit.extpoint;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public interface ISeasonalCalcSummaryPageExtService {
    Map<String, BigDecimal> getsjSdse(Long orgId, Date skssqq, Date skssqz, Map<String, Object> customParams);
}
