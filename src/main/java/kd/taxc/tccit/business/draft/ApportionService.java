/*
 * Queries the data for the second apportionment step of corporate income tax. getBranchShareBills
 * finds the share-bill schemes an org belongs to in the tax year and keeps the first one still in
 * force. It then loads that scheme's audited, shared bills in orgseq order. When a head-office
 * group is found for the org, it keeps only the org's own bill; otherwise it returns every bill of
 * the scheme. getBranchOrgList builds on those bills to fetch tax main records for branches
 * flagged "1" in hbfnszt. The two querySecondStepTaxSplit methods load draft apportion rows,
 * choosing the org or taxorg filter by declare type.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

import org.apache.commons.collections.CollectionUtils;

/**
 * 二次分摊相关的查询方法
 */
public class ApportionService {


    /**
     * Returns an empty list when the org has no usable bill in the year or none of its schemes is
     * in force.
     */
    public List<DynamicObject> getBranchShareBills(EngineModel model) {
        //所属组织
        String orgId = model.getOrgId();
        //申报期间
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        // Only startDate decides the tax year, so a period crossing a year end is looked up in the
        // start date's year.
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        //根据所属组织，申报期间查询总机构组织
        String orgFuId = OrgUtils.queryOrgGroupDetailForAggregator("qysds", "1", orgId, startDate, endDate);
        //该纳税年度的年初与年末
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(startDate);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(startDate);
        //期间、组织启用、可用状态的过滤条件
        QFilter periodFilter = new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear);
        QFilter orgEnableFilter = new QFilter("org.enable", "=", "1");
        QFilter uasbleFilter = new QFilter("usable", "=", "1");
        // This first query finds which summary schemes the org's own bills belong to; the bills
        // themselves are loaded later by scheme.
        DynamicObjectCollection sumSchemes = QueryServiceHelper.query("tccit_branch_share_bill", "sumscheme,id",
                new QFilter[]{
                        new QFilter("org", "=", Long.valueOf(Long.parseLong(orgId))),
                        periodFilter,
                        orgEnableFilter,
                        uasbleFilter
                });
        DynamicObject scheme;
        if (CollectionUtils.isEmpty(sumSchemes)) {
            return Lists.newArrayList();
        } else {
            scheme = null;

            //取第一个未过期的归集方案
            for (DynamicObject sumScheme : sumSchemes) {
                // The schemes come back in no stated order, so "first in force" depends on the
                // order the query returns.
                if (!isExpire(sumScheme, startDate, endDate)) {
                    scheme = sumScheme;
                    break;
                }
            }

            if (scheme == null) {
                return Lists.newArrayList();
            }
        }

        //单据状态、总分机构标识的过滤条件
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter shareidFilter = new QFilter("shareid", "=", "true");

        // The second query is not limited to this org: it returns every audited, shared bill of
        // the chosen scheme, sorted by orgseq.
        DynamicObjectCollection bills = QueryServiceHelper.query("tccit_branch_share_bill", "org,org.name,orgname,hbfnszt,income,salary,asset,sharerate,participation,orgseq", new QFilter[]{
                new QFilter("sumscheme", "=", scheme.get("sumscheme")),
                periodFilter,
                statusFilter,
                orgEnableFilter,
                shareidFilter,
                uasbleFilter
        }, "orgseq");
        List<DynamicObject> orgBranchShareBills = new ArrayList<>(bills.size());
        // orgFuId comes from the same aggregator lookup; a non-null value switches to keeping only
        // the org's own bill.
        if (null != orgFuId) {
            Iterator iterator = bills.iterator();

            DynamicObject row;
            while (true) {
                if (!iterator.hasNext()) {
                    return orgBranchShareBills;
                }

                row = (DynamicObject) iterator.next();

                //存在总机构时只取本组织的分摊单
                if (orgId.equals(row.getString("org"))) {
                    orgBranchShareBills.add(row);
                    // Returns right after the first match, so this branch yields at most one bill,
                    // and an empty list when the org has no bill in the scheme.
                    return orgBranchShareBills;
                }
            }
        } else {
            // Without a head office, every bill of the scheme is returned in orgseq order.
            orgBranchShareBills.addAll(bills);
            return orgBranchShareBills;
        }
    }

    /**
     * A scheme counts as in force only if its latest group record exists with status "2" and
     * billstatus "C", and its validity window covers the whole declaration period.
     */
    private boolean isExpire(DynamicObject sumscheme, Date start, Date end) {
        if (sumscheme == null) {
            return true;
        } else {
            DynamicObject object = QueryServiceHelper.queryOne("tctb_org_group_latest", "status,billstatus,effectdate,invaliddate", new QFilter[]{new QFilter("id", "=", sumscheme.getLong("sumscheme"))});
            if (object != null && "2".equals(object.getString("status")) && "C".equals(object.getString("billstatus"))) {
                Date effectdate = object.getDate("effectdate");
                Date invaliddate = object.getDate("invaliddate");
                // For example, a scheme taking effect after the period start, or becoming invalid
                // before the period end, is treated as expired; a null invaliddate means no end
                // limit.
                return effectdate.compareTo(start) > 0 || invaliddate != null && invaliddate.compareTo(end) < 0;
            } else {
                return true;
            }
        }
    }

    /**
     * 查询申报底稿对应的二次分摊数据
     */
    public DynamicObject[] querySecondStepTaxSplitDraft(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        // customParams must hold orgid, skssqq and skssqz as strings; orgid must parse as a long.
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        // Only rows with year 0 are read.
        QFilter yearFilter = new QFilter("year", "=", 0);
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        String declaretype = (String) customParams.get("declaretype");
        // Declare types other than those handled below fall through to this empty array.
        DynamicObject[] dynamicObjects = new DynamicObject[0];

        //按所属组织查询
        if ("210".equals(declaretype) || "230".equals(declaretype)) {
            dynamicObjects = BusinessDataServiceHelper.load(
                    draftTypeObjectVo.getApportion().getNumber(),
                    "id,taxorg,taxorgname,taxorgname1,unifiedsocialcode,unifiedsocialcode1,income,emolument,totalassets,rate",
                    new QFilter[]{orgFilter, yearFilter, startFilter, endFilter},
                    "rowno");
        } else if ("311".equals(declaretype)) {
            //按税务组织查询income(营业收入),emolument(工资薪金),totalassets(资产总额)

            QFilter taxorgFilter = new QFilter("taxorg", "=", Long.parseLong((String) orgid));
            // Type "311" filters on taxorg instead, reusing the same orgid value, so it finds rows
            // where this org is the tax organisation.
            dynamicObjects = BusinessDataServiceHelper.load(
                    draftTypeObjectVo.getApportion().getNumber(),
                    "id,taxorg,taxorgname,taxorgname1,unifiedsocialcode,unifiedsocialcode1,income,emolument,totalassets,rate",
                    new QFilter[]{taxorgFilter, yearFilter, startFilter, endFilter},
                    "rowno");
        }

        return dynamicObjects;
    }

    /**
     *查询最终年度申报对应的二次分摊数据
     */
    public DynamicObject[] querySecondStepTaxSplitLast(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        // Unlike the draft query, this one takes every row from the start of skssqq's year up to
        // skssqzLast, rather than one exact period.
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        QFilter yearFilter = new QFilter("year", "=", 0);
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date firstDayOfYear = DateUtils.getFirstDateOfYear(skssqq);
        QFilter startFilter = new QFilter("skssqq", ">=", firstDayOfYear);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqzLast"));
        QFilter endFilter = new QFilter("skssqz", "<=", skssqz);
        String declaretype = (String) customParams.get("declaretype");
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        // Type "230" is not handled here, so it returns an empty array.
        if ("210".equals(declaretype)) {
            // No sort field is given, so rows come back in query order rather than by rowno.
            dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getApportion().getNumber(),
                    "id,taxorg,taxorgname,taxorgname1,unifiedsocialcode,unifiedsocialcode1,income,emolument,totalassets,rate",
                    new QFilter[]{
                            orgFilter,
                            yearFilter,
                            startFilter,
                            endFilter
                    });
        } else if ("311".equals(declaretype)) {
            //按税务组织查询income(营业收入),emolument(工资薪金),totalassets(资产总额)

            QFilter taxorgFilter = new QFilter("taxorg", "=", Long.parseLong((String) orgid));
            dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getApportion().getNumber(),
                    "id,taxorg,taxorgname,taxorgname1,unifiedsocialcode,unifiedsocialcode1,income,emolument,totalassets,rate",
                    new QFilter[]{taxorgFilter,
                            yearFilter,
                            startFilter,
                            endFilter
                    });
        }
        return dynamicObjects;
    }

    /**
     * 获取当前组织的下级分支机构的主表对象
     */
    public List<DynamicObject> getBranchOrgList(Long orgid, String startDate, String endDate){
        // The model carries the org and period as strings, so getBranchShareBills runs its
        // head-office and scheme checks for this org.
        EngineModel model = new EngineModel(String.valueOf(orgid), startDate, endDate);
        List<DynamicObject> branchShareBills = getBranchShareBills(model);
        if (CollectionUtils.isEmpty(branchShareBills)) {
            return new ArrayList<>();
        }
        // Keeps only bills whose hbfnszt is "1" and takes their org ids, keeping any duplicates.
        List<Long> branchOrgIdList = branchShareBills.stream().filter(b -> "1".equals(b.getString("hbfnszt")))
                .map(b -> b.getLong("org")).collect(Collectors.toList());
        // The result's data is cast to a list of DynamicObject, with no check of isSuccess.
        return (List<DynamicObject>) TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(branchOrgIdList).getData();
    }
}
