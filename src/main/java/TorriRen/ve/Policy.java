package TorriRen.ve;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Computation of an optimal policy of a decision network.
 */
public abstract class Policy extends Inference {
    /**
     * The policy, its expected utility and how it was computed.
     */
    public static class Result extends Inference.Result {
        private final DecisionNetwork decisionNetwork;
        LinkedHashMap<VariableDecision, FactorDecision> decisionToDecisionFunction = new LinkedHashMap<VariableDecision, FactorDecision>();
        List<Variable> eliminationOrdering = new LinkedList<Variable>();
        /** size of the largest factor formed, and of the largest factor kept */
        long maxFactorSize, maxStoredFactorSize;

        public Result(DecisionNetwork decisionNetwork, Configuration configuration) {
            this.decisionNetwork = decisionNetwork;
        }

        @Override
        Result copy() {
            Result result = (Result) super.copy();
            result.decisionToDecisionFunction = new LinkedHashMap<VariableDecision, FactorDecision>(decisionToDecisionFunction);
            result.eliminationOrdering = new LinkedList<Variable>(eliminationOrdering);
            return result;
        }

        public Iterator<Variable> getPrunedVariables() {
            return Collections.unmodifiableList(prunedVariables).iterator();
        }

        /**
         * @param allParents whether each decision function is expanded over all parents of its decision
         */
        public FactorDecision[] getPolicy(boolean allParents) {
            FactorDecision[] policy = decisionToDecisionFunction.values().toArray(new FactorDecision[0]);
            for (int i = 0; allParents && i < policy.length; i++) policy[i] = FactorDecision.expandFactor(policy[i], decisionNetwork);
            return policy;
        }

        /**
         * @param details whether the elimination ordering, the pruned variables and the factor sizes follow
         */
        public String toString(boolean withId, boolean allParents, boolean details) {
            StringBuilder out = new StringBuilder("Expected utility: ").append(normFactor.getValue(0));
            for (FactorDecision decisionFunction : getPolicy(allParents)) {
                out.append("\n").append(decisionFunction.toStringActions("", withId));
            }
            if (details) {
                out.append("\nElimination ordering:");
                for (Variable variable : eliminationOrdering) out.append(" ").append(variable.getName(withId));
                out.append("\nPruned variables:");
                for (Variable variable : prunedVariables) out.append(" ").append(variable.getName(withId));
                out.append("\nMaximum factor size: ").append(maxFactorSize)
                        .append("\nMaximum stored factor size: ").append(maxStoredFactorSize);
            }
            return out.toString();
        }
    }

    public abstract Result getResult();
}
