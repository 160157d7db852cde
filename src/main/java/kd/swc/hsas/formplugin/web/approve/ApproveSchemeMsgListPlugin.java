/*
 * Customises the scheme message list: a wrapped data provider adds two display-only columns,
 * reportname and schemename. They are filled from each message's report scheme and the scheme
 * entries of its approval bill template. The viewdetail operation opens the source display scheme
 * of the focused message in a new tab. packageData hides that operation column for messages whose
 * modifytype is "2".
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.util.MultiLangHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪资审批单更新详情
 *
 */
public final class ApproveSchemeMsgListPlugin extends SWCDataBaseList {

    /**
     * 报表方案主键
     */
    private static final String REPORTSCHEMEID = "reportscheme.id";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The default provider still loads each page; this wrapper only adds values to the rows it
        // returns.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startIndex, int endIndex) {
                DynamicObjectCollection collection = super.getData(startIndex, endIndex);
                // 设置 动态属性 存储数据
                DynamicObjectType type = collection.getDynamicObjectType();
                // The properties are added to the page collection's type with an empty default, so
                // rows with no matching entry still have both fields, left blank.
                type.addProperty(new DynamicSimpleProperty("reportname", String.class, ""));
                type.addProperty(new DynamicSimpleProperty("schemename", String.class, ""));
                Map<Long, DynamicObject> approveSchemeObjMap = new HashMap<>(16);
                // Rows are indexed by primary key so query results can be matched back to the
                // displayed objects.
                collection.forEach(val -> approveSchemeObjMap.put((Long) val.getPkValue(), val));

                // 获取引用的报表方案信息，加入到结果集中
                if (!approveSchemeObjMap.isEmpty()) {
                    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approveschememsg");
                    // The list's current filters plus an id filter on this page's keys keep the
                    // extra query to the displayed rows.
                    List<QFilter> qFilters = this.getQFilters();
                    QFilter filter = new QFilter("id", QCP.in, approveSchemeObjMap.keySet());
                    qFilters.add(filter);
                    // 通过消息ID找到报表方案表
                    DynamicObject[] msgArr = helper.query("id," + REPORTSCHEMEID
                            + ",reportscheme.name,approvebilltpl,approvebilltpl.schemeentryentity", qFilters.toArray(new QFilter[0]));
                    String split = MultiLangHelper.getMultiLangCommaDelimiter();
                    for (DynamicObject msgDy : msgArr) {
                        Long id = msgDy.getLong("id");
                        DynamicObject dynamicObject = approveSchemeObjMap.get(id);
                        if (dynamicObject != null) {
                            // 通过消息ID找到审批单模板
                            DynamicObject approveBillTplDy = msgDy.getDynamicObject("approvebilltpl");
                            if (approveBillTplDy != null) {
                                // Each template entry whose reportscheme id equals the message's
                                // adds its name to schemename, joined by the multi-language
                                // delimiter. For example, matching entries named A then B give
                                // "A", then "A" + delimiter + "B". reportname is overwritten on
                                // every match, so the last matching entry wins.
                                Long reportSchemeId = msgDy.getLong(REPORTSCHEMEID);
                                DynamicObjectCollection schemeEntry = approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
                                String referReportName = "";
                                // 如果引用的方案和消息关联的方案是同一个，则将引用的方案名和涉及的报表一并存入结果
                                for (DynamicObject schemeDy : schemeEntry) {
                                    Long schemeId = schemeDy.getLong(REPORTSCHEMEID);
                                    if (reportSchemeId.equals(schemeId)) {
                                        String schemeName = dynamicObject.getString("schemename");
                                        if (StringUtils.isEmpty(schemeName)) {
                                            dynamicObject.set("schemename", schemeDy.getString("schemename"));
                                        } else {
                                            dynamicObject.set("schemename", schemeName + split + schemeDy.getString("schemename"));
                                        }
                                        referReportName = schemeDy.getString("referreport");
                                        dynamicObject.set("reportname", referReportName);
                                    }
                                }
                            }
                        }
                    }
                }
                // The same collection is returned, now carrying the added values.
                return collection;
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "viewdetail":
                IListView listView = (IListView) this.getView();
                // A null or zero focus key means no row is focused, and nothing is opened.
                Long focusRowPkId = (Long) listView.getFocusRowPkId();
                if (null == focusRowPkId || 0L == focusRowPkId) {
                    return;
                }
                // 跳转到薪资核算结果展示方案详情页
                // 通过消息的主键找到对应的报表方案ID
                SWCDataServiceHelper approveSchemeMsgHelper = new SWCDataServiceHelper("hsas_approveschememsg");
                QFilter filter = new QFilter("id", QCP.equals, focusRowPkId);
                DynamicObject approveSchemeMsgDy = approveSchemeMsgHelper.queryOne("id," + REPORTSCHEMEID, new QFilter[]{filter});
                // The message gives the display scheme id, and that scheme's sourceid is the key
                // opened in view mode, not the scheme's own id.
                Long reportSchemeId = approveSchemeMsgDy.getLong(REPORTSCHEMEID);
                // 通过报表方案ID找到来源方案ID
                SWCDataServiceHelper schemeHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
                QFilter schemeFilter = new QFilter("id", QCP.equals, reportSchemeId);
                DynamicObject schemeDy = schemeHelper.queryOne("id,sourceid", new QFilter[]{schemeFilter});
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId("hsas_salaryrptdisplayschm");
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setPkId(schemeDy.getLong("sourceid"));
                this.getView().showForm(baseShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        DynamicObject rowData = event.getRowData();
        // Rows without data are left unchanged.
        if (null == rowData) {
            return;
        }
        if (event.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) event.getSource();
            String fieldKey = columnDesc.getFieldKey();
            // Only the viewdetail operation column is affected. For modifytype "2" every item in
            // its formatted value is hidden, and the list is set back on the event.
            if ("viewdetail".equals(fieldKey)) {
                String modifyType = rowData.getString("modifytype");
                // 异动类型为2时隐藏查看详情
                if ("2".equals(modifyType)) {
                    List<OperationColItem> list = (ArrayList<OperationColItem>) event.getFormatValue();
                    for (OperationColItem item : list) {
                        item.setVisible(false);
                    }
                    event.setFormatValue(list);
                }
            }
        }
    }
}
