/*
 * Plain mutable data record with public fields only. The constructor gives cities, troops and
 * fieldGenerals empty Vectors, and position starts as a two-byte array, so none of these begin
 * null.
 */
import java.util.Vector;

public final class Unit{
    public byte health;
    public int experience;
    public int morale;
    public byte stance;
    public Vector troops;
    public byte weapon;
    public byte element;
    public byte cooldown;
    public byte[] position = new byte[2];
    public boolean active;
    public byte mode;
    public Vector fieldGenerals;
    public Vector cities;
    public byte ammo;
    public byte armor;
    public byte rank;
    public boolean visible;
    public byte capital;
    public byte kind;
    public int supply;

    public Unit() {
        this.cities = new Vector();
        this.troops = new Vector();
        this.fieldGenerals = new Vector();
    }
}
