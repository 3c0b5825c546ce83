// Stand-in for the platform's EntityMetadataCache: entity types read from metadata files, else
// built from use.
//
// METADATA FILE FORMAT: one file per entity, `src/main/resources/metadata/<entity_number>.json`
// (read from the class path `metadata/<name>.json`, else from that source path):
// {
//   "name": "tccit_xxx",                 entity number (defaults to the file name)
//   "alias": "t_tccit_xxx",              table name (optional)
//   "table": "tccit_other",              optional: the entity whose stored rows this one shares
//   "basedata": true,                    optional: a base-data entity (BasedataEntityType)
//   "like": "tccit_yyy",                 optional: also has the fields and entries of that entity
//   "fields": {                          field name -> spec; a bare string is the type
//     "org": {"type": "basedata", "ref": "bos_org"},   reference; value a DynamicObject or an id
//     "billstatus": {"type": "combo", "items": {"A": "Saved", "C": "Audited"}},
//     "itemtype": {"type": "itemclasstype", "items": {...}},
//     "item": {"type": "itemclass", "typeprop": "itemtype"},   reference to the entity named by
//                                                               the object's "itemtype" value
//     "amount": "decimal",  "qty": "integer",  "ids": "long",  "enable": "boolean",
//     "startdate": "date",  "name": {"type": "text", "alias": "fname", "caption": "Name"},
//     "ratio": {"type": "decimal", "default": null}   a field with no default value: unset, it reads null
//   },                                   every field has "alias" (column), default "f" + name;
//                                        "id" (long, alias "fid") is always there
//   "entries": {"entryentity": {"fields": {...}, "entries": {...}}},
//   "form": {...}, "list": {...}, "operations": {...}   read by the form stand-ins through
//                                        getRawMetadata, not here
// }
// Field types: text, decimal, integer, long, boolean, date, basedata, combo, itemclasstype, itemclass;
// others are kept as given with no conversion. An entity without a file gets a type holding
// "id" only, and properties are added as they are set.
package kd.bos.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Object> RAW = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();

    public static MainEntityType getDataEntityType(String name) {
        if (name == null) {
            return null;
        }
        return TYPES.computeIfAbsent(name.trim().toLowerCase(Locale.ROOT), EntityMetadataCache::build);
    }

    /** The parsed metadata file of an entity or form, or null when there is none. */
    public static JSONObject getRawMetadata(String name) {
        Object o = RAW.computeIfAbsent(name.trim().toLowerCase(Locale.ROOT), EntityMetadataCache::read);
        return o == NONE ? null : (JSONObject) o;
    }

    private static Object read(String name) {
        String rel = "metadata/" + name + ".json";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(rel)) {
            String text = null;
            if (in != null) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } else {
                Path p = Paths.get("src/main/resources", rel);
                if (Files.exists(p)) {
                    text = Files.readString(p);
                }
            }
            return text == null ? NONE : JSON.parseObject(text, Feature.OrderedField);
        } catch (Exception e) {
            throw new IllegalStateException("bad metadata file " + rel + ": " + e.getMessage(), e);
        }
    }

    private static MainEntityType build(String name) {
        JSONObject meta = getRawMetadata(name);
        if (meta == null) {
            return new MainEntityType(name);
        }
        MainEntityType t = meta.getBooleanValue("basedata") ? new BasedataEntityType(meta.getString("name") == null ? name : meta.getString("name"))
                : new MainEntityType(meta.getString("name") == null ? name : meta.getString("name"));
        t.setAlias(meta.getString("alias"));
        t.setTable(meta.getString("table"));
        fill(t, meta);
        if (meta.getString("like") != null) {
            fill(t, getRawMetadata(meta.getString("like")));
        }
        return t;
    }

    private static void fill(DynamicObjectType t, JSONObject meta) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String f : fields.keySet()) {
                Object spec = fields.get(f);
                JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec);
                DynamicProperty p = field(f, s);
                p.setAlias(s.getString("alias") != null ? s.getString("alias") : "f" + f);
                p.setDisplayName(s.getString("caption") == null ? null : new LocaleString(s.getString("caption")));
                p.setNoDefault(s.containsKey("default") && s.get("default") == null);
                if (t.getProperty(f) == null) {
                    t.addProperty(p);
                }
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                EntityType et = new EntityType(e);
                et.setParent(t);
                JSONObject em = entries.getJSONObject(e);
                if (em != null) {
                    et.setAlias(em.getString("alias"));
                    fill(et, em);
                }
                t.addProperty(new DynamicCollectionProperty(e, et));
            }
        }
    }

    private static DynamicProperty field(String name, JSONObject s) {
        String type = s.getString("type") == null ? "text" : s.getString("type").toLowerCase(Locale.ROOT);
        switch (type) {
            case "basedata":
                return new BasedataProp(name, s.getString("ref"));
            case "itemclass":
                return new ItemClassProp(name, s.getString("typeprop"));
            case "combo":
            case "itemclasstype": {
                ComboProp c = "combo".equals(type) ? new ComboProp(name) : new ItemClassTypeProp(name);
                JSONObject items = s.getJSONObject("items");
                if (items != null) {
                    for (String v : items.keySet()) {
                        c.getComboItems().add(new ValueMapItem(null, v, new LocaleString(items.getString(v))));
                    }
                }
                return c;
            }
            default:
                return new FieldProp(name, type);
        }
    }
}
