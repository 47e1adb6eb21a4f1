package TorriRen.ve.domains.predefined;

import TorriRen.ve.domains.DomainStored;

/**
 * The boolean domain.
 */
public final class DomainBoolean extends DomainStored<Boolean> {
    /** The values in the order true, false. */
    public static final DomainBoolean instanceReversed = new DomainBoolean(new Boolean[] {true, false});

    private DomainBoolean(Boolean[] values) {
        super(values, Boolean.class, false);
    }
}
