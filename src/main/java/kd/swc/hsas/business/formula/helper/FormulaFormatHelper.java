/*
 * Lays a payroll formula out in its standard form: one statement a line, the branches of
 * 如果 … 结束如果 indented four spaces a level, symbols one space apart (none inside brackets,
 * before commas or between a function and its bracket), line comments ending their line.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.formula.vo.OriginalNode.NodeType;

public final class FormulaFormatHelper {
    private static final String INDENT = "    ";

    private FormulaFormatHelper() {
    }

    public static String formatFormula(List<OriginalNode> nodes) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int level = 0;
        int lineLevel = 0;
        OriginalNode prev = null;
        for (OriginalNode node : nodes) {
            // Branch keywords lower the level before they are placed, so 否则如果, 否则 and 结束如果 line up
            // with their 如果 rather than with the statements they close.
            boolean branch = node.isKeyword("否则如果") || node.isKeyword("否则") || node.isKeyword("结束如果");
            boolean starts = branch || node.isKeyword("如果") || node.isKeyword("结果") || node.isKeyword("退出")
                || (node.isComment() && node.isLineStart());
            // Resetting prev means the first symbol of the new line gets no leading space, because
            // spaced returns false for a null prev.
            if (starts && line.length() > 0) {
                lines.add(indent(lineLevel) + line);
                line.setLength(0);
                prev = null;
            }
            if (branch) {
                // Math.max keeps a 结束如果 or 否则 that has no matching 如果 from driving the level below
                // zero.
                level = Math.max(0, level - 1);
            }
            if (line.length() == 0) {
                // The indent is fixed when a line gets its first symbol, so a 那么 that raises the
                // level later on the same line does not move that line.
                lineLevel = level;
            } else if (spaced(prev, node)) {
                line.append(' ');
            }
            line.append(node.getText());
            prev = node;
            // Only line comments end a line; a block comment stays inline. Tracing 如果 a > 1 那么 结果
            // = 1 否则 结果 = 0 结束如果 gives 如果 a > 1 那么, then 结果 = 1 indented one level, then 否则 at
            // level 0, then 结果 = 0 indented, then 结束如果 at level 0.
            boolean ends = node.isKeyword("那么") || node.isKeyword("否则") || node.isKeyword("结束如果")
                || node.isKeyword("退出") || node.getType() == NodeType.LINECOMMENT;
            if (node.isKeyword("那么") || node.isKeyword("否则")) {
                level++;
            }
            if (ends) {
                lines.add(indent(lineLevel) + line);
                line.setLength(0);
                prev = null;
            }
        }
        // Symbols after the last ending keyword, such as a trailing 结果 statement, are still
        // emitted at the level where their line began.
        if (line.length() > 0) {
            lines.add(indent(lineLevel) + line);
        }
        // The lines are joined with no trailing newline, so an empty node list gives an empty
        // string.
        return String.join("\n", lines);
    }

    private static boolean spaced(OriginalNode prev, OriginalNode node) {
        if (prev == null) {
            return false;
        }
        // For SUM ( a , b ) this gives SUM(a, b): there is no space after the function or the
        // opening bracket, and none before the comma or the closing bracket.
        return prev.getType() != NodeType.LPAREN && prev.getType() != NodeType.FUNCTION
            && node.getType() != NodeType.RPAREN && node.getType() != NodeType.COMMA;
    }

    /**
     * Each level adds four spaces, so level 2 gives eight spaces.
     */
    private static String indent(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append(INDENT);
        }
        return sb.toString();
    }
}
