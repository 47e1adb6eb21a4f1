/*
 * Property with a free-text value; its "name = value" text is what the XMLBIF reader splits at the
 * first '='.
 */
package TorriRen.ve.properties;

public class PropertyGeneric extends Property {
    private final String value;

    public PropertyGeneric(String name, String value) {
        super(name);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** @return the property as text, "name = value" */
    @Override
    public String toString() {
        return getName() + " = " + value;
    }
}
