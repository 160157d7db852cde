// Stand-in for the platform's query filter: property, operator and value, with and/or nests that
// are evaluated left to right against store rows. Dotted properties walk through references;
// a path through an entry matches when any entry row matches.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * The isValueProperty flag is ignored in this stub, so a value that names another property is
     * compared as a plain value; the platform's QFilter with the flag set compares against that
     * property's value in the same row instead.
     */
    public QFilter(String property, String cp, Object value, boolean isValueProperty) {
        this(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildNests) {
        return new ArrayList<>(nests);
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    /** One and/or step of a filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** Host evaluation of this filter, with its nests, against one row. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (QFilterNest n : nests) {
            boolean next = n.getFilter().test(row);
            result = "and".equals(n.getOp()) ? result && next : result || next;
        }
        return result;
    }

    /** Host evaluation of several filters joined by and; null entries are skipped. */
    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if (masked || property == null || property.isEmpty()) {
            return true;
        }
        if (property.matches("-?\\d+")) {
            return compareOne(new BigDecimal(property));
        }
        for (Object v : values(row, property)) {
            if (compareOne(v)) {
                return true;
            }
        }
        return false;
    }

    /** All values a path reaches: more than one when it crosses an entry. */
    public static List<Object> values(Object start, String path) {
        List<Object> out = new ArrayList<>();
        collect(start, path, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) current) {
                collect(r, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add("id".equals(path) ? current : null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.getDynamicObjectType().getProperty(path) != null || obj.hostValues().containsKey(path)) {
            Object v = obj.get(path);
            if (v instanceof DynamicObjectCollection) {
                out.addAll((DynamicObjectCollection) v);
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(obj.get(path));
            return;
        }
        Object head = obj.get(path.substring(0, dot));
        if (head == null) {
            out.add(null);
            return;
        }
        collect(head, path.substring(dot + 1), out);
    }

    private boolean compareOne(Object actual) {
        actual = plain(actual);
        switch (cp) {
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "ftlike":
                return actual != null && String.valueOf(actual).contains(String.valueOf(value));
            default:
                throw new IllegalArgumentException("operator not supported by the host: " + cp);
        }
    }

    private boolean inValues(Object actual) {
        for (Object v : asList(value)) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<Object>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0);
    }

    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value instanceof Collection || value instanceof Object[] ? asList(value) : value);
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    public boolean isMasked() {
        return masked;
    }

    /** The filter as text that travels in a page cache. */
    public String toSerializedString() {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(this);
    }
    /** A filter written as text, "property operator value" ("1 != 1", "status = 'C'"); a ? takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        if (nestAt(expression, 0) >= 0) {
            return ofNested(expression.trim());
        }
        String[] parts = expression.trim().split("\\s+", 3);
        String text = parts[2].trim();
        Object value;
        if ("?".equals(text)) {
            value = params[0];
        } else if (text.startsWith("'") && text.endsWith("'")) {
            value = text.substring(1, text.length() - 1);
        } else if (text.matches("-?\\d+")) {
            value = Long.valueOf(text);
        } else {
            value = text;
        }
        return new QFilter(parts[0], parts[1], value);
    }

    private boolean masked;

    /** Renames this node's property; its operator, value and nests stay. */
    public void __setProperty(String property) {
        this.property = property;
    }

    /** Makes this node's own condition always true; its nests still apply. */
    public void maskCurrent() {
        this.masked = true;
    }

    public void clearNests() {
        nests.clear();
    }

    public void addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(op, filter));
    }

    /** Where the next " and (" or " or (" outside brackets starts at or after from, or -1. */
    private static int nestAt(String text, int from) {
        int depth = 0;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && (text.startsWith(" and (", i) || text.startsWith(" or (", i))) {
                return i;
            }
        }
        return -1;
    }

    /** A filter read back from its text with its nests, as toString writes them. */
    private static QFilter ofNested(String text) {
        int at = nestAt(text, 0);
        QFilter filter = of(text.substring(0, at));
        while (at >= 0) {
            String op = text.startsWith(" and (", at) ? "and" : "or";
            int open = text.indexOf('(', at);
            int depth = 0;
            int close = open;
            for (int i = open; i < text.length(); i++) {
                depth += text.charAt(i) == '(' ? 1 : text.charAt(i) == ')' ? -1 : 0;
                if (depth == 0) {
                    close = i;
                    break;
                }
            }
            QFilter nest = of(text.substring(open + 1, close));
            filter = "and".equals(op) ? filter.and(nest) : filter.or(nest);
            at = nestAt(text, close + 1);
        }
        return filter;
    }

    /** A filter written as "property operator value", such as "1 = 2"; a numeric value is taken as a number. */
    public static QFilter of(String expression) {
        if (nestAt(expression, 0) >= 0) {
            return ofNested(expression.trim());
        }
        String[] parts = expression.trim().split("\\s+", 3);
        Object value = parts[2].matches("-?\\d+") ? (Object) Long.valueOf(parts[2]) : parts[2].replace("'", "");
        return new QFilter(parts[0], parts[1], value);
    }

    /** Replaces the value this filter compares with. */
    public void __setValue(Object value) {
        this.value = value;
    }
}
