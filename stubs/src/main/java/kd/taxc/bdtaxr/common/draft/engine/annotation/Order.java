// Stand-in for the tax base module's draft-engine @Order: the batch rank of an engine class, read
// at run time by the engine handlers (lower runs first).
package kd.taxc.bdtaxr.common.draft.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Order {
    int value();
}
