// Stand-in for the tax base module's second EmptyCheckUtils (utils package): the same checks.
package kd.taxc.bdtaxr.common.utils;

public class EmptyCheckUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
}
