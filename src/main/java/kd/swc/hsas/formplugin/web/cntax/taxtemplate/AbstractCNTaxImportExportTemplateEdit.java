/*
 * Drives a four-step wizard of tab pages: pageMap ties page numbers 1 to 4 to tab keys, toLastPage
 * and toNextPage read the current number from the "curpage" field and step by one, toPage drops
 * targets outside the map's range, and showPage activates the tab and writes the new number back.
 * The "tabap" control and the "curpage" field are the shared state, so each step relies on
 * "curpage" matching the tab that is shown.
 */
package kd.swc.hsas.formplugin.web.cntax.taxtemplate;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.form.container.Tab;
import kd.swc.hsas.common.constants.TaxImportExportTemplateConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 中国税导入导出方案Edit抽象插件
 **/
public class AbstractCNTaxImportExportTemplateEdit extends SWCDataBaseEdit implements TaxImportExportTemplateConstants {


    /**
     * 不同的页面tab对应的页数
     */
    private static final Map<Integer, String> pageMap = ImmutableMap.<Integer, String>builder()
        .put(1, "baseinfopage")
        .put(2, "uploadpage")
        .put(3, "entryentitypage")
        .put(4, "finishpage")
        .build();

    /**
     * 按照页数显示向导导航
     * @param page 页数
     */
    private void toPage(int page) {
        int minPage = 1;
        // The upper bound follows the map size, so adding an entry to pageMap extends the range
        // without other changes.
        int maxPage = pageMap.size();
        // Example: on page 4 toNextPage asks for 5, which is above maxPage, so nothing changes; on
        // page 1 toLastPage asks for 0 and is ignored the same way.
        if (page > maxPage || page < minPage) {
            return;
        }
        showPage(page);
    }

    /**
     * 到上一页的方法，业务逻辑之前可根据需要进行重写
     */
    protected void toLastPage() {
        int curPage = getModel().getDataEntity().getInt("curpage");
        toPage(curPage -1);
    }

    /**
     * 到下一页的方法，业务逻辑之前可根据需要进行重写
     */
    protected void toNextPage() {
        int curPage = getModel().getDataEntity().getInt("curpage");
        toPage(curPage + 1);
    }


    /**
     * 根据页数来显示到指定页
     * @param toPage 页数
     */
    private void showPage(int toPage) {
        String tabKey = pageMap.get(toPage);
        Tab tab = (Tab)this.getControl("tabap");
        // When the key or the tab control is missing, neither the tab nor "curpage" changes, so
        // the two stay in step.
        if (!SWCStringUtils.isNotEmpty(tabKey) || null == tab) {
            return;
        }
        tab.activeTab(tabKey);
        // Written only after the tab is activated, and as a BigDecimal because the same field is
        // read back with getInt.
        this.getModel().setValue("curpage", new BigDecimal(String.valueOf(toPage)));
    }
}
