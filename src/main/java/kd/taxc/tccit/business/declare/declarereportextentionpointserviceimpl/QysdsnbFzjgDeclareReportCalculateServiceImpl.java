/*
 * Builds three summary cards for the branch annual return straight from the calculated cell map,
 * with no query: the actual amount due, the allocation ratio as a percentage, and the cumulative
 * allocated tax. The first and third values are copied from the tccit_qysds_zb_1 row as they
 * stand. Only the ratio is converted.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.formplugin.taxdeclare.enums.BoaderCardUnitEnum;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardBVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardVo;

/**
 * 过程说明:企业所得税年报-分支机构 申报表计算后处理
 **/
public class QysdsnbFzjgDeclareReportCalculateServiceImpl implements DeclareReportCalculateService {


    @Override
    public List<BorderCardVo> getDeclareTaxDataBoard(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> currentMap) {
        //组装
        List borderCardVoList = new ArrayList(4);
        BorderCardBVo borderCardBVo1 = new BorderCardBVo();
        borderCardBVo1.setTitle(ResManager.loadKDString("实际应补（退）税额", "QysdsnbFzjgDeclareReportCalculateServiceImpl_0", "taxc-tccit", new Object[0]));
        borderCardBVo1.setKey("bqsjybsdse");
        // Passed through unchanged, so an absent cell gives a null number.
        borderCardBVo1.setNumber(currentMap.get("tccit_qysds_zb_1#tccit_qysds_zb_fsjybsdse"));
        BorderCardBVo borderCardBVo2 = new BorderCardBVo();
        borderCardBVo2.setTitle(ResManager.loadKDString("分配比例", "QysdsnbFzjgDeclareReportCalculateServiceImpl_1", "taxc-tccit", new Object[0]));
        borderCardBVo2.setKey("fpbl");
        borderCardBVo2.setUnit(BoaderCardUnitEnum.PERCENT);
        // The ratio cell holds a fraction and is scaled to percent: 0.35 becomes 35.00. A missing
        // cell shows 0, and a non-numeric value makes the BigDecimal constructor throw.
        String fpbl = currentMap.get("tccit_qysds_zb_1#tccit_qysds_zb_fzjgftbl") != null ? new BigDecimal(currentMap.get("tccit_qysds_zb_1#tccit_qysds_zb_fzjgftbl")).multiply(new BigDecimal("100")).toString() : "0";
        borderCardBVo2.setNumber(fpbl);
        BorderCardBVo borderCardBVo3 = new BorderCardBVo();
        borderCardBVo3.setTitle(ResManager.loadKDString("累计分配所得税额", "QysdsnbFzjgDeclareReportCalculateServiceImpl_2", "taxc-tccit", new Object[0]));
        borderCardBVo3.setKey("fzjgqnljfpsdse");
        borderCardBVo3.setNumber(currentMap.get("tccit_qysds_zb_1#tccit_qysds_zb_fzjgqnljfpsdse"));
        // List order is amount due, ratio, cumulative tax; the cards are added only after all
        // three are built.
        borderCardVoList.add(borderCardBVo1);
        borderCardVoList.add(borderCardBVo2);
        borderCardVoList.add(borderCardBVo3);
        return borderCardVoList;
    }

}
