/*
 * Cuts the text of a payroll formula into its symbols (OriginalNode), keeping comments. The
 * language: keywords 如果 … 那么 … 否则如果 … 否则 … 结束如果, 结果 = …, 退出, 并且, 或者, 包含, 空值;
 * items written KIND[name] or KIND[name].[property] (KIND one of SL, BS, SD, SP, AC, FT, DM);
 * functions name(arguments); numbers, "text", #yyyy-MM-dd# dates; + - * / > < >= <= == != <> =;
 * // line and block comments. Keywords and items may touch the text around them.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.formula.vo.OriginalNode.NodeType;

public class FormulaSplitHelper {
    /** Keywords, longer ones first so that 否则如果 is not read as 否则. */
    public static final List<String> KEYWORDS = Arrays.asList("否则如果", "结束如果", "如果", "那么", "否则", "并且", "或者",
        "包含", "结果", "空值", "退出");
    public static final List<String> ITEM_TYPES = Arrays.asList("SL", "BS", "SD", "SP", "AC", "FT", "DM");
    private static final List<String> OPERATORS = Arrays.asList(">=", "<=", "==", "!=", "<>", ">", "<", "=", "+", "-",
        "*", "/");

    /** The symbols of the formula, comments included; an empty formula has none. */
    public List<OriginalNode> getOriginalNodesWithComment(String exp) {
        List<OriginalNode> nodes = new ArrayList<>();
        // A null formula is treated as empty and yields an empty list.
        String s = exp == null ? "" : exp;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i)) {
                // A line comment runs up to the newline but not through it. Trimming also drops a
                // trailing carriage return.
                int end = s.indexOf('\n', i);
                end = end < 0 ? s.length() : end;
                nodes.add(lineStart(new OriginalNode(NodeType.LINECOMMENT, s.substring(i, end).trim()), s, i));
                i = end;
            } else if (s.startsWith("/*", i)) {
                int end = closing(s, "*/", i + 2, "/*");
                nodes.add(lineStart(new OriginalNode(NodeType.BLOCKCOMMENT, s.substring(i, end + 2)), s, i));
                i = end + 2;
            } else if (c == '"') {
                // Strings have no escapes: the next double quote always closes the string, and a
                // missing one raises an error naming the quote.
                int end = closing(s, "\"", i + 1, "\"");
                nodes.add(new OriginalNode(NodeType.STRING, s.substring(i, end + 1)));
                i = end + 1;
            } else if (c == '#') {
                int end = closing(s, "#", i + 1, "#");
                nodes.add(new OriginalNode(NodeType.DATE, s.substring(i, end + 1)));
                i = end + 1;
            } else if (Character.isDigit(c)) {
                int end = i;
                // Digits and dots are read greedily, so 1.2.3 becomes one NUMBER. A leading minus
                // is read separately as an operator.
                while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.')) {
                    end++;
                }
                nodes.add(new OriginalNode(NodeType.NUMBER, s.substring(i, end)));
                i = end;
            } else if (c == '(' || c == '（') {
                nodes.add(new OriginalNode(NodeType.LPAREN, "("));
                i++;
            } else if (c == ')' || c == '）') {
                nodes.add(new OriginalNode(NodeType.RPAREN, ")"));
                i++;
            } else if (c == ',' || c == '，') {
                nodes.add(new OriginalNode(NodeType.COMMA, ","));
                i++;
            } else if (itemAt(s, i)) {
                i = readItem(s, i, nodes);
            } else if (keywordAt(s, i) != null) {
                String word = keywordAt(s, i);
                nodes.add(new OriginalNode(NodeType.KEYWORD, word));
                i += word.length();
            } else if (operatorAt(s, i) != null) {
                String op = operatorAt(s, i);
                nodes.add(new OriginalNode(NodeType.OPERATOR, op));
                i += op.length();
            } else if (isWordChar(c)) {
                int end = i;
                // The word stops where a keyword or item begins. For 工资如果 it yields the word 工资
                // and then the keyword 如果. The first character is never rechecked, since keywordAt
                // and itemAt were already false there.
                while (end < s.length() && isWordChar(s.charAt(end)) && (end == i || (keywordAt(s, end) == null && !itemAt(s, end)))) {
                    end++;
                }
                int next = end;
                while (next < s.length() && Character.isWhitespace(s.charAt(next))) {
                    next++;
                }
                // Spaces may sit between the name and its bracket: SUM ( is still a FUNCTION. A
                // name with no bracket after it is an IDENT.
                boolean call = next < s.length() && (s.charAt(next) == '(' || s.charAt(next) == '（');
                nodes.add(new OriginalNode(call ? NodeType.FUNCTION : NodeType.IDENT, s.substring(i, end)));
                i = end;
            } else {
                throw new KDBizException(ResManager.loadKDString("公式中有无法识别的字符“{0}”。", "FormulaSplitHelper_0",
                    "swc-hsas-business", String.valueOf(c)));
            }
        }
        return nodes;
    }

    private static OriginalNode lineStart(OriginalNode node, String s, int i) {
        int j = i - 1;
        // Only spaces and tabs may lie between the previous newline and the comment for it to
        // count as starting its line; the start of the text counts too.
        while (j >= 0 && s.charAt(j) != '\n' && Character.isWhitespace(s.charAt(j))) {
            j--;
        }
        node.setLineStart(j < 0 || s.charAt(j) == '\n');
        return node;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static boolean itemAt(String s, int i) {
        // A kind needs [ right after it and no letter or digit right before it, unless a keyword
        // ends there. So 那么SL[a] is an item and ASL[a] is not. The test i + 2 < length keeps
        // charAt in range.
        return i + 2 < s.length() && s.charAt(i + 2) == '[' && ITEM_TYPES.contains(s.substring(i, i + 2))
            && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)) || keywordEndsAt(s, i));
    }

    private static boolean keywordEndsAt(String s, int i) {
        // The extra i >= k.length() rules out the clamped start: at i = 1, 如果 is never taken as
        // ending there, even if the text starts with it.
        return KEYWORDS.stream().anyMatch(k -> s.startsWith(k, Math.max(0, i - k.length())) && i >= k.length());
    }

    private static String keywordAt(String s, int i) {
        for (String k : KEYWORDS) {
            if (s.startsWith(k, i)) {
                return k;
            }
        }
        return null;
    }

    private static String operatorAt(String s, int i) {
        for (String op : OPERATORS) {
            // Two-character operators come first in the list, so >= is one symbol and not >
            // followed by =.
            if (s.startsWith(op, i)) {
                return op;
            }
        }
        return null;
    }

    /** Reads KIND[name] and an optional .[property]. */
    private static int readItem(String s, int i, List<OriginalNode> nodes) {
        // For SL[a].[b] the node text is the whole SL[a].[b], with kind SL, name a and property b.
        // Names and properties are trimmed, and they run to the first ].
        String type = s.substring(i, i + 2);
        int end = closing(s, "]", i + 3, type + "[");
        String name = s.substring(i + 3, end).trim();
        String prop = null;
        int next = end + 1;
        // The property must follow immediately as .[ with no space; otherwise the item ends at its
        // ].
        if (s.startsWith(".[", next)) {
            int propEnd = closing(s, "]", next + 2, ".[");
            prop = s.substring(next + 2, propEnd).trim();
            next = propEnd + 1;
        }
        nodes.add(OriginalNode.item(s.substring(i, next), type, name, prop));
        return next;
    }

    /** The index of the closing text, or an error naming the opening that is never closed. */
    private static int closing(String s, String close, int from, String open) {
        // The search starts at from, so the opening text itself is never taken as its own close.
        int end = s.indexOf(close, from);
        if (end < 0) {
            throw new KDBizException(ResManager.loadKDString("公式中的“{0}”没有结束。", "FormulaSplitHelper_1",
                "swc-hsas-business", open));
        }
        return end;
    }
}
