package TorriRen.ve.properties;

/**
 * Named property of a network, a variable, a definition or a utility.
 */
public abstract class Property {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
