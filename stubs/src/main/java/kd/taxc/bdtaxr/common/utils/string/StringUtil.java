// Stand-in for the tax base module's second StringUtil (utils package): the same checks as
// util.string.StringUtil.
package kd.taxc.bdtaxr.common.utils.string;

public class StringUtil extends kd.taxc.bdtaxr.common.util.string.StringUtil {
}
