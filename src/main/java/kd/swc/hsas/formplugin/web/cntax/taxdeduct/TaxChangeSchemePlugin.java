/*
 * Shows the tax deduction schemes for the scene, tax group and tax category passed in as custom
 * parameters, and lets the user tick one row as their own default. The page cache carries two
 * string ids between events: userDefaultSchemeId, which holds the ticked row, and
 * sysDefaultSchemeId, which holds the row marked as system default. initEntry fills both before
 * binding, and propertyChanged keeps them current as ticks change. On btnok the user choice is
 * saved; every exit returns the user id to the parent, or the system id when no user id is held.
 */
package kd.swc.hsas.formplugin.web.cntax.taxdeduct;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.cntax.taxdeduct.TaxDeductHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 更改个税扣除方案列表页面插件，点击确认时，要保存方案用户默认勾选设置
 *
 */
public class TaxChangeSchemePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // Both buttons go to click; only btnok saves.
        this.addClickListeners("btnok","btncancel");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String cacheUserSchemeId = (String) getPageCache().get("userDefaultSchemeId");
        // An empty cached string becomes 0, which stands for no user choice.
        Long userDefaultSchemeId = SWCStringUtils.isNotEmpty(cacheUserSchemeId) ? Long.parseLong(cacheUserSchemeId) : 0L;
        String cacheSysSchemeId = (String) getPageCache().get("sysDefaultSchemeId");
        Long sysDefaultSchemeId = SWCStringUtils.isNotEmpty(cacheSysSchemeId) ? Long.parseLong(cacheSysSchemeId) : 0L;
        // Example: user cache "" and system cache "123" give 0 and 123, so 123 is returned; a user
        // cache of "456" returns 456.
        Long backSchemeId = userDefaultSchemeId == 0L ? sysDefaultSchemeId : userDefaultSchemeId;
        getView().returnDataToParent(backSchemeId);

    }

    @Override
    public void click(EventObject evt) {
        FormShowParameter params = getView().getFormShowParameter();
        String scenetype = (String) params.getCustomParam("scenetype");
        String cacheUserSchemeId = (String) getPageCache().get("userDefaultSchemeId");
        Long userDefaultSchemeId = SWCStringUtils.isNotEmpty(cacheUserSchemeId) ? Long.parseLong(cacheUserSchemeId) : 0L;
        String cacheSysSchemeId = (String) getPageCache().get("sysDefaultSchemeId");
        Long sysDefaultSchemeId = SWCStringUtils.isNotEmpty(cacheSysSchemeId) ? Long.parseLong(cacheSysSchemeId) : 0L;
        String taxGroup = (String) params.getCustomParam("taxgroup");
        String taxCategory = (String) params.getCustomParam("taxcategory");
        // btncancel skips saving but still returns whatever id is currently cached.
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // 真正开始保存
            TaxDeductHelper taxDeductHelper = new TaxDeductHelper();
            // When every tick was cleared, userDefaultSchemeId is 0 here.
            taxDeductHelper.saveUserDefaultScheme(scenetype, userDefaultSchemeId, taxGroup, taxCategory);
        }
        Long backSchemeId = userDefaultSchemeId == 0L ? sysDefaultSchemeId : userDefaultSchemeId;
        getView().returnDataToParent(backSchemeId);
        getView().close();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first change is read; its row index locates the scheme whose tick changed.
        ChangeData data = args.getChangeSet()[0];
        int index = data.getRowIndex();
        Boolean newValue = (Boolean) data.getNewValue();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        Long selectSchemeId = entryEntity.get(index).getLong("taxtemplate.id");
        if (SWCStringUtils.equals("userscheme", fieldKey)) {
            if(newValue){
                // Stored as a string, so the parse in click and beforeClosed turns it back into a
                // Long.
                this.getPageCache().put("userDefaultSchemeId", selectSchemeId + "");
                // 单选
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject schemeObj = entryEntity.get(i);
                    // The system default id is refreshed in the same pass, since the row with
                    // defaulttemplate "1" is the system default.
                    if (SWCStringUtils.equals("1", schemeObj.getString("taxtemplate.defaulttemplate"))){
                        this.getPageCache().put("sysDefaultSchemeId", schemeObj.getLong("taxtemplate.id") + "");
                    }
                    // Keeps the tick single-select by clearing every other ticked row; the init
                    // bracket keeps these programmatic clears from running this handler again.
                    if(i != index && schemeObj.getBoolean("userscheme")){
                        getModel().beginInit();
                        getModel().setValue("userscheme", false, i);
                        getModel().endInit();
                        // Changes made in init mode are not pushed to the client by themselves, so
                        // the grid is redrawn.
                        this.getView().updateView("entryentity");
                    }
                }
            }else{
                // Unticking leaves no user choice, so the exit paths fall back to the system
                // default.
                this.getPageCache().put("userDefaultSchemeId", "");
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Rows are built before binding so the grid shows them on first display.
        this.initEntry();
    }

    private void initEntry() {
        TaxDeductHelper taxDeductHelper = new TaxDeductHelper();
        FormShowParameter params = getView().getFormShowParameter();
        String scenetype = (String) params.getCustomParam("scenetype");
        String taxGroup = (String) params.getCustomParam("taxgroup");
        String taxCategory = (String) params.getCustomParam("taxcategory");
        List<Map<String, String>> taxDeductSchemeList = taxDeductHelper.getTaxDeductSchemeList(scenetype, taxGroup, taxCategory);
        Long defaultSchemeId = taxDeductHelper.getUserDefaultSchemeId(scenetype, taxGroup, taxCategory);
        // The user default is cached even when the list below is empty, so the returned id still
        // reflects the saved choice.
        this.getPageCache().put("userDefaultSchemeId", defaultSchemeId + "");
        if (SWCListUtils.isEmpty(taxDeductSchemeList)) return;
        // Field order here must match the order of values in each addRow array: template, scene,
        // tick.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("taxtemplate", new Object[0]);
        setter.addField("scene", new Object[0]);
        setter.addField("userscheme", new Object[0]);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();

        for (Map<String, String> entryData : taxDeductSchemeList) {
            Long schemeId = MapUtils.getLong(entryData, "schemeId");
            String scene = MapUtils.getString(entryData, "sceneName");
            String defaultTemplate = MapUtils.getString(entryData, "defaultTemplate");
            if(SWCStringUtils.equals("1", defaultTemplate)){
                this.getPageCache().put("sysDefaultSchemeId", schemeId + "");
            }
            // Only the row whose id equals the saved user default starts ticked.
            boolean isDefault = schemeId.equals((defaultSchemeId));
            setter.addRow(new Object[]{schemeId, scene, isDefault});
        }

        // Existing rows are removed first so that rebuilding the grid never duplicates schemes.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

}
