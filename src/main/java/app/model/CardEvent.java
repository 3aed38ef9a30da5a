/*
 * Eight card reader event constants, from reader closing to card ejection.
 */
package app.model;

public enum CardEvent {
    CARD_READER_CLOSED,
    CARD_MANUALLY_ENTERED,
    CARD_SWIPED,
    CARD_NOT_REMOVED,
    CARD_PRESENTED,
    CARD_READER_EMPTY,
    CARD_INSERTED,
    CARD_EJECTED
}
