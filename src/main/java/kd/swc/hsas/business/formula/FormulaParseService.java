/*
 * Parses a payroll formula (the originalexp of an hsas_formula row) against the items and
 * functions the formula may use (the data map of FormulaDataServiceHelper: category to item name
 * to attributes). Every item and function must exist there and the statements must follow the
 * formula language (see FormulaSplitHelper); otherwise a business exception names what is wrong.
 * The result gives the formula as written, the same text by unique codes, the expression the
 * calculation service runs, and the unique codes it depends on.
 *
 * Statements: 如果 cond 那么 … [否则如果 cond 那么 …] [否则 …] 结束如果 | 结果 = expr | 退出.
 * Expressions: 或者 over 并且 over comparisons (> < >= <= == != <> 包含) over + - over * / over
 * unary minus over literals, items, function calls and brackets.
 */
package kd.swc.hsas.business.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.helper.FormulaFormatHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.formula.vo.OriginalNode.NodeType;

/**
 * Parsing keeps its place in instance fields (code, pos, exec, texts) that parseFormula resets on
 * each call, so one instance parses one formula at a time.
 */
public class FormulaParseService {
    private static final String MODULE = "swc-hsas-business";
    /** Keyword to the word of the executable expression. */
    private static final Map<String, String> EXEC_WORDS = new HashMap<>(16);
    /** Item kind to the data map categories that hold its items. */
    private static final Map<String, List<String>> CATEGORIES = new HashMap<>(8);

    static {
        // Each pair maps a formula keyword to the word written into the executable expression.
        // resolve looks up every KEYWORD node here.
        String[][] words = {{"如果", "if"}, {"那么", "then"}, {"否则如果", "elseif"}, {"否则", "else"}, {"结束如果", "endif"},
            {"并且", "and"}, {"或者", "or"}, {"包含", "like"}, {"结果", "result"}, {"空值", "null"}, {"退出", "exit"}};
        for (String[] w : words) {
            EXEC_WORDS.put(w[0], w[1]);
        }
        // find searches the listed categories in order and returns the first match, so a BS item
        // is looked for in bsitemkey before bsattitemkey.
        CATEGORIES.put("SL", Arrays.asList("salaryitemkey"));
        CATEGORIES.put("BS", Arrays.asList("bsitemkey", "bsattitemkey"));
        CATEGORIES.put("SD", Arrays.asList("sditemkey"));
        CATEGORIES.put("SP", Arrays.asList("spitemkey"));
        CATEGORIES.put("AC", Arrays.asList("ackey"));
        CATEGORIES.put("FT", Arrays.asList("ftitemkey"));
        CATEGORIES.put("DM", Arrays.asList("dmkey"));
    }

    /**
     * code holds every non-comment node in order, and pos indexes into it during the syntax check.
     * exec collects the executable text of each node as the grammar consumes it.
     */
    private List<OriginalNode> code;
    private int pos;
    private List<String> exec;

    /**
     * All nodes are resolved before the syntax check, because resolve fills code and the
     * executable texts that program then walks. For example, 结果 = SL[X] * 2 with X's unique code
     * U1 gives the executable expression "result = {U1} * 2".
     */
    public FormulaInfo parseFormula(DynamicObject formulaObj, Map<String, Map<String, Map<String, Object>>> dataMap) {
        String exp = formulaObj.getString("originalexp");
        if (exp == null || exp.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请维护“公式配置”。", "FormulaParseService_0", MODULE));
        }
        // A null data map is treated as empty, so any item or function in the formula then fails
        // as unknown.
        Map<String, Map<String, Map<String, Object>>> data = dataMap == null ? new HashMap<>(0) : dataMap;
        List<OriginalNode> nodes = new FormulaSplitHelper().getOriginalNodesWithComment(exp);
        FormulaInfo info = new FormulaInfo();
        List<OriginalNode> coded = new ArrayList<>(nodes.size());
        code = new ArrayList<>(nodes.size());
        // execTexts runs parallel to code: entry i of each list belongs to the same node.
        List<String> execTexts = new ArrayList<>(nodes.size());
        for (OriginalNode node : nodes) {
            coded.add(resolve(node, data, info, execTexts));
        }
        // exec is filled only by take during program. program either consumes every node or
        // throws, so the joined text covers the whole formula.
        exec = new ArrayList<>();
        pos = 0;
        program(execTexts);
        // The original code is formatted from the split nodes, comments included. The unique-key
        // code is formatted from the resolved nodes.
        info.setOriginalCode(FormulaFormatHelper.formatFormula(nodes));
        info.setUniqueKeyCode(FormulaFormatHelper.formatFormula(coded));
        info.setExecuteCode(String.join(" ", exec));
        return info;
    }

    /** The node by unique codes; code symbols are kept for the syntax check with their executable text. */
    private OriginalNode resolve(OriginalNode node, Map<String, Map<String, Map<String, Object>>> data, FormulaInfo info,
        List<String> execTexts) {
        // Comments are returned unchanged and never enter code, so the syntax check and the
        // executable expression ignore them.
        if (node.isComment()) {
            return node;
        }
        OriginalNode coded = node;
        String execText = node.getText();
        switch (node.getType()) {
            case ITEM:
                Map<String, Object> item = find(data, CATEGORIES.get(node.getItemType()), node.getItemName());
                if (item == null) {
                    throw error("FormulaParseService_1", "项目“{0}”不存在或不可用。", node.getText());
                }
                String itemCode = String.valueOf(item.get("uniquecode"));
                String propCode = null;
                if (node.getPropName() != null) {
                    Map<String, Object> prop = findProp(item, node.getPropName());
                    if (prop == null) {
                        throw error("FormulaParseService_2", "项目属性“{0}”不存在。", node.getText());
                    }
                    propCode = String.valueOf(prop.get("uniquecode"));
                }
                addCodes(info, node.getItemType(), itemCode, propCode);
                // For example, item type SD with item code A1 and property code P2 gives the coded
                // text SD[A1].[P2] and the executable text {A1_@_P2}.
                String text = node.getItemType() + "[" + itemCode + "]" + (propCode == null ? "" : ".[" + propCode + "]");
                coded = OriginalNode.item(text, node.getItemType(), itemCode, propCode);
                execText = "{" + itemCode + (propCode == null ? "" : "_@_" + propCode) + "}";
                break;
            case FUNCTION:
                Map<String, Object> func = find(data, Arrays.asList("funckey"), node.getText());
                if (func == null) {
                    throw error("FormulaParseService_3", "函数“{0}”不存在。", node.getText());
                }
                // A function is written by its unique code in the coded text but by its number in
                // the executable expression.
                info.getFcUniqueCodeSet().add(String.valueOf(func.get("uniquecode")));
                coded = new OriginalNode(NodeType.FUNCTION, String.valueOf(func.get("uniquecode")));
                execText = String.valueOf(func.get("number"));
                break;
            // IDENT nodes are words the split could not classify, so they are always rejected.
            case IDENT:
                throw error("FormulaParseService_4", "无法识别“{0}”。", node.getText());
            case KEYWORD:
                execText = EXEC_WORDS.get(node.getText());
                break;
            case NUMBER:
                // The text is only checked to parse as a BigDecimal. Its executable text stays as
                // written.
                try {
                    new BigDecimal(node.getText());
                } catch (NumberFormatException e) {
                    throw error("FormulaParseService_5", "数字“{0}”不正确。", node.getText());
                }
                break;
            case OPERATOR:
                // <> becomes != so the executable expression has a single spelling of not-equal.
                execText = "<>".equals(node.getText()) ? "!=" : node.getText();
                break;
            default:
                break;
        }
        // The original node, not the coded one, is kept for the syntax check, which tests keywords
        // and texts as written.
        code.add(node);
        execTexts.add(execText);
        return coded;
    }

    private static Map<String, Object> find(Map<String, Map<String, Map<String, Object>>> data, List<String> categories,
        String name) {
        for (String category : categories) {
            Map<String, Map<String, Object>> items = data.get(category);
            if (items != null && items.get(name) != null) {
                return items.get(name);
            }
        }
        return null;
    }

    /** A property of a business or standard item, or a result of a data grade, by name. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> findProp(Map<String, Object> item, String name) {
        List<Map<String, Object>> props = (List<Map<String, Object>>) item.get("props");
        if (props != null) {
            for (Map<String, Object> prop : props) {
                if (name.equals(prop.get("name"))) {
                    return prop;
                }
            }
        }
        return null;
    }

    /**
     * Records the codes the formula depends on, by item kind. A standard-item property is stored
     * as item and property joined by _@_, while a business-item property is stored alone. Every
     * kind not listed, DM included, goes into the data grade set.
     */
    private static void addCodes(FormulaInfo info, String type, String itemCode, String propCode) {
        switch (type) {
            case "SL":
                info.getSlUniqueCodeSet().add(itemCode);
                break;
            case "BS":
                info.getBsUniqueCodeSet().add(itemCode);
                if (propCode != null) {
                    info.getBspUniqueCodeSet().add(propCode);
                }
                break;
            case "SD":
                info.getSdUniqueCodeSet().add(itemCode);
                if (propCode != null) {
                    info.getSdpUniqueCodeSet().add(itemCode + "_@_" + propCode);
                }
                break;
            case "SP":
                info.getSpUniqueCodeSet().add(itemCode);
                break;
            case "AC":
                info.getAcUniqueCodeSet().add(itemCode);
                break;
            case "FT":
                info.getFtUniqueCodeSet().add(itemCode);
                break;
            default:
                info.getDmUniqueCodeSet().add(itemCode);
                break;
        }
    }

    private List<String> texts;

    /**
     * Consumes statements until every node is taken. A formula in which no statement or branch
     * assigns 结果 is rejected; for example, 退出 alone gives FormulaParseService_6.
     */
    private void program(List<String> execTexts) {
        texts = execTexts;
        boolean hasResult = false;
        while (pos < code.size()) {
            // |= always evaluates statement(). With ||, once hasResult became true statement would
            // stop running, pos would never advance and the loop would not end.
            hasResult |= statement();
        }
        if (!hasResult) {
            throw error("FormulaParseService_6", "公式中没有“{0}”赋值。", "结果");
        }
    }

    /** One statement; true when it (or a branch of it) gives the result. */
    private boolean statement() {
        // An if statement counts as giving the result when any branch does, even without 否则. For
        // example, 如果 c 那么 结果 = 1 结束如果 passes the result check.
        OriginalNode node = code.get(pos);
        if (node.isKeyword("如果")) {
            take();
            expression();
            expect("那么");
            boolean result = block();
            while (at("否则如果")) {
                take();
                expression();
                expect("那么");
                result |= block();
            }
            if (at("否则")) {
                take();
                result |= block();
            }
            expect("结束如果");
            return result;
        }
        if (node.isKeyword("结果")) {
            take();
            // The = is matched by text alone, whatever the node's type.
            if (pos >= code.size() || !"=".equals(code.get(pos).getText())) {
                throw error("FormulaParseService_7", "“{0}”后缺少“=”。", "结果");
            }
            take();
            expression();
            return true;
        }
        if (node.isKeyword("退出")) {
            take();
            return false;
        }
        throw error("FormulaParseService_8", "“{0}”不能作为语句的开始。", node.getText());
    }

    /**
     * A block ends at 否则如果, 否则, 结束如果 or the end of the nodes. If the nodes run out, the caller's
     * expect then reports the missing keyword.
     */
    private boolean block() {
        boolean result = false;
        while (pos < code.size() && !at("否则如果") && !at("否则") && !at("结束如果")) {
            result |= statement();
        }
        return result;
    }

    private void expression() {
        binary(0);
    }

    /**
     * Levels run from loosest to tightest binding, and binary(level) reads its operands at level +
     * 1. For example, in a + b * c, level 3 reads a, sees +, then level 4 reads b * c as one
     * operand.
     */
    private static final List<List<String>> LEVELS = Arrays.asList(Arrays.asList("或者"), Arrays.asList("并且"),
        Arrays.asList(">", "<", ">=", "<=", "==", "!=", "<>", "包含"), Arrays.asList("+", "-"), Arrays.asList("*", "/"));

    private void binary(int level) {
        if (level == LEVELS.size()) {
            unary();
            return;
        }
        binary(level + 1);
        // A STRING node whose text equals an operator is an operand, not an operator.
        while (pos < code.size() && LEVELS.get(level).contains(code.get(pos).getText())
            && code.get(pos).getType() != NodeType.STRING) {
            take();
            binary(level + 1);
        }
    }

    /**
     * Minus signs may repeat, as in - - x, and each one is consumed before the operand.
     */
    private void unary() {
        if (pos < code.size() && "-".equals(code.get(pos).getText())) {
            take();
            unary();
            return;
        }
        // code is never empty here, because program only parses while nodes remain, so the last
        // node can name where the formula stops.
        if (pos >= code.size()) {
            throw error("FormulaParseService_9", "公式在“{0}”之后不完整。", code.get(code.size() - 1).getText());
        }
        OriginalNode node = code.get(pos);
        switch (node.getType()) {
            case NUMBER:
            case STRING:
            case DATE:
            case ITEM:
                take();
                return;
            case LPAREN:
                take();
                expression();
                expectType(NodeType.RPAREN, ")");
                return;
            case FUNCTION:
                take();
                expectType(NodeType.LPAREN, "(");
                // An immediate ) is a call with no arguments. Otherwise arguments are expressions
                // separated by commas.
                if (pos < code.size() && code.get(pos).getType() != NodeType.RPAREN) {
                    expression();
                    while (pos < code.size() && code.get(pos).getType() == NodeType.COMMA) {
                        take();
                        expression();
                    }
                }
                expectType(NodeType.RPAREN, ")");
                return;
            default:
                // 空值 is a keyword node, so it is matched by text in the default branch rather than
                // by type.
                if (node.isKeyword("空值")) {
                    take();
                    return;
                }
                throw error("FormulaParseService_10", "“{0}”附近缺少数值或项目。", node.getText());
        }
    }

    private boolean at(String keyword) {
        return pos < code.size() && code.get(pos).isKeyword(keyword);
    }

    /**
     * Every consumed node appends its executable text, so exec follows the order of the grammar
     * walk, which is the node order.
     */
    private void take() {
        exec.add(texts.get(pos));
        pos++;
    }

    private void expect(String keyword) {
        if (!at(keyword)) {
            throw missing(keyword);
        }
        take();
    }

    private void expectType(NodeType type, String text) {
        if (pos >= code.size() || code.get(pos).getType() != type) {
            throw missing(text);
        }
        take();
    }

    private KDBizException missing(String text) {
        // Past the last node, the error names the last node as the place.
        String near = pos < code.size() ? code.get(pos).getText() : code.get(code.size() - 1).getText();
        return new KDBizException(ResManager.loadKDString("公式语法错误：“{0}”附近缺少“{1}”。", "FormulaParseService_11", MODULE,
            near, text));
    }

    private static KDBizException error(String id, String text, String arg) {
        return new KDBizException(ResManager.loadKDString(text, id, MODULE, arg));
    }
}
