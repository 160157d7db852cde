// Stand-in for the payroll library's language helper: the list comma of the user's language.
package kd.swc.hsbp.business.util;

import kd.bos.lang.Lang;
import kd.bos.context.RequestContext;

public final class MultiLangHelper {
    private MultiLangHelper() {
    }

    public static String getMultiLangCommaDelimiter() {
        return Lang.get() == Lang.zh_CN || Lang.get() == Lang.zh_TW ? "，" : ",";
    }
}
