/*
 * Elimination store for a belief network: a variable may be eliminated whenever it is still left
 * to eliminate, with no ordering rule between variables, unlike the decision-network store.
 */
package TorriRen.ve;

import java.util.Iterator;

/**
 * Store of a belief network: any variable left can be eliminated.
 */
public class FactorStoreIndexedBN extends FactorStoreIndexed {
    public FactorStoreIndexedBN(DecisionNetwork decisionNetwork, Variable[] toEliminate, Iterator<Factor> factors,
            int numFactors, Iterator<Variable> variables, int numVariables, Inference.Heuristics heuristic) {
        super(toEliminate, factors, numFactors, heuristic);
    }

    private FactorStoreIndexedBN(FactorStoreIndexedBN other) {
        super(other);
    }

    @Override
    FactorStoreIndexedBN copy() {
        return new FactorStoreIndexedBN(this);
    }

    @Override
    public boolean canBeEliminated(Variable v) {
        // Set membership alone decides, so any variable left qualifies, whatever its place.
        return toEliminate.contains(v);
    }
}
