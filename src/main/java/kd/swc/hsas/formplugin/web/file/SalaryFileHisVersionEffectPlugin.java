/*
 * After a history version effect transaction finishes for hsas_salaryfile, recomputes person
 * certificates and refreshes on-hold data for the affected salary files. Only afterTransaction
 * does any work; the other three hooks are empty. The bo ids of the effected records are queried
 * for their employees' global person ids, which are passed to PersonCertCommonHelper. The same bo
 * ids then go to OnHoldBillHelper.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.history.task.IHisVersionEffectPlugin;
import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectAfterTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisVersionEffectTaskParam;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬档案历史引擎后续插件
 *
 */
public class SalaryFileHisVersionEffectPlugin implements IHisVersionEffectPlugin {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileHisVersionEffectPlugin.class);

    @Override
    public void beforeTransaction(HisEffectBeforeTransactionArgs args) {

    }

    @Override
    public void beforeDoEffect(HisEffectBeforeDoEffectArgs args) {

    }

    @Override
    public void afterDoEffect(HisEffectAfterDoEffectArgs args) {

    }

    @Override
    public void afterTransaction(HisEffectAfterTransactionArgs args) {
        HisVersionEffectTaskParam param = args.getTaskParam();
        // A missing task parameter or an empty bo data list ends the hook with no work.
        if (param == null || CollectionUtils.isEmpty(param.getBoDataList())) {
            return;
        }
        // Each bo data object contributes its id, which is then matched against the salary file
        // boid.
        List<Long> boIdList =
            param.getBoDataList().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Other entities are ignored, and the certificate step always runs before the on-hold
        // update.
        if("hsas_salaryfile".equals(param.getEntityNumber()) && !CollectionUtils.isEmpty(param.getBoDataList())){
            calPersonCert(boIdList);
            // 按薪酬档案更新停缓发数据
            OnHoldBillHelper.updateOnHoldDataBySalaryFileBoId(boIdList);
        }
    }

    /**
     * 根据薪酬档案对应的全球人员计算人员证书
     */
    private void calPersonCert(List<Long> boIds){
        if(CollectionUtils.isEmpty(boIds)){
            return;
        }
        // 薪酬档案boid集合获取全球人员id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("boid", "in",boIds);
        // addHisCurrFilter extends this filter with its current-version condition before the query
        // runs.
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObject[] salaryFiles = helper.query("employee.globalperson.id", new QFilter[] {filter});
        // A set drops duplicates: two salary files of the same global person yield one id.
        Set<Long> globalepersonIds =
            Arrays.stream(salaryFiles).map(dy -> dy.getLong("employee.globalperson.id"))
                .collect(Collectors.toSet());

        PersonCertCommonHelper.calEmployeeCertByGlobalePersonId(new ArrayList<>(globalepersonIds));
    }
}
