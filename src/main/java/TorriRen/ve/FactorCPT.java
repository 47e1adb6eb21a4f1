/*
 * Holds a table of values over an ordered variable array with one position marked as the child,
 * and checks that, for every assignment of the other variables, the child's entries sum to 1
 * within a tolerance. Both constructors hand the values to the superclass, then validate them,
 * then record the tolerance that passed. isDistribution consults that record, so a looser check
 * after a stricter one needs no rescan. Reordering permutes the values through
 * Factor.reorderValues and builds a new table, optionally linked back to this one with an index
 * array.
 */
package TorriRen.ve;

import TorriRen.ve.tools.ItrArraySkip;
import TorriRen.ve.tools.ItrSafe;

import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Conditional probability table of the variable at childIndex given
 * the remaining variables of the factor.
 */
public final class FactorCPT extends FactorStored 
                implements FactorDistribution, FactorInterpretable {
    /**
     * Position of the child in variables; both constructors reject anything outside 0 to
     * variables.length - 1.
     */
    private final int childIndex;
    
    public final int getChildIndex() {
        return childIndex;
    }
    
    public final Variable getChild() {
        return variables[childIndex];
    }
    
    public ItrSafe<Variable> getParents() {
        return new ItrArraySkip<Variable>(variables, childIndex);
    }
    
    // bits of the threshold that the values were last verified against
    private AtomicLong verifiedThreshold = new AtomicLong(-1);
    
    /**
     * Scans only when the requested tolerance is stricter than one that already passed; a failing
     * scan returns false and leaves the record unchanged.
     */
    public boolean isDistribution(double threshold) {
        if (threshold < 0) return true;
        long convertedThreshold = Double.doubleToLongBits(threshold);
        // For non-negative doubles the raw bits grow with the value, so comparing bits compares
        // tolerances; e.g. once 0.01 has passed, a request for 0.1 returns true at once.
        if (verifiedThreshold.get() <= convertedThreshold) return true;
        if (isCPDimproper(threshold)) return false;
        // Passing at this stricter tolerance implies passing at every looser one, so it becomes
        // the new record.
        verifiedThreshold.set(convertedThreshold);
        return true;
    }
    
    /**
     * Parses the values from a string split by the given separator.
     * A negative threshold skips the distribution check.
     */
    public FactorCPT(Variable [] variables, boolean copyVariables, int childIndex,
                        String values, Pattern separator,
                        double threshold) {
        super(variables, copyVariables, values, separator);
        // Checked only after super has parsed the values, so a bad index still costs the parse.
        if (childIndex < 0 || childIndex >= variables.length)
            throw new IllegalArgumentException("Child index out of bounds!");
        this.childIndex = childIndex;
        // A freshly built table is not marked as a reordering result; reorder sets the flag on its
        // own output.
        hasBeenReordered = false;
        // The scan runs only for a non-negative threshold, and only such a threshold's bits are
        // recorded (Long.MAX_VALUE records none), so that isDistribution skips only covered checks.
        if (threshold >= 0 && isCPDimproper(threshold))
            throw new IllegalArgumentException("Provided values do not describe "
                    +"a proper conditional probability distribution.");
        verifiedThreshold.set(threshold >= 0 ? Double.doubleToLongBits(threshold) : Long.MAX_VALUE);
    }
    
    /**
     * Same checks as the string constructor, but the values arrive as an array and copyValues is
     * forwarded to the superclass.
     */
    public FactorCPT(Variable [] variables, boolean copyVariables, int childIndex,
            double[] values, boolean copyValues, double threshold) {
        super(variables, copyVariables, values, copyValues);
        if (childIndex < 0 || childIndex >= variables.length)
            throw new IllegalArgumentException("Child index out of bounds!");
        this.childIndex = childIndex;
        hasBeenReordered = false;
        if (threshold >= 0 && isCPDimproper(threshold))
            throw new IllegalArgumentException("Provided values do not describe "
                    +"a proper conditional probability distribution.");
        verifiedThreshold.set(threshold >= 0 ? Double.doubleToLongBits(threshold) : Long.MAX_VALUE);
    }
    
    /**
     * Checks whether summation to 1 is respected or not.
     * @return true if some distribution of the child differs from 1 by more than threshold
     */
    private boolean isCPDimproper(double threshold) {
        // The strides in the loops below treat the values as laid out with the last variable
        // changing fastest, so the child's entries for one parent assignment lie valuesAfter
        // apart; valuesBefore and valuesAfter count the assignments of the variables left and
        // right of the child.
        int valuesBefore = 1;
        for (int i = 0; i < childIndex; i++) {
            valuesBefore *= variables[i].getDomain().getSize();
        }
        int valuesChild = variables[childIndex].getDomain().getSize();
        int valuesAfter = 1;
        for (int i = childIndex+1; i < variables.length; i++) {
            valuesAfter *= variables[i].getDomain().getSize();
        }
        
        // Each (i, j) pair is one parent assignment. Example: A(2), child C(3), B(2) give before
        // 2, child 3, after 2; i 1, j 1 starts at 1*3*2+1 = 7 and sums entries 7, 9 and 11.
        for (int i = 0; i < valuesBefore; i++) {
            int index = i*valuesChild*valuesAfter;
            for (int j = 0; j < valuesAfter; j++) {
                double sum = 0;
                int index2 = index+j;
                for (int k = 0; k < valuesChild; k++) {
                    sum += this.getValue(index2+k*valuesAfter);
                }
                // Stops at the first assignment whose sum misses 1 by more than threshold; false
                // is returned only after every assignment has been checked.
                if (Math.abs(1-sum) > threshold) return true;
            }
        }
        return false;
    }

    public String getInterpretationFunctor() {
        return "P";
    }
    
    public String getInterpretation(boolean withId) {
        if (childIndex < 0) return getName(withId);
        StringBuilder nameString;
        if (withId) {
            nameString = new StringBuilder("[").append(getId()).append("]")
                    .append(getInterpretationFunctor()).append("(");
        } else {
            nameString = new StringBuilder(getInterpretationFunctor()).append("(");
        }
        // Produces e.g. "[id]P(C | A, B)": the child first, then the other variables in array
        // order.
        nameString.append(variables[childIndex].getName(withId));
        if (variables.length > 1) {
            nameString.append(" | ");
            for (int i = 0; i < variables.length; i++) {
                if (i == childIndex) continue;
                nameString.append(variables[i].getName(withId)).append(", ");
            }
            // Drops the ", " left after the last parent.
            nameString.delete(nameString.length()-2, nameString.length());
        }
        return nameString.append(")").toString();
    }
    
    @Override
    public FactorCPT getReorderedFactor() {
        return (FactorCPT)super.getReorderedFactor();
    }

    /**
     * Note that this method also sets the newToOldIndex array if requested. 
     * @param saveForTracing will create a special array with new to old index mapping
     */
    @Override
    public FactorCPT reorder(boolean saveForTracing) {
        // Variable.sort supplies the new order, which is passed on without copying.
        return reorder(Variable.sort(variables), false, saveForTracing);
    }
    
    @Override
    public FactorCPT reorder(Variable[] newOrder, boolean copyOrder, boolean saveForTracing) {
        int [] newToOldIndex = null;
        // One slot per entry; the array, or null when tracing is off, is handed to
        // Factor.reorderValues together with the values.
        if (saveForTracing) newToOldIndex = new int[(int)getSize()];
        // The child's new position is found by equality; Double.MAX_VALUE lets the constructor's
        // scan pass unless a sum is infinite and records only that loose tolerance, so a later
        // isDistribution call with a smaller one scans again.
        FactorCPT result = new FactorCPT(newOrder, copyOrder, 
                findVariable(getChild(), newOrder),
                Factor.reorderValues(this, newOrder, newToOldIndex),
                false, Double.MAX_VALUE);
        // Links the result to this table and its index array so getReorderedFactor and tracing can
        // map back.
        if (saveForTracing) {
            result.reorderedFactor = this;
            result.newToOldIndex = newToOldIndex;
        }
        result.hasBeenReordered = true;
        return result;
    }
    
    static int findVariable(Variable variable, Variable [] variables) {
        // Returns the first equal position, or -1 when absent, which the constructors then reject
        // as an out-of-bounds child index.
        int result = -1;
        for (int i = 0; i < variables.length; i++) {
            if (variable.equals(variables[i])) {
                result = i;
                break;
            }
        }
        return result;
    }
}
