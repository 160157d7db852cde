/*
 * Before the import operation runs, each imported record's number is overwritten with its salary
 * file's number, and then the parent import plugin continues with the same records. The rewrite
 * happens first so the parent sees the updated numbers.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;

/**
 * Description: 薪资项目分组人员设置的数据导入
 */
public final class SalaryFileItemGrpCfgHRImportPlugin extends SalaryFileAttachHRImportPlugin {

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        this.handleDataBeforeCallOperation(args.getDynamicObjects());
        super.beforeCallOperation(args);
    }

    /**
     * 设置结果集编号为薪资档案编号
     */
    private void handleDataBeforeCallOperation(Object[] dynamicObjects) {
        // A null array leaves the records untouched; entries that are not DynamicObject are
        // skipped.
        if (dynamicObjects == null) {
            return;
        }
        Arrays.stream(dynamicObjects).filter(obj -> obj instanceof DynamicObject).map(obj -> (DynamicObject) obj).forEach(dyObj -> {
            dyObj.set("number", dyObj.getString("salaryfile.number"));
        });
    }
}
