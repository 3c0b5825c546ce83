// Stand-in for the tax base module's DeclareReportChangeDataService: called before a cell edit
// (a refusing CheckResult stops it) and after it (returns the report's values, changed).
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.vo.DeclareChangeDataCheckCustomVo;

public interface DeclareReportChangeDataService {
    CheckResult checkDataCustomBeforeChange(DeclareChangeDataCheckCustomVo vo);

    Map<String, String> afterChangeData(DeclareChangeDataCheckCustomVo vo);
}
