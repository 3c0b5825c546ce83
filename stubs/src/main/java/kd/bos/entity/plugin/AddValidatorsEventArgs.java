// Stand-in for the platform's AddValidatorsEventArgs: the validators of an operation, to which
// operation plug-ins add their own.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators = new ArrayList<>();

    public List<AbstractValidator> getValidators() { return validators; }

    public void addValidator(AbstractValidator validator) { validators.add(validator); }
}
