package TorriRen.ve;

import net.jcip.annotations.NotThreadSafe;

/**
 * Settings of network construction and inference.
 */
@NotThreadSafe
public class Configuration {
    private boolean factorSavingForTracing = false;
    private double factorStructuredThreshold = 1e-10;

    /** @return whether computed factors keep a reference to the factors they come from */
    public boolean getFactorSavingForTracing() {
        return factorSavingForTracing;
    }

    public void setFactorSavingForTracing(boolean factorSavingForTracing) {
        this.factorSavingForTracing = factorSavingForTracing;
    }

    /** @return the tolerance that probability tables are checked with */
    public double getFactorStructuredThreshold() {
        return factorStructuredThreshold;
    }

    public void setFactorStructuredThreshold(double factorStructuredThreshold) {
        this.factorStructuredThreshold = factorStructuredThreshold;
    }

    public String toString(boolean withId) {
        return "Factor saving for tracing: " + factorSavingForTracing
                + "\nFactor structured threshold: " + factorStructuredThreshold;
    }
}
