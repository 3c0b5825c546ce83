// Stand-in for the tax base module's DeclareCellKeyService: splits a cell key, either
// "table#row#field" or "table_row#table_field", into table, row and field.
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import kd.taxc.bdtaxr.common.vo.DeclareCellKeyVo;

public class DeclareCellKeyService {
    public static DeclareCellKeyVo getMembersByCellKey(String cellKey) {
        String[] parts = cellKey.split("#");
        if (parts.length >= 3) {
            DeclareCellKeyVo vo = new DeclareCellKeyVo(parts[0], parts[1], parts[2]);
            vo.setIndex(parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : 0);
            return vo;
        }
        int cut = parts[0].lastIndexOf('_');
        String table = cut < 0 ? parts[0] : parts[0].substring(0, cut);
        String row = cut < 0 ? "" : parts[0].substring(cut + 1);
        String field = parts.length > 1 && parts[1].startsWith(table + "_") ? parts[1].substring(table.length() + 1) : parts.length > 1 ? parts[1] : "";
        return new DeclareCellKeyVo(table, row, field);
    }
}
