/*
 * After a report is saved, copies two tax amounts from the result data onto the matching quarterly
 * report record. It only writes when both maps are non-empty, the request carries an "Id", and the
 * record loads. Every path returns an ok result.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class TccitNbFzjgDeclareReportSaveImpl implements DeclareReportSaveService {

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        if (requestParams != null && resultData != null && !requestParams.isEmpty() && !resultData.isEmpty()) {
            if (requestParams.get("Id") != null) {
               String  sbbid=requestParams.get("Id").toString();
                // The Id is parsed as a long, so a non-numeric Id throws here instead of being
                // skipped.
                DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), "tccit_quarterly_report");
                if (object!=null&&resultData!=null) {
                    String secondKey = "tccit_qysds_zb#1#fzjgbqftybtsdse";
                    String thirdKey = "tccit_qysds_zb_1#tccit_qysds_zb_fzjgbqftybtsdse";
                    // The first key form wins whenever it is present, even if its value is null.
                    // In that case the second key form is not tried, and the value becomes zero
                    // below.
                    Object ybtsdse = resultData.containsKey(secondKey) ? resultData.get(secondKey) : resultData.get(thirdKey);

                    String bqSecondKey = "tccit_qysds_zb#1#fsjybsdse";
                    String bqThirdKey = "tccit_qysds_zb_1#tccit_qysds_zb_fsjybsdse";
                    Object bqybtse = resultData.containsKey(bqSecondKey) ? resultData.get(bqSecondKey) : resultData.get(bqThirdKey);

                    // Missing amounts are stored as zero, so the two fields are always written
                    // together.
                    if (ybtsdse == null) {
                        ybtsdse = BigDecimal.ZERO;
                    }
                    if (bqybtse == null) {
                        bqybtse = BigDecimal.ZERO;
                    }
                    object.set("ybtsdse", ybtsdse);
                    object.set("bqybtse", bqybtse);
                    SaveServiceHelper.save(new DynamicObject[]{object});
                }
            }
            // A successful save and a skipped save both return ok, so the caller cannot tell them
            // apart.
            return BaseResult.ok();
        } else {
            return BaseResult.ok();
        }
    }
}
