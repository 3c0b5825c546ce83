/*
 * Builds the branch rows of a seasonal split page from stored split records. When a user edits a
 * branch's reduction ratio or cumulative tax, it recomputes that branch's amounts, saves them to
 * the record and refreshes the row. afterCreateNewData fills the entryentity grid, and each row
 * keeps its record id in pkid. propertyChanged passes that pkid and the edited value to
 * evalAdnSave, which loads the record, derives the amounts, persists them and returns the record
 * for the row to copy from. The grid and the stored records are linked only through pkid.
 */
package kd.taxc.tccit.formplugin.seasonal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

public class SeasonalCalcSplitPagePlugin extends AbstractEngine implements IDraftTypeObserver {

    /**
     * One service instance per plugin, used only to query the split records when the page is
     * created.
     */
    private final BranchCalcPageService branchCalcPageService = new BranchCalcPageService();

    @Override
    public void afterCreateNewData(EventObject e) {

        IDataModel model = this.getModel();
        // The whole custom parameter map is passed to the service; orgid in it must be a numeric
        // String, or the cast or parseLong below throws.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        DynamicObjectCollection splitCollection = branchCalcPageService.querySeasonalSplitSjjtCollection(customParams);

        //源数据（包含自身）
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        //过滤出分支机构数据，即收益分摊归集主体（总机构）不是自身
        List<DynamicObject> branchorgidcol = splitCollection.stream().filter(v -> v.getLong("branchorgid") != orgid).collect(Collectors.toList());
        // Records whose branchorgid equals the page's own orgid are dropped, so if the query
        // returns only the organization's own record no rows are created and the grid stays empty.
        if (branchorgidcol.size() > 0) {
            // Rows are filled between beginInit and endInit, so loading them counts as model
            // initialization rather than as edits.
            model.beginInit();
            // All rows are created first and then filled by position, so the grid shows branches
            // in the order the query returned them.
            model.batchCreateNewEntryRow("entryentity", branchorgidcol.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : branchorgidcol) {
                // pkid keeps the record id so later edits on this row can reload and save the same
                // record in evalAdnSave.
                model.setValue("pkid", dynamicObject.getLong("id"), rowIndex);
                model.setValue("unifiedsocialcode", dynamicObject.getString("unifiedsocialcode"), rowIndex);
                model.setValue("branchorgid", dynamicObject.getLong("branchorgid"), rowIndex);
                model.setValue("orgstatus", dynamicObject.getLong("orgstatus"), rowIndex);
                model.setValue("branchspiltratio", dynamicObject.getBigDecimal("branchspiltratio"), rowIndex);
                model.setValue("branchsjyjtsdse",dynamicObject.getBigDecimal("branchsjyjtsdse"), rowIndex);
                model.setValue("branchljyjtsdse",dynamicObject.getBigDecimal("branchljyjtsdse"), rowIndex);
                model.setValue("branchybtse",dynamicObject.getBigDecimal("branchybtse"), rowIndex);
                model.setValue("branchreductionratio",dynamicObject.getBigDecimal("branchreductionratio"), rowIndex);
                model.setValue("branchreductiontax",dynamicObject.getBigDecimal("branchreductiontax"), rowIndex);
                model.setValue("sjybtsdse",dynamicObject.getBigDecimal("sjybtsdse"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            getView().updateView("entryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only edits to the reduction ratio or the cumulative tax trigger recalculation; the
        // edited value is passed and the other argument is null, so evalAdnSave takes that one
        // from the stored record.
        if ("branchreductionratio".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            BigDecimal branchreductionratio = (BigDecimal) changeSet[0].getNewValue();
            DynamicObject dataEntity = changeSet[0].getDataEntity();
            Long id = dataEntity.getLong("pkid");

            DynamicObject taxAmountSplitObj = evalAdnSave(id, branchreductionratio, null);

            // seq is 1-based while getEntryRowEntity takes a 0-based index, hence the minus one;
            // results are set straight on the row object rather than through setValue, and then
            // only that row is refreshed.
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", dataEntity.getInt("seq") - 1);
            entryRowEntity.set("branchreductiontax", taxAmountSplitObj.getBigDecimal("branchreductiontax"));
            entryRowEntity.set("sjybtsdse", taxAmountSplitObj.getBigDecimal("sjybtsdse"));
            entryRowEntity.set("branchsjyjtsdse", taxAmountSplitObj.getBigDecimal("branchsjyjtsdse"));
            entryRowEntity.set("branchybtse", taxAmountSplitObj.getBigDecimal("branchybtse"));
            getView().updateView("entryentity", dataEntity.getInt("seq") - 1);
        } else if ("branchljyjtsdse".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            BigDecimal branchljyjtsdse = (BigDecimal) changeSet[0].getNewValue();
            DynamicObject dataEntity = changeSet[0].getDataEntity();
            Long id = dataEntity.getLong("pkid");

            DynamicObject taxAmountSplitObj = evalAdnSave(id, null, branchljyjtsdse);

            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", dataEntity.getInt("seq") - 1);
            entryRowEntity.set("branchreductiontax", taxAmountSplitObj.getBigDecimal("branchreductiontax"));
            entryRowEntity.set("sjybtsdse", taxAmountSplitObj.getBigDecimal("sjybtsdse"));
            entryRowEntity.set("branchsjyjtsdse", taxAmountSplitObj.getBigDecimal("branchsjyjtsdse"));
            entryRowEntity.set("branchybtse", taxAmountSplitObj.getBigDecimal("branchybtse"));
            getView().updateView("entryentity", dataEntity.getInt("seq") - 1);
        }

    }

    //计算应补（退）税额与减免税额并保存数据
    private DynamicObject evalAdnSave(Long id, BigDecimal branchreductionratio, BigDecimal branchljyjtsdse) {

        DynamicObject taxAmountSplitObj = BusinessDataServiceHelper.loadSingle(id, "tccit_seasonal_split_sjjt");
        if (branchreductionratio == null) {
            //减免税比例未更改，直接从DB取值
            branchreductionratio = taxAmountSplitObj.getBigDecimal("branchreductionratio");
        }
        if (branchljyjtsdse == null) {
            //累计应纳所得税额未更改，直接从DB取值
            branchljyjtsdse = taxAmountSplitObj.getBigDecimal("branchljyjtsdse");
        }
        // Difference between the stored sjybtsdse and the cumulative tax, e.g. 1000 minus 200
        // gives 800; it is negative when the cumulative tax is larger.
        BigDecimal branchybtse = taxAmountSplitObj.getBigDecimal("sjybtsdse").subtract(branchljyjtsdse);

        // Only the factor 0.4 times the ratio is rounded to two places (HALF_UP), not the product:
        // with 800 and ratio 0.123 the factor 0.0492 becomes 0.05, giving a reduction of 40.00 and
        // a branchsjyjtsdse of 760.00.
        BigDecimal branchreductiontax = branchybtse.multiply(new BigDecimal("0.4").multiply(branchreductionratio).setScale(2, RoundingMode.HALF_UP));
        BigDecimal branchsjyjtsdse = branchybtse.subtract(branchreductiontax);

        taxAmountSplitObj.set("branchybtse", branchybtse);
        //减免税额
        taxAmountSplitObj.set("branchreductiontax", branchreductiontax);
        taxAmountSplitObj.set("branchreductionratio", branchreductionratio);
        //实际应缴所得税
        taxAmountSplitObj.set("branchsjyjtsdse", branchsjyjtsdse);
        //累计应纳所得税额
        taxAmountSplitObj.set("branchljyjtsdse", branchljyjtsdse);

        // Saved before returning, so each edit persists at once; sjybtsdse is only read here, so
        // the row receives its stored value unchanged.
        SaveServiceHelper.update(taxAmountSplitObj);

        return taxAmountSplitObj;
    }


    @Override
    public void deleteData(EngineModel model) {

    }
}
