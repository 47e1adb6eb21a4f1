package TorriRen.ve;

import TorriRen.ve.domains.Domain;

/**
 * Chance variable that comes with an auxiliary variable over the same domain, the second variable
 * of FactorDeltaMax and FactorDeltaMin.
 */
public class VariableMaxMin extends VariableNature {
    private final Variable auxiliary;

    public VariableMaxMin(String name, Domain domain) {
        super(name, domain);
        auxiliary = new VariableNature(name + "'", domain);
    }

    /**
     * @return a new array holding this variable and then its auxiliary variable
     */
    public Variable[] getVariablesArray() {
        return new Variable[] {this, auxiliary};
    }
}
