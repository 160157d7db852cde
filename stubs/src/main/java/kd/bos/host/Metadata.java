// Host stand-in: reads the form metadata files, src/main/resources/forms/<formId>.json, that join
// a form to its plug-ins and declare its controls, fields, entries and operations.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Metadata {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();
    private static final FormMeta NONE = new FormMeta();

    private Metadata() {
    }

    /** The metadata of a form, or null when it has no file. */
    public static FormMeta form(String formId) {
        if (formId == null) {
            return null;
        }
        FormMeta meta = CACHE.computeIfAbsent(formId, Metadata::read);
        return meta == NONE ? null : meta;
    }

    /** The entry that holds a field of a form (or of the entity it shows), or null for a header field. */
    public static String entryOf(String formId, String field) {
        FormMeta meta = form(formId);
        if (meta == null) {
            return null;
        }
        String entry = meta.entryOf(field);
        if (entry == null && form(meta.entity) != null) {
            entry = form(meta.entity).entryOf(field);
        }
        return entry;
    }

    /** The name that a form's "operationInfo" gives the operation bound to a permission item, or null. */
    public static String permItemName(String permItemId) {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(
            java.nio.file.Paths.get(Metadata.class.getResource("/forms").toURI()))) {
            return files.map(f -> f.getFileName().toString().replaceFirst("\\.json$", ""))
                .map(f -> form(f).raw.getJSONObject("operationInfo")).filter(java.util.Objects::nonNull)
                .flatMap(ops -> ops.values().stream()).map(JSONObject.class::cast)
                .filter(op -> op.getString("permItem") != null && op.getString("permItem").equals(permItemId)).map(op -> op.getString("name"))
                .findFirst().orElse(null);
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot list the form metadata", e);
        }
    }

    private static FormMeta read(String formId) {
        try (InputStream in = Metadata.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                return NONE;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new FormMeta(formId, json);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + formId, e);
        }
    }

    /** One form: its entity, kind, plug-ins, fields, entries, controls and operations. */
    public static final class FormMeta {
        public final String id;
        public final String entity;
        /** form, bill or list. */
        public final String type;
        public final String caption;
        public final List<String> plugins = new ArrayList<>();
        public final List<String> listPlugins = new ArrayList<>();
        /** field key to type: text, decimal, amount, integer, long, date, boolean, combo, basedata:X, mulbasedata:X. */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** entry key to its fields. */
        public final Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        /** control key to control class simple name. */
        public final Map<String, String> controls = new LinkedHashMap<>();
        /** operation key to operation type (save, delete, submit, audit, unaudit, refresh, donothing...). */
        public final Map<String, String> operations = new LinkedHashMap<>();
        /** toolbar item key to the operation key it runs. */
        public final Map<String, String> items = new LinkedHashMap<>();
        public final JSONObject raw;

        private FormMeta() {
            this.id = null;
            this.entity = null;
            this.type = null;
            this.caption = null;
            this.raw = new JSONObject();
        }

        FormMeta(String id, JSONObject json) {
            this.id = id;
            this.raw = json;
            this.entity = json.getString("entity") != null ? json.getString("entity") : id;
            this.type = json.getString("type") != null ? json.getString("type") : "form";
            this.caption = json.getString("caption") != null ? json.getString("caption") : id;
            strings(json, "plugins", plugins);
            strings(json, "listPlugins", listPlugins);
            map(json.getJSONObject("fields"), fields);
            map(json.getJSONObject("controls"), controls);
            map(json.getJSONObject("operations"), operations);
            map(json.getJSONObject("items"), items);
            JSONObject es = json.getJSONObject("entries");
            if (es != null) {
                for (String key : es.keySet()) {
                    Map<String, String> f = new LinkedHashMap<>();
                    map(es.getJSONObject(key), f);
                    entries.put(key, f);
                }
            }
        }

        private static void strings(JSONObject json, String key, List<String> out) {
            if (json.getJSONArray(key) != null) {
                for (Object o : json.getJSONArray(key)) {
                    out.add(o.toString());
                }
            }
        }

        private static void map(JSONObject json, Map<String, String> out) {
            if (json != null) {
                for (Map.Entry<String, Object> e : json.entrySet()) {
                    out.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }

        /** The entry that holds a field, or null for a header field. */
        public String entryOf(String field) {
            for (Map.Entry<String, Map<String, String>> e : entries.entrySet()) {
                if (e.getValue().containsKey(field)) {
                    return e.getKey();
                }
            }
            return null;
        }

        /** The type of a header or entry field, or null when the form has no such field. */
        public String fieldType(String key) {
            String field = fields.get(key);
            if (field == null && entryOf(key) != null) {
                field = entries.get(entryOf(key)).get(key);
            }
            return field;
        }

        public boolean isList() {
            return "list".equals(type);
        }
    }
}
