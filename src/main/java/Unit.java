import java.util.Vector;

public final class Unit{
    public byte health;
    public int experience;
    public int shield;
    public byte stance;
    public Vector slots;
    public byte weapon;
    public byte element;
    public byte cooldown;
    public byte[] keys = new byte[2];
    public boolean active;
    public byte mode;
    public Vector inventory;
    public Vector buffs;
    public byte ammo;
    public byte armor;
    public byte rank;
    public boolean visible;
    public byte tier;
    public byte luck;
    public int gold;

    public Unit() {
        this.buffs = new Vector();
        this.slots = new Vector();
        this.inventory = new Vector();
    }
}
