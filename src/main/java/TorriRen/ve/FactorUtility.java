package TorriRen.ve;

/**
 * Stored factor of utilities.
 */
public class FactorUtility extends FactorStored {
    private final String utilityName;

    public FactorUtility(Variable[] variables, boolean copyVariables, double[] values, boolean copyValues,
            String utilityName) {
        super(variables, copyVariables, values, copyValues);
        this.utilityName = utilityName;
    }

    public String getUtilityName() {
        return utilityName;
    }

    @Override
    public String getName(boolean withId) {
        return (withId ? "[" + getId() + "]" : "") + utilityName;
    }
}
