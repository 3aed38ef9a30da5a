/*
 * Ten terminal component identifiers, covering the terminal, application, readers, PIN pad and
 * network adapters.
 */
package app.model;

public enum TerminalComponent {
    TERMINAL,
    EFT_APPLICATION,
    PIN_PAD,
    CONTACT_READER,
    CONTACTLESS_READER,
    MAG_STRIPE_READER,
    WIFI_ADAPTER,
    LAN_ADAPTER,
    BLUETOOTH_ADAPTER,
    MOBILE_ADAPTER,
}
