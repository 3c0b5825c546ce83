// Host runner: the form steps (stand-in for the platform driving forms, lists and operations).
// A step names a view by "view": "<alias>" (given by "as" when it was opened, or by an "alias"
// step); without "view" it acts on the view opened last that is still open (a child opened by a
// plug-in's showForm included). Every step but alias and showEntry is a new request to the view
// it acts on, which gets new plug-ins (see FormView). Steps (first key = kind):
//   {"open": "<formId>", "as": "v1", "pk": 1, "status": "ADDNEW|EDIT|VIEW", "params": {...}, "parent": "<alias>"}
//   {"openList": "<billFormId>", "as": "l1", "params": {...}}
//   {"alias": "c1"}                                   names the current view
//   {"alias": "c1", "form": "<formId>"}               names the open view of that form opened last
//   {"setValue": "<field>", "value": v, "row": 0}      fires propertyChanged
//   {"click": "<control>"}
//   {"itemClick": "<item>", "toolbar": "toolbarap", "operation": "<op key>"}
//   {"hyperlink": "<field>", "row": 0, "grid": "entryentity"} (form) / {"hyperlink": "<field>", "pk": 1} (list)
//   {"rowClick": 0, "grid": "entryentity"}   {"selectRows": [0, 2], "grid": "entryentity"}
//   {"treeNodeClick": "<node id>", "tree": "treeview"}   {"tabSelect": "<tab>", "tab": "tabap"}
//   {"search": "<control>", "text": "..."}   {"clientCallBack": "<name>" or null}
//   {"f7": "<field>", "row": 0, "select": <id>}        beforeF7Select; opens the picker list; with
//                                                      "select" the picker closes and sets the field
//   {"fuzzySearch": "<field>", "text": "..."}
//   {"select": [pk, ...]}                              selects list rows
//   {"filter": {"org.id": [1], "ruletype": ["public"]}} list filter container values
//   {"filterF7": "<filter field>"}
//   {"operation": "<key>"}                             on the view (form or list)
//   {"operation": "<key>", "entity": "<entity>", "pks": [1, 2]}   via OperationServiceHelper
//   {"confirm": "Yes|No|OK|Cancel"}                    answers the view's pending confirm box
//   {"closeChild": true, "returnData": {...} | "select": [pk, ...]}  returns data and closes the
//                                                      view (its parent's closedCallBack runs)
//   {"showEntry": "<entry>"}                           prints the entry's rows as the grid rendered them
//                                                      in the last request
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormSteps {
    private static final Map<String, FormView> ALIASES = new HashMap<>();

    /** Adds the form steps to Host's step registry. */
    public static void registerAll() {
        reg("open", (h, s) -> open(s, new FormShowParameter(), s.getString("open")));
        reg("openList", (h, s) -> {
            ListShowParameter p = new ListShowParameter();
            p.setBillFormId(s.getString("openList"));
            open(s, p, s.getString("openList"));
        });
        reg("alias", (h, s) -> ALIASES.put(s.getString("alias"), s.getString("form") != null ? FormView.latest(s.getString("form")) : find(new JSONObject())));
        reg("setValue", (h, s) -> view(s).getModel().setValue(s.getString("setValue"), s.get("value"), s.containsKey("row") ? s.getIntValue("row") : -1));
        reg("click", (h, s) -> view(s).getControl(s.getString("click")).fireClick());
        reg("itemClick", (h, s) -> {
            FormView v = view(s);
            Control bar = v.getControl(s.getString("toolbar") != null ? s.getString("toolbar") : "toolbarap");
            if (bar.fireItemClick(s.getString("itemClick"), s.getString("operation")) && s.getString("operation") != null) {
                operation(v, s.getString("operation"));
            }
        });
        reg("hyperlink", (h, s) -> {
            FormView v = view(s);
            if (v instanceof ListView) {
                ((ListView) v).clickHyperLink(s.get("pk"), s.getString("hyperlink"));
            } else {
                EntryGrid g = v.getControl(grid(s));
                g.fireHyperLinkClick(s.getString("hyperlink"), s.getIntValue("row"));
            }
        });
        reg("rowClick", (h, s) -> view(s).<EntryGrid>getControl(grid(s)).entryRowClick(s.getIntValue("rowClick")));
        reg("selectRows", (h, s) -> view(s).<EntryGrid>getControl(grid(s)).selectRows(s.getJSONArray("selectRows").stream().mapToInt(o -> ((Number) o).intValue()).toArray()));
        reg("treeNodeClick", (h, s) -> {
            FormView v = view(s);
            String node = s.getString("treeNodeClick");
            if (v instanceof ListView && ((ListView) v).getTreeModel() != null && s.getString("tree") == null) {
                ((ListView) v).clickTreeNode(node);
            } else {
                v.<TreeView>getControl(s.getString("tree") != null ? s.getString("tree") : "treeview").fireTreeNodeClick(node);
            }
        });
        reg("tabSelect", (h, s) -> view(s).<Tab>getControl(s.getString("tab") != null ? s.getString("tab") : "tabap").fireTabSelected(s.getString("tabSelect")));
        reg("search", (h, s) -> view(s).<Search>getControl(s.getString("search")).fireEnter(s.getString("text")));
        reg("clientCallBack", (h, s) -> view(s).fireClientCallBack(s.getString("clientCallBack")));
        reg("f7", FormSteps::f7);
        reg("fuzzySearch", (h, s) -> {
            List<Map<String, Object>> rows = view(s).<BasedataEdit>getControl(s.getString("fuzzySearch")).fireFuzzySearch(s.getString("text"));
            FormView.print("fuzzy search " + s.getString("fuzzySearch") + " '" + s.getString("text") + "': " + rows);
        });
        reg("select", (h, s) -> view(s).<BillList>getControl("billlistap").select(s.getJSONArray("select").toArray()));
        reg("filter", (h, s) -> {
            ListView v = (ListView) view(s);
            JSONObject f = s.getJSONObject("filter");
            for (String k : f.keySet()) {
                v.setControlFilter(k, f.getJSONArray(k));
            }
        });
        reg("filterF7", (h, s) -> ((ListView) view(s)).filterF7(s.getString("filterF7")));
        reg("operation", (h, s) -> {
            if (s.getString("entity") != null) {
                entityOperation(s);
            } else {
                operation(view(s), s.getString("operation"));
            }
        });
        reg("confirm", (h, s) -> {
            if (!view(s).answerConfirm(MessageBoxResult.valueOf(s.getString("confirm")))) {
                FormView.print("no confirm box pending");
            }
        });
        reg("closeChild", (h, s) -> close(view(s), s));
        reg("showEntry", FormSteps::showEntry);
    }

    private static void reg(String kind, Step step) {
        Host.register(kind, (h, s) -> {
            FormView.setSink(h::print);
            step.run(h, s);
        });
    }

    /** The view the step acts on; the step is a new request to it (its plug-ins are made anew). */
    private static FormView view(JSONObject s) {
        FormView v = find(s);
        v.getPlugins();
        return v;
    }

    private static FormView find(JSONObject s) {
        String alias = s.getString("view");
        FormView v = alias != null ? ALIASES.get(alias) : FormView.current();
        if (v == null) {
            throw new IllegalStateException(alias != null ? "no view " + alias : "no open view");
        }
        return v;
    }

    private static String grid(JSONObject s) { return s.getString("grid") != null ? s.getString("grid") : "entryentity"; }

    private static void open(JSONObject s, FormShowParameter p, String formId) {
        if (!(p instanceof ListShowParameter)) {
            p.setFormId(formId);
        }
        p.setPkId(s.get("pk"));
        p.setStatus(s.getString("status") != null ? OperationStatus.valueOf(s.getString("status"))
                : s.get("pk") != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        JSONObject params = s.getJSONObject("params");
        if (params != null) {
            p.setCustomParams(params);
        }
        FormView.print("open " + p.describe() + (s.getString("as") != null ? " as " + s.getString("as") : ""));
        FormView v = FormView.open(p, s.getString("parent") != null ? ALIASES.get(s.getString("parent")) : null);
        if (s.getString("as") != null) {
            ALIASES.put(s.getString("as"), v);
        }
    }

    private static void operation(FormView v, String key) {
        OperationResult r = v.invokeOperation(key);
        FormView.print("operation " + key + " -> " + r);
    }

    private static void entityOperation(JSONObject s) {
        String entity = s.getString("entity");
        JSONArray pks = s.getJSONArray("pks");
        DynamicObject[] objs = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entity));
        OperationResult r = OperationServiceHelper.executeOperate(s.getString("operation"), entity, objs, OperateOption.create());
        FormView.print("operation " + s.getString("operation") + " on " + entity + " -> " + r);
    }

    private static void f7(Host h, JSONObject s) {
        FormView v = view(s);
        String field = s.getString("f7");
        int row = s.containsKey("row") ? s.getIntValue("row") : -1;
        ListShowParameter p = v.<BasedataEdit>getControl(field).fireBeforeF7Select(row);
        if (p == null) {
            FormView.print("f7 " + field + " cancelled");
            return;
        }
        FormView.print("f7 " + field + ": " + p.describe());
        FormView picker = FormView.open(p, v);
        if (s.containsKey("select")) {
            picker.close();
            v.getModel().setValue(field, s.get("select"), row);
        }
    }

    private static void close(FormView v, JSONObject s) {
        if (s.containsKey("select")) {
            BillList list = v.getControl("billlistap");
            list.select(s.getJSONArray("select").toArray());
            v.returnDataToParent(list.getSelectedRows());
        } else if (s.containsKey("returnData")) {
            v.returnDataToParent(s.get("returnData"));
        }
        v.close();
    }

    private static void showEntry(Host h, JSONObject s) {
        FormView v = find(s);
        String entry = s.getString("showEntry");
        EntryGrid g = v.getControl(entry);
        IDataEntityProperty ep = v.getModel().getDataEntityType().getProperty(entry);
        List<String> fields = new ArrayList<>();
        if (ep instanceof DynamicCollectionProperty) {
            ((DynamicCollectionProperty) ep).getItemType().getProperties().forEach(p -> {
                if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                    fields.add(p.getName());
                }
            });
        }
        List<DynamicObject> rows = v.getModel().getEntryEntity(entry);
        FormView.print("entry " + entry + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder b = new StringBuilder("  [" + i + "]");
            for (String f : fields) {
                Control c = v.getControl(f);
                Object shown = c instanceof FieldEdit ? g.renderCell((FieldEdit) c, rows.get(i), rows.get(i).get(f)) : rows.get(i).get(f);
                b.append(' ').append(f).append('=').append(shown instanceof String ? shown : FormView.show(shown));
            }
            FormView.print(b.toString());
        }
    }
}
