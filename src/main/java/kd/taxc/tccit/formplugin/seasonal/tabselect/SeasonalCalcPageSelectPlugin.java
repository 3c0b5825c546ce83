/*
 * Hosts a tab control whose tabs each embed a separate form, loaded lazily into a container keyed
 * by the tab's own key. tabSelected and afterCreateNewData both go through showFormInnerTabPage.
 * It reuses a child page whose id is cached under "loadtb-" plus the tab key, and builds a new one
 * when none is cached or the "zlbChanged" cache flag is set. Each new child gets a copy of this
 * form's custom parameters and status.
 */
package kd.taxc.tccit.formplugin.seasonal.tabselect;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.SeasonalCalcSummaryPageService;

/**
 *
 * 季度所得税汇算页面
 */
public class SeasonalCalcPageSelectPlugin extends AbstractFormPlugin implements TabSelectListener {

	private final SeasonalCalcSummaryPageService seasonalCalcSummaryPageService = new SeasonalCalcSummaryPageService();

	private static final String TABAP = "tabap";

	/**
	 * Keys are tab keys, except taxamountcalc2025, which is reached only through the suffix added
	 * in showFormInnerTabPage.
	 */
	public static final Map<String, String> tabToPageMap = new HashMap<String, String>() {{
		put("taxamountcalc", "tccit_seasonal_calc_page");
		put("taxamountcalc2025", "tccit_sec_seasonal_page");
		put("taxamountapportion", "tccit_seasonal_split_page");
	}};

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//切分tab变化监听api
		this.addTabSelectListener(this, TABAP);
	}

	/**
	 * 切分tab变化监听api
	 *
	 * @param form 页签切换监听器
	 * @param tabName         变量参数需要加切换控件关键字字段
	 */
	public void addTabSelectListener(TabSelectListener form, String... tabName) {
		// 可以监听传入的多个参数的监听控件
		for (int i = 0; i < tabName.length; i++) {
			// 标签控件
			Tab tab = getControl(tabName[i]);
			// 判断是否控件存在
			if (tab != null) {
				tab.addTabSelectListener(form);
			}
		}
	}

	/**
	 * 页签点击切换
	 *
	 * @param evt
	 */
	@Override
	public void tabSelected(TabSelectEvent evt) {
		showFormInnerTabPage(evt.getTabKey());
	}

	private void showFormInnerTabPage(String tbName) {
		String flag = "loadtb-" + tbName;
		String id = this.getPageCache().get(flag);
		String zlbChanged = this.getPageCache().get("zlbChanged");
		// A cached page is re-sent to the client unless "zlbChanged" asks for a fresh load.
		if (id != null && zlbChanged == null) {
			this.getView().sendFormAction(this.getView().getView(id));
		} else {
			FormShowParameter parameter = new FormShowParameter();
			// The page id is taken before showForm, so the cache records the id of the page about
			// to be shown.
			String pageId = parameter.getPageId();
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// 根据税款所属期止判断是否使用新版页面
			boolean isNewDraf = false;
			String skssqz = (String) customParams.getOrDefault("skssqz", "");
			if (StringUtil.isNotBlank(skssqz)) {
				// The new layout applies when skssqz is on or after the cut-off: for a skssqz
				// equal to it, after() is false, so isNewDraf becomes true, while an earlier
				// skssqz makes it false.
				isNewDraf = !DateUtils.stringToDate2("2025-09-30").after(DateUtils.stringToDate2(skssqz));
			}
			String levytype = (String)customParams.getOrDefault("levytype", "");
			// Only levytype czzs can use the new layout, whatever the period.
			if(!"czzs".equals(levytype)){
				isNewDraf = false;
			}
			// Only the taxamountcalc tab has a second layout; the cache key stays the plain tab
			// key either way.
			String tabKey = "taxamountcalc".equals(tbName) && isNewDraf ? tbName + "2025" : tbName;
			parameter.setFormId(tabToPageMap.get(tabKey));
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey(tbName);
			parameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
			parameter.setStatus(this.getView().getFormShowParameter().getStatus());
			this.getView().showForm(parameter);
			this.getPageCache().put(flag, pageId);
			// Clearing the flag lets later switches to this tab reuse the page just shown.
			this.getPageCache().remove("zlbChanged");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Tab tab = this.getControl(TABAP);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		//草稿属性
		String declaretype = (String) customParams.get("declaretype");
		String draftpurpose = (String) customParams.get("draftpurpose");
		String orgid = (String) customParams.get("orgid");
		String skssqq = (String) customParams.get("skssqq");
		String skssqz = (String) customParams.get("skssqz");

		boolean isSjjt = "sjjt".equals(draftpurpose);
		String businesstype = DeclareCompanyTypeService.getDeclareCompanyType(orgid, skssqz);

		// The apportion tab shows only for sjjt drafts whose declare company type, looked up from
		// orgid and skssqz, is 210.
		if (isSjjt && "210".equals(businesstype)) {
			getView().setVisible(true, new String[]{"taxamountapportion"});
		} else {
			getView().setVisible(false, new String[]{"taxamountapportion"});
		}

		// Loads the page of whichever tab is current when the form opens.
		showFormInnerTabPage(tab.getCurrentTab());
	}
}
