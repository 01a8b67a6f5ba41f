/*
 * Plain mutable data record with public fields and no behaviour. The constructor builds the
 * freeGenerals and workedCells Vectors, and garrison gets its own Vector when the field is
 * initialised, so all three start empty rather than null.
 */
import java.util.Vector;

public final class Level{
    public byte phase;
    public Vector garrison =   new Vector();
    public byte stage;
    public int posX;
    public byte posY;
    public byte speed;
    public byte type;
    public int copper;
    public byte direction;
    public byte mode;
    public byte flags;
    public Vector workedCells;
    public int money;
    public byte group;
    public byte typeId;
    public byte state;
    public int horses;
    public Vector freeGenerals;
    public byte governor;
    public int grain;
    public int wood;
    public byte owner;
    public byte cityIndex;

    public Level() {
        this.freeGenerals = new Vector();
        this.workedCells = new Vector();
    }
}
