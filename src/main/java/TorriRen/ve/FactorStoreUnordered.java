package TorriRen.ve;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Factors of an elimination: the variables left to eliminate, the factors, the factors taken out by
 * the last elimination and the last computed factor.
 */
public class FactorStoreUnordered {
    /** variables left to eliminate, in the given order */
    protected final LinkedHashSet<Variable> toEliminate;
    /** factors other than the computed one */
    protected final List<Factor> factors;
    protected List<Factor> removed = new LinkedList<Factor>();
    protected Factor computed;

    public FactorStoreUnordered(Variable[] toEliminate, Iterator<Factor> factors, int numFactors) {
        this.toEliminate = new LinkedHashSet<Variable>(Arrays.asList(toEliminate));
        this.factors = new LinkedList<Factor>();
        factors.forEachRemaining(this.factors::add);
    }

    /**
     * A copy that changes independently of other.
     */
    FactorStoreUnordered(FactorStoreUnordered other) {
        toEliminate = new LinkedHashSet<Variable>(other.toEliminate);
        factors = new LinkedList<Factor>(other.factors);
        removed = other.removed;
        computed = other.computed;
    }

    /** @return whether a variable is left to eliminate */
    public boolean hasNext() {
        return !toEliminate.isEmpty();
    }

    /**
     * Takes out every factor that holds v, the computed factor included.
     * @throws IllegalArgumentException, with nothing changed, if v is not left to eliminate
     */
    public void next(Variable v) {
        if (!toEliminate.remove(v))
            throw new IllegalArgumentException("Variable " + v + " is not left to eliminate.");
        removed = new LinkedList<Factor>();
        if (computed != null && holds(computed, v)) {
            removed.add(computed);
            computed = null;
        }
        for (Iterator<Factor> iterator = factors.iterator(); iterator.hasNext();) {
            Factor factor = iterator.next();
            if (holds(factor, v)) {
                iterator.remove();
                removed.add(factor);
            }
        }
    }

    static boolean holds(Factor factor, Variable v) {
        return FactorCPT.findVariable(v, factor.variables) >= 0;
    }

    /** @return the factors taken out by the last elimination */
    public Iterator<Factor> enumFactorsRemoved() {
        return Collections.unmodifiableList(removed).iterator();
    }

    /**
     * Sets the new computed factor; the previous one joins the other factors.
     */
    public void addFactorComputed(Factor factor) {
        if (computed != null) factors.add(computed);
        computed = factor;
    }

    public boolean existsFactorComputed() {
        return computed != null;
    }

    public Factor factorComputed() {
        return computed;
    }

    /** @return the factors, the computed one aside, that hold no variable left to eliminate */
    public Iterator<Factor> enumFactorsFinal() {
        List<Factor> result = new LinkedList<Factor>();
        for (Factor factor : factors) {
            if (Collections.disjoint(Arrays.asList(factor.variables), toEliminate)) result.add(factor);
        }
        return result.iterator();
    }

    public int getNumFactorsFinal() {
        int num = 0;
        for (Iterator<Factor> iterator = enumFactorsFinal(); iterator.hasNext(); iterator.next()) num++;
        return num;
    }
}
