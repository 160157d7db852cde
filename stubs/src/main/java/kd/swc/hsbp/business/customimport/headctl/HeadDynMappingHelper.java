// Stand-in for the payroll library's header mapping helper: keeps a form's mapping control in its
// page cache, builds it from a sheet and a template, and checks it for repeated headers.
package kd.swc.hsbp.business.customimport.headctl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public final class HeadDynMappingHelper {
    private static final String CACHE_KEY = "headDynMappingControl";

    private HeadDynMappingHelper() {
    }

    /** The form's mapping control, or null when no sheet is mapped. */
    public static HeadDynMappingControl loadHeadDynMappingControl(IFormView view) {
        String json = view.getPageCache().get(CACHE_KEY);
        return json == null ? null : JSON.parseObject(json, HeadDynMappingControl.class);
    }

    public static void saveHeadDynMappingControl(IFormView view, HeadDynMappingControl control) {
        if (control == null) {
            view.getPageCache().remove(CACHE_KEY);
        } else {
            view.getPageCache().put(CACHE_KEY, JSON.toJSONString(control));
        }
    }

    /**
     * Reads a sheet saved as comma separated text (first line the headers) and maps its columns by
     * the template's mapentry rows (header, field, fieldid).
     */
    public static HeadDynMappingControl build(String file, DynamicObject template) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read import file " + file, e);
        }
        HeadDynMappingControl control = new HeadDynMappingControl();
        List<String> header = Arrays.asList(lines.get(0).split(",", -1));
        Map<String, DynamicObject> mapping = new LinkedHashMap<>();
        for (DynamicObject entry : template.getDynamicObjectCollection("mapentry")) {
            mapping.put(entry.getString("header"), entry);
        }
        for (int col = 0; col < header.size(); col++) {
            String name = header.get(col).trim();
            control.getHeaders().put(col, name);
            DynamicObject entry = mapping.get(name);
            if (entry != null) {
                control.getColToField().put(col, entry.getString("field"));
                control.getFieldIds().put(entry.getString("field"), entry.getLong("fieldid"));
            }
        }
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                control.getRows().add(new ArrayList<>(Arrays.asList(line.split(",", -1))));
            }
        }
        return control;
    }

    /** A tip naming the header names that stand over more than one column, or null. */
    public static String validateRepeatHead(HeadDynMappingControl control) {
        Set<String> seen = new HashSet<>();
        List<String> repeated = new ArrayList<>();
        for (String name : control.getHeaders().values()) {
            if (!seen.add(name) && !repeated.contains(name)) {
                repeated.add(name);
            }
        }
        return repeated.isEmpty() ? null : "表头“" + String.join("、", repeated) + "”重复，请修改后重新上传。";
    }
}
