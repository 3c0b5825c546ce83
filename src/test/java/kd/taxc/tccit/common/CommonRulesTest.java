/*
 * Checks the shared date, enum and amount helpers on fixed inputs. Dates are built from ISO text
 * through LocalDateUtils, so each expected period bound is a whole-day Date made by the same
 * conversion as the result it is compared with.
 */
package kd.taxc.tccit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.DateRangeVo;
import kd.taxc.tccit.common.enums.BusinessTypeEnum;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;
import kd.taxc.tccit.common.utils.BigDecimalUtils;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.common.utils.DateRangeUtils;
import kd.taxc.tccit.common.utils.LocalDateUtils;

class CommonRulesTest {

    private static Date day(String text) {
        return LocalDateUtils.localDate2Date(LocalDate.parse(text));
    }

    @Test
    void periodOfADateForEachLimit() {
        Date d = day("2024-05-17");
        // Each limit returns a map with startdate and enddate covering the month, quarter or year
        // that contains the date. For example, 2024-05-17 falls in the quarter from April to June.
        Map<String, Date> month = DateRangeUtils.getDateRange("month", d);
        assertEquals(day("2024-05-01"), month.get("startdate"));
        assertEquals(day("2024-05-31"), month.get("enddate"));
        Map<String, Date> season = DateRangeUtils.getDateRange("season", d);
        assertEquals(day("2024-04-01"), season.get("startdate"));
        assertEquals(day("2024-06-30"), season.get("enddate"));
        Map<String, Date> year = DateRangeUtils.getDateRange("year", d);
        assertEquals(day("2024-01-01"), year.get("startdate"));
        assertEquals(day("2024-12-31"), year.get("enddate"));
    }

    @Test
    void previousPeriodAndTheOneBeforeIt() {
        // A mid-January date in season mode gives the previous quarter, Q4 2023, and the one
        // before it, Q3 2023, so the lookup crosses the year boundary.
        DateRangeVo vo = DateRangeUtils.initStartAndEndDate("season", day("2024-01-15"));
        assertEquals(day("2023-10-01"), vo.getStartDate());
        assertEquals(day("2023-12-31"), vo.getEndDate());
        assertEquals(day("2023-07-01"), vo.getLastStartDate());
        assertEquals(day("2023-09-30"), vo.getLastEndDate());
    }

    @Test
    void quarterRowsOfEarlierReturns() {
        // A start and end of July and September give quarter3.
        assertEquals("quarter3", DateRangeUtils.getQuarter("2024-07-01", "2024-09-30"));
        // quarter1 lists no rows and quarter3 lists rows 1 to 4, while the two-argument form for
        // quarter4 and quarter2 lists rows 3 to 6.
        assertEquals(Collections.emptyList(), DateRangeUtils.getEwblxh("quarter1"));
        assertEquals(Arrays.asList("1", "2", "3", "4"), DateRangeUtils.getEwblxh("quarter3"));
        assertEquals(Arrays.asList("3", "4", "5", "6"), DateRangeUtils.getEwblxh("quarter4", "quarter2"));
    }

    @Test
    void enumLookups() {
        // Code 2 maps to KDQZJG, and an unknown code gives null rather than an exception.
        assertEquals(BusinessTypeEnum.KDQZJG, BusinessTypeEnum.getBusinessTypeEnumByCode("2"));
        assertNull(BusinessTypeEnum.getBusinessTypeEnumByCode("9"));
        assertEquals(RuleTypeNodeEnum.PROFITS, RuleTypeNodeEnum.getStrategyByGroupId("1928968801094093824"));
        assertEquals(Long.valueOf(1928962011790986240L), RuleTypeNodeEnum.getGroupId("tccit_year_rule", "period"));
    }

    @Test
    void amountRules() {
        // Amounts get thousands separators and exactly two decimals, negatives keep their sign,
        // and the text null formats as 0.00.
        assertEquals("1,234,567.50", DataFormat.formatMicrometer("1234567.5"));
        assertEquals("-12.00", DataFormat.formatMicrometer("-12"));
        assertEquals("0.00", DataFormat.formatMicrometer("null"));
        // largeMaxValue is true for 10^13 and false for null.
        assertTrue(BigDecimalUtils.largeMaxValue(new java.math.BigDecimal("10000000000000")));
        assertFalse(BigDecimalUtils.largeMaxValue(null));
        // A blank string passes checkNumeric, while 12a fails it.
        assertTrue(BigDecimalUtils.checkNumeric(" "));
        assertFalse(BigDecimalUtils.checkNumeric("12a"));
        // ok() carries an empty message rather than null, since isEmpty is called on it directly.
        assertTrue(DataResultVo.ok().getMessage().isEmpty());
    }
}
