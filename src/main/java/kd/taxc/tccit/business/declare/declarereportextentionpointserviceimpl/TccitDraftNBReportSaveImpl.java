/*
 * Saves an annual income tax draft and its policy confirmation. saveBusinessData gets a draft main
 * record from creatObject, which reloads the existing record for the same template, period, org
 * and purpose or builds a new one. It saves that record, copies three tax totals from the report
 * results into the first entry row of the saved bill, and then sends a draft-save message.
 * Whatever the draft outcome, non-empty policy confirmation data then replaces the
 * tccit_policy_confirm rows for the same org and period inside one transaction.
 * parseSaveDataByMappingInfo separately fills missing period, org and item fields into the
 * cell-value map before it is stored.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQSender;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DeclareCellKeyService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareCellKeyVo;
import kd.taxc.tccit.common.dto.DraftProperties;
import kd.taxc.tccit.common.enums.DraftPropertiesEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 保存申报草稿数据扩展
 */
public class TccitDraftNBReportSaveImpl implements DeclareReportSaveService {

    private static Log logger = LogFactory.getLog(TccitDraftNBReportSaveImpl.class);

    /**
     * Purpose code that saveBusinessData passes to creatObject. It is also used to filter drafts
     * and as the fallback when a purpose is empty.
     */
    private static final String DRAFTPURPOSE = "nssb";
    /**
     * Account org given to every newly built draft.
     */
    private static final Long DEFAULTACCOUNTORG = 0L;

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        // String.valueOf turns a missing parameter into the text "null", so a missing orgId later
        // fails Long.parseLong with NumberFormatException.
        Object Id = requestParams.get("Id");
        String billNo = String.valueOf(requestParams.get("billNo"));
        String orgId = String.valueOf(requestParams.get("orgId"));
        String startdate = String.valueOf(requestParams.get("skssqq"));
        String enddate = String.valueOf(requestParams.get("skssqz"));
        String templateType = String.valueOf(requestParams.get("templateType"));

        logger.info("年报底稿旧主表数据保存。");
        DynamicObject draftObject = creatObject(Id, billNo, templateType, orgId, startdate, enddate, DRAFTPURPOSE);
        OperationResult save = OperationServiceHelper.executeOperate("save", "tctb_draft_main", new DynamicObject[]{draftObject}, OperateOption.create());
        if (save.isSuccess()) {
            List<Object> list = save.getSuccessPkIds();
            if (list != null && list.size() > 0) {
                // Only the first saved primary key is used. The record with that id is then loaded
                // as tccit_year_dg_bill.
                Long id = (Long) list.get(0);
                DynamicObject draft = BusinessDataServiceHelper.loadSingle(id, "tccit_year_dg_bill");
                DynamicObjectCollection entryentity = draft.getDynamicObjectCollection("entryentity");
                // Reuses the first entry row, or adds one if there are none. Any further rows are
                // left untouched.
                DynamicObject sub = CollectionUtils.isEmpty(entryentity) ? entryentity.addNew() : entryentity.get(0);
                // Each amount stays zero when its result cell is absent. Cells 9, 10 and 11 of
                // tccit_setz_sejs_sum feed taxamount, sumpaytaxamount and bnybtsdse, and a present
                // but non-numeric value throws NumberFormatException.
                BigDecimal taxamount = new BigDecimal(0);
                BigDecimal sumpaytaxamount = new BigDecimal(0);
                BigDecimal bnybtsdse = new BigDecimal(0);
                if (resultData.get("tccit_setz_sejs_sum_9#tccit_setz_sejs_sum_amount") != null) {
                    taxamount = new BigDecimal(resultData.get("tccit_setz_sejs_sum_9#tccit_setz_sejs_sum_amount").toString());
                }
                if (resultData.get("tccit_setz_sejs_sum_10#tccit_setz_sejs_sum_amount") != null) {
                    sumpaytaxamount = new BigDecimal(resultData.get("tccit_setz_sejs_sum_10#tccit_setz_sejs_sum_amount").toString());
                }
                if (resultData.get("tccit_setz_sejs_sum_11#tccit_setz_sejs_sum_amount") != null) {
                    bnybtsdse = new BigDecimal(resultData.get("tccit_setz_sejs_sum_11#tccit_setz_sejs_sum_amount").toString());
                }
                sub.set("taxamount", taxamount);
                sub.set("sumpaytaxamount", sumpaytaxamount);
                sub.set("bnybtsdse", bnybtsdse);
                SaveServiceHelper.save(new DynamicObject[]{draft});
            }

            // The message dates are parsed with stringToDate, while the policy filters below use
            // stringToDate2.
            Date start = DateUtils.stringToDate(startdate);
            Date end = DateUtils.stringToDate(enddate);

            // 向后续操作发送消息
            DraftMQSender.sendMQ(draftObject, start, end, DeclareMQType.DRAFT.name(), DeclareMQEvent.SAVE.name());
        }

        // 保存政策确认数据
        String policyComfirmData = String.valueOf(requestParams.get("policyComfirmData"));
        logger.info("政策确认保存数据："+policyComfirmData);
        // Skips blank data and the literal "null" that String.valueOf yields for a missing entry.
        if (StringUtils.isNotBlank(policyComfirmData) && !"null".equals(policyComfirmData)) {
            DynamicObject policy = DynamicObjectUtils.serializeToDataEntity(policyComfirmData, "tccit_policy_confirm");
            // Delete and save run in one transaction so that each org, start date and end date
            // keeps a single confirmation. On any exception the transaction is marked for
            // rollback, so the delete is undone too, and the error is only logged, not rethrown.
            try(TXHandle txHandle = TX.required()) {
                try {
                    QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
                    QFilter startFilter = new QFilter("startdate", QCP.equals, DateUtils.stringToDate2(startdate));
                    QFilter endFilter = new QFilter("enddate", QCP.equals, DateUtils.stringToDate2(enddate));
                    DeleteServiceHelper.delete("tccit_policy_confirm", new QFilter[]{orgFilter, startFilter, endFilter});
                    // The object saved is the copy from copyDataExcludePKId, not the deserialized
                    // one.
                    DynamicObject newRuleObject = BeanCopyUtils.copyDataExcludePKId(policy);
                    OperationServiceHelper.executeOperate("save", "tccit_policy_confirm", new DynamicObject[]{newRuleObject}, OperateOption.create());
                    logger.info("政策确认数据保存成功。");
                } catch (Exception e) {
                    txHandle.markRollback();
                    logger.error("政策确认数据保存失败："+e.getMessage());
                }
            }
        }
        // Returns ok with the draft object when the draft was saved. The result does not reflect
        // the policy save outcome.
        return save.isSuccess() ? BaseResult.ok(draftObject) : BaseResult.fail(save.getMessage());
    }

    // 初始化draft对象
    private DynamicObject creatObject(Object Id, String billNo, String templatetype, String orgid, String startdate, String enddate, String draftpurpose) {
        // Looks up at most one existing draft using the five equality filters from buildQFilters.
        List<QFilter> list = buildQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
        // 查询草稿对象
        DynamicObject temp = QueryServiceHelper.queryOne("tctb_draft_main", "id,billno,status,type,billstatus,jtnumber,accrualplan", list.toArray(new QFilter[0]));
        DynamicObject dynamicObject = null;
        // A new draft takes the caller's Id and billNo, status "2", bill status "A" and data
        // source "hand". An existing draft keeps its own id and bill number, and the caller's
        // values are ignored.
        if (temp == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("tctb_draft_main");
            Date start = DateUtils.stringToDate(startdate);
            Date end = DateUtils.stringToDate(enddate);
            dynamicObject.set("id", Id);
            dynamicObject.set("billno", billNo);
            dynamicObject.set("startdate", start);
            dynamicObject.set("enddate", end);
            dynamicObject.set("org", Long.valueOf(orgid));
            dynamicObject.set("status", "2");
            dynamicObject.set("billstatus", "A");
            dynamicObject.set("templatetype", templatetype);
            dynamicObject.set("datasource", "hand");
            dynamicObject.set("drafttype", StatusUtils.getDrafttype(templatetype));
            dynamicObject.set("type", getDgType(orgid, startdate, enddate));
            // The declaration bill number and isdeclare are filled only for nssb drafts. isdeclare
            // is "1" when a declaration bill number was found and "0" when it is empty.
            if (DRAFTPURPOSE.equals(draftpurpose)) {
                String declareBillno = StatusUtils.getDeclareBillno(orgid, startdate, enddate, templatetype);
                dynamicObject.set("sbbno", declareBillno);
                dynamicObject.set("isdeclare", StringUtil.isEmpty(declareBillno) ? "0" : "1");
            }
            dynamicObject.set("draftpurpose", StringUtils.isEmpty(draftpurpose) ? DRAFTPURPOSE : draftpurpose);
            dynamicObject.set("accountorg", DEFAULTACCOUNTORG);
            dynamicObject.set("creator", RequestContext.get().getUserId());
        } else {
            // Reloads the full record by id under the entity chosen by getDraftBillName:
            // tpo_declare_main_tsd for "sjjt", otherwise tctb_draft_main.
            dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(temp.getLong("id")), getDraftBillName(draftpurpose));
        }

        // 设置关联的计划id
        DeclareServiceHelper.setAccrualPlanId(orgid, startdate, enddate, draftpurpose, dynamicObject);

        // 如果是计提报表需要保存后报文发送
        if ("sjjt".equals(draftpurpose)) {
            // The accrual message is sent here for "sjjt", before the caller saves the object.
            AccrualMQSender.sendMQ(dynamicObject);
        }

        return dynamicObject;
    }

    // 封装查询条件
    private static List<QFilter> buildQFilters(String templatetype, String orgid, String startdate,
                                               String enddate, String draftpurpose) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("templatetype", QCP.equals, templatetype));
        list.add(new QFilter("startdate", QCP.equals, DateUtils.stringToDate(startdate)));
        list.add(new QFilter("enddate", QCP.equals, DateUtils.stringToDate(enddate)));
        // A blank org id is filtered as org 0.
        list.add(new QFilter("org", QCP.equals, Long.parseLong(StringUtil.isNotBlank(orgid) ? orgid : "0")));
        list.add(new QFilter("draftpurpose", QCP.equals, draftpurpose));
        return list;
    }

    // 获取年报底稿类型
    private String getDgType(String orgid, String startdate, String enddate) {
        // Takes the text after the first '-', so "CIT-X" yields "X". A prefix with no '-' makes
        // index 1 throw ArrayIndexOutOfBoundsException.
        String type = getNumberPrefix(orgid, startdate, enddate).split("-")[1];
        return type;
    }

    protected String getNumberPrefix(String orgid, String startdate, String enddate) {
        String billType = DeclareCompanyTypeUtils.getDgType(orgid, enddate, "year");
        return "CIT-" + billType;
    }

    private String getDraftBillName(String draftpurpose) {
        // Only "sjjt" maps to a different entity. Every other purpose, including null, maps to
        // tctb_draft_main.
        if ("sjjt".equals(draftpurpose)) {
            return "tpo_declare_main_tsd";
        }
        return "tctb_draft_main";
    }


    public TaxDeclareSaveDataDto parseSaveDataByMappingInfo(TaxDeclareSaveDataDto saveDataDto, Map<String, String> getReportItemsMapping) {
        Map<String, String> newMaps = saveDataDto.getNewMaps();
        Map<String, String> tempMap = new HashMap<>(16);
        // Defaults go into tempMap and are merged after the loop, so newMaps is not changed while
        // its entries are being iterated.
        for (Map.Entry<String, String> entry : newMaps.entrySet()) {
            String cellKey = entry.getKey();
            // 申报表公共节点，不需要解析
            if (cellKey.contains("tcvat_nsrxx")) {
                continue;
            }
            // 获取表单编码和行标识
            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
            String table = cellKeyVo.getRowMember();
            // 判断是否存在表
            boolean exsit = MetadataDao.checkNumber(table);
            // Cells whose row member is not a known entity number are skipped.
            if (!exsit) {
                continue;
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(table);
            if (mainEntityType != null) {
                DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
                // Field keys take the form "table#index#field". For table T and index 3 the
                // start-date key is "T#3#skssqq".
                String tempKey = new StringBuilder(cellKeyVo.getRowMember()).append("#").append(cellKeyVo.getIndexStr()).append("#").toString();

                // The period fields are filled only when blank, so an existing "0" is kept. The
                // org and item fields use isEmpty, which also replaces "0".
                if ((mainPros.containsKey("skssqq") && StringUtil.isBlank(newMaps.get(new StringBuilder(tempKey).append("skssqq").toString())))) {
                    tempMap.put(new StringBuilder(tempKey).append("skssqq").toString(), saveDataDto.getSkssqq());
                }
                if ((mainPros.containsKey("skssqz") && StringUtil.isBlank(newMaps.get(new StringBuilder(tempKey).append("skssqz").toString())))) {
                    tempMap.put(new StringBuilder(tempKey).append("skssqz").toString(), saveDataDto.getSkssqz());
                }
                String orgidKey = new StringBuilder(tempKey).append("orgid").toString();
                if (mainPros.containsKey("orgid") && (isEmpty(newMaps, orgidKey))) {
                    tempMap.put(orgidKey, String.valueOf(saveDataDto.getOrgId()));
                }

                // Item fields are filled only for tables listed in DraftPropertiesEnum, with a
                // non-blank index and a DraftProperties whose ewblxh equals that index.
                DraftPropertiesEnum draftPropertiesEnum = DraftPropertiesEnum.getDraftPropertiesEnum(table);
                if (draftPropertiesEnum == null) {
                    continue;
                }
                String ewblxhValue = cellKeyVo.getIndexStr();
                if (StringUtil.isBlank(ewblxhValue)) {
                    continue;
                }
                // The lookup map is rebuilt for every cell. When two entries share an ewblxh, the
                // first one is kept.
                Map<String, DraftProperties> draftProperttiesMap = draftPropertiesEnum.getDraftProperties().stream().collect(Collectors.toMap(k -> k.getEwblxh(), v -> v, (v1, v2) -> v1));
                DraftProperties draftProperties = draftProperttiesMap.get(ewblxhValue);
                if (draftProperties == null) {
                    continue;
                }
                String itemnoKey = new StringBuilder(tempKey).append("itemno").toString();
                if (mainPros.containsKey("itemno") && (isEmpty(newMaps, itemnoKey))) {
                    tempMap.put(itemnoKey, draftProperties.getItemNo());
                }
                String itemnumberKey = new StringBuilder(tempKey).append("itemnumber").toString();
                if (mainPros.containsKey("itemnumber") && (isEmpty(newMaps, itemnumberKey))) {
                    tempMap.put(itemnumberKey, draftProperties.getItemNumber());
                }
                String itemtypeKey = new StringBuilder(tempKey).append("itemtype").toString();
                if (mainPros.containsKey("itemtype") && (isEmpty(newMaps, itemtypeKey))) {
                    tempMap.put(itemtypeKey, draftProperties.getItemType());
                }
            }
        }
        // Keys collected here were blank or "0" in newMaps, so putAll only overwrites those
        // values.
        if (EmptyCheckUtils.isNotEmpty(tempMap)) {
            newMaps.putAll(tempMap);
            saveDataDto.setNewMaps(newMaps);
        }
        return saveDataDto;
    }

    private boolean isEmpty(Map<String, String> newMaps, String key) {
        // A key that is absent, blank or "0" counts as empty.
        return StringUtil.isBlank(newMaps.get(key)) || "0".equals(newMaps.get(key));
    }
}
