package TorriRen.ve;

import TorriRen.ve.tools.ItrSafe;

/**
 * Factor that defines one of its variables, the child, given the others.
 */
public interface FactorDirected {
    Variable getChild();

    int getChildIndex();

    ItrSafe<Variable> getParents();
}
