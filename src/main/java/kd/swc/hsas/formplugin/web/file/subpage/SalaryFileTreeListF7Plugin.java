/*
 * Drives the admin-org tree F7 opened for salary-file lists. initializeTree puts the salary-file
 * permission property key and a show-disabled flag on the show parameter, then builds the tree.
 * getParentF7PropWrap chooses the property path on the parent entity that the chosen org filters
 * by. It returns fixed "adminorg" for two report forms. Otherwise it looks up the entity's control
 * settings for admin dimensions and uses the first control property whose base data is
 * hsas_salaryfile. When nothing matches, it falls back to "salaryfile.adminorg". beforeClick caps
 * the selection at 10000 rows when the F7 is opened from hsas_accresultlist.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgTreeListF7Plugin;

/**
 * 薪酬档案管理组织F7插件
 *
 */
public class SalaryFileTreeListF7Plugin extends SWCAdminOrgTreeListF7Plugin {
    private static final String BTNOK = "btnok";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initializeTree(EventObject e) {
        // The custom parameters are set before super.initializeTree runs, so they are already on
        // the show parameter while the tree is built.
        String propKey = SalaryFilePermissionHelper.getAdminorgPermPropKey();
        this.getView().getFormShowParameter().setCustomParam("listPermProKey", propKey);
        this.getView().getFormShowParameter().setCustomParam("chkshowdisable", Boolean.TRUE);
        super.initializeTree(e);
        // Registering the OK button is what makes beforeClick run for it.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    protected String getEntityNumber() {
        // Returning null means the parent form id, or the parent's custom entity number, decides
        // the lookup. A subclass returning a value overrides both.
        return null;
    }

    @Override
    protected String getParentF7PropWrap(ListShowParameter listParameter) {
        String parentFormId = listParameter.getParentFormId();
        String f7Prop;
        //薪资报表
        if ("hsas_salarydetailrpt".equals(parentFormId) || "hsas_salarysumrpt".equals(parentFormId)) {
            return "adminorg";
        }
        //通用列表，取父列表的单据标识
        if ("bos_list".equals(parentFormId)) {
            // On a generic list page, the parent page is a ListView, and its bill form id names
            // the real entity to look up.
            parentFormId = ((ListView) this.getView().getView(listParameter.getParentPageId())).getBillFormId();
        }
        //兼容重载方法
        if (getEntityNumber() != null) {
            parentFormId = getEntityNumber();
        }
        String f7PropCtrl = queryAdminOrgCtrl(parentFormId);
        //无管控设置时，取父页面自定义的实体编码再查询
        if (f7PropCtrl == null) {
            parentFormId = (String) this.getView().getViewNoPlugin(listParameter.getParentPageId()).getFormShowParameter().getCustomParam("customHREntityNumber");
            f7PropCtrl = queryAdminOrgCtrl(parentFormId);
        }
        f7Prop = "salaryfile.adminorg";
        if (f7PropCtrl != null) {
            f7Prop = f7PropCtrl;
        }
        return f7Prop;
    }

    /**
     * Returns a control propkey from hrcs_entityctrl only when its field on entityNumber is a
     * base-data property pointing to hsas_salaryfile. Otherwise it returns null.
     */
    private String queryAdminOrgCtrl(String entityNumber) {
        //未提供父单据参数，使用默认管控属性
        if (entityNumber == null) {
            return null;
        }
        SWCDataServiceHelper ctrlOrm = new SWCDataServiceHelper("hrcs_entityctrl");
        QFilter dimFilter = new QFilter("entitytype", "=", entityNumber);
        Set<Long> dimensions = getAdminDimension();
        // Keeps only control entries whose dimension is one of the admin dimensions found by
        // getAdminDimension.
        dimFilter.and("entryentity.dimension.id", "in", dimensions);
        DynamicObjectCollection ctrls = ctrlOrm.queryOriginalCollection("id,entryentity.propkey", new QFilter[]{dimFilter});
        if (ctrls != null && ctrls.size() != 0) {
            //逐个管控属性判断是否引用薪酬档案
            for (DynamicObject ctrl : ctrls) {
                String f7Prop = ctrl.getString("entryentity.propkey");
                // The ".adminorgvid" suffix is stripped before ".adminorg". For example,
                // "salaryfile.adminorgvid" becomes "salaryfile". In the opposite order it would
                // become "salaryfilevid" and match no field.
                IDataEntityProperty mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber).getFields().get(f7Prop.replace(".adminorgvid", "").replace(".adminorg", ""));
                if (mainEntityType instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp) mainEntityType;
                    // The first matching control in query order wins, and later matches are
                    // ignored.
                    if ("hsas_salaryfile".equals(prop.getBaseEntityId())) {
                        return f7Prop;
                    }
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    private Set<Long> getAdminDimension() {
        SWCDataServiceHelper dimOrm = new SWCDataServiceHelper("hrcs_dimension");
        // Dimensions are selected by teamtype 1010, and only their ids are read.
        QFilter dimFilter = new QFilter("teamtype", "=", 1010L);
        DynamicObjectCollection dims = dimOrm.queryOriginalCollection("id", new QFilter[]{dimFilter});
        // Collecting into a set drops duplicate ids before they feed the "in" filter.
        return dims.stream().map(dim -> dim.getLong("id")).collect(Collectors.toSet());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button bt = (Button) evt.getSource();
        String key = bt.getKey();
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // The row limit applies only to the OK button and only when the parent form is
        // hsas_accresultlist.
        if (BTNOK.equals(key) && SWCStringUtils.isNotEmpty(parentFormId) && "hsas_accresultlist".equals(parentFormId)) {
            BillList bill = (BillList) this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = bill.getSelectedRows();
            // Exactly 10000 selected rows is still allowed; 10001 cancels the click and shows the
            // tip.
            if (selectedRows != null && selectedRows.size() > 10000) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("最多选择10000条数据。", "SalaryFileTreeListF7Plugin_0", "swc-hsas-formplugin"));
            }
        }
    }

}
