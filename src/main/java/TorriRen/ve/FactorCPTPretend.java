/*
 * Describes a conditional table by its variables and child position alone, with no stored values,
 * and isDistribution ignores its tolerance. Reordering sorts the variables, finds the child again
 * by equality, and can link the result back to this factor.
 */
package TorriRen.ve;

import TorriRen.ve.tools.ItrArraySkip;
import TorriRen.ve.tools.ItrSafe;

/**
 * Stands in for a conditional probability table of the variable at
 * childIndex; it is always treated as a proper distribution.
 */
public final class FactorCPTPretend extends FactorStoredPretend
                implements FactorDistribution, FactorInterpretable {
    /**
     * Position of the child in variables, checked against the array bounds in the constructor.
     */
    private final int childIndex;
    
    public final int getChildIndex() {
        return childIndex;
    }
    
    public final Variable getChild() {
        return variables[childIndex];
    }
    
    /**
     * Iterates every variable except the one at childIndex.
     */
    public ItrSafe<Variable> getParents() {
        return new ItrArraySkip<Variable>(variables, childIndex);
    }
    
    public boolean isDistribution(double threshold) {
        return true;
    }
    
    public FactorCPTPretend(Variable [] variables, boolean copyVariables, int childIndex) {
        super(variables, copyVariables);
        if (childIndex < 0 || childIndex >= variables.length)
            throw new IllegalArgumentException("Child index out of bounds!");
        this.childIndex = childIndex;
        hasBeenReordered = false;
    }


    public String getInterpretationFunctor() {
        return "P";
    }
    
    /**
     * Builds the same "P(child | parents)" text as FactorCPT, with an optional "[id]" prefix.
     */
    public String getInterpretation(boolean withId) {
        if (childIndex < 0) return getName(withId);
        StringBuilder nameString;
        if (withId) {
            nameString = new StringBuilder("[").append(getId()).append("]")
                    .append(getInterpretationFunctor()).append("(");
        } else {
            nameString = new StringBuilder(getInterpretationFunctor()).append("(");
        }
        nameString.append(variables[childIndex].getName(withId));
        if (variables.length > 1) {
            nameString.append(" | ");
            for (int i = 0; i < variables.length; i++) {
                if (i == childIndex) continue;
                nameString.append(variables[i].getName(withId)).append(", ");
            }
            nameString.delete(nameString.length()-2, nameString.length());
        }
        return nameString.append(")").toString();
    }
    
    @Override
    public FactorCPTPretend getReorderedFactor() {
        return (FactorCPTPretend)super.getReorderedFactor();
    }

    /**
     * @param saveForTracing keeps a reference to this factor in the reordered one
     */
    @Override
    public FactorCPTPretend reorder(boolean saveForTracing) {
        return reorder(Variable.sort(variables), false, saveForTracing);
    }
    
    @Override
    public FactorCPTPretend reorder(Variable[] newOrder, boolean copyOrder, boolean saveForTracing) {
        // FactorCPT.findVariable returns -1 if the child is missing from newOrder, and the
        // constructor then throws.
        FactorCPTPretend result = new FactorCPTPretend(newOrder, copyOrder, 
                FactorCPT.findVariable(getChild(), newOrder));
        if (saveForTracing) {
            // Only the back link is kept; with no values there is no index mapping to record.
            result.reorderedFactor = this;
        }
        result.hasBeenReordered = true;
        return result;
    }
}
