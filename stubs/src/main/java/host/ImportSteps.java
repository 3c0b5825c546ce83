// Host runner: the "import" step (stand-in for the platform's import of a file of rows). The rows
// are given parsed, as the import template would give them (references as {"number": ..} or
// {"id": ..}, entries as arrays of rows, dates as text):
//   {"import": "<plug-in class or form id>", "entity": "<entity>", "type": "new|override|overridenew",
//    "keyfields": "billno", "rows": [{...}, ...], "stage": "save", "invoke": {...}}
// The target decides the mechanism:
// - a BatchImportPlugin class: all rows go as ImportBillData (row i starts at file row i + 1):
//   beforeSave, then save; "stage": "save" runs save alone (recombine and the platform save).
// - an IImportPlugin class: per row beforeImportData, then (when it passes) importData.
// - a form id: the form's plug-ins get initImportData with all rows, then beforeImportData per
//   row; a row that no plug-in cancels is saved by import type and key fields.
// "invoke": {"method": "m", "args": [...]} calls a method of a batch plug-in once per bill
// instead (any access), binding "$bill", "$data", "$logger", "$iterator", "$index" and "$list";
// other args are converted to the parameter types.
// "type" defaults to the plug-in's default import type (else "new"), "keyfields" to its default
// key fields (else "billno"). Printed: "import row N: ..." per row, the log lines, the result.
package host;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.form.plugin.impt.ImportSaver;

public class ImportSteps implements Step {

    @Override
    public void run(Host host, JSONObject step) throws Exception {
        String target = step.getString("import");
        JSONArray rows = step.getJSONArray("rows") == null ? new JSONArray() : step.getJSONArray("rows");
        Class<?> cls = null;
        try {
            cls = Class.forName(target);
        } catch (ClassNotFoundException e) {
            // a form id
        }
        if (cls != null && BatchImportPlugin.class.isAssignableFrom(cls)) {
            batch(host, step, (BatchImportPlugin) TypesContainer.createInstance(target), rows);
        } else if (cls != null) {
            perRow(host, step, (IImportPlugin) TypesContainer.createInstance(target), rows);
        } else {
            form(host, step, target, rows);
        }
    }

    private static Map<String, Object> option(JSONObject step, String entity, String type, String keyFields) {
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("importtype", step.getString("type") != null ? step.getString("type") : type);
        option.put("keyfields", step.getString("keyfields") != null ? step.getString("keyfields") : keyFields);
        option.put("entity", entity);
        return option;
    }

    private static void batch(Host host, JSONObject step, BatchImportPlugin plugin, JSONArray rows) throws Exception {
        String entity = step.getString("entity");
        Map<String, Object> option = option(step, entity, plugin.getDefaultImportType(), plugin.getDefaultKeyFields());
        plugin.setContext(new BatchImportPlugin.ImportContext(entity, option));
        List<JSONObject> data = new ArrayList<>();
        rows.forEach(r -> data.add((JSONObject) r));
        ImportEntityMapping mapping = ImportEntityMapping.of(EntityMetadataCache.getDataEntityType(entity), data);
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            bills.add(new ImportBillData(data.get(i), i + 1, mapping));
        }
        ImportLogger logger = new ImportLogger();
        String name = plugin.getClass().getSimpleName();
        if (step.containsKey("invoke")) {
            invoke(host, plugin, step.getJSONObject("invoke"), bills, logger);
        } else {
            host.print("import " + name + " (" + option.get("importtype") + ", key " + option.get("keyfields") + ", "
                    + bills.size() + " bills" + (step.getString("stage") != null ? ", stage " + step.getString("stage") : "") + ")");
            ApiResult result = plugin.run(step.getString("stage"), bills, logger);
            printLog(host, logger);
            host.print("import result: " + result);
        }
        if (!step.containsKey("invoke")) {
            bills.forEach(b -> host.print("import bill " + b.getStartIndex() + " kept: " + Host.json(b.getData())));
        }
    }

    private static void invoke(Host host, Object plugin, JSONObject spec, List<ImportBillData> bills, ImportLogger logger) throws Exception {
        String name = spec.getString("method");
        JSONArray args = spec.getJSONArray("args") == null ? new JSONArray() : spec.getJSONArray("args");
        Method m = null;
        for (Class<?> c = plugin.getClass(); c != null && m == null; c = c.getSuperclass()) {
            for (Method d : c.getDeclaredMethods()) {
                if (d.getName().equals(name) && d.getParameterCount() == args.size()) {
                    m = d;
                }
            }
        }
        if (m == null) {
            throw new NoSuchMethodException(plugin.getClass().getName() + "." + name + "/" + args.size());
        }
        m.setAccessible(true);
        List<ImportBillData> list = new ArrayList<>(bills);
        Type[] types = m.getGenericParameterTypes();
        for (ImportBillData bill : bills) {
            Iterator<ImportBillData> it = list.iterator();
            while (it.hasNext() && it.next() != bill) {
                // position the iterator on this bill, so that it.remove() drops it
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                Object a = args.get(i);
                String s = a instanceof String ? (String) a : "";
                values[i] = "$bill".equals(s) ? bill : "$data".equals(s) ? bill.getData() : "$logger".equals(s) ? logger
                        : "$iterator".equals(s) ? it : "$index".equals(s) ? (Object) bill.getStartIndex() : "$list".equals(s) ? list
                        : a == null ? null : JSON.parseObject(JSON.toJSONString(a), types[i]);
            }
            int before = logger.getLines().size();
            Object result = m.invoke(plugin, values);
            host.print("invoke " + plugin.getClass().getSimpleName() + "." + name + " bill " + bill.getStartIndex() + " -> "
                    + Host.json(result) + (list.contains(bill) ? "" : " (bill dropped)"));
            logger.getLines().subList(before, logger.getLines().size()).forEach(l -> host.print("  log " + l));
            host.print("  data " + Host.json(bill.getData()));
        }
    }

    private static void perRow(Host host, JSONObject step, IImportPlugin plugin, JSONArray rows) {
        String entity = step.getString("entity");
        Map<String, Object> option = option(step, entity, "new", "billno");
        host.print("import " + plugin.getClass().getSimpleName() + " (" + option.get("importtype") + ", key " + option.get("keyfields")
                + ", " + rows.size() + " rows)");
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean ok = plugin.beforeImportData(row, option, logs);
            String line = "import row " + (i + 1) + ": beforeImportData -> " + ok;
            if (ok) {
                List<Object> ids = plugin.importData(row, option, logs);
                line += ", importData -> " + ids;
            }
            host.print(line + (logs.isEmpty() ? "" : " " + logs));
            host.print("  data " + Host.json(row));
        }
    }

    @SuppressWarnings("unchecked")
    private static void form(Host host, JSONObject step, String formId, JSONArray rows) throws Exception {
        FormMetadataCache.FormConfig config = FormMetadataCache.getFormConfig(formId);
        String entity = step.getString("entity") != null ? step.getString("entity") : config.getEntityId();
        Map<String, Object> option = option(step, entity, "new", "billno");
        List<IFormPlugin> plugins = new ArrayList<>();
        for (FormMetadataCache.PlugIn p : config.getPlugins()) {
            plugins.add(TypesContainer.createInstance(p.getClassName()));
        }
        host.print("import form " + formId + " (" + option.get("importtype") + ", key " + option.get("keyfields") + ", "
                + rows.size() + " rows)");
        List<Map<String, Object>> data = new ArrayList<>();
        rows.forEach(r -> data.add((Map<String, Object>) r));
        for (IFormPlugin p : plugins) {
            p.initImportData(new InitImportDataEventArgs(p, data));
        }
        for (int i = 0; i < data.size(); i++) {
            BeforeImportDataEventArgs args = new BeforeImportDataEventArgs(host, data.get(i), option);
            for (IFormPlugin p : plugins) {
                if (!args.isCancel()) {
                    p.beforeImportData(args);
                }
            }
            if (args.isCancel()) {
                host.print("import row " + (i + 1) + ": cancelled " + args.getCancelMessages());
            } else {
                List<String> errors = new ArrayList<>();
                Object id = ImportSaver.save(entity, data.get(i), String.valueOf(option.get("importtype")),
                        String.valueOf(option.get("keyfields")), errors);
                host.print("import row " + (i + 1) + ": " + (id == null ? "failed " + errors : "saved id " + id));
            }
            host.print("  data " + Host.json(data.get(i)));
        }
    }

    private static void printLog(Host host, ImportLogger logger) {
        logger.getLines().forEach(l -> host.print("  log " + l));
    }
}
