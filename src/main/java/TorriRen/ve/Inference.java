package TorriRen.ve;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Base of queries and policy computations by variable elimination.
 */
public abstract class Inference {
    /** How the next variable to eliminate is chosen. */
    public enum Heuristics { MIN_FACTOR, MIN_DEGREE, MIN_FILL, MAX_CARDINALITY, GIVEN }

    /**
     * What an inference computes.
     */
    public static class Result implements Cloneable {
        /** the result before normalization */
        Factor factor;
        /** the result divided by the probability of evidence */
        Factor normFactor;
        /** the probability of evidence */
        Query.Result evidenceQueryResult;
        List<Variable> prunedVariables = new LinkedList<Variable>();

        /** @return a copy whose collections change independently of this result's */
        Result copy() {
            try {
                Result result = (Result) clone();
                result.prunedVariables = new LinkedList<Variable>(prunedVariables);
                return result;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * @return null if the observations are valid, else the message that says why not
     */
    public static String checkInput(DecisionNetwork decisionNetwork, Variable[] observed, int[] values,
            Configuration configuration) {
        if (observed.length != values.length)
            return "Numbers of observed variables (" + observed.length + ") and values (" + values.length + ") differ.";
        HashSet<Variable> seen = new HashSet<Variable>();
        for (int i = 0; i < observed.length; i++) {
            if (observed[i] == null || decisionNetwork.variableProperties(observed[i]) == null)
                return "Observed variable " + observed[i] + " is not in the network.";
            if (values[i] < 0 || values[i] >= observed[i].getDomain().getSize())
                return "Value " + values[i] + " is outside the domain of " + observed[i].getName(false) + ".";
            if (!seen.add(observed[i]))
                return "Variable " + observed[i].getName(false) + " is observed more than once.";
        }
        return null;
    }

    /**
     * @param observed the observed variables, which observedSet receives
     * @param relevant receives the ancestors, themselves included, of the observed variables and of
     * the utility's variables
     */
    public static void markRelevantNodes(DecisionNetwork decisionNetwork, Iterator<Variable> observed,
            HashSet<Variable> relevant, HashSet<Variable> observedSet) {
        while (observed.hasNext()) {
            Variable variable = observed.next();
            observedSet.add(variable);
            addAncestors(decisionNetwork, variable, relevant);
        }
        if (decisionNetwork.getUtility() != null) {
            for (Variable variable : decisionNetwork.getUtility().variables) addAncestors(decisionNetwork, variable, relevant);
        }
    }

    /**
     * Adds the variable and its ancestors to the set.
     */
    static void addAncestors(DecisionNetwork decisionNetwork, Variable variable, Set<Variable> ancestors) {
        if (ancestors.add(variable)) {
            decisionNetwork.getParents(variable).forEachRemaining(parent -> addAncestors(decisionNetwork, parent, ancestors));
        }
    }

    /**
     * @param observedSorted the observed variables in sorted order
     * @return the variables that are not observed
     */
    public static Variable[] determineToEliminate(Iterator<Variable> variables, int num, Variable[] observedSorted) {
        List<Variable> result = new LinkedList<Variable>();
        while (variables.hasNext()) {
            Variable variable = variables.next();
            if (Arrays.binarySearch(observedSorted, variable) < 0) result.add(variable);
        }
        return result.toArray(new Variable[result.size()]);
    }
}
