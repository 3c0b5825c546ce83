/*
 * Copies the small and micro enterprise flag and two amounts from annual report result data onto
 * the tccit_quarterly_report record that has the request's Id, then saves it once. Each value is
 * read under the first key if the map contains that key; otherwise it falls back to the second key
 * spelling. A null Id fails the call, and an Id with no record returns ok without saving.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TccitNBReportSaveImpl implements DeclareReportSaveService {
    private static final String DRAFTPURPOSE = "nssb";
    private static final Long DEFAULTACCOUNTORG = 0L;

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        Object Id = requestParams.get("Id");
        if(Id == null){
            return BaseResult.fail("Id Is Null!");
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(Id)),"tccit_quarterly_report");
        if(object != null  ){
            String isXxwlqySecVersion = "tccit_qysds_a000000#1#xxwlqy";
            String isXxwlqyThirdVersion = "tccit_qysds_a000000_1#tccit_qysds_a000000_xxwlqy";
            // containsKey picks the first key even when its value is null; if both keys are
            // absent, String.valueOf gives "null".
            String isXxwlqy = resultData.containsKey(isXxwlqySecVersion) ? String.valueOf(resultData.get(isXxwlqySecVersion)) : String.valueOf(resultData.get(isXxwlqyThirdVersion));
            // The flag is stored as the raw cell text, with no yes/no normalisation; any text
            // containing "null" is skipped.
            if(StringUtil.isNotBlank(isXxwlqy) && !isXxwlqy.contains("null")){
                object.set("isxxwlqy",isXxwlqy);
            }

            String ybtsdeSecVersion = "tccit_qysds_a100000#1#bnybtsdse";
            String ybtsdeThirdVersion = "tccit_qysds_a100000_1#tccit_qysds_a100000_bnybtsdse";
            String ybtsdse = resultData.containsKey(ybtsdeSecVersion) ? String.valueOf(resultData.get(ybtsdeSecVersion)) : String.valueOf(resultData.get(ybtsdeThirdVersion));
            if(StringUtil.isNotBlank(ybtsdse) && !"null".equals(ybtsdse)){
                // A missing value gives "null" and is skipped; any other non-numeric text makes
                // the BigDecimal constructor throw.
                object.set("ybtsdse",new BigDecimal(ybtsdse));
            }

            String bnybtsdseSecVersion = "tccit_qysds_a100000#1#bnsjybtsdsenew";
            String bnybtsdseThirdVersion = "tccit_qysds_a100000_1#tccit_qysds_a100000_bnsjybtsdsenew";
            String bnsjybtsdsenew = resultData.containsKey(bnybtsdseSecVersion) ? String.valueOf(resultData.get(bnybtsdseSecVersion)) : String.valueOf(resultData.get(bnybtsdseThirdVersion));
            if(StringUtil.isNotBlank(bnsjybtsdsenew) && !"null".equals(bnsjybtsdsenew)){
                // The record's bqybtse field is filled from the bnsjybtsdsenew cell.
                object.set("bqybtse",new BigDecimal(bnsjybtsdsenew));
            }

            SaveServiceHelper.save(new DynamicObject[]{object});
        }
        return BaseResult.ok();
    }

}
