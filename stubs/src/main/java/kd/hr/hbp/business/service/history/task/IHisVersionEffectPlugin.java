// Stand-in for the HR library's plug-in of the history-version effect task.
package kd.hr.hbp.business.service.history.task;

import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectAfterTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;

public interface IHisVersionEffectPlugin {
    void beforeTransaction(HisEffectBeforeTransactionArgs args);

    void beforeDoEffect(HisEffectBeforeDoEffectArgs args);

    void afterDoEffect(HisEffectAfterDoEffectArgs args);

    void afterTransaction(HisEffectAfterTransactionArgs args);
}
