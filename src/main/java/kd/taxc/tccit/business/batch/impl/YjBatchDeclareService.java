/*
 * Creates and saves declaration drafts and decides which organizations a batch generation should
 * cover. Saving queries the form data with a handler chosen by template id, saves it, runs its
 * post-save step and then sends a "created" message. The decision reads the organization's row in
 * the latest approved group of tax type "qysds". It then returns a map from org id to name, or a
 * failure message. A row of type "311" needs an existing head-organization declaration, and a head
 * organization (declaration "2") pulls in its "311" rows.
 */
package kd.taxc.tccit.business.batch.impl;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareHandler;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.mq.MQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tccit.business.batch.IBatchDeclareService;
import kd.taxc.tccit.business.pojo.DataResultVo;

public class YjBatchDeclareService implements IBatchDeclareService {

    private static Log LOGGER = LogFactory.getLog(YjBatchDeclareService.class);

    @Override
    public Map<String, String> createNsrxxCalcAndSave(DeclareRequestModel declareRequest) {
        // 查询并保存申报底稿表单数据
        QueryOrSaveDeclareHandler queryOrSaveDeclareHandler = QueryOrSaveDeclareServiceFactory.create(declareRequest.getTemplateId());
        DeclareResponseModel declareResponse = queryOrSaveDeclareHandler.query(declareRequest);
        queryOrSaveDeclareHandler.save(declareRequest, declareResponse.getData(), declareResponse.getData(), declareResponse.getMetaDataMap());
        queryOrSaveDeclareHandler.savePost(declareRequest, declareResponse);
        // 发送申报表已创建消息
        sendMqForCreated(declareRequest);
        return declareResponse.getData();
    }

    @Override
    public DataResultVo isGenerateDeclare(long orgid, String templateType, Date startDate, Date endDate) {
        // LinkedHashMap keeps the requesting org first, with an empty name, ahead of any branch
        // orgs added below.
        Map<Long, String> orgidAndNameMap = new LinkedHashMap<>();
        orgidAndNameMap.put(orgid, "");
        DynamicObject dynamicObject = getGroupInfo(orgid, endDate);
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit","zerodeclare", orgid);
        // With no matching group row, or with the zero-declare parameter on, only the requesting
        // org is returned.
        if (dynamicObject == null || zerodeclare) {
            return DataResultVo.success("", orgidAndNameMap);
        }
        String kdqjyqylx = dynamicObject.getString("kdqjyqylx");

        if ("312".equals(kdqjyqylx)) {
            //跨地区经营企业类型为312时，为分支机构（须进行完整年度申报但不就地缴纳），不需要生成申报表
            return DataResultVo.fail(ResManager.loadKDString("分支机构（须进行完整年度申报但不就地缴纳）无需生成申报表。", "YjBatchDeclareService_0", "taxc-tccit", new Object[0]));
        } else {
            // The first query returns only the matching row's fields, so the full group is loaded
            // by its header id to see every orgrow entry.
            DynamicObject group = getGroupInfoById(dynamicObject.getLong("id"));
            DynamicObjectCollection orgrow = group.getDynamicObjectCollection("orgrow");
            if ("311".equals(kdqjyqylx)) {//该纳税人是汇总纳税的总机构缴纳
                // 汇总纳税分支机构不能单独生成申报表
                // 将汇总纳税分支机构生成申报表操作转移到汇总纳税的总机构下
                // 总机构申报表已生成，分支机构才能生成
                // 总机构未生成申报表，则给出提示总机构申报表未创建的提示
                Optional<Long> zjgOrgid = orgrow.stream().filter(e -> "2".equals(e.getString("declaration"))).map(e -> e.getDynamicObject("orgid").getLong("id")).findFirst();
                boolean existZjgDeclare = existZjgDeclare(zjgOrgid.orElse(0L), templateType, startDate, endDate);
                if (existZjgDeclare) {
                    return DataResultVo.success("", orgidAndNameMap);
                } else {
                    return DataResultVo.fail(ResManager.loadKDString("总机构申报表未编制，请先编制总机构申报表。", "YjBatchDeclareService_1", "taxc-tccit", new Object[0]));
                }
            } else { //若该纳税人为汇总纳税的总机构，则同时为其下类型为311的分支机构生成申报表
                if ("2".equals(dynamicObject.getString("declaration"))) {
                    // Example: head org 100 with rows 201 (type 311) and 202 (another type) gives
                    // {100: "", 201: name of 201}. Collectors.toMap throws IllegalStateException
                    // if two 311 rows share an org id.
                    Map<Long, String> idToNameMap = orgrow.stream().filter(e -> "311".equals(e.getString("kdqjyqylx"))).collect(Collectors.toMap(k -> k.getDynamicObject("orgid").getLong("id"), v -> v.getDynamicObject("orgid").getString("name")));
                    orgidAndNameMap.putAll(idToNameMap);
                }
                return DataResultVo.success("", orgidAndNameMap);
            }
        }

    }

    private DynamicObject getGroupInfoById(long fid) {
        // Loads the full entity, including its orgrow collection, by primary key.
        return BusinessDataServiceHelper.loadSingle("tctb_org_group_latest", new QFilter[]{new QFilter("id", "=", fid)});
    }

    private boolean existZjgDeclare(long orgid, String templateType, Date startDate, Date endDate) {
        // Any ybnsr record for this org, template type and formatted period counts as an existing
        // declaration.
        DynamicObject dyo = YbnsrService.queryYbnsr(String.valueOf(orgid), templateType, DateUtils.format(startDate), DateUtils.format(endDate), null);
        if (dyo == null) {
            return false;
        }
        return true;
    }

    private DynamicObject getGroupInfo(Long orgid, Date endDate) {
        // Selects the header id plus the matching row's org, type and declaration. It keeps only
        // rows of tax type qysds with status "2" and billstatus "C", and adds the OrgUtils filter
        // built from the period end date.
        return QueryServiceHelper.queryOne("tctb_org_group_latest",
                "id,orgrow.orgid orgid, orgrow.kdqjyqylx kdqjyqylx, orgrow.declaration declaration",
                new QFilter[]{
                        new QFilter("orgrow.orgid", "=", orgid),
                        new QFilter("taxtype", "=", "qysds"),
                        new QFilter("status", "=", "2"),
                        new QFilter("billstatus", "=", "C"),
                        OrgUtils.getQFilter(endDate)
                });
    }


    /**
     * 发送申报表已创建消息
     */
    private static void sendMqForCreated(DeclareRequestModel declareRequest) {
        try {
            Long sbbid = declareRequest.getId();
            SynchronizeParam params = new SynchronizeParam(sbbid, declareRequest.getTemplateType(), declareRequest.getOrgId());
            // The message body is the JSON form of a SynchronizeParam holding the declaration id,
            // template type and org id.
            MQSender.send("taxc.bdtaxr.declare.created", SerializationUtils.toJsonString(params));
        } catch (Exception e) {
            // Failures are logged only, so createNsrxxCalcAndSave still returns the saved data.
            LOGGER.error("send mq created error", e);
        }
    }
}
