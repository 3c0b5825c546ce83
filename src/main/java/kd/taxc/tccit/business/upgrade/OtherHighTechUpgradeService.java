/*
 * Fills leveldescid on tccit_a301010201_level rows that have no sbbid, a leveldesc, and
 * leveldescid still 0. For each such row it takes the leaf node of tpo_tccit_bizdefen_tree (for
 * the mainid in the filter) whose projectname equals leveldesc and whose level, as text, equals
 * leveltype. Rows with no matching node keep 0 and are not saved. beforeExecuteSqlWithResult
 * always reports success with a fixed message.
 */
package kd.taxc.tccit.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OtherHighTechUpgradeService implements IUpgradeService {
    private static final String TCCIT_A301010201_LEVEL = "tccit_a301010201_level";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(update());
        return result;
    }

    public String update() {
        // Only leaf nodes under the mainid in the filter are candidates; all of them are held in
        // memory for matching.
        QFilter qFilter = new QFilter("mainid", "=", 1067889017892113408L).and(new QFilter("isleaf", "=", "1"));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tpo_tccit_bizdefen_tree", "id,projectname,level,parent", new QFilter[]{qFilter});

        QFilter q1 = new QFilter("sbbid", "is null", null);
        QFilter q2 = new QFilter("leveldesc", "is not null", null);
        QFilter q3 = new QFilter("leveldescid", "=",0);
        // The filters combine with AND: no sbbid, a leveldesc and leveldescid still 0.
        DynamicObjectCollection ids = QueryServiceHelper.query(TCCIT_A301010201_LEVEL, "id", new QFilter[]{q1, q2, q3});
        if (!CollectionUtils.isEmpty(ids)){
            DynamicObjectCollection sum = new DynamicObjectCollection();
            // The level rows are loaded by id as full objects so leveldescid can be set and saved.
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(TCCIT_A301010201_LEVEL));
            for (DynamicObject object : load) {
                long id = getId(dynamicObjectCollection, object);
                // 0 from getId means no node matched; such rows stay out of the save list.
                if (id != 0){
                    object.set("leveldescid",id);
                    sum.add(object);
                }
            }
            // The save runs even when no row matched, in which case the array is empty.
            SaveServiceHelper.save(sum.toArray(new DynamicObject[sum.size()]));
        }
        return "update "+ TCCIT_A301010201_LEVEL+" success!";
    }

    /**
     * Returns the id of the first node whose name and level match, or 0. The level is compared as
     * text; for example, level 2 matches leveltype "2".
     */
    private long getId(DynamicObjectCollection dynamicObjectCollection, DynamicObject object) {
        String leveldesc = object.getString("leveldesc");
        String leveltype = object.getString("leveltype");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String projectname = dynamicObject.getString("projectname");
            String level = dynamicObject.getInt("level") + "";
            if (projectname.equals(leveldesc) && level.equals(leveltype)){
                return dynamicObject.getLong("id");
            }
        }
        return 0;
    }
}
