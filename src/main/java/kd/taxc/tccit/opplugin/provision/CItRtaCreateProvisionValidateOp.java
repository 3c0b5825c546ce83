/*
 * Checks, for each bill being operated on, that its tax organization and each branch organization
 * recorded in its declaration draft resolve to a default accounting organization, and raises a
 * fatal error naming the organization when one does not. The check runs as a validator added in
 * onAddValidators, so a failure stops the operation for that bill before it goes ahead.
 */
package kd.taxc.tccit.opplugin.provision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class CItRtaCreateProvisionValidateOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(CItRtaCreateProvisionValidateOp.class);
    /**
     * Row and column members used only as query filters, to pick the branch-organization cells out
     * of tpo_declare_detail_tsd.
     */
    private static final Long ROWMEMBER = 1929212778455774208L;
    private static final Long FZJGMC_COLMEMBER = 1929214111548192768L;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject org = (DynamicObject)dataEntity.getDataEntity().get("org");
                    Long orgId = org.getLong("id");
                    Long orgRelation = (Long) OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(orgId).getData();
                    // A null id and a zero id both mean no accounting organization is linked; the
                    // loop goes on, so branch errors are still reported for the same bill.
                    if(orgRelation==null||orgRelation==0){
                        String orgName = org.getString("name");
                        this.addFatalErrorMessage(dataEntity,String.format(ResManager.loadKDString("税务组织“%s”计提时，“核算组织”不能为空。", "CItRtaCreateProvisionValidateOp_0", "taxc-tccit", new Object[0]), orgName));
                    }

                    /**
                     * 根据草稿查询分支机构
                     */
                    QFilter draftFilter = new QFilter("entryid", "=", dataEntity.getBillPkId());
                    QFilter rowFilter = new QFilter("row", "=", ROWMEMBER);
                    QFilter colFilter = new QFilter("column", "=", FZJGMC_COLMEMBER);
                    // Draft cells are matched by the bill's primary key as entryid, so each bill
                    // sees only its own draft rows.
                    DynamicObjectCollection branchOrgList = QueryServiceHelper.query("tpo_declare_detail_tsd", "value,entryid,index,row,column", new QFilter[]{draftFilter,rowFilter,colFilter});
                    Long branchOrgId = null;
                    if(!CollectionUtils.isEmpty(branchOrgList)){
                        for(DynamicObject obj : branchOrgList){
                            // NumberUtils.toLong gives 0 for a blank or non-numeric cell, e.g.
                            // "abc" gives 0, and such cells are skipped by the zero check below.
                            branchOrgId = NumberUtils.toLong(obj.getString("value"));
                            if(branchOrgId!= null& branchOrgId != 0){
                                orgRelation = (Long) OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(branchOrgId).getData();
                                if(orgRelation==null||orgRelation==0){
                                    DynamicObject branchOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org.name", new QFilter[]{new QFilter("id","=",branchOrgId)});
                                    // An id with no tax-organization record still produces the
                                    // error, with an empty name in the message.
                                    String orgName = branchOrg != null ? branchOrg.getString("org.name") : "";
                                    this.addFatalErrorMessage(dataEntity,String.format(ResManager.loadKDString("税务组织“%s”计提时，“核算组织”不能为空。", "CItRtaCreateProvisionValidateOp_0", "taxc-tccit", new Object[0]), orgName));
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
