// Stand-in for the platform's FilterBuilder: compiles a FilterCondition against an entity's
// metadata into its filter text, the form the module stores as a rule's "filtercondition"
// (e.g. "行维.编码 等于 1 并且 列维.编码 等于 2"). Each field path must resolve on the entity
// (dotted parts through references and entries), else it throws; a field reads as its caption
// (metadata "caption", else its name). Compare type 67 reads 等于 (others as their code); logic
// 0 reads 并且, 1 或者, and links a row to the next. A value is its text, else its id; a combo
// value reads as its item's caption. Brackets are kept.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private UserService userService;
    private TimeService timeService;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) { this.userService = userService; }

    public void setTimeService(TimeService timeService) { this.timeService = timeService; }

    public FilterObject getFilterObject() { return filterObject; }

    public void buildFilter(boolean flag) {
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            List<String> captions = new ArrayList<>();
            IDataEntityProperty field = resolve(row.getFieldName(), captions);
            List<String> values = new ArrayList<>();
            for (FilterValue v : row.getValue() == null ? new ArrayList<FilterValue>() : row.getValue()) {
                values.add(valueText(field, v));
            }
            text.append(blank(row.getLeftBracket())).append(String.join(".", captions)).append(' ')
                    .append("67".equals(row.getCompareType()) ? "等于" : row.getCompareType()).append(' ')
                    .append(String.join(",", values)).append(blank(row.getRightBracket()));
            if (i < rows.size() - 1) {
                text.append("1".equals(row.getLogic()) ? " 或者 " : " 并且 ");
            }
        }
        filterObject = new FilterObject(text.toString());
    }

    private IDataEntityProperty resolve(String path, List<String> captions) {
        DynamicObjectType t = type;
        IDataEntityProperty p = null;
        for (String part : path.split("\\.")) {
            p = t == null ? null : t.getProperty(part);
            if (p == null) {
                throw new IllegalArgumentException("field " + path + " is not in entity " + type.getName());
            }
            captions.add(p.getDisplayName() == null || p.getDisplayName().toString().isEmpty() ? p.getName() : p.getDisplayName().toString());
            t = p instanceof BasedataProp ? EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId())
                    : p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
        }
        return p;
    }

    private static String valueText(IDataEntityProperty field, FilterValue v) {
        String s = v.getValue() == null || v.getValue().toString().trim().isEmpty() ? v.getId() : v.getValue().toString();
        if (field instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) field).getComboItems()) {
                if (item.getValue().equals(s) && item.getName() != null) {
                    return item.getName().toString();
                }
            }
        }
        return s;
    }

    private static String blank(String s) {
        return s == null ? "" : s.trim();
    }
}
