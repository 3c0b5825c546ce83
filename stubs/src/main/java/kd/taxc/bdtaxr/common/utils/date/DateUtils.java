// Stand-in for the tax base module's second DateUtils (utils package): the same helpers as
// util.date.DateUtils.
package kd.taxc.bdtaxr.common.utils.date;

public class DateUtils extends kd.taxc.bdtaxr.common.util.date.DateUtils {
}
