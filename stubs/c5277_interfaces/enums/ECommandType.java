// Stand-in for the host's plug-in API (the host program is not part of this project).
package c5277_interfaces.enums;

public enum ECommandType {
}
