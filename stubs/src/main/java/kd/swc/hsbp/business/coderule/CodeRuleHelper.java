// Stand-in for the payroll library's code rule helper: numbers a new bill from its entity's code
// rule (entity suffix, date, and a running number within the host run), and tells code rule
// failures from other errors.
package kd.swc.hsbp.business.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.host.Host;

public final class CodeRuleHelper {
    /** The error code of a code rule failure. */
    public static final String CODE_RULE_ERROR = "coderule";
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    static {
        Host.onReset(SEQUENCES::clear);
    }

    private CodeRuleHelper() {
    }

    public static synchronized String getNumber(DynamicObject bill, String orgId) {
        String entity = bill.getDataEntityType().getName();
        int seq = SEQUENCES.merge(entity, 1, Integer::sum);
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase(Locale.ROOT);
        return prefix + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + String.format("%04d", seq);
    }

    /** The message of a code rule failure, or null for any other error. */
    public static String getCodeRuleExceptionInfo(Exception e) {
        if (e instanceof KDException && ((KDException) e).getErrorCode() != null
            && CODE_RULE_ERROR.equals(((KDException) e).getErrorCode().getCode())) {
            return e.getMessage();
        }
        return null;
    }
}
