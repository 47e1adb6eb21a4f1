/*
 * Fixture for the umbrella decision network, assembled from factors. Its fields share one
 * Configuration and three variables. The chance factors, the utility factor and the
 * decision-parent pairs all refer to those variables. network combines them into a fresh
 * DecisionNetworkFromFactors. withPolicy wraps such a network with a fixed decision factor for
 * Umbrella.
 */
package TorriRen.ve;

import TorriRen.ve.domains.DomainStored;
import TorriRen.ve.parsers.factors.DecisionNetworkFromFactors;
import TorriRen.ve.tools.Pair;

/**
 * The umbrella decision network of the examples, built from factors.
 */
public class Umbrella {
    public final Configuration cfg = new Configuration();
    public final VariableNature weather = FactorTest.variable("Weather", "Sunshine", "Rain");
    public final VariableNature forecast = FactorTest.variable("Forecast", "Sunny", "Cloudy", "Rainy");
    public final VariableDecision umbrella = new VariableDecision("Umbrella",
            new DomainStored<String>(new String[] {"Take It", "Leave At Home"}, String.class, false));
    public final Variable[] variables = {weather, forecast, umbrella};
    public final Factor[] factors = {
            new FactorCPT(new Variable[] {weather}, false, 0, new double[] {0.7, 0.3}, false, 0.0),
            new FactorCPT(new Variable[] {weather, forecast}, false, 1,
                    new double[] {0.7, 0.2, 0.1, 0.15, 0.25, 0.6}, false, 1e-15)};
    public final FactorUtility utility = new FactorUtility(new Variable[] {weather, umbrella}, false,
            new double[] {20, 100, 70, 0.0}, false, "Satisfaction");

    /**
     * A generic array cannot be created directly, so a raw Pair array is assigned, which needs the
     * unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    public final Pair<VariableDecision, Variable[]>[] parents = new Pair[] {new Pair<>(umbrella, new Variable[] {forecast})};

    public DecisionNetwork network(String name) throws Exception {
        // Each call builds a new network from the same shared field objects.
        return new DecisionNetworkFromFactors(name, variables, factors, parents, utility, cfg);
    }

    /** The network with the policy Leave At Home, Leave At Home, Take It. */
    public DecisionNetwork withPolicy() throws Exception {
        // The policy ints are indices into the Umbrella domain, one per Forecast value in order:
        // {1, 1, 0} gives Sunny and Cloudy to Leave At Home and Rainy to Take It.
        return new DecisionNetworkFromFactors(network("Umbrella"), new FactorDecision[] {
                new FactorDecision(new Variable[] {forecast}, umbrella, new int[] {1, 1, 0}, false)}, cfg);
    }
}
