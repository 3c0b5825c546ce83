// Stand-in for the tax base module's BigDecimalUtil (util.number): null-safe arithmetic on values
// of any numeric form (null and blank count as 0).
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.Conv;

public class BigDecimalUtil {
    public static BigDecimal toBigDecimal(Object o) {
        BigDecimal d = Conv.toBigDecimal(o);
        return d == null ? BigDecimal.ZERO : d;
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal addObjects(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : values) {
            sum = sum.add(toBigDecimal(v));
        }
        return sum;
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    /** a * b rounded half-up to scale. */
    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal min(Object a, Object b) {
        return toBigDecimal(a).min(toBigDecimal(b));
    }

    /** Rounded half-up; null stays null. */
    public static BigDecimal setScale(BigDecimal d, int scale) {
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }
}
