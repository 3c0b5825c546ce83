// Stand-in for the tax base module's DataType: kinds of fetched amounts (as fetched, price from
// tax-inclusive at a rate, tax from tax-inclusive at a rate) and the combo items offering them.
package kd.taxc.bdtaxr.common.enums;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public enum DataType {
    ZJQS("zjqs", "直接取数"), JSFLQS("jsflqs", "价税分离取数"), CYSLDSQS("cysldsqs", "乘以税率得税取数");

    private final String code;
    private final String name;

    DataType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }

    public static List<ComboItem> buildDataType(List<DataType> types) {
        return types.stream().map(t -> new ComboItem(new LocaleString(t.name), t.code)).collect(Collectors.toList());
    }
}
