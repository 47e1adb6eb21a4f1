package TorriRen.ve;

/**
 * Factor that stands for a stored one without holding any value: reading a value throws
 * UnsupportedOperationException.
 */
public class FactorStoredPretend extends Factor {
    public FactorStoredPretend(Variable[] variables, boolean copyVariables) {
        super(variables, copyVariables);
    }

    @Override
    public EltsIterator iterator() {
        throw new UnsupportedOperationException("Factor holds no values.");
    }
}
