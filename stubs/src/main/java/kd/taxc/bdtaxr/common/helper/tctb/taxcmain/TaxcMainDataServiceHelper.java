// Stand-in for the tax base module's TaxcMainDataServiceHelper: tax registrations (tax main,
// entity tctb_tax_main) read from the in-memory store. A registration counts as valid when it is
// audited (status "C") and enabled.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {
    private static final String NOT_FOUND = "纳税主体信息不存在，请到“基础设置>税务组织管理>纳税主体信息”页面维护。";

    private static List<DynamicObject> load(QFilter filter) {
        return Arrays.asList(BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME, "*", new QFilter[]{filter}));
    }

    private static TaxResult<DynamicObject> one(List<DynamicObject> rows) {
        return rows.isEmpty() ? TaxResult.fail(NOT_FOUND) : TaxResult.ok(rows.get(0));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        return one(load(new QFilter("orgid", "=", orgId)));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxResult.ok(load(new QFilter("orgid", "in", orgIds)));
    }

    /** The registrations of the orgs that carry an enterprise income tax (qysds) card. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainQysdsByOrgIds(List<Long> orgIds) {
        return TaxResult.ok(load(new QFilter("orgid", "in", orgIds)).stream()
                .filter(m -> m.getDynamicObjectCollection("categoryentryentity").stream().anyMatch(c -> "qysds".equals(c.getString("taxtype"))))
                .collect(Collectors.toList()));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber) {
        return one(load(new QFilter("orgid.number", "=", orgNumber)));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgNums(List<String> orgNumbers) {
        return TaxResult.ok(load(new QFilter("orgid.number", "in", orgNumbers)));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByUnifiedsocialCode(String code) {
        return one(load(new QFilter("unifiedsocialcode", "=", code)));
    }

    /** True when the org has an audited, enabled registration. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return TaxResult.ok(QueryServiceHelper.exists(TaxcMainConstant.ENTITYNAME, new QFilter[]{
                new QFilter("orgid", "=", orgId), new QFilter("status", "=", "C"), new QFilter("enable", "=", Boolean.TRUE)}));
    }

    /** A valid registration whose tax org is a taxpayer. */
    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        boolean taxpayer = QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{new QFilter("id", "=", orgId), new QFilter("istaxpayer", "=", Boolean.TRUE)});
        return TaxResult.ok(isTaxcMainByOrgId(orgId).getData() && taxpayer);
    }

    /** The registration has an enabled qysds card. */
    public static TaxResult<Boolean> isTaxcMainQysdsEnableByOrgId(Long orgId) {
        TaxResult<DynamicObject> main = queryTaxcMainByOrgId(orgId);
        return TaxResult.ok(main.isSuccess() && main.getData().getDynamicObjectCollection("categoryentryentity").stream()
                .anyMatch(c -> "qysds".equals(c.getString("taxtype")) && !"0".equals(c.getString("enable")) && !"false".equals(c.getString("enable"))));
    }
}
