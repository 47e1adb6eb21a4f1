package TorriRen.ve;

/**
 * Probability or expected-utility query.
 */
public abstract class Query extends Inference {
    /**
     * Result of a query.
     */
    public static class Result extends Inference.Result {
        /** @return the normalized result, or the result where there is nothing to normalize */
        public Factor getFactor() {
            return normFactor != null ? normFactor : factor;
        }

        /** @return the table of the result, or its value when it has no variable */
        public String toString(boolean withId) {
            Factor factor = getFactor();
            return factor.getVariablesNum() == 0 ? String.valueOf(factor.getValue(0)) : factor.toString("", withId);
        }
    }

    public abstract Result getResult();
}
