package TorriRen.ve;

import TorriRen.ve.tools.ItrArraySkip;
import TorriRen.ve.tools.ItrSafe;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Factor of a child that is a function of its parents: the value is 1 where the child's value
 * index equals indices[parent combination] and 0 elsewhere. Parent combinations are numbered over
 * the variables without the child, the last varying fastest.
 */
public abstract class FactorDeterministic extends Factor implements FactorDirected, FactorInterpretable {
    /** for each combination of the parents' values, the index of the child's value */
    protected int[] indices;
    protected int childIndex;
    /** number of the child's values and number of combinations of the variables after it */
    private final int curSize, postSize;

    /**
     * The arrays are kept as given. Values are laid out as preSize x curSize x postSize around the
     * child at childIndex.
     */
    protected FactorDeterministic(Variable[] variables, int childIndex, int preSize, int curSize,
            int postSize, int[] actions) {
        super(variables, false);
        this.childIndex = childIndex;
        this.curSize = curSize;
        this.postSize = postSize;
        this.indices = actions;
    }

    /**
     * @param actions one index of d's value per combination of the parents' values, split by separator
     */
    protected FactorDeterministic(Variable[] parents, VariableDecision d, String actions, Pattern separator) {
        this(parents, d, parse(actions, separator), false);
    }

    /**
     * @param actions one index of d's value per combination of the parents' values
     */
    protected FactorDeterministic(Variable[] parents, VariableDecision d, int[] actions, boolean copyActions) {
        this(append(parents, d), parents.length, 1, d.getDomain().getSize(), 1,
                copyActions ? actions.clone() : actions);
        if (indices.length != getSize() / curSize)
            throw new IllegalArgumentException("Decision function needs " + getSize() / curSize
                    + " actions, " + indices.length + " given.");
        for (int action : indices) {
            if (action < 0 || action >= curSize)
                throw new IllegalArgumentException("Action's index is out of range (" + action + ")!");
        }
    }

    /**
     * The same function over the variables in newOrder.
     */
    protected FactorDeterministic(FactorDeterministic original, Variable[] newOrder, boolean copyOrder,
            boolean saveForTracing) {
        super(newOrder, copyOrder);
        childIndex = FactorCPT.findVariable(original.getChild(), variables);
        curSize = original.curSize;
        int post = 1;
        for (int i = childIndex + 1; i < variables.length; i++) post *= variables[i].getDomain().getSize();
        postSize = post;
        int[] newToOld = positions(without(original.variables, original.childIndex), without(variables, childIndex));
        indices = new int[newToOld.length];
        for (int i = 0; i < indices.length; i++) indices[i] = original.indices[newToOld[i]];
        if (saveForTracing) {
            reorderedFactor = original;
            newToOldIndex = newToOld;
        }
        hasBeenReordered = true;
    }

    private static int[] parse(String actions, Pattern separator) {
        String[] parts = separator.split(actions.trim());
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) result[i] = Integer.parseInt(parts[i]);
        return result;
    }

    /** @return the parents followed by the child */
    static Variable[] append(Variable[] parents, Variable child) {
        Variable[] result = Arrays.copyOf(parents, parents.length + 1);
        result[parents.length] = child;
        return result;
    }

    /** @return the variables without the one at index skip */
    static Variable[] without(Variable[] variables, int skip) {
        Variable[] result = new Variable[variables.length - 1];
        for (int i = 0, j = 0; i < variables.length; i++) {
            if (i != skip) result[j++] = variables[i];
        }
        return result;
    }

    public Variable getChild() {
        return variables[childIndex];
    }

    public int getChildIndex() {
        return childIndex;
    }

    public ItrSafe<Variable> getParents() {
        return new ItrArraySkip<Variable>(variables, childIndex);
    }

    @Override
    public double getValue(long index) {
        int parents = (int) (index / ((long) curSize * postSize) * postSize + index % postSize);
        return indices[parents] == (index / postSize) % curSize ? 1 : 0;
    }

    @Override
    public EltsIterator iterator() {
        return valuesIterator();
    }
}
