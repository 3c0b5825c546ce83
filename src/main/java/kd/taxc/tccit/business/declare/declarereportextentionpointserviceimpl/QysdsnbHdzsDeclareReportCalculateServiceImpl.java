/*
 * Builds four summary cards for the annual return filed under assessed collection. Each number is
 * read straight from a cell of row tccit_hsqjsbb_b_2018_1 in the calculated map, with no query,
 * scaling or default. An absent cell therefore gives a card with a null number.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardBVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardVo;

/**
 * Unlike the branch variant, no card sets a unit, so every value is shown as a plain amount.
 */
public class QysdsnbHdzsDeclareReportCalculateServiceImpl implements DeclareReportCalculateService {

    @Override
    public List<BorderCardVo> getDeclareTaxDataBoard(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> currentMap) {
        List borderCardVoList = new ArrayList(4);
        BorderCardBVo borderCardBVo1 = new BorderCardBVo();
        borderCardBVo1.setTitle(ResManager.loadKDString("实际应补（退）税额", "QysdsnbHdzsDeclareReportCalculateServiceImpl_0", "taxc-tccit", new Object[0]));
        borderCardBVo1.setKey("bqsjybsdse");
        borderCardBVo1.setNumber(currentMap.get("tccit_hsqjsbb_b_2018_1#tccit_hsqjsbb_b_2018_bqsjybsdse"));
        BorderCardBVo borderCardBVo2 = new BorderCardBVo();
        borderCardBVo2.setTitle(ResManager.loadKDString("应纳税所得额", "QysdsnbHdzsDeclareReportCalculateServiceImpl_1", "taxc-tccit", new Object[0]));
        borderCardBVo2.setKey("ynssde");
        borderCardBVo2.setNumber(currentMap.get("tccit_hsqjsbb_b_2018_1#tccit_hsqjsbb_b_2018_ynssde"));
        BorderCardBVo borderCardBVo3 = new BorderCardBVo();
        borderCardBVo3.setTitle(ResManager.loadKDString("本期减免所得税额", "QysdsnbHdzsDeclareReportCalculateServiceImpl_2", "taxc-tccit", new Object[0]));
        borderCardBVo3.setKey("bqjmsdse");
        // The bqjmsdse card takes its value from the jfhtjxxwlqy cell, and the sjyjnsdse card
        // below takes it from jsjynsd, so card keys and cell keys differ in name. Each must be
        // changed together with its card.
        borderCardBVo3.setNumber(currentMap.get("tccit_hsqjsbb_b_2018_1#tccit_hsqjsbb_b_2018_jfhtjxxwlqy"));
        BorderCardBVo borderCardBVo4 = new BorderCardBVo();
        borderCardBVo4.setTitle(ResManager.loadKDString("实际已缴纳所得税额", "QysdsnbHdzsDeclareReportCalculateServiceImpl_3", "taxc-tccit", new Object[0]));
        borderCardBVo4.setKey("sjyjnsdse");
        borderCardBVo4.setNumber(currentMap.get("tccit_hsqjsbb_b_2018_1#tccit_hsqjsbb_b_2018_jsjynsd"));
        // Cards are listed in the order they were built: amount due, taxable income, reduction,
        // tax paid.
        borderCardVoList.add(borderCardBVo1);
        borderCardVoList.add(borderCardBVo2);
        borderCardVoList.add(borderCardBVo3);
        borderCardVoList.add(borderCardBVo4);
        return borderCardVoList;
    }
}
