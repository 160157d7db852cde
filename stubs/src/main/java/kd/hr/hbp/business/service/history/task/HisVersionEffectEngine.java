// Stand-in for the HR library's history-version effect task, as the host runs it with a plug-in: the
// pending versions (datastatus "0") of the given bo records take effect (datastatus "1", current
// version), wrapped in the plug-in's hooks. Scenario keys: "plugin", "entity", "boIds".
package kd.hr.hbp.business.service.history.task;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectAfterTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisVersionEffectTaskParam;

public final class HisVersionEffectEngine {
    private HisVersionEffectEngine() {
    }

    public static void run(JSONObject sc) throws ReflectiveOperationException {
        IHisVersionEffectPlugin plugin = (IHisVersionEffectPlugin) Class.forName(sc.getString("plugin"))
            .getDeclaredConstructor().newInstance();
        String entity = sc.getString("entity");
        List<DynamicObject> bos = new ArrayList<>();
        for (Object id : sc.getJSONArray("boIds")) {
            DynamicObject bo = Store.find(entity, Store.convert(null, "id", id));
            if (bo != null) {
                bos.add(bo);
            }
        }
        HisVersionEffectTaskParam param = new HisVersionEffectTaskParam(entity, bos);
        plugin.beforeTransaction(new HisEffectBeforeTransactionArgs(param));
        plugin.beforeDoEffect(new HisEffectBeforeDoEffectArgs(param));
        for (DynamicObject bo : bos) {
            for (DynamicObject v : Store.load(entity, new QFilter("boid", "=", bo.getPkValue()), new QFilter("datastatus", "=", "0"))) {
                v.set("datastatus", "1");
                Store.save(v);
                Host.log("hisEffect", entity + " " + bo.getPkValue(), v.getPkValue());
            }
        }
        plugin.afterDoEffect(new HisEffectAfterDoEffectArgs(param));
        plugin.afterTransaction(new HisEffectAfterTransactionArgs(param));
    }
}
