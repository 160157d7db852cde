/*
 * Serves as the selection list for calculation persons (hsas_calperson), limited by the current
 * user's data rules, and labels each selected row with its calculation task name. setFilter
 * appends the authorised rule filters. On each row click the default handling is cancelled and the
 * selected rows are resolved against a page-cache map from person id to task name.
 * getNeedQueryRowList picks the rows not yet cached, getQueryIdList turns them into ids,
 * getQueryResultMap loads their task names, mergeQueryResultMap adds back the earlier cached
 * entries, and setSelectRowInfo writes the names onto the rows. The cache lives under
 * queryResultMap and pageRelease removes it.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

/**
 * 描述：算薪异常的F7列表控件，用于多选一个异常算薪人员的算薪任务信息
 */
public final class OnHoldCalPersonF7List extends SWCCoreBaseBillList implements ItemClickListener {

    private static final String QUERY_RESULT_MAP = "queryResultMap";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> list = e.getQFilters();
	    List<QFilter> authQFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calperson", "47150e89000000ac");
	    // A null rule list adds no filter, so only the filters from the base class apply.
	    if (authQFilterList != null) {
		    list.addAll(authQFilterList);
	    }
    }

    /**
     * 列表行点击事件
     * @param evt
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Cancels the platform's default handling of the click; the selected rows are still
        // labelled below.
        evt.setCancel(true);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String,String> queryResultMap = (Map<String,String>)pageCache.get(QUERY_RESULT_MAP, Map.class);
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        List<ListSelectedRow> needQueryList = this.getNeedQueryRowList(queryResultMap, listSelectedRowCollection);
        List<Long> queryIdList=this.getQueryIdList(needQueryList);
        Map<String,String> queryMap=this.getQueryResultMap(queryIdList);
        // After the merge, queryMap holds both new and earlier results, so caching it below keeps
        // everything looked up on this page. For example, with {1: A} cached, a click on rows 1
        // and 2 queries only 2 and ends with {1: A, 2: B}.
        this.mergeQueryResultMap(pageCache, queryMap);
        this.setSelectRowInfo(listSelectedRowCollection,queryMap);
        pageCache.put(QUERY_RESULT_MAP, queryMap);
    }

    protected void setSelectRowInfo(ListSelectedRowCollection listSelectedRowCollection, Map<String,String> queryMap){
        for(ListSelectedRow listSelectedRow:listSelectedRowCollection){
            Object primaryKeyValue=listSelectedRow.getPrimaryKeyValue();
            String id=String.valueOf(primaryKeyValue);
            // The row's bill number is set to the task name; a row whose id was not found gets
            // null.
            String personEmpnumber=queryMap.get(id);
            listSelectedRow.setBillNo(personEmpnumber);
        }
    }

    protected void mergeQueryResultMap(SWCPageCache pageCache, Map<String,String> queryMap){
        Map<String,String> cacheQueryResultMap=(Map<String,String>)pageCache.get(QUERY_RESULT_MAP, Map.class);
        if(cacheQueryResultMap!=null){
            Iterator<Map.Entry<String, String>> iterator= cacheQueryResultMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, String> next=iterator.next();
                String key=next.getKey();
                // Newly queried entries win over cached ones with the same id.
                if(!queryMap.containsKey(key)){
                    String personEmpnumber=next.getValue();
                    queryMap.put(key,personEmpnumber);
                }
            }
        }
    }

    protected Map<String,String> getQueryResultMap(List<Long> queryIdList){
        QFilter filter = new QFilter("id", "in", queryIdList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] queryResult=helper.query("id,caltask", new QFilter[]{filter});
        Map<String,String> queryMap=new HashMap<>(16);
        StringBuilder sb=new StringBuilder();
        for(DynamicObject dynamicObject:queryResult){
            long id=dynamicObject.getLong("id");
            String taskName=dynamicObject.getString("caltask.name");
            sb.setLength(0);
            // Keys are the id as text so they match String.valueOf of the selected rows' primary
            // keys, which the other methods use for lookups.
            queryMap.put(String.valueOf(id),taskName);
        }
        return queryMap;
    }

    protected List<Long> getQueryIdList(List<ListSelectedRow> needQueryList){
        List<Long> queryIdList=new ArrayList<>(10);
        for(ListSelectedRow listSelectedRow:needQueryList){
            Object primaryKeyValue=listSelectedRow.getPrimaryKeyValue();
            // The key goes through its string form, so a primary key that is not numeric throws
            // NumberFormatException.
            Long id=Long.valueOf(String.valueOf(primaryKeyValue));
            queryIdList.add(id);
        }
        return queryIdList;
    }

    protected List<ListSelectedRow> getNeedQueryRowList(Map<String,String> queryResultMap,ListSelectedRowCollection listSelectedRowCollection){
        List<ListSelectedRow> needQueryList=new ArrayList<>(10);
        // When CollectionUtils.isEmpty reports nothing cached, every selected row is queried.
        if(!CollectionUtils.isEmpty(queryResultMap)){
            for(ListSelectedRow listSelectedRow:listSelectedRowCollection){
                Object primaryKeyValue=listSelectedRow.getPrimaryKeyValue();
                String id=String.valueOf(primaryKeyValue);
                //检查是否已经查询过，已经有缓存的查询结果
                if(!queryResultMap.containsKey(id)){
                    needQueryList.add(listSelectedRow);
                }
            }
        }else{
            needQueryList.addAll(listSelectedRowCollection);
        }
        return needQueryList;
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Removing the cache on release stops the results from outliving the page.
        pageCache.remove(QUERY_RESULT_MAP);
    }
}
