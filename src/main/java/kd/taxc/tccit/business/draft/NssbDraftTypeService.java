/*
 * Supplies the working-paper types for the tax-filing purpose. It fills one DraftTypeObjectVo
 * through its setters, giving each a DraftTypeVo built from one NssbDraftTypeEnum constant's
 * number and detail. Each call builds a new object, so callers share no state.
 */
package kd.taxc.tccit.business.draft;

import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.pojo.DraftTypeVo;
import kd.taxc.tccit.common.enums.NssbDraftTypeEnum;

public class NssbDraftTypeService implements IDraftType {

    /**
     * Implements the IDraftType hook that returns the full set of types for this purpose.
     */
    @Override
    public DraftTypeObjectVo getDraftTypeObjectVo() {
        // Each setter names the slot a type fills. Adding an enum constant has no effect unless a
        // matching setter call is added here.
        DraftTypeObjectVo object = new DraftTypeObjectVo();
        object.setApportion(getDraftTypeVo(NssbDraftTypeEnum.APPORTION_SUMMARY));
        object.setRecoupDeficit(getDraftTypeVo(NssbDraftTypeEnum.RECOUP_DEFICIT));
        object.setQyyh(getDraftTypeVo(NssbDraftTypeEnum.QYYH_SUMMARY));
        object.setZeroratingin(getDraftTypeVo(NssbDraftTypeEnum.ZERORATINGIN_SUM));
        object.setYjAssets(getDraftTypeVo(NssbDraftTypeEnum.YJ_ASSETS));
        object.setYjProfits(getDraftTypeVo(NssbDraftTypeEnum.YJ_PROFITS));
        //会计利润和纳税调整
        object.setAccountingProfit(getDraftTypeVo(NssbDraftTypeEnum.ACCOUNT_PROFIT));
        object.setFbsxAccounting(getDraftTypeVo(NssbDraftTypeEnum.FBSX));
        object.setDmsdse(getDraftTypeVo(NssbDraftTypeEnum.DMSDSE));
        object.setFdctdywNstz(getDraftTypeVo(NssbDraftTypeEnum.FDCTDYW_NSTZ));
        object.setFdctdywMle(getDraftTypeVo(NssbDraftTypeEnum.FDCTDYW_MLE));
        object.setYjNontax(getDraftTypeVo(NssbDraftTypeEnum.YJ_NONTAX));
        object.setYjTreduced(getDraftTypeVo(NssbDraftTypeEnum.YJ_TREDUCED));
        object.setYjAddDuduction(getDraftTypeVo(NssbDraftTypeEnum.YJ_ADD_DEDUCTION));
        object.setYjIncred(getDraftTypeVo(NssbDraftTypeEnum.YJ_INCRED));
        object.setYjTechtrans(getDraftTypeVo(NssbDraftTypeEnum.YJ_TECHTRANS));
        object.setAssertAcce(getDraftTypeVo(NssbDraftTypeEnum.ASSERT_ACCE));
        object.setSeasonalCalcDet(getDraftTypeVo(NssbDraftTypeEnum.SEASONAL_CALC_DET));
        object.setJmsdMiddApitude(getDraftTypeVo(NssbDraftTypeEnum.JMSD_MIDD_APITUDE));
        //非税收入底稿
        object.setNontaxSummaryM(getDraftTypeVo(NssbDraftTypeEnum.NONTAX_SUMMARY_M));
        object.setAdjustDetail(getDraftTypeVo(NssbDraftTypeEnum.ADJUST_DETAIL));
        object.setAdjustRecord(getDraftTypeVo(NssbDraftTypeEnum.ADJUST_RECORD));
        object.setSeasonalCalcSplit(getDraftTypeVo(NssbDraftTypeEnum.SEASONAL_CALC_SPLIT));

        // A new object is returned on each call, so changes made by one caller do not reach
        // another.
        return object;
    }

    /**
     * Converts an enum constant into its view form by pairing its number with its detail text.
     */
    private DraftTypeVo getDraftTypeVo(NssbDraftTypeEnum nssbDraftTypeEnum) {
        return new DraftTypeVo(nssbDraftTypeEnum.getNumber(), nssbDraftTypeEnum.getDetail());
    }

}
