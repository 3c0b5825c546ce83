// Stand-in for the tax base module's DynamicRowService: the key of the same cell in another row
// of a dynamic region ("region_1#<row>#field").
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

public class DynamicRowService {
    public static String getNewKey(String cellKey, int index) {
        String[] parts = cellKey.split("#", 3);
        return parts.length < 3 ? cellKey : parts[0] + "#" + index + "#" + parts[2];
    }
}
