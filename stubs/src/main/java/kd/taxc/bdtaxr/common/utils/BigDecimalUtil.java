// Stand-in for the tax base module's second BigDecimalUtil (utils package): the same null-safe
// arithmetic as util.number.BigDecimalUtil.
package kd.taxc.bdtaxr.common.utils;

public class BigDecimalUtil extends kd.taxc.bdtaxr.common.util.number.BigDecimalUtil {
}
