// Stand-in for the tax base module's DeclareReportSaveFactory: the save extension of a template
// type, as src/main/resources/declare-templates.json registers it ("save"); null when none is.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;

public class DeclareReportSaveFactory {
    public static DeclareReportSaveService createHandler(String templateType) {
        String cls = QueryOrSaveDeclareServiceFactory.registered(templateType, "save");
        return cls == null ? null : TypesContainer.createInstance(cls);
    }
}
