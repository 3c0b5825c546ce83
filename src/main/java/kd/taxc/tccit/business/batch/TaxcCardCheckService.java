/*
 * Checks that an org has a tax main record and that corporate income tax is enabled on it. It
 * returns the first failure found, or hands the request on through super.next when both checks
 * hold. The org id is parsed with Long.parseLong for both helper queries, so it must be numeric.
 */
package kd.taxc.tccit.business.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 *
 * <h1> 所得税申报批量操作针对纳税主体的校验
 */

public class TaxcCardCheckService extends AbstractCheckHandler {
    private static Log logger = LogFactory.getLog(TaxcCardCheckService.class);

    @Override
    public DataResultVo handle(String orgid, String category, String batchType, TaxableListDto taxableListDto) {
        logger.info("==============校验纳税主体维护的企业所得税种是否启用==================");
        DataResultVo dataResultVo = isEnableTaxcCard(orgid);
        if(!dataResultVo.getSuccess()){
            return dataResultVo;
        }

        return super.next(orgid, category, batchType, taxableListDto);
    }


    /**
     * 是否启用企业所得税
     */
    private DataResultVo isEnableTaxcCard(String orgid) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgid));
        // A failed query returns the helper's own message before the data is looked at.
        if(!result.isSuccess()){
            return DataResultVo.fail(result.getMessage());
        }
        if (EmptyCheckUtils.isEmpty(result.getData())) {
            return DataResultVo.fail(ResManager.loadKDString("请完善“税务信息”。", "TaxcCardCheckService_0", "taxc-tccit", new Object[0]));
        }
        DynamicObject taxMain = result.getData();
        // A second helper call decides whether the tax is enabled. The record already loaded is
        // used only to fill the taxorg.taxpayer value into the failure message.
        Boolean qysdsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainQysdsEnableByOrgId(Long.parseLong(orgid)).getData();
        if (!qysdsEnable) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("组织“%1$s”企业所得税种尚未启用。", "TaxcCardCheckService_1", "taxc-tccit", new Object[0]), taxMain.getString("taxorg.taxpayer")));
        }
        return DataResultVo.success("ok");
    }


}
