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
}
