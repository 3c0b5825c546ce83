// Stand-in for the platform's FormShowParameter: what a form is opened with (form id, pk,
// status, custom params, open style, close callback). IFormView.showForm opens a child view
// from it (see kd.bos.mvc.form.FormView).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private static final AtomicLong PAGES = new AtomicLong();
    private String formId;
    private Object pkId;
    private String caption;
    private String appId;
    private String parentFormId;
    private String parentPageId;
    private final String pageId = "page" + PAGES.incrementAndGet();
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();

    /** Where the form opens; recorded only. */
    public static class OpenStyle {
        private ShowType showType = ShowType.MainNewTabPage;
        private String targetKey;

        public ShowType getShowType() { return showType; }

        public void setShowType(ShowType showType) { this.showType = showType; }

        public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    }

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public Object getPkId() { return pkId; }

    public void setPkId(Object pkId) { this.pkId = pkId; }

    public String getCaption() { return caption; }

    public void setCaption(String caption) { this.caption = caption; }

    public String getAppId() { return appId; }

    public String getServiceAppId() { return appId; }

    /** This parameter itself (the platform wraps some parameters). */
    public FormShowParameter getShowParameter() { return this; }

    public void setAppId(String appId) { this.appId = appId; }

    public String getParentFormId() { return parentFormId; }

    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }

    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }

    public String getPageId() { return pageId; }

    public OperationStatus getStatus() { return status; }

    public void setStatus(OperationStatus status) { this.status = status; }

    public CloseCallBack getCloseCallBack() { return closeCallBack; }

    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    public OpenStyle getOpenStyle() { return openStyle; }

    public Map<String, Object> getCustomParams() { return customParams; }

    public Object getCustomParam(String key) { return customParams.get(key); }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    /** Replaces the custom params (keys are taken as text). */
    public void setCustomParams(Map<?, ?> params) {
        customParams.clear();
        if (params != null) {
            params.forEach((k, v) -> customParams.put(String.valueOf(k), v));
        }
    }

    /** One readable line: form id, pk, status, show type and custom params. */
    public String describe() {
        return getFormId() + (pkId != null ? " pk=" + pkId : "") + " status=" + status + " show="
                + openStyle.getShowType() + (caption != null ? " caption=" + caption : "") + " params=" + customParams;
    }
}
