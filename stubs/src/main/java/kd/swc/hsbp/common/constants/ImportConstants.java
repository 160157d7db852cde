// Stand-in for the payroll library's import constants: texts shown by imports.
package kd.swc.hsbp.common.constants;

import kd.bos.dataentity.resource.ResManager;

public final class ImportConstants {
    private ImportConstants() {
    }

    /** The title of a message about a file that does not fit its import template. */
    public static String IMPORT_TEMPLATE_ERROR() {
        return ResManager.loadKDString("导入模板错误", "ImportConstants_0", "swc-hsbp-common");
    }
}
