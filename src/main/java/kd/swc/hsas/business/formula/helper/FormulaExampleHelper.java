/*
 * The sample payroll formulas that the formula example page lists (name, description, formula
 * text, level), shipped as src/main/resources/formula/examples.json, and what the page's read-only
 * editor control needs to know.
 */
package kd.swc.hsas.business.formula.helper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.exception.KDBizException;

public final class FormulaExampleHelper {
    private FormulaExampleHelper() {
    }

    public static List<Map<String, String>> getAllFormulaExample() {
        try (InputStream in = FormulaExampleHelper.class.getResourceAsStream("/formula/examples.json")) {
            if (in == null) {
                throw new KDBizException("formula/examples.json is missing");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                new TypeReference<List<Map<String, String>>>() {
                });
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** The editor key of a page that shows formulas only: the language's keywords and item kinds. */
    public static Map<String, Object> getEditorKey() {
        return FormulaDataServiceHelper.getEditorKey(null, null, null);
    }
}
