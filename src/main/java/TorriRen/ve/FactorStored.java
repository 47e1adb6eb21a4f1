/*
 * Factor backed by a flat array of doubles whose length must equal the factor's size. The values
 * come either as an array, shared or cloned, or parsed from a string split by a separator, and
 * reads index straight into that array.
 */
package TorriRen.ve;

import java.util.regex.Pattern;

/**
 * Factor whose values are held in an array.
 */
public class FactorStored extends Factor {
    private final double[] values;

    public FactorStored(Variable[] variables, boolean copyVariables, double[] values, boolean copyValues) {
        super(variables, copyVariables);
        // This runs after super has set the variables, because getSize depends on them.
        if (values.length != getSize())
            throw new IllegalArgumentException("Factor needs " + getSize() + " values, " + values.length + " given.");
        // Without copyValues the factor shares the caller's array, so later writes to that array
        // change this factor.
        this.values = copyValues ? values.clone() : values;
    }

    /**
     * Parses the values from a string split by the given separator.
     */
    public FactorStored(Variable[] variables, boolean copyVariables, String values, Pattern separator) {
        // parse always builds a fresh array, so there is nothing to copy.
        this(variables, copyVariables, parse(values, separator), false);
    }

    private static double[] parse(String values, Pattern separator) {
        // Trimming first keeps a leading or trailing whitespace separator from producing empty
        // parts, which would make parseDouble throw.
        String[] parts = separator.split(values.trim());
        double[] result = new double[parts.length];
        for (int i = 0; i < parts.length; i++) result[i] = Double.parseDouble(parts[i]);
        return result;
    }

    @Override
    public double getValue(long index) {
        return values[(int) index];
    }

    @Override
    double[] values() {
        // Returns the backing array itself, not a copy; FactorTimes and FactorSumOut read it this
        // way.
        return values;
    }

    @Override
    public EltsIterator iterator() {
        return valuesIterator();
    }
}
