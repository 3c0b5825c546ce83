/*
 * Loads filed adjustment rows for draft calculations and hands them out only during a refetch.
 * getAdjustAmount queries the adjustment-detail entity named by a DraftTypeObjectVo, using filters
 * taken from an AdjustAmountDto. The two getAdjustAmountByOperate overloads gate that query on the
 * operation type, read either from the model's custom map or from a plain string.
 */
package kd.taxc.tccit.business.engine.refactoring.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;

/**
 * Both getAdjustAmountByOperate overloads return an empty array, never null, unless the operation
 * type equals "refetch". A missing operateType key becomes "" in the model variant, and a null
 * string fails the check in the other, so neither case queries.
 */
public class AdjustAmountService implements IDraftTypeObserver {

    /**
     * 查询备案的调整表的数据
     *
     * @param adjustAmountParams
     * @param draftTypeVoObject
     * @return
     */
    public static DynamicObject[] getAdjustAmount(AdjustAmountDto adjustAmountParams, DraftTypeObjectVo draftTypeVoObject) {
        QFilter orgFilter = new QFilter("org", "in", adjustAmountParams.getOrgids());
        QFilter startFilter = new QFilter("skssqq", "=", adjustAmountParams.getSkssqq());
        QFilter endFilter = new QFilter("skssqz", "=", adjustAmountParams.getSkssqz());
        QFilter entrytypeFilter = new QFilter("entrytype", "in", adjustAmountParams.getEntrytype());
        QFilter extraFilter = adjustAmountParams.getFilter();
        // The period filters use equality, so only rows whose start and end exactly match the DTO
        // period are loaded; the DTO's extra filter is appended as a fifth condition only when it
        // is not null.
        QFilter[] filters = extraFilter == null ? new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter}
                : new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, extraFilter};
        String selectPrope = "org,taxorg,ruleid,entrytype,adjustamount,totalamount,itemnumber";
        // The entity number comes from the draft type object, so the same query serves whichever
        // adjustment-detail table that object names.
        DynamicObject[] adjustDetails = BusinessDataServiceHelper.load(draftTypeVoObject.getAdjustDetail().getNumber(), selectPrope, filters);
        return adjustDetails;
    }

    /**
     * 重抓的时候执行
     *
     * @param model
     * @param adjustAmountParams
     * @param draftTypeVoObject
     * @return
     */
    public static DynamicObject[] getAdjustAmountByOperate(EngineModel model, AdjustAmountDto adjustAmountParams, DraftTypeObjectVo draftTypeVoObject) {
        // 重抓返回备案数据，否则返回空数组
        if ("refetch".equals(String.valueOf(model.getCustom().getOrDefault("operateType", ""))))
            return getAdjustAmount(adjustAmountParams, draftTypeVoObject);
        else
            return new DynamicObject[0];
    }


    /**
     * 重抓的时候执行
     *
     * @param operateType
     * @param adjustAmountParams
     * @param draftTypeVoObject
     * @return
     */
    public static DynamicObject[] getAdjustAmountByOperate(String operateType, AdjustAmountDto adjustAmountParams, DraftTypeObjectVo draftTypeVoObject) {
        // 重抓返回备案数据，否则返回空数组
        if ("refetch".equals(operateType))
            return getAdjustAmount(adjustAmountParams, draftTypeVoObject);
        else
            return new DynamicObject[0];
    }


}
