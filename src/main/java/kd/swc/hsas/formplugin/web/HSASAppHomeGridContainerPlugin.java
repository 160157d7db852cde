/*
 * Customizes the home page card layout for payroll. Before the layout is applied, users other than
 * super users who lack the permission checked on "hsas_payschplatform" have the custom card for
 * that form removed. The card id is found by resolving the portal scheme in effect, the one cached
 * on the page first and then the user's, the group's and the system default scheme, and scanning
 * its card configs for a matching form number.
 */
package kd.swc.hsas.formplugin.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬福利的首页
 */
public final class  HSASAppHomeGridContainerPlugin extends GridContainerPlugin {

	@Override
	public void resetGridContainerLayout(String layout) {
		// Empty layouts and super users skip all filtering and go straight to the base layout.
		if (SWCStringUtils.isNotEmpty(layout) && !SWCPermissionServiceHelper.isSuperUser()) {
			long currUserId = RequestContext.get().getCurrUserId();
			// cardId stays 0 when no scheme or matching card is found, and then no layout entry is
			// removed.
			long cardId = getCardId("hsas_payschplatform");
			// layout字符串转化成jsonArray
			JSONArray jsonArray = JSONArray.parseArray(layout);
			// 如果没有工资支付平台页面权限，需要屏蔽主页看板中显示的平台整体动态
			if (!SWCPermissionServiceHelper.hasPerm(currUserId, getCheckRightAppId(), "hsas_payschplatform", "47150e89000000ac")) {
				// 删除平台动态的jsonObject后构建新的layout字符串
				Iterator<Object> iterator = jsonArray.iterator();
				while (iterator.hasNext()) {
					JSONObject temp = (JSONObject) iterator.next();
					// Each layout entry holds its card id under "i"; comparing through Long.equals
					// means an entry with no "i" is kept.
					if (Long.valueOf(cardId).equals(temp.getLong("i"))) {
						iterator.remove();
					}
				}
				// If every entry was removed, null is passed on instead of an empty JSON array.
				layout = jsonArray.size() == 0 ? null : jsonArray.toJSONString();
			}
		}
		super.resetGridContainerLayout(layout);
	}

	// 根据布局的formNum获取cardId
	private long getCardId(String pageNumber) {
		long currUserId = RequestContext.get().getCurrUserId();
		long cardId = 0L;
		DynamicObject schemeObj = getCurSuitableScheme(currUserId);
		if (schemeObj != null) {
			long schemeId = schemeObj.getLong("id");
			DynamicObject[] arrDObj = CardUtils.loadAllMainPageCardConfig(schemeId);
			// Every config is scanned and the last matching card wins.
			for (DynamicObject cardObj : arrDObj) {
				String configStr = cardObj.getString("config");
				configStr = CardUtils.convertToPureJson(configStr);
				if (StringUtils.isNotEmpty(configStr)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(configStr, Map.class);
					String cardType = (String) configMap.get("cardType");
					// Only cards of type "bos_card_custom" whose "cardformnum" equals the page
					// number match.
					if (cardType.equals("bos_card_custom") && SWCStringUtils.equals(pageNumber, (String) configMap.get("cardformnum"))) {
						cardId = cardObj.getLong("cardid");
					}
				}
			}
		}
		return cardId;
	}

	/**
	 * 获取匹配的解决方案
	 */
	private DynamicObject getCurSuitableScheme(Long userId) {
		String selFields = "id,layout,schemetype,ismultiorg";
		boolean isMainPage = CardUtils.isMainPage(getView());// 是否为主页
		// The main page flag is stored in the page cache for later use by other code.
		getPageCache().put("IS_MainPage_Type", Boolean.toString(isMainPage));
		String strSchemeId = getPageCache().get("pgCache_currentScheme");
		// 首先从页面获取当前要读取的解决方案id
		if (StringUtils.isNotEmpty(strSchemeId) && CardUtils.isHaveSchemeRecord(strSchemeId)) {
			return BusinessDataServiceHelper.loadSingle(Long.parseLong(strSchemeId), "portal_scheme", selFields);
		}
		DynamicObject schemeObj;
		boolean isMultiOrgMode = CardUtils.isMultiOrgMode();
		List<QFilter> isMultiOrgFilter = Collections.singletonList(new QFilter("ismultiorg", "=", "1"));
		List<QFilter> isSingleOrgFilter = Collections.singletonList(new QFilter("ismultiorg", "=", "0"));
		// The user's own scheme is looked up with the ismultiorg filter that matches the current
		// org mode.
		if (isMultiOrgMode) {
			// 优先查询出当前用户的定制解决方案
			schemeObj = CardUtils.loadScheme(SchemeType.UserScheme, userId, selFields, isMultiOrgFilter, isMainPage,this.getView());
		} else {
			schemeObj = CardUtils.loadScheme(SchemeType.UserScheme, userId, selFields, isSingleOrgFilter, isMainPage,this.getView());
		}
		if (schemeObj != null)
			return schemeObj;
		// 如果启用了集团模板，则取集团模板方案
		Long schemeId = CardUtils.getGroupSchemeId(userId,this.getView());
		if (schemeId != null) {
			return BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme", selFields);
		}
		if (isMultiOrgMode) {
			// For the system default scheme, the filter for the current mode is tried first and
			// the other mode second; null is returned only if both find nothing.
			schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, isMultiOrgFilter,
					isMainPage,this.getView());
			if (schemeObj == null)
				schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, isSingleOrgFilter,
						isMainPage,this.getView());
		} else {
			schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, isSingleOrgFilter,
					isMainPage,this.getView());
			if (schemeObj == null)
				schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, isMultiOrgFilter,
						isMainPage,this.getView());
		}
		return schemeObj;
	}

	private String getCheckRightAppId() {
		return SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "/UHMBBGZQ65X");
	}

}
