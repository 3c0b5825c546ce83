// Stand-in for the tax base module's DeclareCellServiceHelper: the stored cell values of a
// declaration report. A report's cells live in its report tables, one row per row index: cell
// "table#row#field" (or "table_row#table_field") is the field of the row of `table` whose sbbid is
// the report id and whose ewblxh is `row`. Without cell keys every stored cell of the report is
// given.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.Conv;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.dto.DeclareCellDataParamsDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DeclareCellKeyService;
import kd.taxc.bdtaxr.common.vo.DeclareCellKeyVo;

public class DeclareCellServiceHelper {
    public static TaxResult<Map> getDeclareCellValueStr(DeclareCellDataParamsDto params) {
        String sbbid = String.valueOf(params.getSbbId());
        Map<String, String> values = new LinkedHashMap<>();
        List<String> keys = params.getCellKeys();
        if (keys == null || keys.isEmpty()) {
            for (String table : MemoryStore.entities()) {
                for (DynamicObject row : MemoryStore.copyOfRows(table)) {
                    if (sbbid.equals(row.getString("sbbid"))) {
                        row.getStoredValues().forEach((f, v) -> {
                            if (!"id".equals(f) && !"sbbid".equals(f) && !"ewblxh".equals(f) && !(v instanceof java.util.Collection)) {
                                values.put(table + "#" + row.getString("ewblxh") + "#" + f, Conv.toString(v));
                            }
                        });
                    }
                }
            }
        } else {
            for (String key : keys) {
                DeclareCellKeyVo k = DeclareCellKeyService.getMembersByCellKey(key);
                for (DynamicObject row : MemoryStore.copyOfRows(k.getRowMember())) {
                    if (sbbid.equals(row.getString("sbbid")) && k.getIndexStr().equals(row.getString("ewblxh"))) {
                        values.put(key, Conv.toString(row.get(k.getField())));
                    }
                }
            }
        }
        return TaxResult.ok(values);
    }
}
