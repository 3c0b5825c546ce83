/*
 * Refreshes the annual summary drafts after a yearly calculation. notifyObservers takes plugin
 * names in topological order from the shared BuilderYearEngineGraphService and calls calcSummery
 * on each, so a summary runs after the ones it depends on. Two of the names expand into two
 * fixed-code instances each, built on every call. All other names resolve through the graph
 * service's plugin map. Notification order comes from the graph, not from the grouped lists, which
 * getEngines only exposes combined.
 */
package kd.taxc.tccit.business.calc.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.calc.Subject;
import kd.taxc.tccit.business.calc.YearCalcTask;
import kd.taxc.tccit.business.graph.BuilderYearEngineGraphService;
import kd.taxc.tccit.formplugin.account.AdvertScriptTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetDisposeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetExpenseFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetsLossTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetsReserveFormPlugin;
import kd.taxc.tccit.formplugin.account.BeforeTaxDeductTZFormPlugin;
import kd.taxc.tccit.formplugin.account.BusinessEntertainmentCostTZFormPlugin;
import kd.taxc.tccit.formplugin.account.CalcSummaryPagePlugin;
import kd.taxc.tccit.formplugin.account.DeductAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.DeductOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DeductPreferentialSummaryPlugin;
import kd.taxc.tccit.formplugin.account.DeductTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DevJjkcTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DksszbjTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DkynssdeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DomesticAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.EduFullTZFormPlugin;
import kd.taxc.tccit.formplugin.account.EduLimitTZFormPlugin;
import kd.taxc.tccit.formplugin.account.FgyxjzzcFormPlugin;
import kd.taxc.tccit.formplugin.account.FhmstjdtzsyFormPlugin;
import kd.taxc.tccit.formplugin.account.FzjgSeftSummaryPlugin;
import kd.taxc.tccit.formplugin.account.GetReduceFormPlugin;
import kd.taxc.tccit.formplugin.account.GyjzbdsyTZFormPlugin;
import kd.taxc.tccit.formplugin.account.HhqyhhrTZFormPlugin;
import kd.taxc.tccit.formplugin.account.HighTechFormPlugin;
import kd.taxc.tccit.formplugin.account.HznsqySeftSummaryPlugin;
import kd.taxc.tccit.formplugin.account.IncomeAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.IncomeOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InsuranceTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InterestTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InvestProfitTZFormPlugin;
import kd.taxc.tccit.formplugin.account.JmyhhzDgFormPlugin;
import kd.taxc.tccit.formplugin.account.MbyqndksFormPlugin;
import kd.taxc.tccit.formplugin.account.MbyqndksjsdgFormPlugin;
import kd.taxc.tccit.formplugin.account.MsjjHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.NonInsuranceTZFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherFreeTaxFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherHighTechFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherSpecTZFormPlugin;
import kd.taxc.tccit.formplugin.account.PeriodTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitCostTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitFeesTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitIncomeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.QekcdgyxjzFormPlugin;
import kd.taxc.tccit.formplugin.account.QshczzyqrdgxsdtzdgFormPlugin;
import kd.taxc.tccit.formplugin.account.QtSalaryTZFormPlugin;
import kd.taxc.tccit.formplugin.account.QttzHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.QyczjdynsTZFormPlugin;
import kd.taxc.tccit.formplugin.account.RightsIncomeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SalaryTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SaleZkzrthTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SejsSetzSummaryPlugin;
import kd.taxc.tccit.formplugin.account.SmallEnterprisesTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SoftIcTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SonGetReduceFormPlugin;
import kd.taxc.tccit.formplugin.account.SpecOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ThinkOfSellFormPlugin;
import kd.taxc.tccit.formplugin.account.TssxHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.TzzccscbtzTZFormPlugin;
import kd.taxc.tccit.formplugin.account.XekcgyxFormPlugin;
import kd.taxc.tccit.formplugin.account.YhTaxCreditFormPlugin;
import kd.taxc.tccit.formplugin.account.ZcOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ZczjtxFormPlugin;
import kd.taxc.tccit.formplugin.account.ZeroRatingFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A101020_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A102020_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A103000_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.sdtz.B105093_DGFormPlugin;

/**  
 * @Description  年度汇总计算，按拓扑排序依次通知各引擎汇总
 */
public class CalcSummery implements Subject {

	/**
	 * One shared instance supplies both the sort order and the name-to-plugin map.
	 */
	private static final BuilderYearEngineGraphService builderYearEngineGraphService = BuilderYearEngineGraphService.getInstance();
	private static Log logger = LogFactory.getLog(CalcSummery.class);
	private YearCalcTask task;

	/**
	 * Every list below is filled when a CalcSummery is constructed, so each construction creates a
	 * new instance of every listed plugin.
	 */
	private List<IEngine> profitList = Lists.newArrayList(new ProfitFeesTZFormPlugin(), new ProfitCostTZFormPlugin(), new ProfitIncomeTZFormPlugin(),
			new A101020_DGFormPlugin(),
			new A102020_DGFormPlugin(),
			new A103000_DGFormPlugin(),
			new A100000_1_DGFormPlugin());

	/**
	 * GetReduceFormPlugin and MbyqndksjsdgFormPlugin are listed here and again in
	 * secondAdjustList, so getEngines returns two instances of each.
	 */
	private List<IEngine> firstAdjustList = Lists.newArrayList(new DomesticAdjustFormPlugin(), new GetReduceFormPlugin(), new MbyqndksFormPlugin(), new MbyqndksjsdgFormPlugin(), new DkynssdeTZFormPlugin(),
			new SejsSetzSummaryPlugin());

	/**
	 * SonGetReduceFormPlugin appears once per report code, B105050 and B105051.
	 */
	private List<IEngine> secondAdjustList = Lists.newArrayList(new GetReduceFormPlugin(), new MbyqndksjsdgFormPlugin(), new IncomeAdjustFormPlugin(), new DeductAdjustFormPlugin(),
			new ThinkOfSellFormPlugin(), new AssetAdjustFormPlugin(), new TssxHzdgSummaryPlugin(), new QttzHzdgSummaryPlugin(), new MsjjHzdgSummaryPlugin(),
			new YhTaxCreditFormPlugin(), new DeductPreferentialSummaryPlugin(), new HznsqySeftSummaryPlugin(),
			new SonGetReduceFormPlugin("B105050"),
			new SonGetReduceFormPlugin("B105051"));
	
	/**
	 * ZczjtxFormPlugin for B105046 is in this group, while its B105046-1 variant is in
	 * fourthAdjustList.
	 */
	private List<IEngine> thirdAdjustList = Lists.newArrayList(new ZeroRatingFormPlugin(), new QshczzyqrdgxsdtzdgFormPlugin(), new AssetDisposeTZFormPlugin(),
			new IncomeOtherTZFormPlugin(), new GyjzbdsyTZFormPlugin(), new RightsIncomeTZFormPlugin(), new SaleZkzrthTZFormPlugin(), new InvestProfitTZFormPlugin(),
			new TzzccscbtzTZFormPlugin(), new QtSalaryTZFormPlugin(), new PeriodTZFormPlugin(), new BeforeTaxDeductTZFormPlugin(), new NonInsuranceTZFormPlugin(),
			new XekcgyxFormPlugin(), new QekcdgyxjzFormPlugin(), new InterestTZFormPlugin(), new AdvertScriptTZFormPlugin(), new BusinessEntertainmentCostTZFormPlugin(),
			new InsuranceTZFormPlugin(), new JmyhhzDgFormPlugin(), new EduFullTZFormPlugin(), new EduLimitTZFormPlugin(), new SalaryTZFormPlugin(), new DeductTZFormPlugin(),
			new AssetsLossTZFormPlugin(),
			new ZczjtxFormPlugin("B105046"),
			new AssetExpenseFormPlugin(), new ZcOtherTZFormPlugin(), new AssetsReserveFormPlugin(), new SpecOtherTZFormPlugin(), new HhqyhhrTZFormPlugin(), new DksszbjTZFormPlugin(),
			new QyczjdynsTZFormPlugin(), new OtherSpecTZFormPlugin(), 
    		new OtherOtherTZFormPlugin(), new OtherFreeTaxFormPlugin(), new FhmstjdtzsyFormPlugin(), new DevJjkcTZFormPlugin(), 
    		new SmallEnterprisesTZFormPlugin(), new FgyxjzzcFormPlugin(),new B105093_DGFormPlugin(),new DeductOtherTZFormPlugin(),
			new HighTechFormPlugin(),new SoftIcTZFormPlugin(),
			new FzjgSeftSummaryPlugin());

	/**
	 * This group holds the B105046-1 variant of ZczjtxFormPlugin and OtherHighTechFormPlugin, and
	 * getEngines places it after all the other adjustment groups.
	 */
	private List<IEngine> fourthAdjustList = Lists.newArrayList(
			new ZczjtxFormPlugin("B105046-1"),
			new OtherHighTechFormPlugin()
			);
	
	/**
	 * A single summary page plugin, which getEngines adds last.
	 */
	private List<IEngine> calcSummaryList = Lists.newArrayList(new CalcSummaryPagePlugin());

	/**
	 * Keeps the yearly task that triggered the summary; YearCalcTask passes itself.
	 */
	public CalcSummery(YearCalcTask task){
		this.task = task;
	}

	/**
	 * Builds the instance without a task, leaving task null; all plugin lists are still created.
	 */
	public CalcSummery(){
	}

	/**
	 * Registration is ignored; the observers come from the graph service's plugin map instead.
	 */
	@Override
	public void registerObserver(Observer o) {
		//不做操作
	}

	/**
	 * customParams is passed unchanged to every observer; from YearCalcTask it holds orglist,
	 * orgid, skssqq, skssqz, policy, declaretype and remove_adjust_by_hand.
	 */
	@Override
	public void notifyObservers(Map<String,Object> customParams) {
		List<String> nodes = builderYearEngineGraphService.getTopologicalSortList();
		createTask(customParams, nodes);
	}
	
    /**
     * Walks the names once, in the given order, so a name that appears twice in the list runs
     * twice.
     */
    @SuppressWarnings("unchecked")
	private void createTask(Map<String,Object> customParams, List<String> calcList) {
    	Map<String, IEngine> pluginMapper = builderYearEngineGraphService.getYearEnginePluginMapper();
    	for(String name : calcList) {
    		// This name stands for two report codes: B105046-1 is summarised before B105046, each
    		// by a fresh instance rather than one from the map.
    		if("ZczjtxFormPlugin".equals(name)) {
    			new ZczjtxFormPlugin("B105046-1").calcSummery(customParams);
    			new ZczjtxFormPlugin("B105046").calcSummery(customParams);
    		}else if("SonGetReduceFormPlugin".equals(name)) {
    			new SonGetReduceFormPlugin("B105050").calcSummery(customParams);
    			new SonGetReduceFormPlugin("B105051").calcSummery(customParams);
    		}else {
    			// The map value is cast to Observer, so a mapped plugin that does not implement it
    			// raises ClassCastException.
    			Object iEngine = pluginMapper.get(name);
    			// A name with no entry in the plugin map is skipped without any error or log.
    			if(iEngine != null){
					((Observer) iEngine).calcSummery(customParams);
    			}
    		}
    	}
    }

	/**
	 * Concatenates the groups in order: profit, the first to fourth adjustments, then the summary
	 * page. Each call returns a new list holding the instances built at construction.
	 */
	public List<IEngine> getEngines() {
		List<IEngine> engines = new ArrayList<>();
		engines.addAll(profitList);
		engines.addAll(firstAdjustList);
		engines.addAll(secondAdjustList);
		engines.addAll(thirdAdjustList);
		engines.addAll(fourthAdjustList);
		engines.addAll(calcSummaryList);
		return engines;
	}
	
}
