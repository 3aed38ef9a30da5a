/*
 * Singleton DisconnectedState whose comparator orders BitCursor entries by key first and, on equal
 * keys, by value. Every ValueIndex equals every other and hashes to the constant 4.
 */
package index;

/**
 * Index that orders its entries by comparing them entry by entry.
 */
public class ValueIndex extends DisconnectedState {

    private static final ValueIndex INSTANCE = new ValueIndex();

    private ValueIndex() {

    }

    public static ValueIndex getInstance() {
        return INSTANCE;
    }

    @Override
    public String getSuffix() {
        return ".value";
    }

    @Override
    public int compare(Object sequenceNumber1, Object sequenceNumber2) {
        // Both arguments must be BitCursor instances; anything else throws ClassCastException.
        return compareEntries((BitCursor) sequenceNumber1, (BitCursor) sequenceNumber2);
    }

    @Override
    public boolean isSupported(DecodedChar missingCharacter) {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality by type alone matches the constant hashCode, so equal objects always share a
        // hash.
        return obj instanceof ValueIndex;
    }

    @Override
    public BitCursor createEntry(Key key, DecodedChar value) {
        return new BitCursor(key, value);
    }

    @Override
    public BitCursor createDefaultEntry() {
        return new BitCursor(Key.minimum(), DecodedChar.DEFAULT_VALUE);
    }

    @Override
    public int hashCode() {
        return 4;
    }

    public int compareEntries(BitCursor a, BitCursor b) {
        // Values are compared only when the keys compare equal, so entries with the same key sort
        // by value.
        int res = a.getKey().compareTo(b.getKey());
        return res != 0
                ? res
                : a.getValue().compareTo(b.getValue());
    }

    @Override
    public String toString() {
        return "ValueIndex";
    }
}
