/*
 * Edit form for an asset loss pre-tax deduction record. beforeF7Select narrows three pickers: loss
 * types get a caption and date parameters, account orgs are limited to those related to the chosen
 * tax org, and assets to the chosen account org's number. The account org and asset pickers refuse
 * to open until their parent field is set. propertyChanged keeps this chain consistent by clearing
 * account org when tax org is cleared and the asset when account org changes, and fills the
 * asset's detail fields when an asset is picked.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.AcceDiffService;

/**
 *
 * 资产损失税前扣除管理-edit
 */
public class AssetLossPreTaxEdit extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {
    private static final String ASSET_LOSS_TYPE = "assetlosstype";
    private static final String ASSET_NO = "assetno";
    private static final String ACCOUNTORG = "accountorg";
    private static final String ORG = "org";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit assetLossType = this.getView().getControl(ASSET_LOSS_TYPE);
        assetLossType.addBeforeF7SelectListener(this);
        BasedataEdit assetNo = this.getView().getControl(ASSET_NO);
        assetNo.addBeforeF7SelectListener(this);
        BasedataEdit accountorg = this.getView().getControl(ACCOUNTORG);
        accountorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // All three listened controls are BasedataEdit, so the cast holds; the field key picks the
        // branch.
        BasedataEdit source = (BasedataEdit) event.getSource();
        String fieldKey = source.getFieldKey();
        switch (fieldKey) {
            case ASSET_LOSS_TYPE:
                assetLossTypeF7(event);
                break;
            case ASSET_NO:
                event.getFormShowParameter().setCaption(ResManager.loadKDString("资产编码", "AssetLossPreTaxEdit_0", "taxc-tccit"));
                // Assets are matched on taxorg.number equal to the account org's number; with no
                // account org the picker is cancelled and an error shown.
                if (getModel().getValue(ACCOUNTORG) != null) {
                    String orgNumber = ((DynamicObject) getModel().getValue(ACCOUNTORG)).getString("number");
                    event.addCustomQFilter(new QFilter("taxorg.number", "=", orgNumber));
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("请先录入“核算组织”。", "AssetLossPreTaxEdit_1", "taxc-tccit"));
                    event.setCancel(true);
                    break;
                }
                break;
            case ACCOUNTORG:
                if (getModel().getValue(ORG) != null) {
                    // The same moment serves as start and end, so only relations valid now count.
                    Date now = new Date();
                    DynamicObject org = (DynamicObject) getModel().getValue(ORG);
                    List<Long> accountOrgs = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(org.getLong("id")), now, now);
                    ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter().getShowParameter();
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", accountOrgs));
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("请先录入“税务组织”。", "AssetLossPreTaxEdit_3", "taxc-tccit"));
                    event.setCancel(true);
                    break;
                }
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (ASSET_NO.equals(name)) {
            // Reads the new value from the first change row.
            DynamicObject asset = (DynamicObject) args.getChangeSet()[0].getNewValue();
            // Clearing the asset blanks all six fields a picked asset fills.
            if (asset == null) {
                getModel().setValue("cleanupdate", "");
                getModel().setValue("assetorigin", "");
                getModel().setValue("ljjszjtxe", "");
                getModel().setValue("jszjqc", "");
                getModel().setValue("name", "");
                getModel().setValue("zctype", "");
                return;
            }
            String assetcode = asset.getString("assetcode");
            String assetname = asset.getString("assetname");
            String assetsvalue = asset.getString("assetsvalue");
            // The asset's tax org masterid together with assetcode keys the AcceDiffService
            // lookup.
            long tarOrgId = asset.getDynamicObject("taxorg").getLong("masterid");
            Date cleaningdate = asset.getDate("cleaningdate");
            DynamicObject acceDiff = AcceDiffService.getAcceDiff(assetcode, tarOrgId);
            getModel().setValue("cleanupdate", cleaningdate);
            // A found record from that lookup supplies all five values; without one, only original
            // value and name come from the asset, and ljjszjtxe, jszjqc and zctype keep whatever
            // they held.
            if (acceDiff != null) {
                getModel().setValue("assetorigin", acceDiff.getString("assetsvalue"));
                getModel().setValue("ljjszjtxe", acceDiff.getString("swjsljzjtxe"));
                getModel().setValue("jszjqc", acceDiff.getString("acceleratedepretype"));
                getModel().setValue("name", acceDiff.getString("assetsname"));
                getModel().setValue("zctype", acceDiff.getString("zctype"));
            } else {
                getModel().setValue("assetorigin", assetsvalue);
                getModel().setValue("name", assetname);
            }
        }
        if (ACCOUNTORG.equals(name)) {
            // The asset picker is filtered by account org, so a changed account org drops the
            // chosen asset.
            getModel().setValue(ASSET_NO, null);
        }
        if (ORG.equals(name)) {
            DynamicObject org = (DynamicObject) args.getChangeSet()[0].getNewValue();
            // Only a cleared tax org clears account org; switching to another tax org keeps it.
            if (org == null) {
                getModel().setValue(ACCOUNTORG, null);
            }
        }
    }

    /**
     * Uses the same caption and date parameters as the list page's loss-type picker: startdate is
     * now and enddate a fixed constant.
     */
    private void assetLossTypeF7(BeforeF7SelectEvent event) {
        FormShowParameter formShowParameter = event.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("资产损失类型", "AssetLossPreTaxEdit_2", "taxc-tccit"));
        formShowParameter.setCustomParam("startdate", new Date());
        formShowParameter.setCustomParam("enddate", DateUtils.stringToDate("2021-01-07 00:00:00"));
    }
}
