// Stand-in for the platform's OperationResult: outcome of an operation (success, saved pks,
// validator errors, message).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public List<Object> getSuccessPkIds() { return successPkIds; }

    public void setSuccessPkIds(List<Object> successPkIds) { this.successPkIds = successPkIds; }

    public ValidateResultCollection getValidateResult() { return validateResult; }

    public void setValidateResult(ValidateResultCollection validateResult) { this.validateResult = validateResult; }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public String toString() {
        return (success ? "success" : "failed") + (message != null ? " " + message : "") + " pks=" + successPkIds
                + (getAllErrorInfo().isEmpty() ? "" : " errors=" + getAllErrorInfo());
    }
}
