/*
 * Stores a decision function as an int array holding, for each assignment of the parents, the
 * index of the chosen value in the decision variable's domain. Accessors and iterators read that
 * array and translate indices into domain values, and toStringActions renders it as a table with
 * one row per parent assignment. createSimple builds an all-zero function with the decision
 * variable placed among sorted parents, expandFactor widens a function to the parent list a
 * DecisionNetwork reports by repeating each action, and reordering is delegated to the superclass.
 */
package TorriRen.ve;

import TorriRen.ve.tools.ItrSafe;

import java.util.Arrays;
import java.util.Formatter;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Decision function: for every combination of the parents' values it
 * stores the index of the chosen action of the decision variable.
 */
public final class FactorDecision extends FactorDeterministic {
    
    
    /**
     * Set only by the constructor that takes it; null otherwise, which getOriginalFactor reports
     * as an exception.
     */
    private Factor originalFactor;
    
    /**
     * Returns the factor this decision factor was derived from.
     * @return the original factor
     * @throws UnsupportedOperationException if the factor wasn't saved for tracing
     */
    public Factor getOriginalFactor() {
        if (originalFactor == null)
            throw new UnsupportedOperationException("Factor was not saved for tracing!");
        return originalFactor;
    }
    
    /**
     *
     * @param i position in the decision function
     * @return index of chosen action
     */
    public int getDecisionFunctionValue(int i) {
        // i is a parent-assignment position, from 0 to getDecisionFunctionSize() - 1.
        if (i < 0 || i >= indices.length)
            throw new IllegalArgumentException("Action's index is out of range ("+i+")!");
        return indices[i];
    }
    
    public String getDecisionFunctionAction(int i) {
        if (i < 0 || i >= indices.length)
            throw new IllegalArgumentException("Action's index is out of range ("+i+")!");
        // Looks up the stored action index in the decision variable's domain and returns that
        // value's text.
        return variables[childIndex].getDomain().getValue(indices[i]).toString();
    }
    
    public int getDecisionFunctionSize() {
        return indices.length;
    }
    
    public ItrSafe<Integer> getDecisionFunctionValues() {
        // Reads the indices array one entry per call, in parent-assignment order.
        return new ItrSafe<Integer>() {
            private int cursor=0;
            
            @Override
            public boolean hasNext() {
                return cursor < indices.length;
            }

            @Override
            public Integer next() {
                // Past the last entry next throws instead of reading out of bounds.
                if (cursor == indices.length) throw new NoSuchElementException();
                return indices[cursor++];
            }
        };
    }
    
    public ItrSafe<String> getDecisionFunctionActions() {
        return new ItrSafe<String>() {
            private int cursor=0;
            
            @Override
            public boolean hasNext() {
                return cursor < indices.length;
            }

            @Override
            public String next() {
                if (cursor == indices.length) throw new NoSuchElementException();
                // Same order as getDecisionFunctionValues, but each index is turned into its
                // domain value's text.
                return variables[childIndex].getDomain().getValue(indices[cursor++]).toString();
            }
        };
    }
    
    /**
     * For callers that already know the layout: createSimple and expandFactor pass the product of
     * domain sizes before and after the decision variable, plus its own domain size.
     */
    FactorDecision(Variable[] variables, int childIndex, int preSize, int curSize,
            int postSize, int [] actions) {
        super(variables, childIndex, preSize, curSize, postSize, actions);
    }
    
    /**
     * Also keeps originalFactor so getOriginalFactor can return it.
     */
    FactorDecision(Variable[] variables, int childIndex, int preSize, int curSize,
            int postSize, int [] actions, Factor originalFactor) {
        super(variables, childIndex, preSize, curSize, postSize, actions);
        this.originalFactor = originalFactor;
    }
    
    /**
    * Constructor where the actions are supplied as a string.
    * 
    * @param parents - Parents of the decision variable.
    * @param decisionVariable - Variable which determines next action.
    * @param actions - String of indices.
    * @param separator - Separator for parsing indices.
    */
    public FactorDecision(Variable [] parents, VariableDecision decisionVariable,
                            String actions, Pattern separator) {
        super(parents, decisionVariable, actions, separator);
    }
    
    public FactorDecision(Variable [] parents,  VariableDecision decisionVariable,
                            int [] actions, boolean copyActions) {
        super(parents, decisionVariable, actions, copyActions);
    }
    
    
    /**
     * The parents must arrive in sorted order. The decision variable is placed before the first
     * parent that compares greater. Example: parents A(2) < D < B(3) give [A, D, B], dpos 1,
     * preVals 2, postVals 3, and six entries.
     */
    static FactorDecision createSimple(VariableDecision variable, ItrSafe<Variable> parentsIterator, int parentsNum) {
        Variable[] variables = new Variable[parentsNum+1];
        int dpos = 0, preVals = 1, postVals = 1;
        int i = 0;
        boolean before = true;
        // first parent ordered after the decision variable
        Variable pending = null;

        // Copies parents that compare less than the decision variable; the first one that does not
        // ends this loop.
        while (parentsIterator.hasNext() && before) {
            Variable parent = parentsIterator.next();
            if (parent.compareTo(variable) < 0) {
                variables[i++] = parent;
                preVals *= parent.getDomain().getSize();
            } else {
                // That parent has already been taken from the iterator, so it is held here and
                // placed right after the decision variable.
                pending = parent;
                before = false;
            }
        }
        // The decision variable's position equals the number of parents copied before it.
        dpos = i;
        variables[i++] = variable;
        if (pending != null) {
            variables[i++] = pending;
            postVals *= pending.getDomain().getSize();
        }
        // All remaining parents go after the decision variable without comparison, which is why
        // the input must already be sorted.
        while (parentsIterator.hasNext()) {
            Variable parent = parentsIterator.next();
            variables[i++] = parent;
            postVals *= parent.getDomain().getSize();
        }
        // One entry per parent assignment; Java zero-fills the array, so every assignment starts
        // with action index 0.
        int [] decisionFunctionArray = new int[preVals*postVals];
        return new FactorDecision(variables,dpos,preVals,variable.getDomain().getSize(),postVals,decisionFunctionArray);
    }
    
    @Override
    public String getInterpretationFunctor() {
        return "DF";
    }

    @Override
    public String getInterpretation(boolean withId) {
        // Yields e.g. "D(A, B)": the decision variable's name and then its parents, without the
        // "DF" functor.
        StringBuilder nameString = new StringBuilder(getChild().getName(withId)).append("(");
        Iterator<Variable> parentsIterator = getParents();
        while (parentsIterator.hasNext()) {
            nameString.append(parentsIterator.next().getName(withId)).append(", ");
        }
        // With only the decision variable there is no trailing ", " to drop.
        if (getVariablesNum() > 1) nameString.delete(nameString.length()-2, nameString.length()); // to remove comma
        return nameString.append(")").toString();
    }
    
    public String toStringActions(String indent, boolean withId) {
        Formatter output = new Formatter();
        output.format("%s", indent);
        String [] columnFormat = new String[variables.length+1];
        int totalWidth = 0;
        for (int i = 0; i < variables.length; i++) {
            String name = variables[i].getName(withId);
            int width;
            String formattedName;
            if (i == childIndex) {
                // The extra character leaves room for the "?" appended to the decision variable's
                // header.
                width = Math.max(name.length()+1, variables[i].getDomain().getMaxElementLength());
                formattedName = "%"+width+"s";
                columnFormat[i] = formattedName;
            } else {
                // Parent columns are as wide as the longer of the name and the longest domain
                // value, plus one space of padding, and are left-aligned.
                width = 1+Math.max(name.length(), variables[i].getDomain().getMaxElementLength());
                formattedName = "%-"+width+"s";
                columnFormat[i] = formattedName;
                // Parent headers are printed here; the decision variable's header is printed after
                // the separator.
                output.format(columnFormat[i], name);
            }
            totalWidth += width;
        }
        // The "| " separator appears only when there are parents, and its two characters count
        // toward the dashed rule.
        if (variables.length > 1) {
            output.format("%s", "| ");
            totalWidth += 2;
        }
        output.format(columnFormat[childIndex]+"\n", variables[childIndex].getName(withId)+"?");
        char [] array = new char[totalWidth];
        Arrays.fill(array, '-');
        output.format("%s\n", indent+String.valueOf(array));
        
        // Odometer over the variables' value positions; the entry at childIndex is skipped when
        // printing and advancing.
        int [] index = new int[variables.length];
        int policyIndex = 0;
        // Each pass prints one row: the parent values for the current odometer state and the
        // action stored at policyIndex.
        while (policyIndex < indices.length) {
            output.format("%s", indent);
            for (int i = 0; i < variables.length; i++) {
                if (i == childIndex) continue;
                output.format(columnFormat[i], variables[i].getDomain().getValue(index[i]));
            }
            if (variables.length > 1) output.format("%s", "| ");
            output.format(columnFormat[childIndex],variables[childIndex].getDomain().getValue(indices[policyIndex++]));
            // A newline is written between rows only, so the output does not end with one.
            if (policyIndex < indices.length) {
                output.format("\n", "");
                boolean allMax = true;
                // Advances the odometer with the last variable fastest: the rightmost parent not
                // at its maximum is incremented and all later positions reset. Example: parents
                // A(2), B(3) give rows A0 B0, A0 B1, A0 B2, A1 B0, and so on.
                for (int i = variables.length-1; i >=0 && allMax; i--) {
                    if (i == childIndex) continue;
                    if (index[i] < variables[i].getDomain().getSize()-1) {
                        index[i]++;
                        for (int j = i+1;j < variables.length;j++) {
                            index[j] = 0;
                        }
                        allMax = false;
                    }
                }
            }
        }
        return output.toString();
    }
    
    /**
     * If there is a need to extend parents, then it creates a new factor.
     * @param decisionNetwork to which this factor belongs
     * @return factor with an extended list of variables
     */
    static FactorDecision expandFactor(FactorDecision factor, DecisionNetwork decisionNetwork) {
        Variable decisionVariable = factor.variables[factor.childIndex];
        int parentsNum = decisionNetwork.getParentsNum(decisionVariable);
        // Only the number of variables is compared; a factor with the right count is returned as
        // is.
        if (factor.variables.length != parentsNum+1) { // need to expand
            Variable [] variables = new Variable[parentsNum+1];
            Iterator<Variable> parentsIterator = decisionNetwork.getParents(decisionVariable);
            int i = 0, childIndex = 0;
            int preSize = 1, postSize = 1;
            boolean inserted = false;
            // Parents come in the network's order; the decision variable is inserted before the
            // first one comparing greater, and the domain sizes before and after it multiply into
            // preSize and postSize.
            while (parentsIterator.hasNext()) {
                Variable parent = parentsIterator.next();
                if (!inserted) {
                    if (parent.compareTo(decisionVariable) > 0) {
                        childIndex = i;
                        variables[i++] = decisionVariable;
                        inserted = true;
                    } 
                }
                variables[i++] = parent;
                if (inserted) {
                    postSize *= parent.getDomain().getSize();
                } else preSize *= parent.getDomain().getSize(); 
            }
            // When no parent compares greater, the decision variable goes last and postSize stays
            // 1.
            if (!inserted) {
                childIndex = i;
                variables[i] = decisionVariable;
            }
            int [] actions = new int[preSize*postSize];
            // How many new entries each old entry covers; this is integer division, so if the new
            // length is not a multiple, the trailing entries stay 0.
            int expand = actions.length/factor.indices.length;
            // Each old action fills expand consecutive slots. Example: 2 old entries and 6 new
            // give expand 3, so slots 0 to 2 copy entry 0 and slots 3 to 5 copy entry 1.
            for (int k = 0; k < factor.indices.length;k++) {
                int action = factor.indices[k];
                for (int j = 0; j < expand; j++) {
                    actions[k*expand+j] = action;
                }
            }
            return new FactorDecision(variables, childIndex, preSize, decisionVariable.getDomain().getSize(), postSize,actions);
        } else return factor;
    }

    /**
     * Returns an index of an action which was originally here before reordering.
     * @param newIndex - index of an action in the reordered factor
     * @return index of an action in original
     * @throws UnsupportedOperationException - if reordered factor wasn't saved for tracing
     */
    public final int getReorderedActionIndex(int newIndex) {
        // Without a stored mapping there is nothing to translate, so it throws rather than return
        // a position.
        if (newToOldIndex == null)
            throw new UnsupportedOperationException("Information was not saved for tracing.");
        if (newIndex < 0 || newIndex >= newToOldIndex.length)
            throw new IllegalArgumentException("Given index "+newIndex+" is invalid.");
        return newToOldIndex[newIndex];
    }
    
    @Override
    public FactorDecision getReorderedFactor() {
        return (FactorDecision)super.getReorderedFactor();
    }
    
    private FactorDecision(FactorDecision originalFactor, Variable[] newOrder, boolean copyOrder,
                boolean saveForTracing) {
        super(originalFactor, newOrder, copyOrder, saveForTracing);
    }

    /**
     * Reorders the variables into their sorted order.
     * @param saveForTracing whether to keep tracing information
     */
    @Override
    public FactorDecision reorder(boolean saveForTracing) {
        // Sorts the variables with Variable.sort and uses the sorted array without copying.
        return reorder(Variable.sort(variables), false, saveForTracing);
    }
    
    @Override
    public FactorDecision reorder(Variable[] newOrder, boolean copyOrder, boolean saveForTracing) {
        // The private constructor hands the work to the superclass's reordering constructor and
        // only narrows the type.
        return new FactorDecision(this, newOrder, copyOrder, saveForTracing);
    }
}
