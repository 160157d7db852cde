/*
 * Before binding, it rebuilds the txtdatastatus label to show the record's datastatus code as
 * localized text in a matching colour. Two parallel maps keyed by the same status codes supply the
 * colour and the text, and the label's metadata is replaced on the view. A null status leaves the
 * label as designed.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.swc.hsbp.common.control.SWCLabelAp;

/**
 * 侧栏：薪酬档案多页签页面数据状态控制
 *
 */
public final class MultiSideDataStatusControlPlugin extends AbstractFormPlugin {
    private static final String TXT_DATA_STATUS = "txtdatastatus";

    @Override
    public void beforeBindData(EventObject eventObject) {
        String dataStatus = (String)this.getModel().getValue("datastatus");
        if (dataStatus == null) {
            return;
        }

        // hsas_personfile 根据不同数据状态修改对应的描述颜色
        Map<String, String> colorMap = new HashMap<>(16);
        Map<String, String> contentMap = new HashMap<>(16);

        colorMap.put("0", "#55A0F5");
        contentMap.put("0", ResManager.loadKDString("待生效", "MultiSideDataStatusControlPlugin_1", "swc-hsas-formplugin"));

        colorMap.put("1", "#26B175");
        contentMap.put("1", ResManager.loadKDString("已生效", "MultiSideDataStatusControlPlugin_2", "swc-hsas-formplugin"));

        colorMap.put("2", "#000000");
        contentMap.put("2", ResManager.loadKDString("已失效", "MultiSideDataStatusControlPlugin_4", "swc-hsas-formplugin"));

        // 操作数据需要处理的状态的数据状态也都添加上， -2 : 已废弃 -5 :暂存
        colorMap.put("-5", "#55A0F5");
        contentMap.put("-5", ResManager.loadKDString("暂存", "MultiSideDataStatusControlPlugin_5", "swc-hsas-formplugin"));

        colorMap.put("-2", "#999999");
        contentMap.put("-2", ResManager.loadKDString("已废弃", "MultiSideDataStatusControlPlugin_6", "swc-hsas-formplugin"));

        changeDataStatusForeColor(colorMap.get(dataStatus), contentMap.get(dataStatus));
    }

    private void changeDataStatusForeColor(String foreColor, String content) {
        // The label is rebuilt at font size 12 and swapped in by key through
        // updateControlMetadata, which lets the colour and text change at runtime.
        LabelAp imgLabel = new SWCLabelAp.Builder(TXT_DATA_STATUS).setFontSize(12).build();
        imgLabel.setForeColor(foreColor);
        imgLabel.setName(new LocaleString(content));
        this.getView().updateControlMetadata(imgLabel.getKey(), imgLabel.createControl());
    }
}
