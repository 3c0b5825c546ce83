// Stand-in for the tax base module's ObjectUtils: a value as report-cell text: numbers plain,
// dates yyyy-MM-dd, booleans 1/0, referenced objects by id, null as "".
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Example: BigDecimal 1E+3 gives "1000", Boolean.TRUE gives "1", and Integer 5 falls through to
 * "5".
 */
public class ObjectUtils {
    public static String getStringByType(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }
}
