/*
 * Stored factor of utilities that carries a utility name and shows it in its display name.
 */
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
        String name = super.getName(withId);
        int functor = name.indexOf("f(");
        // Replaces only the f of the first "f(", keeping the parenthesis: "f(A)" with name U
        // becomes "U(A)".
        return name.substring(0, functor) + utilityName + name.substring(functor + 1);
    }
}
