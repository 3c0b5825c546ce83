/*
 * Runs the seasonal draft engines in three batches, one after another: engines whose Order
 * annotation is 0, then engines whose class name contains "AccountingProfitEngine", then all
 * remaining engines sorted by Order. init picks which builder scene supplies the engines, and sort
 * splits them into the three fields. work then runs each batch in parallel on the shared thread
 * pool and waits for the whole batch before starting the next. Only sort sets the batch fields, so
 * sort must run after init and before work.
 */
package kd.taxc.tccit.business.engine.refactoring.handler;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.handler.AbstractDraftEngineHandler;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.engine.refactoring.factory.DraftEngineBuilder;

public class SeasonalDraftEngineHandler extends AbstractDraftEngineHandler {
    /**
     * 第一批执行的底稿任务(Order为0的底稿)
     */
    List<DraftEngine> baseDraftEngines;

    /**
     * 会计利润底稿执行任务
     */
    List<DraftEngine> middleDraftEngines;

    /**
     * 最后执行的底稿任务（按Order排序）
     */
    List<DraftEngine> upperDraftEngines;

    @Override
    public void init() {
        setDraftEngines(DraftEngineBuilder.getDraftEngines("tccit_seasonal"));
    }

    @Override
    public void init(EngineModel engineModel) {
        // 是否选择了新底稿
        String skssqz = engineModel.getEndDate();
        String levType = String.valueOf(engineModel.getCustom().getOrDefault("levytype", ""));
        // The 2025 set is chosen only when levytype is "czzs" and the end date is not earlier than
        // the cutoff literal. An end date equal to the cutoff makes after() false, so the negation
        // is true; an earlier end date selects the old set. A missing levytype becomes "" and also
        // selects the old set.
        boolean isNewDraftDate = "czzs".equals(levType) && !DateUtils.stringToDate2("2025-09-30").after((DateUtils.stringToDate2(skssqz)));
        if (isNewDraftDate) {
            setDraftEngines(DraftEngineBuilder.getDraftEngines("tccit_seasonal_2025"));
        } else {
            setDraftEngines(DraftEngineBuilder.getDraftEngines("tccit_seasonal"));
        }
    }

    @Override
    public void work(EngineModel engineModel, RequestContext mainRc) throws Exception {
        // 执行第一批任务
        doEnginesWork(engineModel, mainRc, baseDraftEngines);

        // 执行第二批任务
        doEnginesWork(engineModel, mainRc, middleDraftEngines);

        // 执行第三批任务
        doEnginesWork(engineModel, mainRc, upperDraftEngines);
    }

    @Override
    public void sort() {
        // 筛选出基础层的底稿任务
        baseDraftEngines = getDraftEngines().stream().filter(this::isBase).collect(Collectors.toList());
        // With no Order 0 engine, every engine goes to the top batch unsorted and in builder
        // order, and middleDraftEngines is not assigned on this path.
        if (CollectionUtils.isEmpty(baseDraftEngines)) {
            upperDraftEngines = getDraftEngines();
            return;
        }
        // 中间层放入会计利润底稿任务
        middleDraftEngines = new ArrayList<>(16);
        for (DraftEngine e : getDraftEngines()) {
            // Matching is by substring of the fully qualified class name, so FbsxAccountingEngine
            // and DmsdseAccountingEngine are not picked, while any class whose name contains the
            // text is.
            if (e.getClass().getName().contains("AccountingProfitEngine")) {
                middleDraftEngines.add(e);
            }
        }

        // 顶层放入其余的底稿任务
        upperDraftEngines = getDraftEngines()
                .stream()
                .filter(u -> !isBase(u) && !middleDraftEngines.contains(u))
                .sorted(Comparator.comparingInt(this::getEngineOrder))
                .collect(Collectors.toList());
    }

    private boolean isBase(DraftEngine e) {
        return 0 == getEngineOrder(e);
    }

    private int getEngineOrder(DraftEngine e) {
        Annotation[] annotations = e.getClass().getAnnotations();
        for (Annotation annotation : annotations) {
            if (annotation instanceof Order) {
                return ((Order) annotation).value();
            }
        }
        // Engines without an Order annotation default to 1, so they are never base and sort
        // together with explicit Order 1 engines; stream sorting is stable, so two unannotated
        // engines keep their builder order.
        return 1;
    }

    private void doEnginesWork(EngineModel engineModel, RequestContext mainRc, List<DraftEngine> engines) throws InterruptedException, ExecutionException, TimeoutException, CloneNotSupportedException {
        if (CollectionUtils.isEmpty(engines)) {
            return;
        }
        List<Future> futures = new ArrayList<>(16);
        for (DraftEngine e : engines) {
            // 异步执行任务
            e.setCtx(mainRc);
            // Each engine receives its own result of EngineModel.clone instead of the shared model
            // reference, while all engines in the batch get the same mainRc.
            e.setEngineModel(EngineModel.clone(engineModel));
            Future future = ThreadPoolsService.getInstance().submitFutrue(e);
            futures.add(future);
        }
        for (Future future : futures) {
            // Futures are awaited in submission order, each with its own 200-second limit, so a
            // batch can wait longer than 200 seconds in total. A timeout, or an engine failure
            // surfacing as ExecutionException, throws out of work, and later batches do not run.
            future.get(200, TimeUnit.SECONDS);
        }
    }
}
