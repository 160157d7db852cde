/*
 * One symbol of a payroll formula as the user wrote it: a keyword, an item reference such as
 * SL[基本工资] or BS[加班].[时长], a function name, a literal, an operator, a bracket, a comma or
 * a comment. FormulaSplitHelper cuts a formula into these nodes; the format helper and the parse
 * service read them.
 */
package kd.swc.hsas.common.formula.vo;

import java.io.Serializable;

public class OriginalNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The kinds of symbols. IDENT is a bare word that is neither a keyword nor a function. */
    public enum NodeType {
        KEYWORD, ITEM, FUNCTION, IDENT, NUMBER, STRING, DATE, OPERATOR, LPAREN, RPAREN, COMMA, LINECOMMENT, BLOCKCOMMENT
    }

    private final NodeType type;
    private final String text;
    /** For an item: its kind (SL, BS, SD, SP, AC, FT, DM), the name in the first brackets and, if any, in the second. */
    private String itemType;
    private String itemName;
    private String propName;
    /** Whether the symbol begins its line in the text (comments keep their own lines). */
    private boolean lineStart;

    public OriginalNode(NodeType type, String text) {
        this.type = type;
        this.text = text;
    }

    public static OriginalNode item(String text, String itemType, String itemName, String propName) {
        OriginalNode node = new OriginalNode(NodeType.ITEM, text);
        node.itemType = itemType;
        node.itemName = itemName;
        node.propName = propName;
        return node;
    }

    public NodeType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getItemType() {
        return itemType;
    }

    public String getItemName() {
        return itemName;
    }

    public String getPropName() {
        return propName;
    }

    public boolean isComment() {
        return type == NodeType.LINECOMMENT || type == NodeType.BLOCKCOMMENT;
    }

    public boolean isKeyword(String word) {
        return type == NodeType.KEYWORD && text.equals(word);
    }

    @Override
    public String toString() {
        return text;
    }

    public boolean isLineStart() {
        return lineStart;
    }

    public void setLineStart(boolean lineStart) {
        this.lineStart = lineStart;
    }
}
