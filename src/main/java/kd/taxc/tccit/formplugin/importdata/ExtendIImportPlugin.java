/*
 * Rows pass beforeImportData only while the shared log list is still empty; importData hands the
 * row to the interface's default import.
 */
package kd.taxc.tccit.formplugin.importdata;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

/**
 * Common base of the per-row import plug-ins. A row passes only when no check has logged an
 * error for it, whatever the subclass returned; a passed row is saved the platform's way.
 */
public class ExtendIImportPlugin implements IImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        // The list is shared across checks, so one logged error blocks the row however a subclass
        // answered.
        return logs.isEmpty();
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        return IImportPlugin.super.importData(data, option, logs);
    }
}
