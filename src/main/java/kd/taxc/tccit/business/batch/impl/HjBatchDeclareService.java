/*
 * Builds and saves a declaration draft, then runs optional extension saves and sends follow-up
 * messages. A handler chosen by template id queries the form data, saves it and runs its post-save
 * step. An extension handler chosen by template type may then save extra business data from a
 * merged parameter map. Finally the declaration id is sent for entry synchronization and
 * declaration events, and the queried data map is returned. The field declareReportSaveService is
 * reassigned on every call, so it only holds the handler for the call in progress.
 */
package kd.taxc.tccit.business.batch.impl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.DeclareReportSaveFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareHandler;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.tccit.business.batch.IBatchDeclareService;
import kd.taxc.tccit.business.pojo.DataResultVo;

public class HjBatchDeclareService implements IBatchDeclareService {

    private static Log LOGGER = LogFactory.getLog(HjBatchDeclareService.class);

    private DeclareReportSaveService declareReportSaveService;
    @Override
    public Map<String, String> createNsrxxCalcAndSave(DeclareRequestModel declareRequest) {
        // 查询并保存申报底稿表单数据
        QueryOrSaveDeclareHandler queryOrSaveDeclareHandler = QueryOrSaveDeclareServiceFactory.create(declareRequest.getTemplateId());
        DeclareResponseModel declareResponse = queryOrSaveDeclareHandler.query(declareRequest);
        // The same response data map is passed as both data arguments, and the metadata map comes
        // from the same query.
        queryOrSaveDeclareHandler.save(declareRequest, declareResponse.getData(), declareResponse.getData(), declareResponse.getMetaDataMap());
        queryOrSaveDeclareHandler.savePost(declareRequest, declareResponse);

        //查询类处理完成后，再填充扩展叶签数据部分，通过实现接口带入需要填充的数据
        declareReportSaveService = DeclareReportSaveFactory.createHandler(declareRequest.getTemplateType());
        // The factory can return null for a template type with no extension; then this step is
        // skipped, but synchronization below still runs.
        if (declareReportSaveService != null) {
            //补充保存参数
            Map<String, Object> requestMap = new HashMap<>(16);
            // Extend params go in first, so every later put overrides same-named keys. The
            // business map can in turn override orgId, skssqq, skssqz and Id, while remarks,
            // templateType and templateId are written last and always win.
            if (null != declareRequest.getExtendParams()) {
                requestMap.putAll(declareRequest.getExtendParams());
            }
            requestMap.put("orgId", declareRequest.getOrgId());
            requestMap.put("skssqq", declareRequest.getSkssqq());
            requestMap.put("skssqz", declareRequest.getSkssqz());
            requestMap.put("Id", declareRequest.getId());
            requestMap.putAll(declareRequest.getBusinessMap());
            requestMap.put("remarks", declareRequest.getBusinessValue("remarks"));

            requestMap.put("templateType", declareRequest.getTemplateType());
            requestMap.put("templateId", declareRequest.getTemplateId());
            //执行保存申报报告的扩展点数据
            declareReportSaveService.saveBusinessData(requestMap, new HashMap<>(declareResponse.getData()));

        }
        // Runs for every request, with or without an extension handler.
        synchronizeEntryData(declareRequest);
        return declareResponse.getData();
    }

    /**
     * 同步数据到识别分录
     */
    private static void synchronizeEntryData(DeclareRequestModel declareRequest) {
        // 同步数据到识别分录
        try {
            // The saved declaration id keys both the synchronization message and the load of the
            // tcvat_nsrxx record, whose stored skssqq and skssqz supply the period for the
            // taxable-list message.
            Long sbbid = declareRequest.getId();
            // 发送到识别分录
            SynchronizeParam param = new SynchronizeParam(sbbid, declareRequest.getTemplateType(), declareRequest.getOrgId());
            DataSynchronizeMQSender.sendMessage(param);

            //发送应税清单消息并触发申报主表变更事件
            DynamicObject nxxObj = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
            DeclareMQSender.sendTaxableListMQ(nxxObj, nxxObj.getDate("skssqq"), nxxObj.getDate("skssqz"), DeclareMQType.DECLARE.name(), DeclareMQEvent.SAVE.name());
            DeclareMainServiceHelper.fireDeclareMainChangeEvent(Collections.singletonList(sbbid), Collections.singletonList(nxxObj), ModelVersionEnum.MODEL2, DeclareOperationEnum.SAVE, "bdtaxr", null);
        } catch (Exception e) {
            // Any exception here is logged and not rethrown, so the saved data is still returned
            // even if messages or events were not sent.
            LOGGER.error("synchronizeEntryData error", e);
        }
    }

    @Override
    public DataResultVo isGenerateDeclare(long orgid, String templateType, Date startDate, Date endDate) {
       return null;
    }
}
