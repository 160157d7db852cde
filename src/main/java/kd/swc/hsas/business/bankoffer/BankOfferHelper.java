// Variables of bank offer templates. A template's file name or text may hold variables written
// as ${name}; this helper turns such text into what a user sees: the names in brackets in lists,
// or sample values in previews.
package kd.swc.hsas.business.bankoffer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

public final class BankOfferHelper {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)}");

    private BankOfferHelper() {
    }

    /**
     * Replaces every variable by its sample value when withDemo is set, otherwise by its name; with
     * withBrackets the replacement is put in 【】. Null text gives null.
     */
    public static String extractMessage(String text, boolean withDemo, boolean withBrackets) {
        Map<String, String> demoMap = withDemo ? getNameToDemoMap() : null;
        return replaceVariables(text, name -> {
            String value = demoMap == null ? name : demoMap.getOrDefault(name, name);
            return withBrackets ? "【" + value + "】" : value;
        });
    }

    /**
     * Replaces every variable by its value in valueMap, or else by its sample in nameToDemoMap;
     * a variable found in neither stays as written. Either map may be null.
     */
    public static String extractMessage(String text, Map<String, String> valueMap, Map<String, String> nameToDemoMap) {
        return replaceVariables(text, name -> {
            if (valueMap != null && valueMap.containsKey(name)) {
                return valueMap.get(name);
            }
            if (nameToDemoMap != null && nameToDemoMap.containsKey(name)) {
                return nameToDemoMap.get(name);
            }
            return "${" + name + "}";
        });
    }

    /**
     * The variables a template may use, by name, each with the sample value a preview shows.
     */
    public static Map<String, String> getNameToDemoMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put(ResManager.loadKDString("当前日期", "BankOfferHelper_0", "swc-hsas-business"),
                new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()));
        map.put(ResManager.loadKDString("总笔数", "BankOfferHelper_1", "swc-hsas-business"), "2");
        map.put(ResManager.loadKDString("总金额", "BankOfferHelper_2", "swc-hsas-business"), "12000.00");
        map.put(ResManager.loadKDString("批次号", "BankOfferHelper_3", "swc-hsas-business"), "0001");
        return map;
    }

    private static String replaceVariables(String text, Function<String, String> replacer) {
        if (text == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacer.apply(matcher.group(1))));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
