// Stand-in for the payroll library's import messages.
package kd.swc.hsbp.common.constants;

import kd.bos.dataentity.resource.ResManager;

public final class ImportConstants {
    private ImportConstants() {
    }

    public static String IMPORT_TEMPLATE_ERROR() {
        return ResManager.loadKDString("导入模板格式错误，请下载最新模板。", "ImportConstants_0", "swc-hsbp-common");
    }

    public static String PARSED_INVALID_DATA() {
        return ResManager.loadKDString("未解析到有效数据。", "ImportConstants_1", "swc-hsbp-common");
    }

    public static String LOGGING_DATA() {
        return ResManager.loadKDString("请在模板中录入数据后再导入。", "ImportConstants_2", "swc-hsbp-common");
    }
}
