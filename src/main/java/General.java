/*
 * Holds one general's state: owner code, home city, field flag, troop triples, supply, morale and
 * map cell.
 */
import java.util.Vector;

public final class General{
    public byte id;
    public byte owner;
    public boolean assigned;
    public byte cityIndex;
    public Vector troops = new Vector();
    public int supply;
    public int morale;
    public byte[] position = new byte[2];
}
