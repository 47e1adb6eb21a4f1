package TorriRen.ve;

import TorriRen.ve.domains.Domain;

/**
 * Decision variable: its values are the actions to choose from.
 */
public class VariableDecision extends Variable {
    public VariableDecision(String name, Domain domain) {
        super(name, domain);
    }
}
