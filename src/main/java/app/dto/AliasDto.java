/*
 * Holds only the alias id, and only a setter exists for it.
 */
package app.dto;

/** A stored card alias that stands for the card in a request. */
public class AliasDto {

    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
