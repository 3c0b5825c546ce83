/*
 * Runs one check step for a batch operation. Draft requests are stopped when the org's
 * zero-declaration parameter is on or the draft license check fails, and declare requests are
 * stopped when the declare license check fails. Any request that passes, including batch types
 * other than draft and declare, is handed on through super.next.
 */
package kd.taxc.tccit.business.batch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * license核验
 */
public class LicenseCheckService extends AbstractCheckHandler {
    private final static String DRAFT = "draft";
    private final static String DECLARE = "declare";
    private static Log logger = LogFactory.getLog(LicenseCheckService.class);

    @Override
    public DataResultVo handle(String orgid, String category, String batchType, TaxableListDto taxableListDto) {
        logger.info("==========license校验开始===========");
        if (DRAFT.equals(batchType)) {
            // The org id must be numeric, since Long.parseLong throws NumberFormatException
            // otherwise.
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgid));
            if (zerodeclare) { // 勾选零申报则跳过生成底稿
                return DataResultVo.fail(ResManager.loadKDString("零申报无需生成底稿。", "LicenseCheckService_0", "taxc-tccit", new Object[0]));
            }
            DataResultVo checkDraft = checkDraftLicense();
            if (!checkDraft.getSuccess()) {
                return DataResultVo.fail(checkDraft.getMessage());
            }
        }

        if (DECLARE.equals(batchType)) {
            DataResultVo checkLicense;
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgid));
            // Both conditions are needed to skip the license check, so a zero-declaration org with
            // category "qysdsnb" is still checked.
            if (zerodeclare && ("qysdsjb").equals(category)) {
                // 季报零申报不校验license
                checkLicense = checkDeclareLicense(orgid, "tccit", true);
            } else {
                checkLicense = checkDeclareLicense(orgid, "tccit", false);
            }
            if (!checkLicense.getSuccess()) {
                // Unlike the draft branch, the failing result is returned as is rather than
                // rebuilt from its message.
                return checkLicense;
            }

        }
        return super.next(orgid, category, batchType, taxableListDto);

    }

    /***
     * license- 生成底稿
     */
    private DataResultVo checkDraftLicense() {
        // Takes no org or category; only the fixed group "tcdrs" is passed to the helper.
        LicenseCheckResult checkResult = LicenseCheckServiceHelper.checkTxftPerformGroup("tcdrs");
        if (checkResult.getHasLicense()) {
            return DataResultVo.success("ok");
        }
        return DataResultVo.fail(checkResult.getMsg());
    }

    /***
     * license- 申报
     */
    private DataResultVo checkDeclareLicense(Object orgid, String appid, boolean isZeroDeclare) {
        // With isZeroDeclare true the helper is never called and success is returned.
        if(!isZeroDeclare){
            TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgid)), appid);
            // A fail is returned only when the helper's data is Boolean.TRUE; a null result or any
            // other data value falls through to success.
            if(result != null && Boolean.TRUE.equals(result.getData())){
                return DataResultVo.fail(result.getMessage());
            }
        }
        return DataResultVo.success("ok");
    }


}
