// Product service helper for the links (hsas_salarytaxfilerel) between salary files and tax files (itc_taxfile).
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class SalaryTaxFileRelServiceHelper {

    private static final String PROJECT = "swc-hsas-business";
    private static final String REL = "hsas_salarytaxfilerel";

    private SalaryTaxFileRelServiceHelper() {
    }

    /**
     * Links a tax file to a salary file of the same employee; with oldRelId the link it replaces is
     * removed. A pair already linked is refused.
     */
    public static BaseResult<DynamicObject> relateSalaryWithTaxFile(Long taxFileId, Long salaryFileId, Long oldRelId) {
        DynamicObject taxFile = new SWCDataServiceHelper("itc_taxfile").queryOne("id,employee", taxFileId);
        if (taxFile == null) {
            return BaseResult.fail(ResManager.loadKDString("个税档案不存在。", "SalaryTaxFileRelServiceHelper_0", PROJECT));
        }
        DynamicObject salaryFile = new SWCDataServiceHelper("hsas_salaryfile").queryOne("id,employee", salaryFileId);
        if (salaryFile == null) {
            return BaseResult.fail(ResManager.loadKDString("薪资档案不存在。", "SalaryTaxFileRelServiceHelper_1", PROJECT));
        }
        // Files of two employees are never linked; both ids are read as primitive longs, so an
        // employee left empty on both sides gives 0 == 0 and passes.
        if (taxFile.getLong("employee.id") != salaryFile.getLong("employee.id")) {
            return BaseResult.fail(ResManager.loadKDString("个税档案与薪资档案的计薪人员不一致。", "SalaryTaxFileRelServiceHelper_2", PROJECT));
        }
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper(REL);
        // Only links with status "C" count as existing; a link of this pair in any other status
        // does not block a new one.
        QFilter same = new QFilter("salaryfile.id", "=", salaryFileId).and(new QFilter("taxfile.id", "=", taxFileId))
            .and(new QFilter("status", "=", "C"));
        if (relHelper.isExists(new QFilter[] {same})) {
            return BaseResult.fail(ResManager.loadKDString("该个税档案已关联当前薪资档案。", "SalaryTaxFileRelServiceHelper_3", PROJECT));
        }
        // The old link is deleted only after every check has passed, so a refused request leaves
        // it in place.
        if (oldRelId != null) {
            relHelper.deleteByFilter(new QFilter[] {new QFilter("id", "=", oldRelId)});
        }
        DynamicObject rel = relHelper.generateEmptyDynamicObject();
        rel.set("salaryfile", salaryFile);
        rel.set("taxfile", taxFile);
        // The new link is saved with status "C", so calling again with the same pair is refused by
        // the check above.
        rel.set("status", "C");
        rel.set("createtime", new Date());
        relHelper.saveOne(rel);
        return BaseResult.ok(rel);
    }

    public static BaseResult<Object> deleteSalaryTaxFileRel(List<Long> relIds) {
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper(REL);
        QFilter filter = new QFilter("id", "in", relIds);
        // Fails only when none of the ids still exists; when some do, those are deleted and the
        // call succeeds.
        if (relHelper.count(new QFilter[] {filter}) == 0) {
            return BaseResult.fail(ResManager.loadKDString("关联关系已被删除。", "SalaryTaxFileRelServiceHelper_4", PROJECT));
        }
        relHelper.deleteByFilter(new QFilter[] {filter});
        return BaseResult.ok(null);
    }

    /**
     * The employee's current, not discarded tax files of a tax region (any region when null), less
     * excludeIds, with the given properties.
     */
    public static List<DynamicObject> findTaxFilesOfEmployee(Long regionId, Long employeeId, Set<String> props,
        Set<Long> excludeIds) {
        // Tax files with status "E" and non-current versions are left out.
        QFilter filter = new QFilter("employee.id", "=", employeeId).and(new QFilter("status", "!=", "E"))
            .and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        // A region id of 0 is handled like null and places no limit on the region.
        if (regionId != null && regionId != 0L) {
            filter.and(new QFilter("taxregion.id", "=", regionId));
        }
        if (excludeIds != null && !excludeIds.isEmpty()) {
            filter.and(new QFilter("id", "not in", excludeIds));
        }
        // props must not be null; when it lacks "id", "id" is put first, so {"name"} selects
        // "id,name".
        List<String> fields = new ArrayList<>(props);
        if (!fields.contains("id")) {
            fields.add(0, "id");
        }
        DynamicObject[] rows = new SWCDataServiceHelper("itc_taxfile").query(String.join(",", fields), new QFilter[] {filter});
        // The rows are returned in a new ArrayList, which callers may add to or remove from.
        return new ArrayList<>(Arrays.asList(rows));
    }
}
