// Stand-in for the tax base module's QueryOrSaveDeclareHandler: calculates and saves one report.
// query: the business parameters (the template type's registered init params, else
// DefaultInitParams), the report's stored cells (DeclareCellServiceHelper) and the template's fill
// formulas (bdtaxr_formula, type "1") evaluated over them. save: finds or creates the declaration
// main record (tcvat_nsrxx; the request gets its id) and writes every "table#row#field" sheet cell
// into the row of `table` with that sbbid and ewblxh. savePost: writes the shared-node cells
// ("tcvat_nsrxx#1#field") onto the declaration main record.
package kd.taxc.bdtaxr.common.declare.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.DeclareCellDataParamsDto;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareCellServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class QueryOrSaveDeclareHandler {
    private static final String MAIN = "tcvat_nsrxx";
    private final Long templateId;

    public QueryOrSaveDeclareHandler(Long templateId) {
        this.templateId = templateId;
    }

    public DeclareResponseModel query(DeclareRequestModel request) {
        String cls = QueryOrSaveDeclareServiceFactory.registered(request.getTemplateType(), "initParams");
        DefaultInitParams init = cls == null ? new DefaultInitParams() : TypesContainer.createInstance(cls);
        Map<String, String> params = init.buildBizParam(request);
        Map<String, String> data = new HashMap<>();
        if (request.getId() != null) {
            DeclareCellDataParamsDto dto = new DeclareCellDataParamsDto();
            dto.setSbbId(request.getId());
            DeclareCellServiceHelper.getDeclareCellValueStr(dto).getData().forEach((k, v) -> data.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("templateid", "=", String.valueOf(templateId)));
        filters.add(new QFilter("formulatype", "=", "1"));
        new CalFormulaContext().calcUnknownKeys(data, params, QueryFormulaService.getFormulaVoMap(filters), null);
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(data);
        return response;
    }

    public void save(DeclareRequestModel request, Map<String, String> newData, Map<String, String> oldData, Map<String, Object> metaDataMap) {
        DynamicObject main = main(request);
        for (Map.Entry<String, String> cell : newData.entrySet()) {
            String[] k = cell.getKey().split("#");
            if (k.length != 3 || MAIN.equals(k[0])) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(k[0], new QFilter[] {
                    new QFilter("sbbid", "=", String.valueOf(main.getPkValue())), new QFilter("ewblxh", "=", k[1])});
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(k[0]);
                row.set("sbbid", String.valueOf(main.getPkValue()));
                row.set("ewblxh", k[1]);
            }
            row.set(k[2], cell.getValue());
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    public void savePost(DeclareRequestModel request, DeclareResponseModel response) {
        DynamicObject main = main(request);
        response.getData().forEach((key, v) -> {
            if (key.startsWith(MAIN + "#1#")) {
                main.set(key.substring(MAIN.length() + 3), v);
            }
        });
        SaveServiceHelper.save(new DynamicObject[] {main});
    }

    private static DynamicObject main(DeclareRequestModel request) {
        DynamicObject main = request.getId() == null ? null : BusinessDataServiceHelper.loadSingle(request.getId(), MAIN);
        if (main == null) {
            DynamicObject found = YbnsrService.queryYbnsr(String.valueOf(request.getOrgId()), request.getTemplateType(), request.getSkssqq(), request.getSkssqz(), null);
            main = found == null ? null : BusinessDataServiceHelper.loadSingle(found.getPkValue(), MAIN);
        }
        if (main == null) {
            main = BusinessDataServiceHelper.newDynamicObject(MAIN);
            main.set("billno", DeclareServiceHelper.generateSBBNo(MAIN));
            main.set("org", request.getOrgId());
            main.set("type", request.getTemplateType());
            main.set("templatetype", request.getTemplateType());
            main.set("skssqq", DateUtils.stringToDate(request.getSkssqq()));
            main.set("skssqz", DateUtils.stringToDate(request.getSkssqz()));
            main.set("billstatus", "A");
            main.set("declarestatus", "undeclared");
            main = SaveServiceHelper.save(new DynamicObject[] {main})[0];
        }
        request.setId(main.getLong("id"));
        return main;
    }
}
