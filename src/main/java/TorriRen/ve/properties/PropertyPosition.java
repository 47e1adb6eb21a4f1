package TorriRen.ve.properties;

/**
 * Position of a node in a drawing of the network.
 */
public class PropertyPosition extends Property {
    private final int posX, posY;

    public PropertyPosition(int x, int y) {
        super("position");
        this.posX = x;
        this.posY = y;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    /** @return the property as text, "position = (x, y)" */
    @Override
    public String toString() {
        return getName() + " = (" + posX + ", " + posY + ")";
    }
}
