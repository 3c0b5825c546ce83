/*
 * Updates loss ledger records in tccit_mbyqks_acc from audited tax returns. Each ledger record
 * holds a loss amount, an expiry year and a list of yearly offset entries. syncData loads the
 * return headers by id and keeps those with status "C". It fetches each return's
 * tccit_qysds_a106000 rows and passes them to handleData, all in one transaction. Prior-year loss
 * rows rewrite the current year's offset entries on matching records. The current-year row (ewblxh
 * "11") then creates, rewrites or deletes that year's records. New and changed records gather in
 * two lists that syncData saves at the end, while deletes run at once, so an exception anywhere
 * rolls back both.
 */
package kd.taxc.tccit.business.sync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class MbksTaxbookSyncHandle {
    private static Log log = LogFactory.getLog(MbksTaxbookSyncHandle.class);
    /**
     * The transaction handle opened below is closed in finally on every path, including the early
     * returns, and the catch marks it for rollback before rethrowing.
     */
    public void syncData(List<Object> ids){
        TXHandle txHandle = TX.required();
        try {
            //传入的是申报表的id
            log.info("弥补亏损台账需要同步的申报表ID:{}",ids);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tcvat_nsrxx");

            // Each id goes through toString, so Long and numeric String ids both work; a
            // non-numeric id fails the whole batch.
            List<Long> collect = ids.stream().map(s-> Long.parseLong(s.toString())).collect(Collectors.toList());
            DynamicObject[] loadResult = BusinessDataServiceHelper.load(collect.toArray(), mainEntityType);
            // With no header found, nothing is written and the empty transaction is simply closed.
            if(loadResult == null || loadResult.length<1){
                log.info("弥补亏损台账数据同步失败，原因：这批ID未查到纳税申报数据");
                return;
            }
            //过滤已审核的申报表
            List<DynamicObject>   auditDataList = Arrays.stream(loadResult).filter(e->"C".equals(e.getString("billstatus"))).collect(Collectors.toList());
            // These string ids feed the sbbid filter, so only rows of audited returns are ever
            // processed.
            List<Object> auditIds = auditDataList.stream().map(e->e.getString("id")).collect(Collectors.toList());
            // Keyed by the same id that the A106000 rows carry in sbbid, so handleData can find
            // the header for each row group.
            Map<Long, List<DynamicObject>> nxxMap = auditDataList.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
            DynamicObjectCollection a106000List = QueryServiceHelper.query("tccit_qysds_a106000", "*", new QFilter[]{new QFilter("sbbid", "in",auditIds)});
            if(CollectionUtils.isEmpty(a106000List)){
                log.info("弥补亏损台账数据同步失败，原因：不存在需要同步的弥补亏损数据");
                return;
            }
            Map<Long, List<DynamicObject>> a106000Map = a106000List.stream().collect(Collectors.groupingBy(e -> e.getLong("sbbid")));


            List<DynamicObject> saveList = new ArrayList<>();
            List<DynamicObject> updateList = new ArrayList<>();

            // Loaded once per batch and handed down to getYjjznx for every current-year loss kind
            // that needs a computed term.
            DynamicObject ttcValuerules = BusinessDataServiceHelper.loadSingle("ttc_valuerules",new QFilter[]{new QFilter("number","=","CIT-KSJZ01")});
            // Any exception here, including one from a missing ttcValuerules, skips both saves
            // below and rolls back the deletes already run.
            for(Map.Entry<Long, List<DynamicObject>> entry:a106000Map.entrySet()){
                handleData(nxxMap, entry, saveList,updateList,ttcValuerules);
            }

            // Both lists are filled only by handleData; new records are saved before the updated
            // ones.
            if(CollectionUtils.isNotEmpty(saveList)){
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }
            if(CollectionUtils.isNotEmpty(updateList)){
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
        }catch (Exception e){
            txHandle.markRollback();
            log.error("弥补亏损台账数据同步失败，原因:{}",e.getMessage(),e);
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * A return is skipped when it has no audited header or more than one header for its id.
     */
    private void handleData( Map<Long, List<DynamicObject>> nxxMap, Map.Entry<Long, List<DynamicObject>> entry, List<DynamicObject> saveList,List<DynamicObject> updateList,DynamicObject ttcValuerules) {
        Long key = entry.getKey();
        List<DynamicObject> nxxList = nxxMap.get(key);
        if(CollectionUtils.isEmpty(nxxList)){
            return;
        }

        if(nxxList.size()>1){//同一申报表ID对应多条申报数据时跳过
            return;
        }
        // The header's org limits every ledger lookup and every new record to that organisation.
        Long orgid = nxxList.get(0).getDynamicObject("org").getLong("id");
        List<DynamicObject> nxxA106000List = entry.getValue();
        //只处理亏损年度行次，本年度行次单独处理
        List<DynamicObject> effectiveList = nxxA106000List.stream().filter(e-> BigDecimal.ZERO.compareTo(e.getBigDecimal("qyndynbe"))>0&&!"11".equals(e.getString("ewblxh"))).collect(Collectors.toList());
        // Each nd string is parsed as a "yyyy" year so it can be compared with happenyear.
        List<Date> ndList = effectiveList.stream().map(e -> DateUtils.stringToDate(e.getString("nd"), "yyyy")).collect(Collectors.toList());

        // Loaded before the current-year row is checked; if that row is missing, the return is
        // skipped and these records stay unused.
        DynamicObject[] taxbookDatas = loadTaxbookData(orgid,ndList);
        Optional<DynamicObject> bndRow = nxxA106000List.stream().filter(e -> "11".equals(e.getString("ewblxh"))).findFirst();
        if(!bndRow.isPresent()){
            return;
        }
        String nd = bndRow.get().getString("nd");
        Date thisYear = DateUtils.stringToDate(nd, "yyyy");
        for(DynamicObject row:effectiveList){
            handleA106000Data(thisYear, taxbookDatas, row,updateList);
        }
        handleThisYearRow(bndRow.get(),orgid,saveList,updateList,ttcValuerules);//本年度行次最后处理
    }

    /**
     * Example with current year Y: a row for Y-3 matches a record with happenyear Y-3 and ksdqnd
     * Y+2, but not one whose ksdqnd is Y, because expiry must fall strictly after Y. If no record
     * matches, the row changes nothing.
     */
    private void handleA106000Data(Date thisYear, DynamicObject[] taxbookDatas, DynamicObject row,List<DynamicObject> updateList) {
        String nd = row.getString("nd");
        Date year = DateUtils.stringToDate(nd, "yyyy");
        assert year != null;

        //按发生年度匹配且亏损到期年度晚于本年度的台账
        List<DynamicObject> ndDataList = Arrays.stream(taxbookDatas).filter(e -> e.getDate("happenyear").compareTo(year) == 0).filter(e -> thisYear.compareTo(e.getDate("ksdqnd")) < 0).collect(Collectors.toList());
        // A single match takes the row's hj directly; several matches get per-record amounts from
        // the working-paper data instead.
        if(ndDataList.size()==1){
            modifyTaxbook(ndDataList.get(0),row,thisYear);
            updateList.add(ndDataList.get(0));//修改了数据不是新增的
        }
        if(ndDataList.size()>1){//多个台账数据匹配时按底稿数据逐条调整
            modifyTaxbook(ndDataList,row,thisYear);
            updateList.addAll(ndDataList);
        }

    }

    private void handleThisYearRow( DynamicObject thisYearRow,Long orgid,List<DynamicObject> saveList, List<DynamicObject> updateList, DynamicObject ttcValuerules) {
        String nd = thisYearRow.getString("nd");
        Date year = DateUtils.stringToDate(nd, "yyyy");
        DynamicObject[] taxbookDatas = loadTaxbookData(orgid,Collections.singletonList(year));
        if(taxbookDatas.length==0){//本年度尚无台账数据，需要新增
            addTaxbook(thisYearRow,year,orgid,saveList,ttcValuerules);
        }else{
            modifyTaxbook(thisYearRow,year,orgid,taxbookDatas,saveList,updateList,ttcValuerules);
        }
    }

    /**
     * Example: lossmoney -100, an entry of 30 for another year and an entry of 40 for bndDate,
     * with hj 20. The 40 is replaced by 20, so the sum is 50, jydmbje is -50 and ljmbzcksje is 50.
     * If hj were 0, only the removal happens and jydmbje becomes -70. Only the first entry for
     * bndDate is removed.
     */
    private void modifyTaxbook(DynamicObject object, DynamicObject row, Date bndDate) {
        BigDecimal hj = row.getBigDecimal("hj");//合计
        //删除分录中弥补年度为bndDate的行，合计为正时按合计重新新增一行
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        BigDecimal lossmoney = object.getBigDecimal("lossmoney");
        Optional<DynamicObject> mbnd = entryentity.stream().filter(e -> e.getDate("mbnd").compareTo(bndDate) == 0).findFirst();
        mbnd.ifPresent(entryentity::remove);

        if(BigDecimal.ZERO.compareTo(hj)<0){
            DynamicObject newRow = entryentity.addNew();
            newRow.set("mbnd",bndDate);
            newRow.set("mbkslx","mbks");
            newRow.set("mbzcksje",hj);
        }
        BigDecimal mbzcksjeSum = entryentity.stream().map(e->e.getBigDecimal("mbzcksje")).reduce(BigDecimal.ZERO,BigDecimal::add);
        object.set("jydmbje",lossmoney.add(mbzcksjeSum));
        object.set("ljmbzcksje",mbzcksjeSum);
    }

    /**
     * Used when several ledger records share a happen year. Each record gets its own amount from
     * the working-paper row with the same billno.
     */
    private void modifyTaxbook(List<DynamicObject> ndDataList, DynamicObject row, Date bndDate) {
        List<String> billnos = ndDataList.stream().map(e->e.getString("billno")).collect(Collectors.toList());
        Map<String,List<DynamicObject>> dgDataMap = getDgData(billnos);

        BigDecimal hj = row.getBigDecimal("hj");//合计
        for(DynamicObject object:ndDataList){
            String billno = object.getString("billno");
            List<DynamicObject> dynamicObjectList = dgDataMap.get(billno);
            // A record with no working-paper row is left unchanged here, though handleA106000Data
            // still adds it to updateList.
            if(CollectionUtils.isEmpty(dynamicObjectList)){
                continue;
            }
            // When several working-paper rows share a billno, only the first is read.
            DynamicObject dgData = dynamicObjectList.get(0);
            BigDecimal syjnsdmb = dgData.getBigDecimal("syjnsdmb");
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            BigDecimal lossmoney = object.getBigDecimal("lossmoney");
            // The existing offset entry for the current year is removed first, so re-syncing the
            // same return rewrites that offset instead of adding a second one.
            Optional<DynamicObject> mbnd = entryentity.stream().filter(e -> e.getDate("mbnd").compareTo(bndDate) == 0).findFirst();
            mbnd.ifPresent(entryentity::remove);
            // hj only gates the entry, and the amount written is syjnsdmb. For example, hj 20 with
            // syjnsdmb 15 adds 15, while hj 0 adds nothing even though syjnsdmb is 15.
            if(BigDecimal.ZERO.compareTo(syjnsdmb)<0&&BigDecimal.ZERO.compareTo(hj)<0){
                DynamicObject newRow = entryentity.addNew();
                newRow.set("mbnd",bndDate);
                newRow.set("mbkslx","mbks");
                newRow.set("mbzcksje",syjnsdmb);
            }
            // Totals are recomputed from all remaining entries, as in the single-record overload.
            BigDecimal mbzcksjeSum = entryentity.stream().map(e->e.getBigDecimal("mbzcksje")).reduce(BigDecimal.ZERO,BigDecimal::add);
            object.set("jydmbje",lossmoney.add(mbzcksjeSum));
            object.set("ljmbzcksje",mbzcksjeSum);
        }
    }

    /**
     * Four amounts from the current-year row map to four record kinds. knbkssd goes to "jnsd",
     * with a term from getYjjznx. dnknbks, nxbn and qsndyjbe go to "zr", with fixed terms of 5, 8
     * and 10 years. Only a negative amount counts as a loss.
     */
    private void modifyTaxbook(DynamicObject thisYearRow,Date thisYear, Long orgid, DynamicObject[] taxbookDatas, List<DynamicObject> saveList, List<DynamicObject> updateList, DynamicObject ttcValuerules) {
        BigDecimal knbkssd = thisYearRow.getBigDecimal("knbkssd");
        BigDecimal dnknbks = thisYearRow.getBigDecimal("dnknbks");
        BigDecimal nxbn = thisYearRow.getBigDecimal("nxbn");
        BigDecimal qsndyjbe = thisYearRow.getBigDecimal("qsndyjbe");
        String qsndynbe = thisYearRow.getString("qsndynbe");

        //所得税处理
       Optional<DynamicObject> jnsdObj = Arrays.stream(taxbookDatas).filter(e->"jnsd".equals(e.getString("losstype"))).findFirst();
       if(BigDecimal.ZERO.compareTo(knbkssd)>0){
           int newYjjznx = getYjjznx(thisYear,qsndynbe,ttcValuerules);

           if(jnsdObj.isPresent()){
               DynamicObject taxbookData = jnsdObj.get();
               DynamicObjectCollection entryentity = taxbookData.getDynamicObjectCollection("entryentity");
               // A record that already has offset entries is left as it is, whether or not the new
               // amount is still a loss.
               if(entryentity.size()<=0){
                   taxbookData.set("lossmoney",knbkssd);
                   taxbookData.set("jydmbje",knbkssd);
                   taxbookData.set("lossqiyetype",getLossCompnayType(qsndynbe));
                   taxbookData.set("yjjznx",newYjjznx);
                   // Example: term 5 and year Y give ksdqnd Y+5. A term of 0 gives ksdqnd Y, which
                   // handleA106000Data's strictly-later filter never matches when its current year
                   // is Y or later.
                   taxbookData.set("ksdqnd",DateUtils.addYear(thisYear,newYjjznx));
                   updateList.add(taxbookData);
               }

           }else{
               DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe, "jnsd", knbkssd, newYjjznx);
               saveList.add(newAcc);
           }
       }else{//新数据无亏损，原数据没有弥补记录则删除原数据
           if(jnsdObj.isPresent()){
               DynamicObject taxbookData = jnsdObj.get();
               DynamicObjectCollection entryentity = taxbookData.getDynamicObjectCollection("entryentity");
               if(entryentity.size()<=0){
                   // The delete goes straight to the database rather than through the save lists,
                   // so only the rollback in syncData undoes it.
                   DeleteServiceHelper.delete("tccit_mbyqks_acc", new QFilter[]{new QFilter("id","=",taxbookData.get("id"))});
               }
           }
       }



        // "zr" records are told apart by yjjznx, so the matched record already has the right term
        // and modifyOrAddTaxbook leaves yjjznx unset.
        Optional<DynamicObject> dnknbksObj = Arrays.stream(taxbookDatas).filter(e->"zr".equals(e.getString("losstype"))).filter(e->5==e.getInt("yjjznx")).findFirst();
        modifyOrAddTaxbook(thisYear, orgid, saveList, updateList,dnknbks, qsndynbe, dnknbksObj,5);

        Optional<DynamicObject> nxbnObj = Arrays.stream(taxbookDatas).filter(e->"zr".equals(e.getString("losstype"))).filter(e->8==e.getInt("yjjznx")).findFirst();
        modifyOrAddTaxbook(thisYear, orgid, saveList, updateList,nxbn, qsndynbe, nxbnObj,8);

        Optional<DynamicObject> qsndyjbeObj = Arrays.stream(taxbookDatas).filter(e->"zr".equals(e.getString("losstype"))).filter(e->10==e.getInt("yjjznx")).findFirst();
        modifyOrAddTaxbook(thisYear, orgid, saveList, updateList, qsndyjbe, qsndynbe, qsndyjbeObj,10);
    }

    /**
     * Applies the same rules as the "jnsd" branch above to one "zr" kind: rewrite or create on a
     * loss, and delete on no loss, but only while the record has no offset entries.
     */
    private void modifyOrAddTaxbook(Date thisYear, Long orgid, List<DynamicObject> saveList, List<DynamicObject> updateList, BigDecimal lossmoney, String qsndynbe, Optional<DynamicObject> dnknbksObj,int newYjjznx) {
        if(BigDecimal.ZERO.compareTo(lossmoney)>0){
            if(dnknbksObj.isPresent()){
                DynamicObject taxbookData = dnknbksObj.get();
                DynamicObjectCollection entryentity = taxbookData.getDynamicObjectCollection("entryentity");
                if(entryentity.size()<=0){
                    taxbookData.set("lossmoney",lossmoney);
                    taxbookData.set("jydmbje",lossmoney);
                    taxbookData.set("lossqiyetype",getLossCompnayType(qsndynbe));
                    taxbookData.set("ksdqnd",DateUtils.addYear(thisYear,newYjjznx));
                    updateList.add(taxbookData);
                }
            }else{
                DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe, "zr", lossmoney, newYjjznx);
                saveList.add(newAcc);
            }
        }else{
            if(dnknbksObj.isPresent()){
                DynamicObject taxbookData = dnknbksObj.get();
                DynamicObjectCollection entryentity = taxbookData.getDynamicObjectCollection("entryentity");
                if(entryentity.size()<=0){
                    DeleteServiceHelper.delete("tccit_mbyqks_acc", new QFilter[]{new QFilter("id","=",taxbookData.get("id"))});
                }
            }
        }
    }

    /**
     * 新增弥补亏损行次
     */
    private void addTaxbook(DynamicObject row,Date thisYear, Long orgid, List<DynamicObject> saveList, DynamicObject ttcValuerules) {
        // Used when the current year has no ledger record yet. Each negative amount below yields
        // one new record, so zero to four records are added.
        BigDecimal knbkssd = row.getBigDecimal("knbkssd");
        BigDecimal dnknbks = row.getBigDecimal("dnknbks");
        BigDecimal nxbn = row.getBigDecimal("nxbn");
        BigDecimal qsndyjbe = row.getBigDecimal("qsndyjbe");
        String qsndynbe = row.getString("qsndynbe");

        if(BigDecimal.ZERO.compareTo(knbkssd)>0){
            int newYjjznx = getYjjznx(thisYear,qsndynbe,ttcValuerules);
            DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe, "jnsd", knbkssd, newYjjznx);
            saveList.add(newAcc);
        }
        if(BigDecimal.ZERO.compareTo(dnknbks)>0){
            DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe,"zr",dnknbks,5);
            saveList.add(newAcc);
        }
        if(BigDecimal.ZERO.compareTo(nxbn)>0){
            DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe,"zr",nxbn,8);
            saveList.add(newAcc);
        }
        if(BigDecimal.ZERO.compareTo(qsndyjbe)>0){
            DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe,"zr",qsndyjbe,10);
            saveList.add(newAcc);
        }
    }

    /**
     * Example: lossmoney -100, term 8 and year Y give ksdqnd Y+8 and jydmbje -100. The remaining
     * amount starts equal to the loss because no offset entries exist yet.
     */
    private DynamicObject getDynamicObject(Date thisYear, Long orgid, String qsndynbe, String losstype, BigDecimal lossmoney, int newYjjznx) {
        // This billno is the key later used by getDgData to find working-paper rows for the
        // record.
        String billno = DeclareServiceHelper.generateSBBNo("tccit_mbyqks_acc");
        DynamicObject newAcc = BusinessDataServiceHelper.newDynamicObject("tccit_mbyqks_acc");
        newAcc.set("org",orgid);
        newAcc.set("billno",billno);
        newAcc.set("billstatus","A");
        newAcc.set("happenyear",thisYear);
        newAcc.set("losstype",losstype);
        newAcc.set("lossqiyetype",getLossCompnayType(qsndynbe));
        newAcc.set("yjjznx",newYjjznx);
        newAcc.set("lossmoney",lossmoney);
        newAcc.set("ksdqnd",DateUtils.addYear(thisYear,newYjjznx));
        newAcc.set("jydmbje",lossmoney);
        return newAcc;
    }

    private Long getLossCompnayType(String qsndynbe) {
        DynamicObject qsndynbeObj = QueryServiceHelper.queryOne("tpo_tccit_bizdef","entry_detail.id",new QFilter[]{new QFilter("number","=","BKQYLX"),new QFilter("entry_detail.subnumber","=",qsndynbe)});
        // When no matching definition entry exists, 0L is stored as lossqiyetype.
        return Objects.nonNull(qsndynbeObj)?qsndynbeObj.getLong("entry_detail.id"):0L;
    }

    private DynamicObject[] loadTaxbookData(Long orgid,List<Date> ndDateList) {
        // Matches by org and by any happenyear in the list. The selected properties cover every
        // field the modifyTaxbook overloads read or set, including the offset entries.
        return BusinessDataServiceHelper.load("tccit_mbyqks_acc","id,billno,lossqiyetype,ksdqnd,ljmbzcksje,org,happenyear,losstype,yjjznx,lossmoney,jydmbje,entryentity,entryentity.mbnd,entryentity.mbkslx,entryentity.mbzcksje",new QFilter[]{
                new QFilter("org","=",orgid),
                new QFilter("happenyear","in",ndDateList)
        });
    }

    //计算结转年限，读取动态配置
    private int getYjjznx(Date ndDate, String lossqiyetype, DynamicObject ttcValuerules) {
        // Maps the company-type code, through the value-rule entries, to assist-table numbers. It
        // then takes fvalue1 from the row whose start date is on or before ndDate and whose end
        // date is on or after it or empty. It returns 0 when no row matches, and a non-numeric
        // value makes parseInt throw into syncData's rollback.
        DynamicObjectCollection valuerules_entry = ttcValuerules.getDynamicObjectCollection("valuerules_entry");
        List<String> number = valuerules_entry.stream().filter(e -> e.getString("basicdatanumber").equals(lossqiyetype)).map(e -> e.getString("targetnumber")).collect(Collectors.toList());
        DynamicObject yjjznx = QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.fvalue1 as value", new QFilter[]{new QFilter("number", "in", number),
                new QFilter("entryentity.startdate", "<=", ndDate),
                new QFilter("entryentity.enddate", ">=", ndDate).or("entryentity.enddate", "is null", null)});
        return yjjznx==null?0:Integer.parseInt(yjjznx.getString("value"));
    }
    private Map<String,List<DynamicObject>>  getDgData(List<String> billnos){
        // A billno with no summary row is absent from the map, so callers get null for it, which
        // the isEmpty check handles.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_b105060_sum", "billno,syjnsdmb,flzcje", new QFilter[]{new QFilter("billno","in",billnos)});
        return query.stream().collect(Collectors.groupingBy(e->e.getString("billno")));
    }


}
