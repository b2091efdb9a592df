// Stand-in for the host's plug-in API (the host program is not part of this project).
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

// Implemented by the host to receive the log lines of an instance
public interface LogHandler {
    void log(ELogType l_type, String l_tag, String l_text);
}
