// Host runner (stand-in for the platform's part): one kind of scenario step.
// A step is a JSON object whose first key names its kind, e.g. {"upgrade": "...", "hook": "before"}.
// Add a kind by writing a class host.<Kind>Step (e.g. host.FormStep for "form") with a public
// no-arg constructor: Host finds it by that name. Or register it (or a class's registerAll() that
// registers several kinds) in Host's static block.
package host;

import com.alibaba.fastjson.JSONObject;

public interface Step {
    /** Runs the step; print each effect with host.print(...). */
    void run(Host host, JSONObject step) throws Exception;
}
