/*
 * Builds ordered lists of draft engines for a scene key, either as DraftEngine lists for the
 * seasonal handler or as IEngine lists from the two public IEngine methods. Each build method
 * creates one new DraftEngineContext and passes it to every engine it adds. Engines in one list
 * therefore share that context, while lists from separate calls share nothing. The 2025 sets drop
 * TaxpayEngine and add AccountingProfitEngine, FbsxAccountingEngine and DmsdseAccountingEngine
 * right after AssetsDataEngine; the rest of the sequence is unchanged. List order matters to
 * SeasonalDraftEngineHandler.sort, whose stable sort keeps builder order among engines with equal
 * Order values.
 */
package kd.taxc.tccit.business.engine.refactoring.factory;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tccit.business.engine.refactoring.AccountingProfitEngine;
import kd.taxc.tccit.business.engine.refactoring.AddDeductionEngine;
import kd.taxc.tccit.business.engine.refactoring.ApportionEngine;
import kd.taxc.tccit.business.engine.refactoring.AssertAcceDepreEngine;
import kd.taxc.tccit.business.engine.refactoring.AssetsDataEngine;
import kd.taxc.tccit.business.engine.refactoring.DmsdseAccountingEngine;
import kd.taxc.tccit.business.engine.refactoring.FbsxAccountingEngine;
import kd.taxc.tccit.business.engine.refactoring.IncredEngine;
import kd.taxc.tccit.business.engine.refactoring.NontaxEngine;
import kd.taxc.tccit.business.engine.refactoring.RealEstateSpeBizEngine;
import kd.taxc.tccit.business.engine.refactoring.RecoupDeficitEngine;
import kd.taxc.tccit.business.engine.refactoring.TaxpayEngine;
import kd.taxc.tccit.business.engine.refactoring.TechTransEngine;
import kd.taxc.tccit.business.engine.refactoring.TreducedEngine;
import kd.taxc.tccit.business.engine.refactoring.YjQyyhEngine;
import kd.taxc.tccit.business.engine.refactoring.ZeroRatingInEngine;

public class DraftEngineBuilder {
    /**
     * @param scene 场景信息
     * @return 场景对应的底稿集合信息
     */
    public static List<DraftEngine> getDraftEngines(String scene) {
        // Scene keys are matched exactly and case-sensitively; "tccit_seasonal" and
        // "tccit_seasonal_2025" are the keys passed by SeasonalDraftEngineHandler.init and
        // DraftEngineEnum.
        if ("tccit_seasonal".equals(scene)) {
            return initTccitSeasonal();
        }
        if ("tccit_seasonal_2025".equals(scene)) {
            return initTccitSeasonal2025();
        }
        // Any other key, including null, yields a new empty list rather than null, so callers can
        // iterate without a null check; a handler given this list has no engines to run.
        return new ArrayList<>(0);
    }

    private static List<DraftEngine> initTccitSeasonal() {
        // A fresh context per call, so two lists built for two runs never share a context object.
        DraftEngineContext context = new DraftEngineContext();
        List<DraftEngine> engineList = new ArrayList<>();
        // Position in the list sets the submission order inside a handler batch and breaks ties
        // between engines with the same Order value.
        engineList.add(new AssetsDataEngine(context));
        engineList.add(new TaxpayEngine(context));
        engineList.add(new IncredEngine(context));
        engineList.add(new TechTransEngine(context));
        engineList.add(new NontaxEngine(context));
        engineList.add(new ZeroRatingInEngine(context));
        engineList.add(new TreducedEngine(context));
        engineList.add(new ApportionEngine(context));
        engineList.add(new AssertAcceDepreEngine(context));
        engineList.add(new RealEstateSpeBizEngine(context));
        engineList.add(new YjQyyhEngine(context));
        engineList.add(new AddDeductionEngine(context));
        engineList.add(new RecoupDeficitEngine(context));
        return engineList;
    }

    private static List<DraftEngine> initTccitSeasonal2025() {
        DraftEngineContext context = new DraftEngineContext();
        List<DraftEngine> engineList = new ArrayList<>();
        engineList.add(new AssetsDataEngine(context));
        // 会计利润
        engineList.add(new AccountingProfitEngine(context));
        // These two follow the accounting-profit engine in list order, but the handler's middle
        // batch picks engines only by the class-name text "AccountingProfitEngine", so they land
        // in the base or top batch according to their Order value.
        engineList.add(new FbsxAccountingEngine(context));
        engineList.add(new DmsdseAccountingEngine(context));
        engineList.add(new IncredEngine(context));
        engineList.add(new TechTransEngine(context));
        engineList.add(new NontaxEngine(context));
        engineList.add(new ZeroRatingInEngine(context));
        engineList.add(new TreducedEngine(context));
        engineList.add(new ApportionEngine(context));
        engineList.add(new AssertAcceDepreEngine(context));
        engineList.add(new RealEstateSpeBizEngine(context));
        engineList.add(new YjQyyhEngine(context));
        engineList.add(new AddDeductionEngine(context));
        engineList.add(new RecoupDeficitEngine(context));
        return engineList;
    }

    /**
     * Same sequence as initTccitSeasonal but typed as IEngine; a change to the seasonal set has to
     * be made in both methods to keep them in step.
     */
    public static List<IEngine> initTccitSeasonalIEngine() {
        DraftEngineContext context = new DraftEngineContext();
        List<IEngine> engineList = new ArrayList<>();
        engineList.add(new AssetsDataEngine(context));
        engineList.add(new TaxpayEngine(context));
        engineList.add(new IncredEngine(context));
        engineList.add(new TechTransEngine(context));
        engineList.add(new NontaxEngine(context));
        engineList.add(new ZeroRatingInEngine(context));
        engineList.add(new TreducedEngine(context));
        engineList.add(new ApportionEngine(context));
        engineList.add(new AssertAcceDepreEngine(context));
        engineList.add(new RealEstateSpeBizEngine(context));
        engineList.add(new YjQyyhEngine(context));
        engineList.add(new AddDeductionEngine(context));
        engineList.add(new RecoupDeficitEngine(context));
        return engineList;
    }

    /**
     * Mirrors initTccitSeasonal2025 for IEngine callers; getDraftEngines never routes here, so
     * this list is reached only by calling the method directly.
     */
    public static List<IEngine> initTccitSeasonalIEngine2025() {
        DraftEngineContext context = new DraftEngineContext();
        List<IEngine> engineList = new ArrayList<>();
        engineList.add(new AssetsDataEngine(context));
        // 会计利润
        engineList.add(new AccountingProfitEngine(context));
        engineList.add(new FbsxAccountingEngine(context));
        engineList.add(new DmsdseAccountingEngine(context));
        engineList.add(new IncredEngine(context));
        engineList.add(new TechTransEngine(context));
        engineList.add(new NontaxEngine(context));
        engineList.add(new ZeroRatingInEngine(context));
        engineList.add(new TreducedEngine(context));
        engineList.add(new ApportionEngine(context));
        engineList.add(new AssertAcceDepreEngine(context));
        engineList.add(new RealEstateSpeBizEngine(context));
        engineList.add(new YjQyyhEngine(context));
        engineList.add(new AddDeductionEngine(context));
        engineList.add(new RecoupDeficitEngine(context));
        return engineList;
    }
}
