package TorriRen.ve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Store of a decision network. The decisions still to optimize are ordered so that an ancestor
 * comes first; a chance variable's stage is the first decision it is a parent of (none: after the
 * last). A chance variable can be eliminated when no remaining decision has a stage at or after its
 * own; a decision when no remaining variable has a later stage.
 */
public class FactorStoreIndexedDN extends FactorStoreIndexed {
    private final List<VariableDecision> decisions;
    /** the place of each decision to optimize in their order, and the stage of every other variable */
    private final HashMap<Variable, Integer> stages;

    public FactorStoreIndexedDN(DecisionNetwork decisionNetwork, Variable[] toEliminate, Iterator<Factor> factors,
            int numFactors, Iterator<Variable> variables, int numVariables, Inference.Heuristics heuristic) {
        super(toEliminate, factors, numFactors, heuristic);
        List<Variable> all = new ArrayList<Variable>();
        List<VariableDecision> left = new LinkedList<VariableDecision>();
        while (variables.hasNext()) {
            Variable variable = variables.next();
            all.add(variable);
            if (variable instanceof VariableDecision && decisionNetwork.variableProperties(variable).getFactorsNum() == 0)
                left.add((VariableDecision) variable);
        }
        decisions = new ArrayList<VariableDecision>();
        stages = new HashMap<Variable, Integer>();
        while (!left.isEmpty()) {
            for (VariableDecision decision : left) {
                HashSet<Variable> ancestors = new HashSet<Variable>();
                decisionNetwork.getParents(decision).forEachRemaining(parent -> Inference.addAncestors(decisionNetwork, parent, ancestors));
                if (Collections.disjoint(ancestors, left)) {
                    stages.put(decision, decisions.size());
                    decisions.add(decision);
                    left.remove(decision);
                    break;
                }
            }
        }
        for (Variable variable : all) {
            if (stages.containsKey(variable)) continue;
            int stage = decisions.size();
            for (int i = decisions.size() - 1; i >= 0; i--) {
                for (Iterator<Variable> parents = decisionNetwork.getParents(decisions.get(i)); parents.hasNext();) {
                    if (parents.next().equals(variable)) stage = i;
                }
            }
            stages.put(variable, stage);
        }
    }

    private FactorStoreIndexedDN(FactorStoreIndexedDN other) {
        super(other);
        decisions = other.decisions;
        stages = other.stages;
    }

    @Override
    FactorStoreIndexedDN copy() {
        return new FactorStoreIndexedDN(this);
    }

    @Override
    public boolean canBeEliminated(Variable v) {
        if (!toEliminate.contains(v)) return false;
        int stage = stages.get(v);
        boolean decision = decisions.contains(v);
        for (Variable other : toEliminate) {
            int otherStage = stages.get(other);
            if (decision ? otherStage > stage : decisions.contains(other) && otherStage >= stage) return false;
        }
        return true;
    }
}
