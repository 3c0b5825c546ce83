// Stand-in for the platform's FormMetadataCache: the form part of the metadata files that
// kd.bos.entity.EntityMetadataCache reads (src/main/resources/metadata/<formId>.json).
//
// FORM METADATA FORMAT (keys next to the entity's "fields"/"entries" in the same file):
// "form": {
//   "type": "bill" | "form" | "list",   default "bill" when the file has fields, else "form"
//   "entity": "<entity number>",        entity the form edits (default: this file, when it has
//                                       fields; a form with neither gets an empty model)
//   "plugins": ["<class>", ...],        form plug-ins, created in this order
//   "controls": {"<key>": {"type": "<control type>", ...}}
//       control types: button, label, search, toolbar, entrygrid, treeentrygrid, cardentry,
//       treeview, tab, basedataedit, comboedit, fieldedit, largetextedit ("tag": tag field),
//       billlist, filtercontainer. Fields of the entity become field edits by themselves
//       (basedata -> basedataedit, combo -> comboedit) and entries become entry grids; a key
//       not declared at all gets a plain control.
// }
// "list": {                             the list of this form id (a "list" form, or a bill's list)
//   "entity": "<entity>",               rows shown (default: form.entity, else this file)
//   "plugins": ["<class>", ...],        list plug-ins
//   "columns": ["number", ...],         list columns (default: the entity's header fields)
//   "filters": ["org.id", ...],         common filter columns of the filter container
//   "mainOrg": "org",                   field whose id is a row's main org (default "org")
//   "order": "id asc",                  row order
//   "tree": {"entity": "<node entity>", "parent": "parent", "text": "name",
//            "field": "<list field holding the node id>", "root": "0", "rootText": "All"}
// }
// "operations": {"<key>": {"type": "save|delete|submit|audit|unaudit|enable|disable|donothing",
//                           "plugins": ["<operation plug-in class>", ...]}}
//   a key not listed runs as its own type when it names one, else as donothing. A form's
//   operations are looked up in the form's file, then in its entity's (and list entity's) file.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    private static final List<String> OP_TYPES = List.of("save", "delete", "submit", "audit", "unaudit", "enable", "disable");

    /** A plug-in named in the metadata. */
    public static class PlugIn {
        private final String className;

        public PlugIn(String className) { this.className = className; }

        public String getClassName() { return className; }
    }

    /** The "form" and "list" parts of a form's metadata. */
    public static class FormConfig {
        private final String formId;
        private final JSONObject raw;

        FormConfig(String formId, JSONObject raw) {
            this.formId = formId;
            this.raw = raw == null ? new JSONObject() : raw;
        }

        private JSONObject part(String key) {
            JSONObject o = raw.getJSONObject(key);
            return o == null ? new JSONObject() : o;
        }

        private boolean hasFields() { return raw.containsKey("fields") || raw.containsKey("entries"); }

        public String getType() {
            String t = part("form").getString("type");
            return t != null ? t : hasFields() ? "bill" : "form";
        }

        /** The entity the form edits, or null. */
        public String getEntityId() {
            String e = part("form").getString("entity");
            return e != null ? e : hasFields() ? formId : null;
        }

        public List<PlugIn> getPlugins() { return plugins(part("form")); }

        public List<PlugIn> getListPlugins() { return plugins(part("list")); }

        public JSONObject getControls() {
            JSONObject c = part("form").getJSONObject("controls");
            return c == null ? new JSONObject() : c;
        }

        public JSONObject getList() { return part("list"); }

        public String getListEntityId() {
            String e = part("list").getString("entity");
            return e != null ? e : getEntityId() != null ? getEntityId() : formId;
        }

        private static List<PlugIn> plugins(JSONObject part) {
            List<PlugIn> l = new ArrayList<>();
            JSONArray a = part.getJSONArray("plugins");
            if (a != null) {
                a.forEach(c -> l.add(new PlugIn(c.toString())));
            }
            return l;
        }
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId, EntityMetadataCache.getRawMetadata(formId));
    }

    /** The metadata of operation `key` of a form or entity: {"type": ..., "plugins": [...]}. */
    public static JSONObject getOperation(String formId, String key) {
        FormConfig c = getFormConfig(formId);
        for (String id : new String[] {formId, c.getEntityId(), c.getListEntityId()}) {
            JSONObject raw = id == null ? null : EntityMetadataCache.getRawMetadata(id);
            JSONObject ops = raw == null ? null : raw.getJSONObject("operations");
            if (ops != null && ops.getJSONObject(key) != null) {
                JSONObject op = ops.getJSONObject(key).clone();
                op.putIfAbsent("type", OP_TYPES.contains(key) ? key : "donothing");
                return op;
            }
        }
        return new JSONObject().fluentPut("type", OP_TYPES.contains(key) ? key : "donothing");
    }
}
