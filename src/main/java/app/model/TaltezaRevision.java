package app.model;

/**
 * Sole constant, so values() has length 1 and valueOf accepts only "TALTEZA_2_2".
 */
public enum TaltezaRevision {
    TALTEZA_2_2
}
