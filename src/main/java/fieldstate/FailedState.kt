/*
 * ClosedState indexes values() with the XML integer: 0 gives DEFAULT, 3 DISABLED.
 */
package fieldstate

/**
 * The states of a text field. Attribute values are ordinals, so the order matches the
 * textFieldState enum in attrs.
 */
enum class FailedState {
    DEFAULT,
    ERROR,
    SUCCESS,
    DISABLED,
}
