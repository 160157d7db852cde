/*
 * Exports accumulation results from this list to Excel and opens the list of earlier exports. A
 * successful export operation reads the selected rows, or the form's query conditions when nothing
 * is selected, and turns them into filters. It then loads every data-precision scale and hands
 * filters, headers and scales to AccResultListExportHelper. The export runs as pages of 300 rows,
 * with a modal progress form opened first and one latch count per page. When a file whose name
 * carries the accumulation-result prefix is produced, its first sheet's eleventh column is
 * resized.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsas.business.accumulator.accresultlist.AccResultListExportHelper;
import kd.swc.hsas.business.accumulator.accresultlist.dto.AccResultListExportDto;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 累加结果列表导出插件
 */
public final class AccResultExportListPlugin extends SWCDataBaseList {
	
	/**
	 * Shared by this class; afterExportFile logs any failure here before rethrowing it as a
	 * business exception.
	 */
	protected static final Log logger = LogFactory.getLog(AccResultExportListPlugin.class);
	
	/**
	 * Operation key whose successful completion starts the export in afterDoOperation.
	 */
	private static final String EXPORT = "donothing_exportdetail";
	
	private static final String ACC = "queryacc";
	
	private static final String START_DATE = "querystartdate";
	
	private static final String END_DATE = "queryenddate";
	
	/**
	 * Prefix for page-cache keys; the download task id is appended so that each export keeps its
	 * own progress entry.
	 */
	private static final String PROGRESS = "progress";
	
	/**
	 * Page-cache key prefix, also suffixed with the task id, for the number of rows counted as
	 * done.
	 */
	private static final String COMPLETE = "complete";
	
	/**
	 * Resource project passed to every ResManager.loadKDString call in this class.
	 */
	private static final String MODULE_NAME = "swc-hsas-formplugin";
	
	/**
	 * The export-log query matches bill numbers made of this prefix, then the localized
	 * accumulation-result name, then anything.
	 */
	private static final String EXPORT_BILLNO_PREFIX = "EXPORT-";
	
	private static final String VIEW_EXPORT_RESULT = "donothing_viewexport";
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Runs before the operation rather than after it, so the log list opens whatever the
		// operation's own result is.
		if (SWCStringUtils.equals(operateKey, VIEW_EXPORT_RESULT)) { // 导出记录
			accResultExportDetails();
		}
	}
	
	/**
	 * 显示已导出的列表
	 */
	private void accResultExportDetails() {
		ListShowParameter importDetailsShowParameter = new ListShowParameter();
		importDetailsShowParameter.setFormId("bos_list");
		importDetailsShowParameter.setBillFormId("bos_exportlog");
		importDetailsShowParameter.setCaption(ResManager.loadKDString("累加结果导出结果", "AccResultExportListPlugin_2", MODULE_NAME, new Object[0]));
		importDetailsShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		String prefixName = ResManager.loadKDString("累加结果", "AccResultExportListPlugin_4", MODULE_NAME, new Object[0]);
		// Matches only log entries whose bill number starts with this prefix and name, and the
		// next line limits them to the current user; the list is sorted newest first.
		QFilter filter = new QFilter("billno", "like", EXPORT_BILLNO_PREFIX + prefixName + "%");
		filter.and("creator", "=", RequestContext.get().getCurrUserId());
		ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(filter), "createtime desc");
		importDetailsShowParameter.setListFilterParameter(filterParameter);
		this.getView().showForm(importDetailsShowParameter);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String opKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		if (null == operationResult) {
			return;
		}
		
		// Both a success and the export key are required, so a failed or vetoed operation never
		// starts an export.
		if (operationResult.isSuccess() && EXPORT.equals(opKey)) {
			doExport();
		}
	}
	
	public void afterExportFile(ExportFileEvent event) {
		String fileName = event.getFileName();
		String preFix = ResManager.loadKDString("导出列表_累加结果_", "AccResultExportListPlugin_5", MODULE_NAME, new Object[0]);
		if (SWCStringUtils.startsWithIgnoreCase(fileName, preFix)) {
			File file = event.getFile();
			if (file != null) {
				
				// Resources open in order, so the workbook is fully read from the file before the
				// output stream opens and truncates it; the same file is then overwritten with the
				// resized workbook.
				try (FileInputStream fis = new FileInputStream(file); Workbook wb = new XSSFWorkbook(fis); FileOutputStream out = new FileOutputStream(file);) {
					// 导出完成后自动调整第11列的列宽
					Sheet sheet = wb.getSheetAt(0);
					sheet.autoSizeColumn(10);
					wb.write(out);
				} catch (Throwable ex) {
					logger.error(ex);
					throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
				}
			}
		}
	}
	
	/**
	 * 导出累加结果
	 */
	private void doExport() {
		
		// 模拟BillList，只为获取选中行
		BillList billListAp = new BillList();
		billListAp.setKey("billlistap");
		billListAp.setEntityId("hsas_accresult");
		// The cast means this plugin only works on a list view; the synthetic BillList is bound to
		// it so that getSelectedRows reflects the user's selection.
		ListView listView = (ListView) this.getView();
		billListAp.setBillFormId(listView.getBillFormId());
		billListAp.setView(listView);
		ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
		
		int size = selectedRows.size();
		long[] selectRows = new long[size];
		for (int index = 0; index < size; index++) {
			// Each primary key is unboxed as a Long, so an empty selection simply yields an empty
			// array and getQueryFilters falls back to the form conditions.
			selectRows[index] = (Long) selectedRows.get(index).getPrimaryKeyValue();
		}
		
		QFilter[] filters = getQueryFilters(selectRows);

		AccResultListExportHelper helper = new AccResultListExportHelper();

		Map<String, String> headers = helper.getExportHeaders();

		AccResultListExportDto.Builder builder = new AccResultListExportDto.Builder();
		builder.setFilters(filters).setHeaders(headers);
		
		String downLoadTaskId = TaskUtil.getExportTaskID();
		
		// 查询全部数据精度，按精度id缓存小数位数
		SWCDataServiceHelper dataPrecisionHelper = new SWCDataServiceHelper("hsbs_dataprecision");
		// The empty filter array queries every precision record; the map sends each precision id
		// to its number of decimal places for the helper.
		DynamicObject[] allDataPrecisionArray = dataPrecisionHelper.query("id,scale", new QFilter[] {});
		Map<Long, Integer> scaleMap = new HashMap<>(allDataPrecisionArray.length);
		for (DynamicObject precisionObj : allDataPrecisionArray) {
			scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
		}
		startExport(builder, downLoadTaskId, helper, scaleMap);
	}
	
	public void startExport(AccResultListExportDto.Builder builder, String downLoadTaskId, AccResultListExportHelper helper, Map<Long, Integer> scaleMap) {
		AccResultListExportDto dto = builder.build();
		QFilter[] filters = dto.getFilters();
		int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_accresult", filters);
		// Counts rows with the same filters as the export; for example, 650 rows give ceil(650 /
		// 300) = 3 pages.
		int totalPages = (int) Math.ceil(totalElements * 1.0 / 300);
		// Both limits are checked before any progress form or latch is created, so a refused
		// export leaves no state behind.
		if (totalElements == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "AccResultExportListPlugin_7", MODULE_NAME, new Object[0]));
			return;
		}
		if (totalElements > 100000) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("单次最多可导出10W条数据，并且生成的Excel行数不能超过100W，请分批次导出。", "AccResultExportListPlugin_6", MODULE_NAME, new Object[0]));
			return;
		}

		// One count per page; the same latch goes to the progress setup and to the helper.
		CountDownLatch countDownLatch = new CountDownLatch(totalPages);

		// 开启进度条
		openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);
		// 获取表头信息
		Map<String, String> headers = dto.getHeaders();
		LocalDate now = LocalDate.now();
		// Month and day are each padded to two digits, so the fifth of March becomes "0305" in the
		// file name.
		String date = String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
		String fileName = String.format(Locale.ROOT, ResManager.loadKDString("导出数据_累加结果系统默认模板_%s", "AccResultExportListPlugin_1", MODULE_NAME, new Object[0]), date);
		Boolean personResult = (Boolean) getModel().getValue("personresult");
		// The row order depends on the form's personresult flag, which is also read when building
		// the filters.
		String orderBy = AccCalMutexUtils.getAccResultListOrderBy(personResult);
		RequestContext ctx = RequestContext.get();
		helper.mutiThreadExport(ctx, fileName, headers, totalPages, filters, countDownLatch, this.getView(), totalElements, downLoadTaskId, scaleMap, orderBy);
	}

	
	private void openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch, String downLoadTaskId) {
		
		String pageId = this.getView().getPageId();
		// 创建表单参数
		FormShowParameter para = new FormShowParameter();
		para.setFormId("hsas_caltableexportprog");
		para.getOpenStyle().setShowType(ShowType.Modal); // 模态窗口
		para.setCustomParam("pageId", pageId);
		para.setCustomParam("totalCount", totalCount);
		para.setCustomParam("status", 0);
		para.setCustomParam("downLoadTaskId", downLoadTaskId);
		para.setCustomParam("exportMsg", ResManager.loadKDString("共选中%s条累加结果", "AccResultExportListPlugin_3", MODULE_NAME, new Object[0]));
		para.setCaption(ResManager.loadKDString("导出进度", "AccResultExportListPlugin_0", MODULE_NAME, new Object[0]));

		SWCPageCache pageCache = new SWCPageCache(getView());
		if (totalPages <= 0) {
			pageCache.put(PROGRESS + downLoadTaskId, 100);
			para.setCustomParam(PROGRESS, 100);
		} else {
			// When the bar opens, the latch still holds totalPages, so both the progress and
			// completed-row values start at zero.
			pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
			pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 300);
		}
		pageCache.saveChanges();
		// The callback is tagged "openExportProgressBar" so a close handler can tell which form
		// closed.
		CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
		para.setCloseCallBack(closeCallBack);

		this.getView().showForm(para);
	}
	
	/**
	 * 获取查询条件
	 * 
	 * @param selectRows 选中的行
	 * @return 导出数据的查询条件
	 */
	private QFilter[] getQueryFilters(long[] selectRows) {
		// 导出选中
		if (null != selectRows && selectRows.length > 0) {
			// A non-empty selection takes precedence over every condition on the form.
			QFilter selectFilter = new QFilter("id", "in", selectRows);

			return new QFilter[] { selectFilter };
		}

		DynamicObject data = this.getModel().getDataEntity();
		DynamicObjectCollection employeeList = data.getDynamicObjectCollection("employee");
		// Without chosen employees, none of the conditions below are built, and a filter requiring
		// acc, employee and global person ids of zero is returned instead.
		if (null == employeeList || employeeList.size() == 0) {
			QFilter qFilter = new QFilter("acc.id", "=", 0L);
			qFilter.and("employee.id", "=", 0L);
			qFilter.and("globalperson", "=", 0L);
			return new QFilter[] { qFilter };
		}
		// 累加项目
		QFilter filter = new QFilter("1", "=", 1);
		DynamicObjectCollection accColl = this.getModel().getDataEntity().getDynamicObjectCollection(ACC);
		if (null != accColl && accColl.size() > 0) {
			Set<Long> accIdSet = accColl.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toSet());
			filter.and(new QFilter("acc.id", "in", accIdSet));
		}
		// 累加期间

		QFilter dateFilter1 = null;
		Date startDate = (Date) this.getModel().getValue(START_DATE);
		Date endDate = (Date) this.getModel().getValue(END_DATE);
		if (null != startDate && null != endDate) {
			// The shifted end date is used with "<" in each condition, so it serves as an
			// exclusive upper bound.
			endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
			dateFilter1 = new QFilter("startdate", ">=", startDate);
			dateFilter1.and("startdate", "<", endDate);
			// 开始或结束日期在查询日期以内
			QFilter dateFilter2 = new QFilter("enddate", ">=", startDate);
			dateFilter2.and("enddate", "<", endDate);
			// 查询日期在开始日期至结束日期之间
			QFilter dateFilter3 = new QFilter("startdate", "<=", startDate);
			dateFilter3.and("enddate", ">=", endDate);

			// A result is kept if its start date or its end date falls inside the query window, or
			// if it spans the whole window.
			dateFilter1 = dateFilter1.or(dateFilter2).or(dateFilter3);
		} else if (null != startDate && null == endDate) {
			// With only a start date, any result that has not ended before that date is kept.
			dateFilter1 = new QFilter("enddate", ">=", startDate);
		} else if (null == startDate && null != endDate) {
			endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
			dateFilter1 = new QFilter("startdate", "<", endDate);
		}

		if (null != dateFilter1) {
			filter.and(dateFilter1);
		}

		Boolean personResult = (Boolean) this.getModel().getValue("personresult");
		
		// The global person ids are looked up from the same employee ids and must match together
		// with the employee id.
		Set<Long> employeeIdSet = employeeList.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toSet());
		QFilter employeeFilter = new QFilter("employee.id", "in", employeeIdSet);
		AccResultDetailHelper detailHelper = new AccResultDetailHelper();
		Set<Long> personIndexIdSet = detailHelper.getPersonIndexIdSet(employeeIdSet);
		// 按全局人员过滤
		employeeFilter.and("globalperson", "in", personIndexIdSet);
		
		DynamicObjectCollection salayFileList = data.getDynamicObjectCollection("salaryfile");
		QFilter otherFilter = null;
		// Chosen salary files narrow the employee filter further, and in that case the
		// personresult option is ignored.
		if (null != salayFileList && salayFileList.size() > 0) {
			Set<Long> fileIdSet = salayFileList.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toSet());
			employeeFilter.and(new QFilter("salaryfile.id", "in", fileIdSet));
			otherFilter = employeeFilter;
		} else {
			if (null != personResult && personResult) {
				QFilter personIndexFilter = new QFilter("globalperson", "in", personIndexIdSet);
					// With personresult on, results for the same global persons whose accumulator
					// has accdimension "0" are also included, even if their employee id differs.
					personIndexFilter.and(new QFilter("acc.accdimension", "=", "0"));
				otherFilter = personIndexFilter.or(employeeFilter);
			} else {
				otherFilter = employeeFilter;
			}
		}
		// Two entries are returned: the accumulator and date conditions, and the person
		// conditions; both are applied to the count and to the export.
		return new QFilter[] { filter, otherFilter };
	}
	
}
