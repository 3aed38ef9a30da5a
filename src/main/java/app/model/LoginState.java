/*
 * Three login states; DISCONNECTED is distinct from LOGGED_OUT and has ordinal 0.
 */
package app.model;

public enum LoginState {

    DISCONNECTED,
    LOGGED_OUT,
    LOGGED_IN,
}
