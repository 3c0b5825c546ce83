/*
 * Builds unsaved intermediate-result rows from draft summary rows, one for each summary row. It
 * copies the org and period, fills the rule and item references, rounds the amount and numbers the
 * rows in sequence.
 */
package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 免税、减计、所得减免等优惠底稿的中间结果（nontax_summary_m）。
 */
public class NontaxService {

    /**
     * 按底稿汇总行生成中间结果行（未保存）：每条汇总行一行，金额取 amountField 并保留 scale 位小数，
     * 序号从 beginSeq 起连续编号。
     *
     * @param summaryList 底稿汇总行（含 org、skssqq、skssqz、rule）
     * @param type        中间结果类型（3 免税收入、4 技术转让、5 加计扣除）
     * @param amountField 取数字段
     * @param scale       金额小数位
     * @param beginSeq    起始序号
     * @param entity      中间结果实体
     */
    public static List<DynamicObject> getHandleSummaryMiddleResult(List<DynamicObject> summaryList, String type, String amountField,
                                                                   int scale, int beginSeq, String entity) {
        List<DynamicObject> result = new ArrayList<>(summaryList.size());
        // Numbers run on from beginSeq; for example, beginSeq 5 with three summaries gives 5, 6,
        // 7, so the next batch can start at beginSeq plus size.
        int seq = beginSeq;
        for (DynamicObject summary : summaryList) {
            DynamicObject rule = summary.getDynamicObject("rule");
            // A missing rule or item does not throw: the fields that depend on it fall back to ""
            // or 0.
            DynamicObject item = rule == null ? null : rule.getDynamicObject("itemchoicename");
            DynamicObject middle = BusinessDataServiceHelper.newDynamicObject(entity);
            middle.set("org", summary.get("org"));
            middle.set("skssqq", summary.getDate("skssqq"));
            middle.set("skssqz", summary.getDate("skssqz"));
            middle.set("type", type);
            // The item's name is preferred, then the rule's name, then an empty string.
            middle.set("rulename", item != null ? item.getString("name") : rule == null ? "" : rule.getString("name"));
            middle.set("ruleid", rule == null ? 0L : rule.getLong("id"));
            middle.set("discounttype", item == null ? "" : item.getString("projtype"));
            middle.set("item", item == null ? 0L : item.getLong("id"));
            BigDecimal amount = summary.getBigDecimal(amountField);
            // HALF_UP rounding: 12.345 at scale 2 becomes 12.35. A null amount is stored as
            // BigDecimal.ZERO, which is not rescaled.
            middle.set("nontaxtotal", amount == null ? BigDecimal.ZERO : amount.setScale(scale, RoundingMode.HALF_UP));
            middle.set("serialno", seq++);
            result.add(middle);
        }
        return result;
    }
}
