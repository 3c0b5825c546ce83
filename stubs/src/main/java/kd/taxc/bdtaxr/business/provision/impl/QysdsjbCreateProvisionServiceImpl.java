// Stand-in for the tax base module's QysdsjbCreateProvisionServiceImpl: builds the provision
// parameters of an accrual draft (its payable amount, jtynsesum) and, for the branches of a group
// that shares tax, one provision per split row (tccit_seasonal_split_sjjt: the branch's branchybtse
// on its default accounting org), created through the provision service.
package kd.taxc.bdtaxr.business.provision.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class QysdsjbCreateProvisionServiceImpl {
    /** The parameter object of the draft's own provision (the item is the provision item row). */
    public Map<String, Object> createParams(AccrualListEnum type, DynamicObject draft, Optional<DynamicObject> item) {
        Map<String, Object> p = new HashMap<>();
        p.put("entityname", type.getEntity());
        p.put("entitynumber", draft.getString("billno"));
        p.put("org", draft.getLong("org"));
        p.put("accountorg", draft.getLong("accountorg"));
        p.put("taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
        p.put("taxcategory", DeclareTaxType.QYSDS.getBaseTaxId());
        p.put("item", item.map(i -> i.getLong("id")).orElse(null));
        p.put("amount", draft.getBigDecimal("jtynsesum"));
        p.put("skssqq", DateUtils.format(draft.getDate("skssqq")));
        p.put("skssqz", DateUtils.format(draft.getDate("skssqz")));
        return p;
    }

    /** One provision per branch split row of each draft. */
    public void createBranchProvision(AccrualListEnum type, List<DynamicObject> drafts) {
        DynamicObject item = QueryServiceHelper.queryOne("itp_proviston_item", "id", new QFilter[]{new QFilter("number", "=", "JTSX-0001")});
        List<Map<String, Object>> params = new ArrayList<>();
        for (DynamicObject draft : drafts) {
            for (DynamicObject split : QueryServiceHelper.query("tccit_seasonal_split_sjjt", "branchorgid,branchybtse",
                    new QFilter[]{new QFilter("draftnumber", "=", draft.getString("billno"))})) {
                Long branch = split.getLong("branchorgid");
                Map<String, Object> p = createParams(type, draft, Optional.ofNullable(item));
                p.put("org", branch);
                p.put("accountorg", OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(branch).getData());
                p.put("amount", split.getBigDecimal("branchybtse"));
                params.add(p);
            }
        }
        if (!params.isEmpty()) {
            DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", JSON.toJSONString(params));
        }
    }
}
