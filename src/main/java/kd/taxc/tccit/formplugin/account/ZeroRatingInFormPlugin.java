/*
 * Loads the zero-rating-in rows of an organization and an exact tax period into the form's
 * entryentity grid when the form is created. The entity to read is taken from the draft type
 * resolved from the custom params, and orgid, skssqq and skssqz must be present there as strings.
 * The grid is locked when the readonly custom param is true.
 */
package kd.taxc.tccit.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

public class ZeroRatingInFormPlugin extends AbstractFormPlugin  implements IDraftTypeObserver {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org",QCP.equals,Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq",QCP.equals,skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz",QCP.equals,skssqz);
        IDataModel model = getModel();
        // Each queried row maps to the grid row with the same index, and the field names are the
        // same in the entity and the grid.
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getZeroratingin().getNumber(),  
                "serialno,org,incomedate,type,fiscalamount,zeroratingamount,incomeregammount,"+
                        "payregammount,balanceregamount,zeroratinginamount",new QFilter[]{orgFilter,startFilter,endFilter});
        if (genericObjects.size()>0) {
            // beginInit and endInit wrap the batch fill so the values load as initial data, and
            // updateView then refreshes the grid once. With no rows the grid is left untouched.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", genericObjects.size());
            for (int i = 0; i < genericObjects.size(); i++) {
                DynamicObject dyo = genericObjects.get(i);
                model.setValue("serialno", dyo.get("serialno"), i);
                model.setValue("incomedate", dyo.get("incomedate"), i);
                model.setValue("type", dyo.get("type"), i);
                model.setValue("fiscalamount", dyo.get("fiscalamount"), i);
                model.setValue("zeroratingamount", dyo.get("zeroratingamount"), i);
                model.setValue("incomeregammount", dyo.get("incomeregammount"), i);
                model.setValue("payregammount", dyo.get("payregammount"), i);
                model.setValue("balanceregamount", dyo.get("balanceregamount"), i);
                model.setValue("zeroratinginamount", dyo.get("zeroratinginamount"), i);
            }
            model.endInit();
            getView().updateView("entryentity");
        }
        //后续处理只读
        boolean readonly = (Boolean) getView().getFormShowParameter().getCustomParam("readonly");
        if(readonly){
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        }
        
    }
}
