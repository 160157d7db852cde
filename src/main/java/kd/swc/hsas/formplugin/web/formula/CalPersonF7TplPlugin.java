/*
 * Keeps the "isshowdealed" checkbox and the F7 list in step. Each change is stored in the page
 * cache as "isShowDealed", and "billlistap" is refreshed so CalPersonF7List.setFilter runs again
 * and reads the new value.
 */
package kd.swc.hsas.formplugin.web.formula;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.list.StandardF7FormPlugin;
import kd.bos.list.BillList;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * Description: 薪酬算薪结果查询F7插件
 */
public final class CalPersonF7TplPlugin extends StandardF7FormPlugin {

    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        if ("isshowdealed".equals(fieldKey)) {
            // Only the first change entry is read, since this is a single header field.
            ChangeData changeData = args.getChangeSet()[0];
            boolean isShowDealed = (Boolean) changeData.getNewValue();
            //注册SWCPageCache
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("isShowDealed", isShowDealed);
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // Refreshing after the cache write makes the reloaded list use the new flag.
            billList.refresh();
        }
    }
}
