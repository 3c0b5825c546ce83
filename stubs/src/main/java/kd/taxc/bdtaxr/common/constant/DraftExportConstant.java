// Stand-in for the tax base module's DraftExportConstant: which export service serves the overview
// page of a draft form (the page's entity id -> service class).
package kd.taxc.bdtaxr.common.constant;

import java.util.Map;

public class DraftExportConstant {
    private static final String QYSDSJB = "kd.taxc.tccit.business.draft.impl.DraftQysdsjbExportServiceImpl";
    private static final Map<String, String> CLASSES = Map.of("tccit_seasonal_calc_page", QYSDSJB, "tccit_sec_seasonal_page", QYSDSJB);

    /** The export service class of the page's entity, or null when it has none. */
    public static String getClassName(String entityId) {
        return entityId == null ? null : CLASSES.get(entityId);
    }
}
