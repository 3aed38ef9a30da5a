/*
 * Two Wake-on-LAN mode constants, match and program, at ordinals 0 and 1.
 */
package app.model;

public enum WakeOnLanMode {

    WOL_MATCH,
    WOL_PROGRAM,
}
