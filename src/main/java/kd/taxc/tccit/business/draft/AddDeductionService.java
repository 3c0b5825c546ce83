/*
 * Decides how R&D additional deduction is shown in prepayment drafts, using only the month of the
 * period end.
 */
package kd.taxc.tccit.business.draft;

import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.enums.AddDeductionScene;

/**
 * 预缴研发费用加计扣除：7 月（上半年）和 10 月（前三季度）预缴时可就截至 6 月、9 月的研发费用享受，
 * 其后期间沿用已享受的数额，此前期间不享受。
 */
public class AddDeductionService {

    /**
     * @param draftpurpose 草稿用途（nssb/sjjt，规则相同）
     * @param isAjsb       是否按季申报；按季申报只认季末月
     * @param endDate      所属期止
     */
    public static AddDeductionScene isSuitEndDate(String draftpurpose, Boolean isAjsb, Date endDate) {
        int month = DateUtils.getMonthOfDate(endDate);
        // && binds first: months 1 to 5 never qualify, and quarterly filers also fail in any month
        // that is not a quarter end (for example, month 8).
        if (month < 6 || Boolean.TRUE.equals(isAjsb) && month % 3 != 0) {
            return AddDeductionScene.nodisplay_noclac;
        }
        // Months 6 and 9 compute the deduction; later months (7, 8, 10 to 12, or 12 for quarterly
        // filers) reuse what was already claimed.
        return month == 6 || month == 9 ? AddDeductionScene.display_clac : AddDeductionScene.display_last_rule;
    }
}
