/*
 * Collects hardware entries, kernel versions, settings and statistics, plus a revision number and
 * an enabled flag.
 */
package app.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SystemReport {

    @Override
    public String toString() {
        // revision and enabled are not printed.
        return getClass().getCanonicalName() + "("
            + "hardwares" + "=" + hardwares + " "
            + "kernelVersions" + "=" + kernelVersions + " "
            + "settings" + "=" + settings + " "
            + "statistics" + "=" + statistics + ")";
    }

    public SystemReport(List hardwares, Map kernelVersions, Map settings, Map statistics, int revision, boolean
                            enabled) {
        // Each collection is wrapped as a read-only view rather than copied, so later changes by
        // the caller still show; a null argument throws NullPointerException.
        this.hardwares = Collections.unmodifiableList(hardwares);
        this.kernelVersions = Collections.unmodifiableMap(kernelVersions);
        this.settings = Collections.unmodifiableMap(settings);
        this.statistics = Collections.unmodifiableMap(statistics);
        this.revision = revision;
        this.enabled = enabled;
    }
    
    private final List hardwares;
    private final Map kernelVersions;
    private final Map settings;
    private final Map statistics;
    /**
     * Package-private with no getter, so only classes in app.config can read it.
     */
    final int revision;
    final boolean enabled;
}
