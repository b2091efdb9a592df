// Stand-in for the host's plug-in API (the host program is not part of this project).
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;

public abstract class Instance {
    private final LogHandler log_handler;
    protected String version;

    // l_time_delta: the host's clock offset; nothing here reads it
    public Instance(LogHandler l_log, long l_time_delta) {
        log_handler = l_log;
    }

    public void log(ELogType l_type, String l_tag, String l_text) {
        log_handler.log(l_type, l_tag, l_text);
    }

    public void log(ELogType l_type, String l_tag, Exception l_ex) {
        log(l_type, l_tag, l_ex.toString());
    }
}
