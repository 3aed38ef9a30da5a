package app.timezone;

import org.joda.time.DateTimeZone;

/**
 * A CachedTimeZone works like the zone it wraps, but caches the name key,
 * offset and standard offset of each period between transitions.
 * <p>
 * Periods are grouped into blocks of 2^32 milliseconds; each block is cached
 * as a chain of nodes, one node per transition inside the block.
 */
public class CachedTimeZone extends DateTimeZone {

    /** Mask for indexing the cache array; the cache size is a power of two. */
    private static final int sizeMask;
    static {
        // The cache size comes from a system property and is rounded up to a power of two. If the
        // property is unset, or reading it is denied, 9 bits give 512 slots.
        Integer size;
        try {
            size = Integer.getInteger("org.joda.time.tz.CachedDateTimeZone.size");
        } catch (SecurityException ex) {
            size = null;
        }
        final int bits;
        if (size == null) {
            bits = 9;
        } else {
            // Counts the bits needed for size - 1. Size 1000 gives 10 bits and 1024 slots, and
            // size 512 gives 9 bits. A size of 0, 1 or below gives one slot.
            int v = size - 1, bc = 0;
            while (v > 0) {
                bc++;
                v >>= 1;
            }
            bits = bc;
        }
        sizeMask = (1 << bits) - 1;
    }
    
    /**
     * Creates a CachedTimeZone.
     * 
     * @param zone  the time zone to wrap, not null
     */
    private CachedTimeZone(DateTimeZone zone) {
        super(zone.getID());
        this.zone = zone;
    }

    public static CachedTimeZone of(final DateTimeZone zone) {
        // A zone that is already cached is returned as is, so it is never wrapped twice.
        return zone instanceof CachedTimeZone ? (CachedTimeZone) zone : new CachedTimeZone(zone);
    }


    // Builds the chain of periods for the 2^32 ms block containing the instant.
    private CacheNode createChain(final long instant) {
        // Clearing the low 32 bits floors the instant to its block start, also for negative
        // instants. This matches the instant >> 32 key in getCachedNode.
        final long base = instant & ~0xffffffffL;
        CacheNode first = new CacheNode(zone, base);
        CacheNode current = first;
        long low = base;
        long high = base | 0xffffffffL;
        long millis = base;
        while (true) {
            millis = zone.nextTransition(millis);
            // Stops when the value no longer changes or leaves the block, so the chain covers only
            // this block.
            if (millis == low || millis > high) {
                break;
            }
            CacheNode next = new CacheNode(zone, millis);
            current.next = next;
            current = next;
            low = millis;
        }
        return first;
    }

    /** Cached values for one period of the wrapped zone, linked to the next period. */
    private static final class CacheNode {

        public final long start;
        public final DateTimeZone zone;
        /**
         * Integer.MIN_VALUE and null mean "not fetched yet". Each value is read once from the
         * wrapped zone, at the period start.
         */
        private int offset = Integer.MIN_VALUE;
        private String nameKey;
        private int standardOffset = Integer.MIN_VALUE;
        CacheNode next;

        CacheNode(DateTimeZone zone, long start) {
            this.start = start;
            this.zone = zone;
        }

        public String getNameKey(long millis) {
            CacheNode next = this.next;
            // Walks forward to the node whose period holds millis. Callers pass only instants
            // inside this node's block.
            if (next != null && millis >= next.start) {
                return next.getNameKey(millis);
            }
            if (nameKey == null) {
                nameKey = zone.getNameKey(start);
            }
            return nameKey;
        }

        public int getOffset(long millis) {
            CacheNode next = this.next;
            if (next != null && millis >= next.start) {
                return next.getOffset(millis);
            }
            if (offset == Integer.MIN_VALUE) {
                offset = zone.getOffset(start);
            }
            return offset;
        }

        public int getStandardOffset(long millis) {
            CacheNode next = this.next;
            if (next != null && millis >= next.start) {
                return next.getStandardOffset(millis);
            }
            if (standardOffset == Integer.MIN_VALUE) {
                standardOffset = zone.getStandardOffset(start);
            }
            return standardOffset;
        }
    }



    /** The wrapped zone */
    private final DateTimeZone zone;
    /** The cache array. */
    private final transient CacheNode[] cache = new CacheNode[sizeMask + 1];

    @Override
    public String getNameKey(long instant) {
        return getCachedNode(instant).getNameKey(instant);
    }

    @Override
    public int getOffset(long instant) {
        return getCachedNode(instant).getOffset(instant);
    }

    @Override
    public int getStandardOffset(long instant) {
        return getCachedNode(instant).getStandardOffset(instant);
    }

    @Override
    public long previousTransition(long millisLocal) {
        return zone.previousTransition(millisLocal);
    }
    
    @Override
    public long nextTransition(long millis) {
        return zone.nextTransition(millis);
    }

    @Override
    public boolean isFixed() {
        return zone.isFixed();
    }

    private CacheNode getCachedNode(final long instant) {
        // The high 32 bits name the block, and the low bits of that number pick the slot. A chain
        // left there by another block is replaced.
        final int key = (int) (instant >> 32);
        final CacheNode[] cache = this.cache;
        final int i = key & sizeMask;
        CacheNode period = cache[i];
        if (period == null || ((int) (period.start >> 32)) != key) {
            period = createChain(instant);
            cache[i] = period;
        }
        return period;
    }

    /**
     * Compares this datetime zone with another.
     * 
     * @param obj  the object to compare to
     * @return true if equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CachedTimeZone) {
            return zone.equals(((CachedTimeZone) obj).zone);
        } else {
            return false;
        }
    }

    /**
     * Returns a suitable hashcode for this zone.
     * 
     * @return the hashcode of the underlying zone
     */
    @Override
    public int hashCode() {
        // Uses the wrapped zone's hash, consistent with equals comparing wrapped zones.
        return zone.hashCode();
    }

}
