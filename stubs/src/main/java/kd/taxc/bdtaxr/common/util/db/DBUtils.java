// Stand-in for the tax base module's DBUtils: raw SQL on route taxc through DB (H2), and ids from
// the store's one generator.
package kd.taxc.bdtaxr.common.util.db;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;

public class DBUtils {
    private static final DBRoute TAXC = DBRoute.of("taxc");

    /** Rows as maps with case-insensitive keys ("FID", "fid" and "Fid" read the same column). */
    public static List<Map<String, Object>> query(String sql) {
        return DB.query(TAXC, sql);
    }

    public static void execute(String sql) {
        DB.execute(TAXC, sql);
    }

    public static void executeBatch(String sql, List<Object[]> paramsList) {
        DB.executeBatch(TAXC, sql, paramsList);
    }

    public static long getLongId(String entity) {
        return MemoryStore.newId();
    }
}
