package TorriRen.ve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Store that ranks the variables left to eliminate by a heuristic, among those that its
 * constraints let be eliminated. Ties go to the earlier variable in the given order.
 */
public abstract class FactorStoreIndexed extends FactorStoreUnordered {
    private final Inference.Heuristics heuristic;
    /** the neighbours of each variable to eliminate in the first interaction graph */
    private final HashMap<Variable, Set<Variable>> firstNeighbours = new HashMap<Variable, Set<Variable>>();

    protected FactorStoreIndexed(Variable[] toEliminate, Iterator<Factor> factors, int numFactors,
            Inference.Heuristics heuristic) {
        super(toEliminate, factors, numFactors);
        this.heuristic = heuristic;
        for (Variable v : toEliminate) firstNeighbours.put(v, neighbours(v));
    }

    protected FactorStoreIndexed(FactorStoreIndexed other) {
        super(other);
        heuristic = other.heuristic;
        firstNeighbours.putAll(other.firstNeighbours);
    }

    /** @return a copy that changes independently of this store */
    abstract FactorStoreIndexed copy();

    public abstract boolean canBeEliminated(Variable v);

    /**
     * Mirrors the elimination of v in another store: takes out the factors that hold v.
     */
    public void remove(Variable v) {
        next(v);
    }

    /**
     * @return the variable that the heuristic would eliminate next among those that can be, or null
     */
    public Variable nextVariable() {
        Variable best = null;
        long bestScore = Long.MAX_VALUE;
        for (Variable v : toEliminate) {
            if (!canBeEliminated(v)) continue;
            long score = score(v);
            if (score < bestScore) {
                best = v;
                bestScore = score;
            }
        }
        return best;
    }

    private List<Factor> holding(Variable v) {
        List<Factor> result = new ArrayList<Factor>();
        for (Factor factor : factors) {
            if (holds(factor, v)) result.add(factor);
        }
        if (computed != null && holds(computed, v)) result.add(computed);
        return result;
    }

    private Set<Variable> neighbours(Variable v) {
        Set<Variable> result = new HashSet<Variable>();
        for (Factor factor : holding(v)) result.addAll(Arrays.asList(factor.variables));
        result.remove(v);
        return result;
    }

    /** @return the cost of eliminating v now: the lowest goes first */
    private long score(Variable v) {
        Set<Variable> neighbours = neighbours(v);
        long score = 0;
        switch (heuristic) {
        case MIN_FACTOR:
            score = v.getDomain().getSize();
            for (Variable neighbour : neighbours) score *= neighbour.getDomain().getSize();
            break;
        case MIN_DEGREE:
            score = neighbours.size();
            break;
        case MIN_FILL:
            for (Variable a : neighbours) {
                Set<Variable> linked = neighbours(a);
                for (Variable b : neighbours) {
                    if (a.compareTo(b) < 0 && !linked.contains(b)) score++;
                }
            }
            break;
        case MAX_CARDINALITY:
            for (Variable neighbour : firstNeighbours.get(v)) {
                if (firstNeighbours.containsKey(neighbour) && !toEliminate.contains(neighbour)) score--;
            }
            break;
        default:
        }
        return score;
    }
}
