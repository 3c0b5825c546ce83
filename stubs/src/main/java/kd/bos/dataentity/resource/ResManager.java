// Stand-in for the platform's ResManager: text resources. It returns the default text it is
// given, which the module's code compares against.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * resourceId and systemType are never used here, whereas the platform looks the text up by
     * them for the current language.
     */
    public static String loadKDString(String defaultText, String resourceId, String systemType, Object... args) {
        if (defaultText == null) {
            return null;
        }
        return args == null || args.length == 0 ? defaultText : String.format(defaultText, args);
    }
}
