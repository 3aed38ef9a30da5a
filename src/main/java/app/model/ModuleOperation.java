/*
 * Four module operation constants: init, update, deinit and query.
 */
package app.model;

public enum ModuleOperation {
    INIT,
    UPDATE,
    DEINIT,
    QUERY,
}
