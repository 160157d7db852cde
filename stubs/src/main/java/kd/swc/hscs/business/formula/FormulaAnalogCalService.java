// Stand-in for the calculation application's (hscs) formula trial run service, IHSCSService. The
// calculation engine is not here; this runs the executable expression of a formula (hsas_formula
// executeexp, as the formula's parse writes it) on the values a page sends, and fetches a
// person's item values from the store (hscs_itemvalue: calperson, uniquecode, value). Answers are
// maps of success, message and data, as the service gives them.
package kd.swc.hscs.business.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class FormulaAnalogCalService {
    private final List<String> tokens;
    private final Map<String, Object> values;
    private int pos;
    private Object result;
    private boolean exited;

    private FormulaAnalogCalService(String code, Map<String, Object> values) {
        this.tokens = tokenize(code == null ? "" : code);
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public static Object invoke(String method, Object[] args) {
        if ("fetchItemData".equals(method)) {
            return fetchItemData((Long) args[1]);
        }
        if ("analogCal".equals(method)) {
            return analogCal((Map<String, Object>) args[0]);
        }
        throw new UnsupportedOperationException("IHSCSService." + method);
    }

    private static Map<String, Object> answer(boolean success, String message, Map<String, Object> data) {
        Map<String, Object> answer = new HashMap<>(4);
        answer.put("success", success);
        answer.put("message", message);
        answer.put("data", data);
        return answer;
    }

    /** The fetched values of the person's items, by unique code. */
    private static Map<String, Object> fetchItemData(Long calPersonId) {
        if (Store.find("hsas_calperson", calPersonId) == null) {
            return answer(false, "核算名单不存在。", null);
        }
        Map<String, Object> data = new HashMap<>(16);
        for (DynamicObject row : Store.rows("hscs_itemvalue")) {
            if (row.getLong("calperson.id") == calPersonId) {
                data.put(row.getString("uniquecode"), row.get("value"));
            }
        }
        return answer(true, "", data);
    }

    /** Runs the formula on the request's values; the result is keyed by the formula's result code. */
    private static Map<String, Object> analogCal(Map<String, Object> request) {
        DynamicObject formula = Store.find("hsas_formula", request.get("formulaId"));
        if (formula == null) {
            return answer(false, "计算公式不存在。", null);
        }
        String resultCode = formula.getDynamicObject("salaryitem") != null ? formula.getString("salaryitem.uniquecode")
            : String.valueOf(formula.getLong("boid") != 0L ? formula.getLong("boid") : formula.getLong("id"));
        FormulaAnalogCalService run = new FormulaAnalogCalService(formula.getString("executeexp"), request);
        try {
            run.block(true);
        } catch (IllegalStateException e) {
            return answer(false, e.getMessage(), null);
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put(resultCode, run.result);
        return answer(true, "", data);
    }

    private static List<String> tokenize(String code) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < code.length()) {
            char c = code.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int end = i + 1;
            if (c == '"' || c == '#' || c == '{') {
                end = code.indexOf(c == '{' ? '}' : c, i + 1) + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                while (end < code.length() && (Character.isLetterOrDigit(code.charAt(end)) || code.charAt(end) == '_'
                    || code.charAt(end) == '.')) {
                    end++;
                }
            } else if ("<>=!".indexOf(c) >= 0 && end < code.length() && code.charAt(end) == '=') {
                end++;
            }
            out.add(code.substring(i, end));
            i = end;
        }
        return out;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        return tokens.get(pos++);
    }

    /** Statements up to the end of a branch; run only when the branch is taken. */
    private void block(boolean run) {
        while (pos < tokens.size() && !"elseif".equals(peek()) && !"else".equals(peek()) && !"endif".equals(peek())) {
            statement(run && !exited);
        }
    }

    private void statement(boolean run) {
        String word = next();
        if ("if".equals(word)) {
            boolean done = truth(expr(run));
            next();
            block(run && done);
            while ("elseif".equals(peek())) {
                next();
                boolean c = truth(expr(run && !done));
                next();
                block(run && !done && c);
                done |= c;
            }
            if ("else".equals(peek())) {
                next();
                block(run && !done);
            }
            next();
        } else if ("result".equals(word)) {
            next();
            Object v = expr(run);
            if (run) {
                result = v;
            }
        } else if ("exit".equals(word) && run) {
            exited = true;
        }
    }

    private Object expr(boolean run) {
        Object left = and(run);
        while ("or".equals(peek())) {
            next();
            Object right = and(run);
            left = run && (truth(left) || truth(right));
        }
        return left;
    }

    private Object and(boolean run) {
        Object left = compare(run);
        while ("and".equals(peek())) {
            next();
            Object right = compare(run);
            left = run && truth(left) && truth(right);
        }
        return left;
    }

    private Object compare(boolean run) {
        Object left = sum(run);
        String op = peek();
        if (!op.matches(">|<|>=|<=|==|!=|like")) {
            return left;
        }
        next();
        Object right = sum(run);
        if (!run) {
            return false;
        }
        if ("like".equals(op)) {
            return left != null && right != null && left.toString().contains(right.toString());
        }
        if ("==".equals(op) || "!=".equals(op)) {
            boolean eq = left == null || right == null ? left == right : compareTo(left, right) == 0;
            return "==".equals(op) == eq;
        }
        int c = compareTo(left, right);
        return ">".equals(op) ? c > 0 : "<".equals(op) ? c < 0 : ">=".equals(op) ? c >= 0 : c <= 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareTo(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private Object sum(boolean run) {
        Object left = product(run);
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = next();
            Object right = product(run);
            left = !run ? null : "+".equals(op) && !(left instanceof BigDecimal) ? String.valueOf(left) + right
                : "+".equals(op) ? number(left).add(number(right)) : number(left).subtract(number(right));
        }
        return left;
    }

    private Object product(boolean run) {
        Object left = unary(run);
        while ("*".equals(peek()) || "/".equals(peek())) {
            String op = next();
            Object right = unary(run);
            if (run && "/".equals(op) && number(right).signum() == 0) {
                throw new IllegalStateException("除数为零。");
            }
            left = !run ? null : "*".equals(op) ? number(left).multiply(number(right))
                : number(left).divide(number(right), 18, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return left;
    }

    private Object unary(boolean run) {
        if ("-".equals(peek())) {
            next();
            Object v = unary(run);
            return run ? number(v).negate() : null;
        }
        String t = next();
        if ("(".equals(t)) {
            Object v = expr(run);
            next();
            return v;
        }
        if ("null".equals(t)) {
            return null;
        }
        if (t.startsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        if (t.startsWith("#")) {
            return Store.date(t.substring(1, t.length() - 1));
        }
        if (t.startsWith("{")) {
            String code = t.substring(1, t.length() - 1);
            if (run && !values.containsKey(code)) {
                throw new IllegalStateException("项目" + code + "没有值。");
            }
            Object v = values.get(code);
            return v instanceof Number ? new BigDecimal(v.toString()) : v;
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        return call(t, run);
    }

    private Object call(String function, boolean run) {
        next();
        List<Object> args = new ArrayList<>();
        while (!")".equals(peek())) {
            args.add(expr(run));
            if (",".equals(peek())) {
                next();
            }
        }
        next();
        if (!run) {
            return null;
        }
        switch (function.toUpperCase()) {
            case "MAX":
                return args.stream().map(FormulaAnalogCalService::number).reduce(BigDecimal::max).orElse(null);
            case "MIN":
                return args.stream().map(FormulaAnalogCalService::number).reduce(BigDecimal::min).orElse(null);
            case "ABS":
                return number(args.get(0)).abs();
            case "ROUND":
                return number(args.get(0)).setScale(number(args.get(1)).intValue(), RoundingMode.HALF_UP);
            default:
                throw new IllegalStateException("函数" + function + "不能模拟计算。");
        }
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v == null) {
            throw new IllegalStateException("空值不能参与计算。");
        }
        if (v instanceof Date) {
            throw new IllegalStateException("日期不能参与计算。");
        }
        try {
            return new BigDecimal(v.toString());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("“" + v + "”不是数值。");
        }
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }
}
