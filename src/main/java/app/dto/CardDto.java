/*
 * Groups three views of a card: requests only set the alias, while the card info and brand have
 * only getters, so they are filled from a response.
 */
package app.dto;

/**
 * The means of payment: in a request the card's alias, in a response the card's brand and masked
 * details.
 */
public class CardDto {

    private AliasDto alias;
    private CardInfoDto cardInfo;
    private Brand brand;

    public void setAlias(AliasDto alias) {
        this.alias = alias;
    }

    public CardInfoDto getCardInfo() {
        return cardInfo;
    }

    public Brand getBrand() {
        return brand;
    }

    /** The card's brand, by its printable name. */
    public static class Brand {

        private String name;

        public String getName() {
            return name;
        }
    }
}
