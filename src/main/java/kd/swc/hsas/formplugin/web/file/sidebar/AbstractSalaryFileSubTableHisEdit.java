/*
 * Base edit plugin for salary-file sub-table history records. It guards each record with a
 * "modify" data mutex keyed on the record's boid, or disables save and warns when another holder
 * already has the lock. At bind time it can also embed the person-file preview. The locked boid is
 * kept in the page cache so that pageRelease can free the same lock, which happens after a
 * successful saveafteraudit before the page reloads with the new pk id. beforeDoOperation passes
 * the page id to operation plugins, and a deleteentry click sets the shared isChanged page-cache
 * flag that subclasses read.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.io.IOException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileSubTableServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * <p>  
 *  薪酬信息编辑页抽象类 
 * </p>
 */
public abstract class AbstractSalaryFileSubTableHisEdit extends AbstractBasePlugIn {

    protected static final String ENTRY_ENTITY = "entryentity";
    /**
     * Page-cache key where subclasses store the entry row count taken at bind time, so they can
     * compare it with the count at save.
     */
    protected static final String ENTRY_ENTITY_SIZE = "entryentitysize";

    private static final Log LOGGER = LogFactory.getLog(AbstractSalaryFileSubTableHisEdit.class);
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String DELETEENTRY = "deleteentry";
    /**
     * Page-cache key for the boid this page locked; while it is empty, pageRelease has nothing to
     * free.
     */
    private static final String BOID = "boId";

    /**
     * Save toolbar item that is disabled when another holder already has the lock.
     */
    private static final String BAR_SAVE = "bar_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on this toolbar is what routes the deleteentry click to itemClick.
        addItemClickListeners(new String[] {ADVCONTOOLBARAP});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case DELETEENTRY:
                // 目前删除分录行无法触发模型设置数据变化为true,使用页面缓存进行记录
                SWCPageCache pageCache = new SWCPageCache(getView());
                pageCache.put("isChanged", true);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String entityId = this.getView().getEntityId();
        // The boid of the bound record becomes the mutex data id, both when locking and when
        // releasing.
        String boId = this.getModel().getDataEntity().getString("boid");

        String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileId");
        String employeeId = (String) this.getView().getFormShowParameter().getCustomParam("employeeId");

        // The preview is embedded only when both custom params are non-empty.
        if (!SWCStringUtils.isEmpty(salaryFileId) && !SWCStringUtils.isEmpty(employeeId)) {
            // 嵌入雇员信息
            embedSalaryFilePreview(employeeId, salaryFileId);
        }

        // The lock uses the entity id mapped by getCurrEntity, not the view's own id; pageRelease
        // maps it the same way, so both sides address the same lock.
        String curEntityId = SalaryFileSubTableServiceHelper.getCurrEntity(entityId);
        // 为薪档信息增加互斥锁
        addDataMutexLock(curEntityId, boId);
    }

    private void addDataMutexLock(String entityId, String boId) {
        // 添加数据锁，为了避免同一个数据被不同的用户在不同的浏览器，窗口重复编辑导致的数据覆盖问题
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
        // The mutex is closed when this block ends. An IOException is logged and rethrown as a
        // KDBizException with the full stack trace, so binding fails instead of continuing without
        // a lock.
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, String> lockInfo = getMutexLockInfo(entityId, boId, groupId, dataMutex);
            // Null or empty lock info means nobody holds the record, and only then is the lock
            // taken.
            if (null != lockInfo && !lockInfo.isEmpty()) {
                // 禁用保存
                this.getView().setEnable(false, new String[] {BAR_SAVE});
                // 界面提示
                showMutexNotification(lockInfo);
            } else {
                // 初始化加锁数据对应的标识到页面缓存中，以便于关闭页面释放锁
                getPageCache().put(BOID, boId);
                // The boid is cached before require is called, so pageRelease later targets this
                // record.
                addMutexLock(entityId, boId, groupId, dataMutex);
            }

        } catch (IOException er) {
            LOGGER.error(er);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(er));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 将页面Id放到只能操作插件variableMap中，用作插件间参数传递
        FormOperate source = (FormOperate)args.getSource();
        OperateOption option = source.getOption();
        // Operation plugins read the page id from the option's variable map; subclasses call super
        // first so that this value is always set.
        option.setVariableValue("pageId", this.getView().getPageId());
        source.setOption(option);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = args.getOperateKey();

        // Only a successful saveafteraudit refreshes the parent list, releases this page's lock
        // and then reloads, in that order.
        if ("saveafteraudit".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult != null && operationResult.isSuccess()) {
                // 刷新父页面
                refreshParentPage();

                // 解锁
                this.pageRelease(null);

                // newPkId is read back from the operation option; the null default means the page
                // is not reloaded.
                Object newPkId = operate.getOption().getVariableValue("newPkId", null);
                refreshCurrentPage(newPkId);
            }
        } else if ("newentry".equals(operateKey)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            int size = entryentity.size();
            // Currency is filled only when the entry has rows, using the current row count.
            if (size > 0) {
                SWCSalaryFileServiceHelper.setCurrencyIntoEntryentity(getView(), size);
            }
        }
    }

    /**
     * 刷新当前页面
     */
    private void refreshCurrentPage(Object newPkId) {
        if (newPkId == null) {
            return;
        }
        BaseView view = (BaseView)getView();
        BaseShowParameter showParameter = (BaseShowParameter)view.getFormShowParameter();
        // The pk id is set and the show parameter cached before load, so later reads of the
        // parameter point to the new record.
        showParameter.setPkId(newPkId);
        view.cacheFormShowParameter();
        view.load(newPkId);
    }

    /**
     * 刷新父页面
     */
    private void refreshParentPage() {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // Only a list parent is refreshed; sendFormAction pushes the parent's queued refresh to
        // the client.
        if (parentView instanceof ListView) {
            parentView.invokeOperation("refresh");
            view.sendFormAction(parentView);
        }
    }

    /**
     * 获取占用当前互斥数据的操作和占用用户名，进行提示
     */
    private void showMutexNotification(Map<String, String> lockInfo) {
        String userId = lockInfo.get("userid");
        String operateKey = lockInfo.get("opkey");
        // A message appears only when the holder's userid is present and its operation is
        // "modify"; otherwise save stays disabled with no explanation.
        if (!SWCStringUtils.isEmpty(userId) && SWCStringUtils.equals(operateKey, "modify")) {
            // The userid text is parsed as a long, so a non-numeric value throws
            // NumberFormatException here.
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
            if (null != userInfo) {
                String userName = (String)userInfo.get("name");
                if (!SWCStringUtils.isEmpty(userName)) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("{0}：正在编辑该记录，当前无法进行修改。",
                            "AbstractSalaryFileSubTableHisEdit_0", "swc-hsas-formplugin", new Object[] {userName}));
                } else {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("该记录正在被其他用户编辑，无法进行修改，请稍后再试。",
                            "AbstractSalaryFileSubTableHisEdit_1", "swc-hsas-formplugin"));
                }
            }
        }
    }

    /**
     * 嵌入显示薪档信息
     * 
     * @param employeeId
     * @param salaryFileId
     */
    private void embedSalaryFilePreview(String employeeId, String salaryFileId) {
        // 嵌入的页面的页面id需要保存在缓存中，便于分页缓存清除
        if (StringUtils.isNotEmpty((String)getPageCache().get("emBedPageId"))) {
            return;
        }
        // 构建弹出页面
        FormShowParameter showParameter = new FormShowParameter();
        // 2.设置打开方式 ：容器、弹窗、页面
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 3.如果打开类型是Container,需要指定容器key
        showParameter.getOpenStyle().setTargetKey("infoflex");
        // 4.设置表单Id
        showParameter.setFormId("hsas_personfile_preview");
        // 5.设置自定义关联数据
        showParameter.setCustomParam("employeeId", employeeId);
        showParameter.setCustomParam("salaryfileId", salaryFileId);
        showParameter.setSendToClient(true);
        // 6.显示弹出页面
        this.getView().showForm(showParameter);
        // The page id is read after showForm, then cached as the guard checked above.
        String pageId = showParameter.getPageId();
        getPageCache().put("emBedPageId", pageId);
    }

    /**
     * 关闭页面释放锁
     */
    public void pageRelease(EventObject eventObject) {
        // An empty value means this page never acquired the lock, for example because another user
        // held it, so nothing is released.
        String boId = getPageCache().get(BOID);
        if (!SWCStringUtils.isEmpty(boId)) {
            String curEntityId = SalaryFileSubTableServiceHelper.getCurrEntity(this.getView().getEntityId());
            // The mutex is closed in finally; a failed close is only logged, unlike in the acquire
            // path.
            DataMutex dataMutex = DataMutex.create();
            try {
                dataMutex.release(boId, curEntityId, "modify");
            } finally {
                try {
                    dataMutex.close();
                } catch (IOException ioException) {
                    LOGGER.error(ioException);
                }
            }
        }
    }

    private Map<String, String> getMutexLockInfo(String entityId, String pkId, String groupId, DataMutex dataMutex) {
        return dataMutex.getLockInfo(pkId, groupId, entityId);
    }

    private void addMutexLock(String entityId, String pkId, String groupId, DataMutex dataMutex) {
        // require takes the same pkId, groupId, entityId order as getLockInfo, while release in
        // pageRelease uses the entity id and the operation key instead of the group id.
        dataMutex.require(pkId, groupId, entityId, "modify");
    }

}
