// Stand-in for the host's plug-in API (the host program is not part of this project).
package c5277_interfaces.instances;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

// A gateway reached over a link, handing out sub-interfaces tunnelled through it
public abstract class GatewayInstance extends Instance {
    protected Interface iface;

    public GatewayInstance(LogHandler l_log, long l_time_delta) {
        super(l_log, l_time_delta);
    }

    public EProcResult init(Instance l_parent_instance, GatewayHandler l_handler, Interface l_iface, HashMap<Integer, String> l_params) {
        iface = l_iface;
        return EProcResult.OK;
    }

    public abstract void receiver_init();

    public abstract EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events);

    public abstract EProcResult exec(ECommandType l_command, int l_channel_num, byte[] l_params);

    public abstract boolean touch();

    public abstract Interface get_next_iface(Integer l_parent_iface_num, EInterfaceType l_eit, Integer l_iface_num, HashMap<Integer, String> l_params);
}
