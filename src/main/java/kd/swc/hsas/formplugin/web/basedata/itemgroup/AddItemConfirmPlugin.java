/*
 * Shows a confirmation dialog after items are added. It reads the added item IDs, the conflicting
 * item IDs and an item type from the form's custom parameters, then builds an HTML message with
 * the two counts. It also shows the option group that matches the item type. When the user presses
 * OK, a choice must be selected; the custom parameters plus that choice are then returned to the
 * parent form and the dialog closes.
 */
package kd.swc.hsas.formplugin.web.basedata.itemgroup;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class AddItemConfirmPlugin extends AbstractFormPlugin {
    /**
     * Button key registered in registerListener and matched in click; clicks from any other
     * control fall to the default branch and do nothing.
     */
    private static final String KEY_OK = "btnyes";

    @Override
    public void registerListener(EventObject evt) {
        addClickListeners(new String[] {KEY_OK});
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Long> addItems = (List<Long>) formShowParameter.getCustomParam("addItems");
        List<Long> conflictItems = (List<Long>) formShowParameter.getCustomParam("conflictItems");
        String itemType = (String) formShowParameter.getCustomParam("itemType");

        Html html = (Html) this.getView().getControl("htmlap");
        String msg1 = ResManager.loadKDString("<span>您共添加{0}个{1}，其中：</span>",
            "AddItemConfirmPlugin_0", "swc-hsas-formplugin");
        String msg2 = ResManager
            .loadKDString("<span>{0}个{1}在“按{2}类别设置”分录中被设置成排除项目，请选择添加方式:</span>",
                "AddItemConfirmPlugin_1", "swc-hsas-formplugin");
        // Only "0" selects the system-classification wording for the second line; every other
        // value keeps the category wording.
        if (SWCStringUtils.equals(itemType, "0")) {
            msg2 = ResManager
                .loadKDString("<span>{0}个{1}在“按{2}系统分类设置”分录中被设置成排除项目，请选择添加方式:</span>",
                    "AddItemConfirmPlugin_6", "swc-hsas-formplugin");
        }

        // The counts are wrapped in coloured spans before formatting, so 5 added items become a
        // blue "5" in the first sentence.
        String itemSize = "<span style = 'color:#5582F3'>" + addItems.size() + "</span>";
        String conflictSize = "<span style = 'color:#ED1A1A'>" + conflictItems.size() + "</span>";
        String itemTypeName = "0".equals(itemType)
            ? ResManager.loadKDString("薪酬项目", "AddItemConfirmPlugin_2", "swc-hsas-formplugin")
            : ResManager.loadKDString("业务项目", "AddItemConfirmPlugin_3", "swc-hsas-formplugin");

        // Exactly one option group is visible for types "0" and "1"; any other value hides both
        // groups.
        this.getView().setVisible(SWCStringUtils.equals(itemType, "0"), "salaryflex");
        this.getView().setVisible(SWCStringUtils.equals(itemType, "1"), "bizflex");

        msg1 = MessageFormat.format(msg1, itemSize, itemTypeName);
        // itemTypeName is passed twice because the second pattern uses it for both {1} and {2}.
        msg2 = MessageFormat.format(msg2, conflictSize, itemTypeName, itemTypeName);
        StringBuilder desc = new StringBuilder();
        desc.append("<br>").append(msg1).append("<br>").append(msg2);
        html.setConent(desc.toString());
    }

    @Override
    public void click(EventObject evt) {
        Control sourse = (Control) evt.getSource();
        String key = sourse.getKey();
        switch (key) {
            case KEY_OK:
                String choosevalue = (String) this.getModel().getValue("choosevalue");
                // An empty choice shows a type-specific error and returns early, so the dialog
                // stays open and nothing is sent to the parent.
                if (SWCStringUtils.isEmpty(choosevalue)) {
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    String itemType = (String) formShowParameter.getCustomParam("itemType");

                    String errMsg = "0".equals(itemType)
                        ? ResManager.loadKDString("请选择薪酬项目的添加方式。", "AddItemConfirmPlugin_4",
                            "swc-hsas-formplugin")
                        : ResManager.loadKDString("请选择业务项目的添加方式。", "AddItemConfirmPlugin_5",
                            "swc-hsas-formplugin");
                    this.getView().showErrorNotification(errMsg);
                    return;
                }
                // The returned map holds all incoming custom parameters, such as addItems,
                // conflictItems and itemType, plus the chosen value.
                Map<String, Object> params = this.getView().getFormShowParameter()
                    .getCustomParams();
                params.put("choosevalue", choosevalue);
                this.getView().returnDataToParent(params);
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
