/*
 * Checks one imported loss-carryforward row before the parent import runs, and derives its jydmbje
 * total. beforeImportData walks the entryentity rows. It adds up each row's mbzcksje, and it
 * passes each row's mbnd, along with the header's happenyear and ksdqnd, to validateMbnd. The
 * first bad value writes one log entry and returns false for this row. The row goes on to the
 * parent class's beforeImportData only when every check passes.
 */
package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 弥补以前年度亏损导入校验
 */
public class MbyqksImportFormPlugin extends ExtendIImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {

        Object lossmoney = data.get("lossmoney");
        Object ksdqnd = data.get("ksdqnd");
        Object happenyear = data.get("happenyear");
        Object billno = data.get("billno");

        Object entryentity = data.get("entryentity");
        // Running sum of mbzcksje across rows; it starts at zero, so rows with no amounts leave
        // jydmbje equal to lossmoney.
        BigDecimal ljmbkszk = BigDecimal.ZERO;
        if (entryentity != null) {
            for (Object object : ((JSONArray) entryentity)) {
                if (object != null) {
                    JSONObject jsonObject = (JSONObject) object;
                    // Amounts are added only when the header carries lossmoney; a value that is
                    // not a numeric String, including a non-String that fails the cast, is
                    // rejected with one message.
                    if (lossmoney != null && jsonObject.get("mbzcksje") != null) {
                        try { // 累计弥补转出亏损金额之和
                            ljmbkszk = ljmbkszk.add(new BigDecimal((String) jsonObject.get("mbzcksje")));
                        } catch (Exception e) {
                            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("弥补、转出亏损金额应为数值。", "MbyqksImportFormPlugin_1", "taxc-tccit", new Object[0])));
                            return false;
                        }
                    }
                    if (jsonObject.get("mbnd") != null && ksdqnd != null && happenyear != null) {
                        try {
                            //亏损弥补年度校验
                            Date mbnd = DateUtils.stringToDate((String) jsonObject.get("mbnd"));
                            // Each date is moved to January 1 of its year, so validateMbnd
                            // compares whole years only: an mbnd of 2021-06-30 becomes 2021-01-01.
                            mbnd = DateUtils.getFirstDateOfYear(mbnd);
                            Date ksdqnd1 = DateUtils.stringToDate((String) ksdqnd);
                            ksdqnd1 = DateUtils.getFirstDateOfYear(ksdqnd1);
                            Date happenyear1 = DateUtils.stringToDate((String) happenyear);
                            happenyear1 = DateUtils.getFirstDateOfYear(happenyear1);
                            if (!validateMbnd(mbnd, happenyear1, ksdqnd1, (String) billno, importlogs)) {
                                return false;
                            }
                        } catch (Exception e) {
                            // A date that fails to parse or cast ends up here, and the exception's
                            // own message becomes the log text.
                            importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
                            return false;
                        }
                    }
                }
            }
            //jydmbje：亏损金额加累计弥补转出亏损金额
            try {
                // Runs only when entryentity is present. Example: lossmoney "100" with row amounts
                // "30" and "20" stores 150. A missing lossmoney makes the BigDecimal constructor
                // throw, so it gets the same numeric-value message.
                data.put("jydmbje", new BigDecimal((String) lossmoney).add(ljmbkszk));
            } catch (Exception e) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("亏损金额应为数值。", "MbyqksImportFormPlugin_2", "taxc-tccit", new Object[0])));
                return false;
            }
        }
        return super.beforeImportData(data, option, importlogs);
    }

    /**
     * Returns false and logs one message when mbnd falls before happenyear or after ksdqnd. Both
     * bounds are strict, so an mbnd in the same year as either bound passes. If both checks would
     * fail, only the lower-bound message is logged.
     */
    private boolean validateMbnd(Object mbnd, Object happenyear, Object ksdqnd, String billno, List<ImportLogger.ImportLog> importlogs) {
        if (mbnd != null) {
            String msg = "";
            // A non-empty billno becomes a "billno: " prefix inside the quoted part of the
            // message; otherwise the quotes are left empty.
            billno = StringUtil.isNotEmpty(billno) ? billno + ": " : "";
            if (happenyear != null && ((Date) mbnd).compareTo((Date) happenyear) < 0) {
                //当mbnd 亏损弥补年度 < 发生年度 Happenyear
                msg = String.format(ResManager.loadKDString("“%s”弥补亏损年度应晚于亏损的发生年度。", "MbyqksImportFormPlugin_3", "taxc-tccit", new Object[0]), billno);
            } else if (ksdqnd != null && ((Date) mbnd).compareTo((Date) ksdqnd) > 0) {
                //当mbnd 亏损弥补年度 > 亏损到期年度
                msg = String.format(ResManager.loadKDString("“%s”弥补年度应早于亏损到期年度。", "MbyqksImportFormPlugin_4", "taxc-tccit", new Object[0]), billno);
            }
            if (StringUtil.isNotEmpty(msg)) {
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            }
        }
        return true;
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Delegates unchanged to the parent import.
        return super.importData(data, option, importlogs);
    }
}
