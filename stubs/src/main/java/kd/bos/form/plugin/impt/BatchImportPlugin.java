// Stand-in for the platform's BatchImportPlugin: the plug-in of a batch import. The platform hands
// it all parsed bills: beforeSave (the plug-in may log and drop bills), then save, whose default
// saves each bill through ImportSaver by the import type and key fields of the context's option.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    /** The running import: its entity and options ("importtype", "keyfields"). */
    public static class ImportContext {
        private final String entityNumber;
        private final Map<String, Object> option;

        public ImportContext(String entityNumber, Map<String, Object> option) {
            this.entityNumber = entityNumber;
            this.option = option;
        }

        public String getEntityNumber() { return entityNumber; }

        public Map<String, Object> getOption() { return option; }
    }

    protected ImportContext ctx;

    public void setContext(ImportContext ctx) { this.ctx = ctx; }

    public String getDefaultImportType() { return "new"; }

    public String getDefaultKeyFields() { return "billno"; }

    protected boolean isForceBatch() { return false; }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        int saved = 0;
        for (ImportBillData bill : rowdatas) {
            List<String> errors = new ArrayList<>();
            Object id = ImportSaver.save(ctx.getEntityNumber(), bill.getData(), String.valueOf(ctx.getOption().get("importtype")),
                    String.valueOf(ctx.getOption().get("keyfields")), errors);
            if (id == null) {
                errors.forEach(e -> logger.log(bill.getStartIndex(), e).fail());
            } else {
                saved++;
                logger.log(bill.getStartIndex(), "saved id " + id);
            }
        }
        ApiResult result = new ApiResult();
        result.setSuccess(saved == rowdatas.size());
        result.setMessage(saved + " of " + rowdatas.size() + " bills saved");
        return result;
    }

    /** The platform's run: "save" skips beforeSave (a stage run on its own), else both. */
    public ApiResult run(String stage, List<ImportBillData> billdatas, ImportLogger logger) {
        if (!"save".equals(stage)) {
            beforeSave(billdatas, logger);
        }
        return save(billdatas, logger);
    }
}
