/*
 * Checks and fills each asset-loss row before import, when the asset number arrives as an object
 * and an org is given. It requires an accounting organisation that appears among the tax
 * organisation's org-take relations. It also requires the asset code to exist for that accounting
 * organisation in tdm_asset_data. The asset's id, value, name, clean-up date and the ljjszjtxe,
 * jszjqc and zctype fields are then filled from that record and from an optional
 * tccit_tax_acce_diff record, preferring them over the imported values. A failed check logs a
 * message and rejects the row, and rows reaching the end are marked with source import before the
 * parent runs.
 */
package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * 资产损失导入，按资产编码回填资产及加速折旧信息
 */
public class AssetLossImportFormPlugin extends ExtendIImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> assetData, Map<String, Object> original, List<ImportLogger.ImportLog> logs) {
        Object assetno = assetData.get("assetno");
        // Without an object-form asset number or an org, the lookups are skipped and the row only
        // gets the source marker.
        if (assetno instanceof JSONObject && (assetData.get("org") != null)) {
            if(assetData.get("accountorg") == null){
                logs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请录入“核算组织”。", "AssetLossImportFormPlugin_0", "taxc-tccit", new Object[0])));
                return false;
            }

            // assetData is read through JSONObject casts, so the caller must pass a JSONObject.
            String orgNumber = ((JSONObject) assetData).getJSONObject("org").getString("number");
            String accountOrgNumber = ((JSONObject) assetData).getJSONObject("accountorg").getString("number");
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNums(Arrays.asList(orgNumber, accountOrgNumber));
            // If the tax-main lookup fails, the row goes to the parent unchanged, with no source
            // marker and no filled fields.
            if(!result.isSuccess() || result.getData() == null){
                return super.beforeImportData(assetData, original, logs);
            }
            List<DynamicObject> dataList = result.getData();
            // The tax main record is picked by matching taxorg.org.number to the org number. Only
            // this match is used from the returned list.
            Optional<DynamicObject> org = dataList.stream().filter(e -> orgNumber.equals(e.getString("taxorg.org.number"))).findFirst();
            if(!org.isPresent()){
                logs.add(new ImportLogger.ImportLog(ResManager.loadKDString("未匹配到对应的组织。", "AssetLossImportFormPlugin_1", "taxc-tccit", new Object[0])));
                return false;
            }
            // Relations are requested for the matched tax organisation id, with the current time
            // as both dates.
            TaxResult<List<DynamicObject>> orgTakeRelationObj = TaxOrgTakeRelationServiceHelper.getOrgTakeRelationObj(Collections.singletonList(org.get().getLong("taxorg.id")), new Date(), new Date());
            if(!orgTakeRelationObj.isSuccess() || CollectionUtils.isEmpty(orgTakeRelationObj.getData())){
                logs.add(new ImportLogger.ImportLog(ResManager.loadKDString("核算组织与税务组织不匹配，请检查数据。", "AssetLossImportFormPlugin_2", "taxc-tccit", new Object[0])));
                return false;
            }
            // The accounting organisation must appear among those relation rows by number. Its row
            // id then filters both lookups below, as org and as taxorg.
            Optional<DynamicObject> accountOrg = orgTakeRelationObj.getData().stream().filter(e -> accountOrgNumber.equals(e.getString("number"))).findFirst();
            if(!accountOrg.isPresent()){
                logs.add(new ImportLogger.ImportLog(ResManager.loadKDString("核算组织与税务组织不匹配，请检查数据。", "AssetLossImportFormPlugin_2", "taxc-tccit", new Object[0])));
                return false;
            }

            String assetcode =  ((JSONObject) assetno).getString("assetcode");
            QFilter q1 = new QFilter("assetsnumber", "=", assetcode);
            QFilter q2 = new QFilter("assetcode", "=", assetcode);
            QFilter q3 = new QFilter("org", "=", accountOrg.get().getLong("id"));
            QFilter q4 = new QFilter("taxorg", "=", accountOrg.get().getLong("id"));

            BigDecimal assetorigin = ((JSONObject) assetData).getBigDecimal("assetorigin");
            String name = ((JSONObject) assetData).getString("name");
            Date cleanupdate = ((JSONObject) assetData).getDate("cleanupdate");

            // zjData may be absent and only changes which values are filled. qdData is required.
            DynamicObject zjData = QueryServiceHelper.queryOne("tccit_tax_acce_diff", "assetsvalue,assetsname,zctype,swjsljzjtxe,acceleratedepretype", new QFilter[]{q1, q3});
            DynamicObject qdData = QueryServiceHelper.queryOne("tdm_asset_data", "id,assetsvalue,assetname,cleaningdate,assetclass", new QFilter[]{q2, q4});
            if (qdData == null) {
                logs.add(new ImportLogger.ImportLog(ResManager.loadKDString("核算组织与资产编码不匹配，请检查数据。", "AssetLossImportFormPlugin_3", "taxc-tccit", new Object[0])));
                return false;
            }
            ((JSONObject) assetno).put("id", qdData.getString("id"));
            assetData.put("assetorigin",getAssetorigin(zjData,qdData,assetorigin));
            // Without a tccit_tax_acce_diff record, ljjszjtxe becomes zero, and jszjqc and zctype
            // become empty strings.
            assetData.put("ljjszjtxe", zjData != null ? zjData.getBigDecimal("swjsljzjtxe") : BigDecimal.ZERO );
            assetData.put("jszjqc", zjData != null ? zjData.getString("acceleratedepretype") : "");
            assetData.put("name",getName(zjData,qdData,name));
            assetData.put("zctype", zjData != null ? zjData.getString("zctype") : "");
            assetData.put("cleanupdate",getCleanupdate(qdData,cleanupdate));
        }
        assetData.put("source", "import");
        return super.beforeImportData(assetData, original, logs);
    }

    private BigDecimal getAssetorigin(DynamicObject zjData, DynamicObject qdData, BigDecimal assetorigin){
        // The order of preference is a non-zero tccit_tax_acce_diff assetsvalue, then a non-zero
        // tdm_asset_data assetsvalue, then the imported assetorigin. For example, values of 0 and
        // 1200 give 1200.
        Optional<BigDecimal> zjAssetsvalue = Optional.ofNullable(zjData).map(s -> s.getBigDecimal("assetsvalue")).filter(s -> s != null && s.compareTo(BigDecimal.ZERO) != 0);
        Optional<BigDecimal> qdAssetsvalue = Optional.ofNullable(qdData).map(s -> s.getBigDecimal("assetsvalue")).filter(s -> s != null && s.compareTo(BigDecimal.ZERO) != 0);

        return zjAssetsvalue.isPresent() ? zjAssetsvalue.get() : (qdAssetsvalue.isPresent() ? qdAssetsvalue.get()  :  assetorigin);
    }

    private String getName(DynamicObject zjData, DynamicObject qdData, String name){
        // The first non-null of assetsname, assetname and the imported name is taken, and an empty
        // string still counts as present.
        Optional<String> zjAssetsName = Optional.ofNullable(zjData).map(s -> s.getString("assetsname")).filter(Objects::nonNull);
        Optional<String> qdAssetsName = Optional.ofNullable(qdData).map(s -> s.getString("assetname")).filter(Objects::nonNull);
        return zjAssetsName.isPresent() ? zjAssetsName.get() : (qdAssetsName.isPresent() ? qdAssetsName.get() : name);
    }

    private Date getCleanupdate(DynamicObject qdData, Date clearupdate){
        // The tdm_asset_data cleaning date wins whenever it is set, and the imported date is used
        // only otherwise.
        return Optional.ofNullable(qdData).map(s -> s.getDate("cleaningdate")).filter(Objects::nonNull).orElseGet(()->clearupdate);
    }

}
