/*
 * Stateless helpers for the batch handlers. They resolve the accounting org linked to a tax org,
 * choose the declaration template from the category and levy type, and build a new declaration
 * request with a fresh id.
 */
package kd.taxc.tccit.business.batch;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Helpers shared by the declaration and draft batch handlers.
 */
public class DeclareHelperService {

    /** The default accounting org of a tax org; 0 when it has none. */
    public Long getDefaultAccountOrg(Long taxOrgId) {
        // A missing relation maps to 0, so callers compare the result with 0L instead of null. The
        // draft services then pass null as the accounting org.
        return Optional.ofNullable(OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxOrgId).getData()).orElse(0L);
    }

    /**
     * The declaration template of a category: fixed-rate (hdzs) orgs file the hdzs variant, a
     * branch-summary annual return files the branch variant; zero declarations use the same
     * template.
     */
    public String getTemplateType(String category, String levytype, Boolean isFzSummary, boolean zeroDeclare) {
        // For hdzs the category only chooses the annual (nb) or periodic (jb) variant. Every other
        // levy type keeps the category unless the return is an annual branch summary.
        boolean annual = "qysdsnb".equals(category);
        if ("hdzs".equals(levytype)) {
            return annual ? "qysds_hdzs_nb" : "qysds_hdzs_jb";
        }
        // Boolean.TRUE.equals treats a null isFzSummary as false. For example, qysdsnb with
        // isFzSummary true gives qysdsnb_fzjg, and qysdsnb with isFzSummary null gives qysdsnb.
        return annual && Boolean.TRUE.equals(isFzSummary) ? "qysdsnb_fzjg" : category;
    }

    /** A request for a new declaration (new id) of the tax main's org and period. */
    public DeclareRequestModel createDeclareRequestModel(DynamicObject taxMain, Date skssqq, Date skssqz, String templateType) {
        DeclareRequestModel model = new DeclareRequestModel();
        // The id is drawn from the tcvat_nsrxx sequence, so each call yields a request for a
        // distinct declaration.
        model.setId(DB.genLongId("tcvat_nsrxx"));
        model.setOrgId(taxMain.getLong("orgid"));
        model.setSkssqq(DateUtils.format(skssqq));
        model.setSkssqz(DateUtils.format(skssqz));
        model.setTemplateType(templateType);
        return model;
    }
}
