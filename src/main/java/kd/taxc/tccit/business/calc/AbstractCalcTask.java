/*
 * Gives a public wrapper around the scheduler task's protected feedbackProgress, so objects
 * holding a task reference can report progress.
 */
package kd.taxc.tccit.business.calc;

import java.util.Map;

import kd.bos.schedule.executor.AbstractTask;

/**
 * @Description 自定义类，父类 feedbackProgress 为 protected 访问修饰符，在此提供公开的调用入口
 */
public abstract class AbstractCalcTask extends AbstractTask {
    public void customfeedbackProgress(int percent, String message, Map<String, Object> customDatas) {
        this.feedbackProgress(percent, message, customDatas);
    }
}
