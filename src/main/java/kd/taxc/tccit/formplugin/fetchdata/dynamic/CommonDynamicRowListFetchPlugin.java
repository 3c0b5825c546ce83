/*
 * Dynamic-row fetch plugin flagged with GlobalDynamicRowPluginFlag. It registers no Observer
 * engines and its own query yields no rows. The global dynamic-row query and the check go straight
 * to the inherited implementation.
 */
package kd.taxc.tccit.formplugin.fetchdata.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.formplugin.fetchdata.AbstractQysdsnbDraftDynamicRowListFetchPlugin;

/**
 * 通用动态行取数插件
 */
@GlobalDynamicRowPluginFlag
public class CommonDynamicRowListFetchPlugin extends AbstractQysdsnbDraftDynamicRowListFetchPlugin{



    @Override
    protected Map<String, Observer> registerEngine() {
        // An empty map means no Observer engine is registered for this plugin.
        return new HashMap<>();
    }

    public List<Map<String, Object>> query(BussinessParamsVo vo) {
        // A new empty list is returned for every vo, so this query contributes no rows.
        return new ArrayList<>();
    }

    /**
     * 不做额外处理，直接沿用父类的动态行查询
     * @param vo
     * @return
     */
    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo vo) {
        return super.globalDynrowQuery(vo);
    }

    @Override
    public boolean check(BussinessParamsVo vo) {
        return super.check(vo);
    }
}
