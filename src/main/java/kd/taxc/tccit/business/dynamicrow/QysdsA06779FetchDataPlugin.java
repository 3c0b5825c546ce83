/*
 * Supplies no default dynamic rows for its table: query returns null rather than an empty list.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class QysdsA06779FetchDataPlugin extends AbstractDynamicListBasePlugin{

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // 暂无默认动态行
        return null;
    }
}
