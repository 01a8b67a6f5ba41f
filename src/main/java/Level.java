import java.util.Vector;

public final class Level{
    public byte phase;
    public Vector events =   new Vector();
    public byte stage;
    public int posX;
    public byte posY;
    public byte speed;
    public byte type;
    public int timer;
    public byte direction;
    public byte mode;
    public byte flags;
    public Vector items;
    public int experience;
    public byte group;
    public byte typeId;
    public byte state;
    public int score;
    public Vector enemies;
    public byte kind;
    public int count;
    public int delay;
    public byte health;
    public byte cityIndex;

    public Level() {
        this.enemies = new Vector();
        this.items = new Vector();
    }
}
