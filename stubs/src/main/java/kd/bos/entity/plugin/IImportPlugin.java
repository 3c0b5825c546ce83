// Stand-in for the platform's per-row import plug-in interface: beforeImportData checks (and may
// change) one parsed row, importData saves it. The option map carries "importtype" (new,
// override, overridenew), "keyfields" and "entity"; the default save is ImportSaver's.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.impt.ImportSaver;

public interface IImportPlugin {
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        return true;
    }

    /** Saves the row the way the import type says; returns the saved id, or an empty list with a log. */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        return ImportSaver.saveRow(data, option, logs);
    }
}
