// Stand-in for the host's plug-in API (the host program is not part of this project).
package c5277_interfaces.enums;

public enum EGPIOMode {
    IN_GND, IN_VCC, IN_FREE, OUT_VCC
}
