package TorriRen.ve;

/**
 * Quotient a / b of two factors, where b's variables are among a's.
 */
public final class FactorDivide extends FactorStored {
    /**
     * @param saveForTracing unused: the quotient keeps no reference to a or b
     */
    public FactorDivide(Factor a, Factor b, boolean saveForTracing) {
        super(a.variables, false, quotient(a, b), false);
    }

    private static double[] quotient(Factor a, Factor b) {
        int[] positions = positions(b.variables, a.variables);
        double[] valuesA = a.values(), valuesB = b.values(), result = new double[valuesA.length];
        for (int i = 0; i < result.length; i++) result[i] = valuesA[i] / valuesB[positions[i]];
        return result;
    }
}
