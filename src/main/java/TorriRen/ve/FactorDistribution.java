package TorriRen.ve;

/**
 * Directed factor that is a probability distribution of its child given each parent combination.
 */
public interface FactorDistribution extends FactorDirected {
    /**
     * @return true if every distribution of the child sums to 1 within threshold
     */
    boolean isDistribution(double threshold);
}
