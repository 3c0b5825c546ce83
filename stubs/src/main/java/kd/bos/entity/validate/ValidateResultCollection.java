// Stand-in for the platform's ValidateResultCollection: the results of all validators of an
// operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() { return validateErrors; }

    public boolean isSuccess() { return validateErrors.stream().allMatch(r -> r.getAllErrorInfo().isEmpty()); }
}
