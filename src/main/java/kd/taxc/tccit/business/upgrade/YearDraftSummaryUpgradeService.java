/*
 * Before the upgrade SQL runs, this class prepares annual corporate income tax draft summary
 * tables for the third-version report mapping. upgrade() builds a fixed request model for template
 * type draft_qysdsnb and resolves the summary entities to process. It builds one ewblxh lookup map
 * per entity and deletes summary rows that have no sbbid and no matching draft main. It then hands
 * every qualifying draft main to a YearDraftSumUpgradeTask on a thread pool. Per entity and
 * period, upgradeByYearDraftSummaryEnum remaps item numbers, deletes total rows, rescales rate
 * columns and then stamps fewblxh, fewblname and fsbbid. Those steps must run before the stamping,
 * because each one filters on a blank fsbbid.
 */
package kd.taxc.tccit.business.upgrade;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.service.ReportItemsMappingService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.DeclareServiceV3Enum;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.DimensionVo;

/**
 * @description 汇总表拉平升级，报表编码+项次唯一标识,品目唯一标识
 */
public class YearDraftSummaryUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log logger = LogFactory.getLog(YearDraftSummaryUpgradeService.class);
    /**
     * Maps old item numbers to new ones for tccit_seft_hznsqy_summary, for example "2a" becomes
     * "3" and "3" becomes "8". updateFeildMapping writes the new value into both itemno and
     * itemtype so that rows do not collide on the unique key.
     */
    private static final Map<String,String> FIELD_MAPPING = new HashMap();

    static {
        FIELD_MAPPING.put("2a","3");
        FIELD_MAPPING.put("2b","4");
        FIELD_MAPPING.put("2c","5");
        FIELD_MAPPING.put("2d","6");
        FIELD_MAPPING.put("2e","7");
        FIELD_MAPPING.put("3","8");
        FIELD_MAPPING.put("3a","9");
        FIELD_MAPPING.put("3b","10");
        FIELD_MAPPING.put("3c","11");
        FIELD_MAPPING.put("3d","12");
        FIELD_MAPPING.put("4","13");
        FIELD_MAPPING.put("5","14");
        FIELD_MAPPING.put("6","15");
        FIELD_MAPPING.put("7","16");
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = log;
        try {
            upgrade();
        } catch (Exception e) {
            success = false;
            // The log and info strings are prefixed with the inherited currentData so the failing
            // record can be traced. The exception is then logged and rethrown so the upgrade
            // framework sees the failure.
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(e);
            logger.error(ERROR_INFO, e);
            throw e;
        }
        result.setLog(log);
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * Builds the request that selects the annual draft template and model for a fixed one-year tax
     * period. It sets ten dimension types; each carries a single member except tpo_dimension_zzlx,
     * which carries three.
     */
    private DeclareRequestModel buildRequsetModel(){
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setTemplateId(2107528789608147968L);
        requestModel.setTemplateType("draft_qysdsnb");
        requestModel.setModelId(1472330177106149376L);
        requestModel.setSkssqq("2026-01-01");
        requestModel.setSkssqz("2026-12-31");
        List<DimensionVo> dimensions = new ArrayList<>(16);
        DimensionVo dimensionVo = new DimensionVo();
        dimensionVo.setDimensionType("tpo_dimension_rwlx");
        List<Object> dimensionMemberList = new ArrayList<>(16);
        dimensionMemberList.add(2092997342927074304L);
        dimensionVo.setDimensionMember(dimensionMemberList);
        dimensions.add(dimensionVo);
        // A new DimensionVo and a new member list are created for every dimension because each
        // DimensionVo keeps the list it was given. Reusing one list would make every dimension
        // share the same members.
        dimensionVo = new DimensionVo();
        dimensionVo.setDimensionType("tpo_dimension_zsfs");
        dimensionMemberList = new ArrayList<>(16);
        dimensionMemberList.add(2093015717879297024L);
        dimensionVo.setDimensionMember(dimensionMemberList);
        dimensions.add(dimensionVo);
        dimensionVo = new DimensionVo();
        dimensionVo.setDimensionType("bd_taxcategory");
        dimensionMemberList = new ArrayList<>(16);
        dimensionMemberList.add(3L);
        dimensionVo.setDimensionMember(dimensionMemberList);
        dimensions.add(dimensionVo);
        dimensionVo = new DimensionVo();
        dimensionVo.setDimensionType("tpo_dimension_jmqy");
        dimensionMemberList = new ArrayList<>(16);
        dimensionMemberList.add(2093005352286106624L);
        dimensionVo.setDimensionMember(dimensionMemberList);
        dimensions.add(dimensionVo);
        dimensionVo = new DimensionVo();
        dimensionVo.setDimensionType("bd_currency");
        dimensionMemberList = new ArrayList<>(16);
        dimensionMemberList.add(1L);
        dimensionVo.setDimensionMember(dimensionMemberList);
        dimensions.add(dimensionVo);
        dimensionVo = new DimensionVo();
        dimensionVo.setDimensionType("tpo_dimension_hzfs");
        dimensionMemberList = new ArrayList<>(16);
        dimensionMemberList.add(2093013618739195904L);
        dimensionVo.setDimensionMember(dimensionMemberList);
        dimensions.add(dimensionVo);
        dimensionVo = new DimensionVo();
        dimensionVo.setDimensionType("bd_country");
        dimensionMemberList = new ArrayList<>(16);
        dimensionMemberList.add(1000001L);
        dimensionVo.setDimensionMember(dimensionMemberList);
        dimensions.add(dimensionVo);
        dimensionVo = new DimensionVo();
        dimensionVo.setDimensionType("tpo_dimension_sbfs");
        dimensionMemberList = new ArrayList<>(16);
        dimensionMemberList.add(2093010255100325888L);
        dimensionVo.setDimensionMember(dimensionMemberList);
        dimensions.add(dimensionVo);
        dimensionVo = new DimensionVo();
        dimensionVo.setDimensionType("bd_taxationsys");
        dimensionMemberList = new ArrayList<>(16);
        dimensionMemberList.add(1L);
        dimensionVo.setDimensionMember(dimensionMemberList);
        dimensions.add(dimensionVo);
        dimensionVo = new DimensionVo();
        dimensionVo.setDimensionType("tpo_dimension_zzlx");
        dimensionMemberList = new ArrayList<>(16);
        dimensionMemberList.add(2093011986148306944L);
        dimensionMemberList.add(2093011717192758272L);
        dimensionMemberList.add(2093012127622180864L);
        dimensionVo.setDimensionMember(dimensionMemberList);
        dimensions.add(dimensionVo);
        DimensionCollectionVo dimensionCollectionVo = new DimensionCollectionVo(dimensions);
        requestModel.setDimensions(dimensionCollectionVo);


        return requestModel;
    }

    /**
     * Resolves the report items for the template, then the mapping from the third version to the
     * second version, and finally the second-version metadata. The keys of that metadata are the
     * entity names processed below.
     */
    private void upgrade() {
        logger.info("YearDraftSummaryUpgradeService 开始执行");
        DeclareRequestModel requestModel = buildRequsetModel();
        List<String> reportItrems = ReportItemsMappingService.getThirdVersionReportItemsByTemplate(requestModel);
        Map<String, String> thirdToSecondMappingInfo = ReportItemsMappingService.getReportItemsMappingInfoByVersionType(requestModel, reportItrems, "thirdVersion");
        Map<String, String> metaData = ReportItemsMappingService.getSecondVersionMetaData(thirdToSecondMappingInfo, "thirdVersion");
        // 过滤不参与升级的单据
        metaData.remove("tcvat_nsrxx");
        metaData.remove("tccit_seft_fzjg_entry");

        // Fetches the dynamic row numbers through the service enum, passing the same request model
        // as the only argument, and forwards them to the worker task.
        List<String> dynamicRows = (List<String>) DeclareServiceV3Enum.getMethod(DeclareServiceV3Enum.GET_DYNROWNOLIST,new Object[]{requestModel});


        // 记录所有单据表与ewblxh字段的映射关系，避免重复查询
        Map<String,Map<String,String>> yearDraftSummaryEnumMap = new HashMap<>(16);
        // Each entity's ewblxh map is built once here and shared by all draft mains the task
        // processes. This avoids repeated metadata and row-mapping queries per period.
        for(String entityName:metaData.keySet()) {
            Map<String, String> ewblxhMap = this.getEwblxhMap(entityName);
            yearDraftSummaryEnumMap.put(entityName,ewblxhMap);
        }
        // Runs once per entity, for every entity, before the task is submitted. After this loop,
        // unstamped summary rows remain only for an org and period that have a draft main of type
        // draft_qysdsnb. The correlated subquery matches the draft's fstartdate and fenddate to
        // the row's own fskssqq and fskssqz.
        for(String entityName:metaData.keySet()) {
            MainEntityType bill = EntityMetadataCache.getDataEntityType(entityName);
            // 删除没有对应草稿主表的汇总数据
            String deleteSql = "delete from " + bill.getAlias() + " where  (fsbbid =' ' or fsbbid='' or fsbbid is null) and not exists (select fid from t_tctb_draft_main  where ftemplatetype='draft_qysdsnb' and  forgid=" + bill.getAlias() + ".forgid and fstartdate=fskssqq and fenddate=fskssqz)";
            DB.execute(DBRoute.of("taxc"), deleteSql);

        }

        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("templatetype","=","draft_qysdsnb"));
        // Draft mains whose dataversion is "1" are excluded. Only the id, org and period columns
        // are read, which is what the task needs to call the per-entity upgrade.
        list.add(new QFilter("dataversion","!=","1"));

        DynamicObjectCollection draftMainCollection = QueryServiceHelper.query("tctb_draft_main", "id,org,startdate,enddate", list.toArray(new QFilter[0]));

        YearDraftSumUpgradeTask yearDraftSumUpgradeTask = new YearDraftSumUpgradeTask(draftMainCollection,metaData,yearDraftSummaryEnumMap,dynamicRows);
        // The returned future is not awaited, so upgrade() returns as soon as the task is queued
        // and the work itself continues in the thread pool.
        ThreadPoolsService.getInstance().submitReturnFuture(yearDraftSumUpgradeTask);
    }

    /**
     * Handles one entity for one org and tax period. Entities with no metadata number are skipped
     * before any metadata lookup. Failures in dataUpdate are logged and swallowed, but exceptions
     * from the field update propagate to the caller.
     */
    public void upgradeByYearDraftSummaryEnum(String entityName, Long forgid, Date fskssqq, Date fskssqz, String fsbbid, Map<String, Map<String, String>> yearDraftSummaryEnumMap, List<String> dynamicRows){
        boolean exist = MetadataDao.checkNumber(entityName);
        if(!exist){
            return ;
        }

        MainEntityType bill = EntityMetadataCache.getDataEntityType(entityName);

        Map<String, String> ewblxhMap = yearDraftSummaryEnumMap.get(entityName);


        // 更新主表数据字段ewblxh，ewblname,主要针对以前的草稿数据
        updateFieldsByYearDraftSummaryEnum(bill, forgid, fskssqq, fskssqz, fsbbid, ewblxhMap);

        if(dynamicRows.contains(entityName + "_1#1")){
        }
        // 处理特殊数据问题
        try {
            dataUpdate(entityName, forgid, fskssqq, fskssqz, fsbbid);
        } catch (Exception e) {
            logger.error("YearDraftSummaryUpgradeService upgradeByYearDraftSummaryEnum error",e);
        }
    }

    /**
     * Only tccit_a301010201_level is handled. The load filters on leveldescid = 0 and a non-null
     * leveldesc, but not on org or period, so every such row is processed on each call. Each
     * leveldesc is resolved to the id of the leaf tree node with that project name; for example, a
     * row whose leveldesc equals a leaf's projectname gets that leaf's id as leveldescid.
     */
    private void dataUpdate(String entityName, Long forgid, Date fskssqq, Date fskssqz, String fsbbid) {
        if("tccit_a301010201_level".equals(entityName)){
            Map<String, Long> projectNameLongMap = gettpoTccitBizdefenTree();
            // 数据迁移
            DynamicObject[] load = BusinessDataServiceHelper.load(entityName, "leveldescid,leveldesc", new QFilter[]{new QFilter("leveldescid", "=", 0L), new QFilter(" leveldesc", "is not null", null)});
            for (DynamicObject dynamicObject : load) {
                String leveldesc = dynamicObject.getString("leveldesc");
                if(StringUtil.isNotBlank(leveldesc)){
                    dynamicObject.set("leveldescid",projectNameLongMap.get(leveldesc));
                }
            }
            SaveServiceHelper.save(load);

        }
    }

    /**
     * Entities without all of ewblxh, ewblname and sbbid properties are left untouched. The
     * selected rows are limited to the given org and period and to rows whose fsbbid is still
     * blank, so rows already stamped are never read or updated again.
     */
    private void updateFieldsByYearDraftSummaryEnum(MainEntityType bill, Long forgid, Date fskssqq, Date fskssqz, String fsbbid, Map<String, String> ewblxhMap) {
        String entityName = bill.getName();
        if (!checkFieldsVoild(bill)) {
            return;
        }
        // 如果是seft 损益 参照汇总表 单独处理避免唯一键冲突
        updateFeildMapping(bill, forgid, fskssqq, fskssqz);
        String draftSummaryTable = bill.getAlias();
        // When the entity has neither itemno nor itemtype, every aliased column is selected
        // instead. This is what lets getEwblxhValueMap read fewblxh and fewblname directly for
        // tccit_soft_ic_summary.
        String allFieldString = bill.getProperties().stream().filter(s->!StringUtil.isEmpty(s.getAlias())).map(s->s.getAlias()).collect(Collectors.joining(","));

        List<String> uniqueKeyList = this.getUniqueKeys(bill);
        String queryDraftSummarySQL;
        if(uniqueKeyList.size() > 0) {
             queryDraftSummarySQL = " SELECT fid," + uniqueKeyList.stream().collect(Collectors.joining(",")) + ",forgid,fskssqq,fskssqz FROM " + draftSummaryTable +
                    " WHERE forgid=? and fskssqq=? and fskssqz=? and (fsbbid =' ' or fsbbid='' or fsbbid is null)";
        }else {
             queryDraftSummarySQL = " SELECT " + allFieldString + " FROM " + draftSummaryTable +
                    " WHERE forgid=? and fskssqq=? and fskssqz=? and (fsbbid =' ' or fsbbid='' or fsbbid is null)";
        }
        String updateDraftSummarySQL = "UPDATE " + draftSummaryTable + " SET fewblxh=?,fewblname=?,fsbbid=? WHERE fid =? and (fsbbid =' ' or fsbbid='' or fsbbid is null)";
        List<Object[]> paramList = new ArrayList<>(16);
        try (DataSet dataSet = DB.queryDataSet(this.getName(), DBRoute.of("taxc"), queryDraftSummarySQL, new Object[]{forgid, fskssqq, fskssqz});) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("fid");
                Map<String, String> ewblxhValueMap = getEwblxhValueMap(row, ewblxhMap, uniqueKeyList, entityName);

                String ewblxh = ewblxhValueMap.get("ewblxh");
                String ewblname = ewblxhValueMap.get("ewblname");
                String sbbid = fsbbid;
                // A row is stamped only when sbbid, ewblxh and ewblname are all non-blank. For
                // tccit_dg_a100000_7_sum the warning is still logged, but the row is added even
                // with blank values.
                if (StringUtil.isBlank(sbbid) || StringUtil.isBlank(ewblxh) || StringUtil.isBlank(ewblname)) {
                    // 如果关键字段有为空的值，不更新到库中，后续兼容针对这些数据进行处理
                    logger.warn("YearDraftSummaryUpgradeService upgradeByYearDraftSummaryEnum {} {} {} {} {} {}", entityName, forgid, fskssqq, fskssqz, fsbbid, ewblxhValueMap);
                    if(!"tccit_dg_a100000_7_sum".equals(entityName)){
                        //是因为ewblxh存在空值，先放行
                        continue;
                    }
                }
                Object[] param = new Object[]{ewblxh, ewblname, sbbid, id};
                paramList.add(param);
            }
            // The total-row delete and the rate conversion run only when at least one row will be
            // stamped. They must come before the update, because both match only rows with a blank
            // fsbbid; after stamping they would find nothing.
            if (paramList.size() > 0) {
                deleteCountData(bill,forgid, fskssqq, fskssqz);
                exceRateData(bill,forgid, fskssqq, fskssqz);
                this.executeBatch(updateDraftSummarySQL, paramList);
            }
        }
    }
    // 汇总表中的比例字段按百分比换算为小数
    private void exceRateData(MainEntityType bill, Long forgid, Date fskssqq, Date fskssqz) {
        String entityName = bill.getName();
        String draftSummaryTable = bill.getAlias();
        String sqlVar = "";
        if("tccit_insurance_summary".equals(entityName)){
            sqlVar = " SET famount=famount/100 WHERE  fitemtype='rate' ";
        }else if("tccit_dg_a100000_7_sum".equals(entityName)){
            //是因为ewblxh存在空值，先放行
        }else if("tccit_dg_b105038_sum".equals(entityName)){
            sqlVar = " SET fssyhbl=fssyhbl/100 WHERE  fitemno in('1.1','1.2','1.3','1.4','1.5','1.6.1','1.6.2','2.1','2.2','2.3','2.4','2.5','2.6','2.7','3.1','3.2','3.3.1','3.3.2','3.3.3') ";
        }else if("tccit_deduct_summary".equals(entityName)){
            sqlVar = " SET frate=frate/100 WHERE  fitemtype in('gonghui','zhigong','yanglao','yiliao','dangfei') ";
        }else if("tccit_b105014_3_summary".equals(entityName)){
            sqlVar = " SET famount=famount/100 WHERE  fitemtype in('kcbl') ";
        }else if("tccit_ywzdf_tz_summary".equals(entityName)){
            sqlVar = " SET famount=famount/100 WHERE  fitemtype in('003_02','003_05') ";
        }else if("tccit_advert_script".equals(entityName)){
            sqlVar = " SET fmoney=fmoney/100 WHERE  fitemtype in('002_02') ";
        }else if("tccit_dg_b105021_sum".equals(entityName)){
            sqlVar = " SET fmoney=fmoney/100 WHERE  fitemno in('10') ";
        }
        // An empty sqlVar means the entity has no rate column to convert, which includes
        // tccit_dg_a100000_7_sum and every entity not listed, and no SQL is run.
        if(StringUtil.isNotBlank(sqlVar)) {
            String updateDraftSummarySQL = "UPDATE " + draftSummaryTable + "  " + sqlVar + " and forgid=? and fskssqq=? and fskssqz=?  and (fsbbid =' ' or fsbbid='' or fsbbid is null)";
            List<Object[]> paramList = new ArrayList<>(16);
            Object[] param = new Object[]{forgid, fskssqq, fskssqz};
            paramList.add(param);
            this.executeBatch(updateDraftSummarySQL, paramList);
        }
    }

    /**
     * Deletes the rows whose name column equals the localized "合计" (total) label for the listed
     * entities, restricted to the org, period and unstamped rows. The label parameter comes first
     * because its placeholder precedes the org and date placeholders. tccit_yh_taxcredit_data is
     * exempt.
     */
    private void deleteCountData(MainEntityType bill, Long forgid, Date fskssqq, Date fskssqz) {
        String entityName = bill.getName();
        String draftSummaryTable = bill.getAlias();
        if("tccit_yh_taxcredit_data".equals(entityName)){
            return;
        }
        String sqlVar = "";
        String hj = ResManager.loadKDString("合计", "YearDraftSummaryUpgradeService_0", "taxc-tccit", new Object[0]);
        if("tccit_qyczjdyns_summary".equals(entityName)){
            sqlVar = "  WHERE  fitemname=? ";
        }else if("tccit_period_summary".equals(entityName)) {
            sqlVar = "  WHERE  fitemname=? ";
        }else if("tccit_deduct_other_sum".equals(entityName)) {
            sqlVar = "  WHERE  fname=? ";
        }else if("tccit_zc_other_sum".equals(entityName)) {
            sqlVar = "  WHERE  fitemname=? ";
        }else if("tccit_spec_other_sum".equals(entityName)) {
            sqlVar = "  WHERE  fitemname=? ";
        }else if("tccit_other_spec_sum".equals(entityName)) {
            sqlVar = "  WHERE  fitemname=? ";
        }else if("tccit_income_other_sum".equals(entityName)) {
            sqlVar = "  WHERE  fitemname=? ";
        }
        if(StringUtil.isNotBlank(sqlVar)) {
            String updateDraftSummarySQL = "delete from  " + draftSummaryTable + "  "+ sqlVar +" and forgid=? and fskssqq=? and fskssqz=?  and (fsbbid =' ' or fsbbid='' or fsbbid is null)";
            List<Object[]> paramList = new ArrayList<>(16);
            Object[] param = new Object[]{hj, forgid, fskssqq, fskssqz};
            paramList.add(param);
            this.executeBatch(updateDraftSummarySQL, paramList);
        }
    }

    /**
     * 设置关键字段值
     */
    private void updateFeildMapping(MainEntityType bill,Long forgid, Date fskssqq, Date fskssqz) {
        // Only tccit_seft_hznsqy_summary rows for the org and period with a blank sbbid are
        // remapped. Item numbers absent from FIELD_MAPPING, such as "1", keep their values. Saving
        // happens only if at least one row was changed.
        String entityName = bill.getName();
        if("tccit_seft_hznsqy_summary".equals(entityName)){
            QFilter orgFilter=new QFilter("orgid","=",forgid);
            QFilter skssqqFilter=new QFilter("skssqq","=",fskssqq);
            QFilter skssqzFilter=new QFilter("skssqz","=",fskssqz);
            DynamicObject[] dynamicObjects=BusinessDataServiceHelper.load(entityName,"sbbid,itemno,itemtype",new QFilter[]{orgFilter,skssqqFilter,skssqzFilter});
            List<DynamicObject> list=new ArrayList<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String sbbid=dynamicObject.getString("sbbid");
                if(StringUtil.isBlank(sbbid)){
                    String itemno = dynamicObject.getString("itemno");
                    String itemnoValue = FIELD_MAPPING.get(itemno);
                    if(StringUtil.isNotBlank(itemnoValue)) {
                        dynamicObject.set("itemno", itemnoValue);
                        dynamicObject.set("itemtype", itemnoValue);
                        list.add(dynamicObject);
                    }
                }
            }
            if (list!=null&&list.size()>0) {
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }



    /**
     * Builds a "count" total row for one sbbid, but only for entities whose ewblxh combo offers a
     * "count" item and that have decimal columns to sum. Parameters are flushed every
     * getBatchSize() rows and any remainder is flushed at the end; executeBatch empties the list
     * after each flush.
     */
    private void insertTotalRowByYearDraftSummaryEnum(MainEntityType bill, String fsbbid, Map<String, String> ewblxhMap) {
        if (!checkTotalRowVoild(bill)) {
            return;
        }
        List<String> sumFields = getSumFields(bill);
        if (EmptyCheckUtils.isEmpty(sumFields)) {
            return;
        }
        String queryDraftSummarySQL = getQueryTotalRowSQL(bill, sumFields);
        String insertTotalRowSQL = getInsertTotalRowSQL(bill, sumFields);
        List<Object[]> paramList = new ArrayList<>(100);
        try (DataSet dataSet = DB.queryDataSet(this.getName(), DBRoute.of("taxc"), queryDraftSummarySQL, new Object[]{fsbbid});) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] param = getInsertTotalRowParam(bill, row, fsbbid, ewblxhMap);
                if (EmptyCheckUtils.isEmpty(param)) {
                    continue;
                }
                paramList.add(param);
                if (paramList.size() == this.getBatchSize()) {
                    this.executeBatch(insertTotalRowSQL, paramList);
                }
            }
            // 剩余不足批次量的需要执行插入
            if (paramList.size() > 0) {
                this.executeBatch(insertTotalRowSQL, paramList);
            }
        }
    }

    /**
     * Picks the row code and display name. itemtype wins when its value is a key of the map.
     * Otherwise itemno is used, with the code itself as the name when unmapped; for example,
     * fitemno "1.1" absent from the map gives ewblxh "1.1" and ewblname "1.1". If fitemtype is
     * selected but unmapped and fitemno is not selected, ewblname stays null and the caller skips
     * the row.
     */
    private Map<String,String> getEwblxhValueMap(Row row, Map<String, String> ewblxhMap, List<String> uniqueKeyList, String entityName) {
        String ewblxh = null;
        String ewblname = null;
        if (uniqueKeyList.contains("fitemtype")) {
            ewblxh = row.getString("fitemtype");
            if (ewblxhMap.containsKey(ewblxh)) {
                ewblname = ewblxhMap.get(ewblxh);
            } else if (uniqueKeyList.contains("fitemno")) {
                ewblxh = row.getString("fitemno");
                ewblname = ewblxhMap.getOrDefault(ewblxh, ewblxh);
            }
        } else if (uniqueKeyList.contains("fitemno")) {
            ewblxh = row.getString("fitemno");
            ewblname = ewblxhMap.getOrDefault(ewblxh, ewblxh);
        }else if("tccit_soft_ic_summary".equals(entityName)){
            ewblxh = row.getString("fewblxh");
            ewblname = row.getString("fewblname");
        }
        // 因为财务报表部分和税款部分ewblxh字段会存在相同情况。特殊处理
        if("tccit_dg_a101020_sum".equals(entityName)){
            ewblxh = row.getString("fitemno");
            String itemtype = row.getString("fitemtype");
            if(StringUtil.isNotBlank(itemtype)) {
                ewblname = ewblxhMap.get(itemtype);
            }
        }else if("tccit_a301010201_level".equals(entityName)){
            ewblxh = row.getString("fleveltype");
            if(StringUtil.isNotBlank(ewblxh)) {
                ewblname = ewblxhMap.get(ewblxh);
            }
        }
        Map<String,String> result = new HashMap<>(2);
        result.put("ewblxh" ,ewblxh);
        result.put("ewblname" ,ewblname);
        return result;
    }

    /**
     * With sumFields [famount, frate] the query becomes "SELECT fsbbid,sum(famount) as
     * sum_famount,sum(frate) as sum_frate FROM <table> WHERE fewblxh != 'count' and fsbbid = ?
     * GROUP BY fsbbid". Existing count rows are excluded so that a total is not added into itself.
     */
    private String getQueryTotalRowSQL(MainEntityType bill, List<String> sumFields) {
        String draftSummaryTable = bill.getAlias();
        StringBuilder queryTotalRowSQL = new StringBuilder();
        queryTotalRowSQL.append(" SELECT fsbbid,").append(getTotalRowSumField(sumFields)).append(" FROM ").append(draftSummaryTable);
        queryTotalRowSQL.append(" ");
        queryTotalRowSQL.append(" WHERE fewblxh != 'count' and  fsbbid = ?");
        queryTotalRowSQL.append(" GROUP BY fsbbid");
        return queryTotalRowSQL.toString();
    }

    private String getTotalRowSumField(List<String> sumFields) {
        return sumFields.stream().map(v -> "sum(" + v + ") as sum_" + v).collect(Collectors.joining(","));
    }

    private String getTotalRowFilterSQL(MainEntityType bill) {
        String draftSummaryTable = bill.getAlias();
        return "SELECT fsbbid FROM " + draftSummaryTable + " WHERE fewblxh = 'count'";
    }

    /**
     * Column order is fid, fewblxh, fewblname, fsbbid and then the sum fields, which is the order
     * getInsertTotalRowParam fills. Two sum fields give six placeholders.
     */
    private String getInsertTotalRowSQL(MainEntityType bill, List<String> sumFields) {
        String draftSummaryTable = bill.getAlias();
        StringBuilder insertTotalRowSQL = new StringBuilder();
        insertTotalRowSQL.append(" insert into ").append(draftSummaryTable);
        insertTotalRowSQL.append("(fid,fewblxh,fewblname,fsbbid,").append(sumFields.stream().collect(Collectors.joining(","))).append(")");
        insertTotalRowSQL.append(" values(?,?,?,?,").append(sumFields.stream().map(v -> "?").collect(Collectors.joining(","))).append(")");
        return insertTotalRowSQL.toString();
    }

    /**
     * Returns null when sbbid is blank, and the caller then skips the row. Otherwise the
     * parameters are a new id for the table, the literal "count", the map's name for "count", the
     * sbbid, and each sum read back from its sum_ alias. getSumFields is called again, so the
     * order matches the insert SQL.
     */
    private Object[] getInsertTotalRowParam(MainEntityType bill, Row row, String fsbbid, Map<String, String> ewblxhMap) {
        String draftSummaryTable = bill.getAlias();
        List<String> sumFields = getSumFields(bill);
        List<Object> param = new ArrayList<>(10);
        param.add(DB.genLongId(draftSummaryTable));
        param.add("count");
        param.add(ewblxhMap.get("count"));
        String sbbid = fsbbid;
        if (StringUtil.isBlank(sbbid)) {
            return null;
        }
        param.add(sbbid);
        sumFields.forEach(v -> param.add(row.get("sum_" + v)));
        return param.toArray(new Object[]{});
    }

    /**
     * Collects the aliases of BigDecimal-typed properties in property order. Both the SELECT sums
     * and the INSERT columns are built from this list.
     */
    private List<String> getSumFields(MainEntityType bill) {
        List<String> sumFields = new ArrayList<>(10);
        for (IDataEntityProperty property : bill.getProperties()) {
            if (property.getPropertyType() == BigDecimal.class &&
                    // 因为存在某些单据会新增审核之前的中间表字段 这部分字段无别名，因此需要排除这种情况
                    StringUtil.isNotBlank(property.getAlias())) {
                sumFields.add(property.getAlias());
            }
        }
        return sumFields;
    }

    /**
     * Compares property names, not column aliases, against ewblxh, ewblname and sbbid.
     */
    private boolean checkFieldsVoild(MainEntityType bill) {
        List<String> keys = Lists.newArrayList("ewblxh", "ewblname", "sbbid");
        return bill.getProperties().stream().map(v -> v.getName()).collect(Collectors.toList()).containsAll(keys);
    }

    /**
     * Casts ewblxh to a combo property and accepts "count" in any letter case as a combo value.
     */
    private boolean checkTotalRowVoild(MainEntityType bill) {
        if (bill.getProperties().containsKey("ewblxh")) {
            ComboProp comboProp = (ComboProp) bill.getProperties().get("ewblxh");
            for (ValueMapItem comboItem : comboProp.getComboItems()) {
                String key = comboItem.getValue();
                if ("count".equalsIgnoreCase(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns column aliases, with itemno before itemtype when both exist. getEwblxhValueMap tests
     * this list against aliases such as fitemno and fitemtype.
     */
    private List<String> getUniqueKeys(MainEntityType bill) {
        List<String> fields = Lists.newArrayList("itemno", "itemtype");
        return fields.stream().filter(v -> bill.getProperties().containsKey(v)).map(v -> bill.getProperty(v).getAlias()).collect(Collectors.toList());
    }

    /**
     * Starts from the ewblxh combo values mapped to their localized names. Rows from the
     * row-mapping tables whose fnumber equals the entity name are then added, and they overwrite a
     * combo entry that has the same key.
     */
    private Map<String, String> getEwblxhMap(String entityName) {
        MainEntityType bill = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, String> ewblxhMap = new HashMap<>(16);
        if (bill.getProperties().containsKey("ewblxh")) {
            ComboProp comboProp = (ComboProp) bill.getProperties().get("ewblxh");
            for (ValueMapItem comboItem : comboProp.getComboItems()) {
                String key = comboItem.getValue();
                ewblxhMap.put(key, comboItem.getName().getLocaleValue());
            }
        }
        String queryRowMapingSQL = "SELECT frow,frowname FROM t_tpo_row_mapping WHERE fid in (SELECT fid from t_tpo_rowcol_mapping where fnumber = ?)";
        try (DataSet dataSet = DB.queryDataSet(this.getName(), DBRoute.of("taxc"), queryRowMapingSQL, new Object[]{entityName});) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ewblxhMap.put(row.getString("frow"), row.getString("frowname"));
            }
        }
        return ewblxhMap;
    }

    /**
     * Clears the list after execution so a caller can keep filling the same list for the next
     * batch.
     */
    public void executeBatch(String sql, List<Object[]> paramList) {
        DB.executeBatch(DBRoute.of("taxc"), sql, paramList);
        paramList.clear();
    }


    private int getBatchSize() {
        return 5000;
    }
    /**
     * Builds an org_start_end key from a row. Draft main rows use fstartdate and fenddate, and
     * summary rows use fskssqq and fskssqz, so both kinds of row produce keys in the same form.
     */
    private String getkey(Row row ,String entityName){
        if("tctb_draft_main".equalsIgnoreCase(entityName)){
            Object forgid = row.get("forgid");
            Date fskssqq = row.getDate("fstartdate");
            Date fskssqz = row.getDate("fenddate");
            return forgid + "_" + DateUtils.format(fskssqq) + "_" + DateUtils.format(fskssqz);
        }

        Object forgid = row.get("forgid");
        Date fskssqq = row.getDate("fskssqq");
        Date fskssqz = row.getDate("fskssqz");
        return forgid + "_" + DateUtils.format(fskssqq) + "_" + DateUtils.format(fskssqz);
    }
    /**
     * Maps each leaf node's projectname to its id under one fixed mainid. When two leaves share a
     * name, the first one read is kept.
     */
    private static Map<String,Long> gettpoTccitBizdefenTree(){
        QFilter filter1 = (new QFilter("mainid", "=", 1067889017892113408L)).and(new QFilter("isleaf", "=", "1"));
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tccit_bizdefen_tree", "id,projectname", new QFilter[]{filter1});
        return query.stream().collect(Collectors.toMap(v->v.getString("projectname"),v-> v.getLong("id"),(v1,v2)->v1));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected IUpgradeService getService() {
        // Supplies this instance as the upgrade service to the inherited plugin logic.
        return this;
    }

    @Override
    protected Log getLogger() {
        return logger;
    }

    /**
     * Used as the algorithm key for every DB.queryDataSet call in this class.
     */
    private String getName() {
        return YearDraftSummaryUpgradeService.class.getName();
    }
}
