package wdm.util;

import java.util.ArrayList;
import java.util.List;

public class MacUtils {

    /** Opens an application bundle with macOS's open command, passing the arguments or URL on. */
    public static boolean launchApp(String appBundlePath, String argsOrUrl) {
        // open -a starts, or brings forward, the application given by its bundle path or name.
        List<String> cmd = new ArrayList<>(List.of("open", "-a", appBundlePath));
        if (!StringUtils.isNullOrEmptyOrBlank(argsOrUrl)) {
            // Everything after --args goes to the application; double-quoted groups stay as one
            // argument.
            cmd.add("--args");
            cmd.addAll(WDMUtils.splitCommandLine(argsOrUrl));
        }
        try {
            new ProcessBuilder(cmd).start();
            // True means open was started, not that the application came up.
            return true;
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }
}
