/*
 * Builds a color-picking dialog from the enabled records of hsas_calcolor whose status is "C". At
 * layout time each record becomes a radio field in a flex panel, and all of them join one radio
 * group. At model time one text property per record is added to a cloned entity type. On OK the
 * value of the data entity's property at index 0 is returned as colorId, and beforeClosed forwards
 * the returned data to the parent page. loadCustomControlMetas and getEntityType run the same
 * query, so the panel and the entity type are built from the same filter.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 描述： 算薪视图颜色选择
 *
 */
public final class CalSchemeViewColorPlugIn extends AbstractFormPlugin {
    private static final String PANEL_KEY = "flexpanelap";
    private static final String RADIOGOUP_KEY = "radiogroupfield";
    private static final String BTN_OK = "btnok";
    
    private static final Log logger = LogFactory.getLog(CalSchemeViewColorPlugIn.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Opening without a parent page is cancelled, because the chosen color would have no page
        // to go back to.
        if (formShowParameter == null || formShowParameter.getParentPageId() == null) {
            e.setCancel(true);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // 每种颜色生成一个单选项，并归入同一单选组
        DynamicObject[] results = getOrgTypeDys();
        FlexPanelAp panel = createPanel(results);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", PANEL_KEY);
        Map<String, Object> map = panel.createControl();
        // The casts assume the generated control map holds an "items" list whose entries wrap each
        // control under "item". Only radio entries get the group key, so together they act as one
        // exclusive selection.
        List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("items");
        for (Map<String, Object> item : items) {
            Map<String, Object> subItem = (Map<String, Object>) item.get("item");

            String type = (String) subItem.get("type");
            if (SWCStringUtils.equals(type, "radio")) {
                subItem.put("group", RADIOGOUP_KEY);
            }
        }
        mapHead.put("items", items);
        e.getItems().add(mapHead);
    }

    private FlexPanelAp createPanel(DynamicObject[] orgTypeDys) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setId(PANEL_KEY);
        panel.setKey(PANEL_KEY);
        for (DynamicObject dy : orgTypeDys) {
            FieldAp radioField = getRadioField(dy.getString("id"), dy.getLocaleString("name").getLocaleValue(), dy.getString("number"));
            // Each radio is styled using the total record count, so its vertical spacing shrinks
            // as more colors are added.
            panel.getItems().add(modifyStyle(radioField, orgTypeDys.length, dy.getString("number")));
        }
        return panel;
    }

    private FieldAp modifyStyle(FieldAp radioField, int length, String number) {
        // 设置样式
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("100px");
        // The vertical margin is 100 / length - 15 in integer pixels: with 4 colors that is 25 -
        // 15 = 10px, and with 5 it is 5px. From 7 colors on it turns negative, because 100 / 7 =
        // 14 gives -1px.
        margin.setTop(100 / length - 15 + "px");
        margin.setBottom(100 / length - 15 + "px");
        radioField.setWidth(new LocaleString("220px"));
        style.setMargin(margin);
        // The record's number doubles as the field's text color, as well as appearing in the
        // caption.
        radioField.setFieldForeColor(number);
        radioField.setStyle(style);
        return radioField;
    }

    private FieldAp getRadioField(String id, String name, String number) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(id);
        fieldAp.setKey(id);
        // The caption is a square glyph, the name and the number, separated by runs of spaces. The
        // radio field itself carries only the name, and its items string is the record id.
        StringBuilder stringBuffer = new StringBuilder("■           ").append(
                                          name).append("           ").append(number);
        String appendName = stringBuffer.toString();
        fieldAp.setName(new LocaleString(appendName));
        fieldAp.setFieldFontSize(12);
        RadioField rf = new RadioField();
        rf.setId(id);
        rf.setKey(id);
        rf.setName(new LocaleString(name));
        rf.setItems(id);

        fieldAp.setField(rf);
        return fieldAp;
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
           logger.error(exp.getMessage());
           throw new KDBizException(ExceptionUtils.getFullStackTrace(exp));
        }
        // One text property per color is registered on the clone, named by the record's name
        // field, and the original type is left untouched.
        DynamicObject[] orgTypes = getOrgTypeDys();
        for (DynamicObject dy : orgTypes) {
            String txtHidden = dy.getString("name");
            TextProp textProp = new TextProp();
            textProp.setName(txtHidden);
            if (newMainType != null) {
                newMainType.registerSimpleProperty(textProp);
            }
        }
        e.setNewEntityType(newMainType);
    }

    private DynamicObject[] getOrgTypeDys() {
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("status", "=", "C");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calcolor");
        return serviceHelper.query(new QFilter[] {filter, filter2});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        Map<String, Object> returnData = new HashMap<>();
        DynamicObject dataEntity = getModel().getDataEntity();
        // Reads the property at index 0 of the data entity, which is not tied to any key. Which
        // field that is depends on the property order of the built entity type.
        String colorId = dataEntity.getString(0);
        if (BTN_OK.equals(clkKey)) {
            returnData.put("clickStatus", "ok");
            returnData.put("colorId", colorId);
            getView().setReturnData(returnData);
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }
}
