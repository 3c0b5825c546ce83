// Stand-in for the tax base module's GlobalDynamicRowPluginFlag: marks a dynamic-row plug-in that
// serves every template of its kind (the runtime calls its check, then globalDynrowQuery).
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GlobalDynamicRowPluginFlag {
}
