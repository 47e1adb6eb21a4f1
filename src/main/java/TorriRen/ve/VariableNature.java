/*
 * Plain chance variable; its unique id and domain come from Variable.
 */
package TorriRen.ve;

import TorriRen.ve.domains.Domain;

/**
 * Chance variable.
 */
public class VariableNature extends Variable {
    public VariableNature(String name, Domain domain) {
        super(name, domain);
    }
}
