/*
 * Copies three values from a submitted report's result data onto the tccit_quarterly_report record
 * that has the request's Id, then saves that record once. A templateNumber containing
 * "HDCTCIT2020" selects one spelling of the result keys; any other value, including null, selects
 * the other spelling. The small and micro enterprise flag is normalised to "1" or "0". The two tax
 * amounts are parsed as BigDecimal only when present. A null Id fails the call, and an Id with no
 * record returns ok without saving.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TccitHdzsNBReportSaveImpl implements DeclareReportSaveService {
    private static final String DRAFTPURPOSE = "nssb";
    private static final Long DEFAULTACCOUNTORG = 0L;

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        Object Id = requestParams.get("Id");
        String templateNumber = (String)requestParams.get("templateNumber");
        if(Id == null){
            return BaseResult.fail("Id Is Null!");
        }
        // A non-numeric Id makes Long.parseLong throw a NumberFormatException instead of returning
        // a failure result.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(Id)),"tccit_quarterly_report");
        if(object != null  ){
            boolean isThirdVersion = templateNumber != null && templateNumber.contains("HDCTCIT2020");

//            是否需要享受小型微利企业优惠
            String isXxwlqySecVersion = "tccit_hsqjsbb_b_2018#1#xxwlqy";
            String isXxwlqyThirdVersion = "tccit_hsqjsbb_b_2018_1#tccit_hsqjsbb_b_2018_xxwlqy";
            // The two key spellings point at the same cell, so the rest of the method does not
            // depend on which template produced the data.
            String xxwlqySecVersion = isThirdVersion ? isXxwlqyThirdVersion : isXxwlqySecVersion;
            // A missing key gives the text "null" through String.valueOf, and that falls through
            // to the last branch below.
            String isXxwlqy = String.valueOf(resultData.get(xxwlqySecVersion));
            // The localized yes/no labels let both a displayed label and a stored code be
            // recognised.
            String yes = ResManager.loadKDString("是", "TccitDeclarationPlugin_36", "taxc-tccit", new Object[0]);
            String not = ResManager.loadKDString("否", "TccitDeclarationPlugin_37", "taxc-tccit", new Object[0]);

            // For example, "是" or "1" gives "1", "否" or "0" gives "0", and anything else,
            // including "null", gives a single space.
            if (isXxwlqy.contains(yes) || isXxwlqy.equals("1")) {
                isXxwlqy = "1";
            } else if (isXxwlqy.contains(not) || isXxwlqy.equals("0")) {
                isXxwlqy = "0";
            } else {
                isXxwlqy = " ";
            }
            // The isxxwlqy field is only written when the normalised value passes this blank
            // check.
            if(StringUtil.isNotBlank(isXxwlqy)){
                object.set("isxxwlqy",isXxwlqy);
            }

//            本季度已计算计缴所得税额
            String ybtsdeSecVersion = "tccit_hsqjsbb_b_2018#1#bqybsdse";
            String ybtsdeThirdVersion = "tccit_hsqjsbb_b_2018_1#tccit_hsqjsbb_b_2018_bqybsdse";
            String ybtsde = isThirdVersion ? ybtsdeThirdVersion : ybtsdeSecVersion;
            String ybtsdse = String.valueOf(resultData.get(ybtsde));
            // A missing key gives "null" and is skipped; any other non-numeric text makes the
            // BigDecimal constructor throw.
            if(StringUtil.isNotBlank(ybtsdse) && !"null".equals(ybtsdse)){
                object.set("ybtsdse",new BigDecimal(ybtsdse));
            }

//            本季度实际应补（退）所得税额(新)
            String bnybtsdseSecVersion = "tccit_hsqjsbb_b_2018#1#bqsjybsdse";
            String bnybtsdseThirdVersion = "tccit_hsqjsbb_b_2018_1#tccit_hsqjsbb_b_2018_bqsjybsdse";
            String bnybtsdse = isThirdVersion ? bnybtsdseThirdVersion : bnybtsdseSecVersion;
            String bnsjybtsdsenew = String.valueOf(resultData.get(bnybtsdse));
            if(StringUtil.isNotBlank(bnsjybtsdsenew) && !"null".equals(bnsjybtsdsenew)){
                // The record's bqybtse field is filled from the bqsjybsdse cell, not from a field
                // of the same name.
                object.set("bqybtse",new BigDecimal(bnsjybtsdsenew));
            }

            SaveServiceHelper.save(new DynamicObject[]{object});
        }
        return BaseResult.ok();
    }

}
