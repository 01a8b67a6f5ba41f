/*
 * Provides the drawing, text layout, path search and data loading helpers for a MIDP game screen.
 * A framed list box is filled by setItems or by setText, scrolled with setTopIndex, and painted
 * with draw or drawPlain from 16-pixel frame tiles. A two-line message box pulls strings from a
 * queue through updateMessage, which calls layoutMessage. The three grid searches store the map
 * and block threshold in the tiles and blockLimit fields, which PathNode reads while it updates
 * costs. The resource loaders read "/res/<name>.png" streams that begin with an index table, and
 * the RecordStore helpers read and write single records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the state of several separate widgets in one object, so callers must use one widget's
 * setters before its draw methods.
 */
public final class PageView
{
    /**
     * Font height in pixels, used as row spacing in the list, the message box and the digit
     * widget.
     */
    private int lineHeight;
    /**
     * Width of the "0" glyph, used as the fixed step between digits in drawDigits.
     */
    private int digitWidth;
    /**
     * When true, drawItems and drawItemsNoHighlight skip the rectangle around the top visible row;
     * setText sets it and reset clears it.
     */
    private boolean frameHidden;
    /**
     * Digit values of the entry widget; index 0 is the least significant digit and is drawn
     * rightmost.
     */
    private int[] digits;
    /**
     * Tile values at or above this limit are impassable for addNeighbor during the current search.
     */
    private int blockLimit;
    /**
     * Character index reached while drawWrappedText re-wraps the text from the start on each
     * frame.
     */
    private int textPos;
    /**
     * Start of the message part not yet laid out; layoutMessage resets it to 0 when a message
     * finishes.
     */
    private int textIndex;
    private int digitIndex;
    /**
     * First list row drawn, and the row whose state getItemStateValue returns.
     */
    private int topIndex;
    /**
     * Queue of messages waiting for updateMessage; pendingOffsets is a parallel queue of int
     * arrays whose first element becomes pendingValue.
     */
    private Vector pendingLines;
    private Vector pendingOffsets;
    public Font font;
    private Image arrowImage;
    private Image frameImage;
    /**
     * Parallel to items; a value of 1 draws that row in black and any other value draws it in
     * white.
     */
    private int[] itemStates;
    private String[] items;
    private String title;
    private int left;
    private int top;
    /**
     * Map indexed as [y][x]; the searches set it and PathNode.updateFrom reads it.
     */
    private byte[][] tiles;
    /**
     * Index in message where the second displayed line starts.
     */
    private int splitPos;
    /**
     * layoutMessage does work only while this is true and clears it itself, so a caller must call
     * markDirty to advance to the next two lines.
     */
    private boolean needsLayout;
    private int digitsX;
    private int digitsY;
    BattleCanvas canvas;
    /**
     * Concatenated page chunks; pageIndex[i] holds {offset, length} of chunk i within it.
     */
    private byte[] pageData = null;
    private int[][] pageIndex = null;
    /**
     * Pixels the wrapped text has moved up, increased by isScrolledPast.
     */
    private int scrollOffset;
    /**
     * Number of wrapped lines computed up to the last line drawn, set by drawWrappedText.
     */
    private int visibleLines;
    private String text;
    private int textLength;
    private String line1;
    private String line2;
    private String message;
    private int messageLength;
    private int pendingValue;

    /** A grid cell visited by the path searches. */
    private final class PathNode
    {
        /**
         * Manhattan distance to the goal; only updateTowards sets it.
         */
        public int estimate;
        /**
         * Cost of the path from the start; total is the key the NodeList sorts on.
         */
        public int cost;
        public int total;
        public int[] position;
        public PathNode parent;

        /**
         * Stores x at position[0] and y at position[1]; the costs start at 0, so a fresh node is a
         * valid search start.
         */
        PathNode(final int x, final int y) {
            (this.position = new int[2])[0] = x;
            this.position[1] = y;
        }

        /**
         * Sets a terrain-weighted cost with no heuristic, so total equals cost and the open list
         * expands the cheapest cells first. A step costs 1, a step onto tile 17 costs 2, and a
         * step onto tiles 18 to 22 costs 3. For example, a parent of cost 2 and an entered tile of
         * 19 give cost 5.
         */
        public final void updateFrom(final PathNode parent) {
            this.parent = parent;
            this.cost = parent.cost + 1;
            final byte b = PageView.this.tiles[this.position[1]][this.position[0]];
            if (b == 17) {
                ++this.cost;
            }
            else if (17 < b && b < 23) {
                this.cost += 2;
            }
            this.total = this.cost;
        }

        /**
         * Uses a uniform step cost of 1 plus the Manhattan estimate to the target. For example, a
         * node at (3,4) with target (6,2) and parent cost 2 gets cost 3, estimate 5 and total 8.
         */
        public final void updateTowards(final PathNode parent, final int[] array) {
            this.parent = parent;
            this.cost = parent.cost + 1;
            this.estimate = distance(this.position, array);
            this.total = this.cost + this.estimate;
        }
    }

    /** Node list kept sorted by total cost. */
    private final class NodeList extends Vector
    {
        /**
         * Inserts before the first node whose total is greater than or equal to the new one, so
         * the front always holds the lowest total, and among equal totals the newest node comes
         * first.
         */
        public void insertSorted(final PathNode pathNode) {
            if (this.size() == 0) {
                this.addElement(pathNode);
                return;
            }
            for (int i = 0; i < this.size(); ++i) {
                if (((PathNode)this.elementAt(i)).total >= pathNode.total) {
                    this.insertElementAt(pathNode, i);
                    return;
                }
            }
            this.addElement(pathNode);
        }

        /**
         * Matches by grid position, not by identity, because each call to neighbors builds fresh
         * PathNode objects for the same cells.
         */
        public boolean contains(final PathNode pathNode) {
            if (this.size() == 0) {
                return false;
            }
            for (int i = 0; i < this.size(); ++i) {
                if (intsEqual(((PathNode)this.elementAt(i)).position, pathNode.position)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first node at the given position, or null when none matches.
         */
        public PathNode find(final int[] array) {
            for (int i = 0; i < this.size(); ++i) {
                final PathNode pathNode;
                if (intsEqual((pathNode = (PathNode)this.elementAt(i)).position, array)) {
                    return pathNode;
                }
            }
            return null;
        }

        /**
         * Throws when the list is empty; every caller checks size() first.
         */
        public PathNode pollFirst() {
            final PathNode pathNode = (PathNode)this.elementAt(0);
            this.removeElementAt(0);
            return pathNode;
        }
    }
    
    /**
     * needsLayout starts true so that the first layoutMessage call can run.
     */
    public PageView( BattleCanvas battleCanvas )
    {
        this.pendingLines = new Vector();
        this.pendingOffsets = new Vector();
        this.canvas = battleCanvas;
        this.font = Font.getDefaultFont();
        this.lineHeight = this.font.getHeight();
        this.font.stringWidth( "\u5b57" );
        this.digitWidth = this.font.stringWidth( "0" );
        this.needsLayout = true;
    }
    
    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static int abs(final int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Queues a message for updateMessage, which takes messages in first-in, first-out order.
     */
    public final void addText(final String s) {
        this.pendingLines.addElement(s);
    }

    /**
     * Only element 0 of the array is read, when updateMessage takes the matching message.
     */
    public final void addOffset(final int[] array) {
        this.pendingOffsets.addElement(array);
    }

    /**
     * Adds the cell at (x+n, y+n2) only when it lies inside the map, taking the width from row 0
     * and the height from the row count, and its tile is below blockLimit.
     */
    private final void addNeighbor(final Vector vector, final int[] array, final int n, final int n2) {
        final int n3 = array[0] + n;
        final int n4 = array[1] + n2;
        if (n3 < 0 || n3 >= this.tiles[0].length || n4 < 0 || n4 >= this.tiles.length || this.tiles[n4][n3] >= this.blockLimit) {
            return;
        }
        vector.addElement(new PathNode(n3, n4));
    }

    /**
     * Both arrays must be non-null; arrays of different lengths are never equal.
     */
    public static boolean bytesEqual(final byte[] array, final byte[] array2) {
        if (array.length != array2.length) {
            return false;
        }
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean intsEqual(final int[] array, final int[] array2) {
        if (array.length != array2.length) {
            return false;
        }
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Follows the parent links from the goal back to the start and inserts each cell at the front,
     * so the result runs from start to goal. Each element is byte[]{x, y}, so the coordinates must
     * fit in a byte.
     */
    private static Vector buildPath(final PathNode pathNode) {
        final Vector vector = new Vector();
        PathNode parent = pathNode;
        while (parent != null) {
            vector.insertElementAt(new byte[] { (byte)parent.position[0], (byte)parent.position[1] }, 0);
            parent = parent.parent;
        }
        return vector;
    }

    /**
     * Copies the flat source into the grid row by row, and stops early without touching the
     * remaining cells when the source runs out.
     */
    public static void fillTiles(final byte[] array, final byte[][] array2) {
        int n = 0;
        for (int i = 0; i < array2.length; ++i) {
            for (int j = 0; j < array2[0].length; ++j) {
                if (n >= array.length) {
                    return;
                }
                array2[i][j] = array[n];
                ++n;
            }
        }
        System.gc();
    }

    /**
     * Manhattan distance, which matches the four-way movement produced by neighbors.
     */
    private static int distance(final int[] array, final int[] array2) {
        return abs(array[0] - array2[0]) + abs(array[1] - array2[1]);
    }

    /**
     * Does nothing until layoutMessage has produced line1; the clip is 240 pixels wide and two
     * rows tall.
     */
    public final void drawMessage(final Graphics graphics, final int n, final int n2) {
        if (this.line1 == null) {
            return;
        }
        graphics.setColor(0);
        graphics.setClip(n, n2, 240, this.lineHeight * 2);
        graphics.drawString(this.line1, n, n2, 0);
        graphics.drawString(this.line2, n, n2 + this.lineHeight, 0);
    }

    /**
     * Returns true only when the current message has finished and the queue is empty. When a
     * message finishes and another is queued, it loads that message, takes the next pendingOffsets
     * entry as pendingValue, and lays it out at once. The finished branch of layoutMessage left
     * needsLayout true, so this second call runs. With no message set, textIndex and messageLength
     * are both 0, so the first call also counts as finished and pulls from the queue.
     */
    public final boolean updateMessage(final int n) {
        if (this.layoutMessage(n)) {
            if (this.pendingLines.size() == 0) {
                return true;
            }
            this.setMessage((String)this.pendingLines.elementAt(0));
            this.pendingLines.removeElementAt(0);
            if (this.pendingOffsets.size() > 0) {
                this.pendingValue = ((int[])this.pendingOffsets.elementAt(0))[0];
                this.pendingOffsets.removeElementAt(0);
            }
            this.layoutMessage(n);
        }
        return false;
    }

    /**
     * Marks every cell within terrain cost n of the start (n2,n3) in a (2n+1)-square grid centred
     * on the start. Nodes that cost more than n are never queued, and Manhattan distance is at
     * most cost, so the indices stay in range. The start cell stays 0, because it is closed before
     * its neighbours can reach back to it.
     */
    public final byte[][] computeRange(final byte[][] tiles, final int blockLimit, final int n, final int n2, final int n3) {
        final byte[][] array = new byte[n * 2 + 1][n * 2 + 1];
        this.tiles = tiles;
        this.blockLimit = blockLimit;
        final NodeList vector = new NodeList();
        final NodeList vector2 = new NodeList();
        // The open list is ordered by cost, so the cheapest unfinished cell is expanded first.
        vector.insertSorted(new PathNode(n2, n3));
        while (vector.size() > 0) {
            final PathNode pathNode;
            vector2.insertSorted(pathNode = vector.pollFirst());
            final Vector neighbors = this.neighbors(pathNode);
            int n4 = 0;
            int n5 = 0;
            for (int i = 0; i < neighbors.size(); ++i) {
                final PathNode pathNode2 = (PathNode)neighbors.elementAt(i);
                final boolean contains = vector.contains(pathNode2);
                final boolean contains2 = vector2.contains(pathNode2);
                if (!contains && !contains2) {
                    pathNode2.updateFrom(pathNode);
                    if (pathNode2.cost <= n) {
                        // Maps a map cell to a grid cell relative to the start. For example, with
                        // n=2, a start of (5,5) and a cell of (6,4), the cell lands at row 1,
                        // column 3.
                        array[pathNode2.position[1] - n3 + n][pathNode2.position[0] - n2 + n] = 1;
                        vector.insertSorted(pathNode2);
                    }
                }
                else if (contains) {
                    final PathNode find = vector.find(pathNode2.position);
                    pathNode2.updateFrom(pathNode);
                    if (find.cost > pathNode2.cost) {
                        vector.removeElement(find);
                        vector.insertSorted(pathNode2);
                    }
                }
                else if (contains2) {
                    final PathNode find2 = vector2.find(pathNode2.position);
                    pathNode2.updateFrom(pathNode);
                    if (find2.cost > pathNode2.cost) {
                        vector2.removeElement(find2);
                        vector.insertSorted(pathNode2);
                    }
                }
            }
        }
        return array;
    }

    /**
     * Terrain-weighted search from (n2,n3) to (n4,n5) that gives up on paths costing more than n.
     * The goal is tested only when it leaves the cost-ordered open list, so the path returned is
     * the cheapest one. It returns an empty Vector when the goal tile is blocked or cannot be
     * reached within n.
     */
    public final Vector findPath(final byte[][] tiles, final int blockLimit, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (tiles[n5][n4] >= blockLimit) {
            return new Vector();
        }
        this.tiles = tiles;
        this.blockLimit = blockLimit;
        final NodeList vector = new NodeList();
        final NodeList vector2 = new NodeList();
        final int[] array = { n4, n5 };
        vector.insertSorted(new PathNode(n2, n3));
        int n6 = 0;
        while (vector.size() > 0) {
            // Reports the number of expanded nodes to the canvas before each expansion.
            this.canvas.showPathSteps(++n6);
            final PathNode pathNode;
            if (intsEqual((pathNode = vector.pollFirst()).position, array)) {
                return buildPath(pathNode);
            }
            vector2.insertSorted(pathNode);
            final Vector neighbors = this.neighbors(pathNode);
            for (int i = 0; i < neighbors.size(); ++i) {
                final PathNode pathNode2 = (PathNode)neighbors.elementAt(i);
                final boolean contains = vector.contains(pathNode2);
                final boolean contains2 = vector2.contains(pathNode2);
                if (!contains && !contains2) {
                    pathNode2.updateFrom(pathNode);
                    if (pathNode2.cost <= n) {
                        vector.insertSorted(pathNode2);
                    }
                }
                else if (contains) {
                    final PathNode find = vector.find(pathNode2.position);
                    pathNode2.updateFrom(pathNode);
                    if (find.cost > pathNode2.cost) {
                        vector.removeElement(find);
                        vector.insertSorted(pathNode2);
                    }
                }
                else if (contains2) {
                    final PathNode find2 = vector2.find(pathNode2.position);
                    pathNode2.updateFrom(pathNode);
                    if (find2.cost > pathNode2.cost) {
                        vector2.removeElement(find2);
                        vector.insertSorted(pathNode2);
                    }
                }
            }
        }
        return new Vector();
    }

    /**
     * A* search from (n,n2) to (n3,n4) with a step cost of 1 and the Manhattan estimate. It
     * ignores terrain weights and has no cost limit. It returns the start-to-goal cells, or an
     * empty Vector when the goal tile is blocked or cannot be reached.
     */
    public final Vector findRoute(final byte[][] tiles, final int blockLimit, final int n, final int n2, final int n3, final int n4) {
        if (tiles[n4][n3] >= blockLimit) {
            return new Vector();
        }
        this.tiles = tiles;
        this.blockLimit = blockLimit;
        final NodeList vector = new NodeList();
        final NodeList vector2 = new NodeList();
        final int[] array = { n3, n4 };
        final PathNode pathNode = new PathNode(n, n2);
        // The start node needs its estimate set by hand, because updateTowards runs only for nodes
        // that have a parent.
        pathNode.estimate = distance(pathNode.position, array);
        pathNode.total = pathNode.estimate;
        vector.insertSorted(pathNode);
        int n5 = 0;
        while (vector.size() > 0) {
            this.canvas.showPathSteps(++n5);
            final PathNode pathNode2;
            if (intsEqual((pathNode2 = vector.pollFirst()).position, array)) {
                return buildPath(pathNode2);
            }
            vector2.insertSorted(pathNode2);
            final Vector neighbors = this.neighbors(pathNode2);
            for (int i = 0; i < neighbors.size(); ++i) {
                final PathNode pathNode3 = (PathNode)neighbors.elementAt(i);
                final boolean contains = vector.contains(pathNode3);
                final boolean contains2 = vector2.contains(pathNode3);
                if (!contains && !contains2) {
                    pathNode3.updateTowards(pathNode2, array);
                    vector.insertSorted(pathNode3);
                }
                else if (contains) {
                    final PathNode find;
                    // The candidate cost is compared as parent cost plus 1 before updateTowards
                    // assigns it, which matches the unit step cost.
                    if ((find = vector.find(pathNode3.position)).cost > pathNode2.cost + 1) {
                        vector.removeElement(find);
                        pathNode3.updateTowards(pathNode2, array);
                        vector.insertSorted(pathNode3);
                    }
                }
                else {
                    final PathNode find2;
                    if (contains2 && (find2 = vector2.find(pathNode3.position)).cost > pathNode2.cost + 1) {
                        vector2.removeElement(find2);
                        pathNode3.updateTowards(pathNode2, array);
                        vector.insertSorted(pathNode3);
                    }
                }
            }
        }
        return new Vector();
    }

    /**
     * Draws an n3-by-n4 box from 16x16 cells, each clipped and taken from a horizontal tile strip
     * by shifting the image left. The strip offsets are 0 for the top-left corner, 16 for the top
     * edge, 32 for the top-right corner, 48 for the bottom-left corner, 64 for the bottom edge, 80
     * for the bottom-right corner, 96 for the left edge, 112 for the fill and 128 for the right
     * edge.
     */
    public static void drawFrame(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4) {
        final int n5 = n3 / 16;
        final int n6 = n4 / 16;
        graphics.setClip(n, n2, 16, 16);
        graphics.drawImage(image, n - 0, n2, 0);
        // Middle columns are drawn only when the width is more than 32; their count is n3/16 - 1.
        if (n3 > 32) {
            for (int i = 0; i < n5 - 1; ++i) {
                graphics.setClip(n + 16 + i * 16, n2, 16, 16);
                graphics.drawImage(image, n + 16 + i * 16 - 16, n2, 0);
            }
        }
        graphics.setClip(n + n3 - 16, n2, 16, 16);
        graphics.drawImage(image, n + n3 - 16 - 32, n2, 0);
        // Middle rows appear only when the height is more than 32, and each has left-edge, fill
        // and right-edge tiles.
        if (n4 > 32) {
            for (int j = 0; j < n6 - 1; ++j) {
                graphics.setClip(n, n2 + 16 + j * 16, 16, 16);
                graphics.drawImage(image, n - 96, n2 + 16 + j * 16, 0);
                if (n3 > 32) {
                    for (int k = 0; k < n5 - 1; ++k) {
                        graphics.setClip(n + 16 + k * 16, n2 + 16 + j * 16, 16, 16);
                        graphics.drawImage(image, n + 16 + k * 16 - 112, n2 + 16 + j * 16, 0);
                    }
                }
                graphics.setClip(n + n3 - 16, n2 + 16 + j * 16, 16, 16);
                graphics.drawImage(image, n + n3 - 16 - 128, n2 + 16 + j * 16, 0);
            }
        }
        graphics.setClip(n, n2 + n4 - 16, 16, 16);
        graphics.drawImage(image, n - 48, n2 + n4 - 16, 0);
        if (n3 > 32) {
            for (int l = 0; l < n5 - 1; ++l) {
                graphics.setClip(n + 16 + l * 16, n2 + n4 - 16, 16, 16);
                graphics.drawImage(image, n + 16 + l * 16 - 64, n2 + n4 - 16, 0);
            }
        }
        graphics.setClip(n + n3 - 16, n2 + n4 - 16, 16, 16);
        graphics.drawImage(image, n + n3 - 16 - 80, n2 + n4 - 16, 0);
    }

    /**
     * After this, decodePage needs loadPageData to be called again.
     */
    public final void clearCache() {
        this.pageData = null;
        this.pageIndex = null;
        System.gc();
    }
    
    /**
     * Reads the file as a short entry count, then a {skip, length} short pair per entry, then
     * data. It skips the entry's offset, which counts from the end of the table, and reads length
     * bytes. Any exception, including an out-of-range entry, is swallowed.
     */
    public final byte[] loadResourceBytes( final String string, final int number )
    {
        byte[] b = null;
        try {
            DataInputStream stream2;
            final short[][] array = new short[(stream2 = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(string).append(".png").toString()))).readShort()][2];
            for (int i = 0; i < array.length; ++i) {
                array[i][0] = stream2.readShort();
                array[i][1] = stream2.readShort();
            }
            b = new byte[array[number][1]];
            stream2.skip(array[number][0]);
            stream2.read(b, 0, array[number][1]);
            stream2.close();
            return b;
        }
        catch (Exception ex) {}
        return b;
    }

    /**
     * Requires itemStates from setItems; setText leaves it null through reset.
     */
    public final int getItemStateValue() {
        return this.itemStates[this.topIndex];
    }

    /**
     * Returns null if the image cannot be created.
     */
    public static Image loadImage(final String str) {
        try {
            return Image.createImage(new StringBuffer().append("/res/").append(str).toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Rebuilds a PNG from a stored chunk by adding the signature/IHDR header and the IEND trailer. */
    public final Image decodePage(final int n) {
        Image image = null;
        // The stored chunk is placed between the fixed 16-byte prefix and the 12-byte suffix, so
        // the buffer is the chunk length plus 28.
        final byte[] array = new byte[this.pageIndex[n][1] + 16 + 12];
        final byte[] array2 = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82 };
        final byte[] array3 = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        System.arraycopy(array2, 0, array, 0, 16);
        System.arraycopy(this.pageData, this.pageIndex[n][0], array, 16, this.pageIndex[n][1]);
        System.arraycopy(array3, 0, array, this.pageIndex[n][1] + 16, 12);
        try {
            image = Image.createImage(array, 0, array.length);
        }
        catch (Exception ex) {
            // Prints the failing page index, then returns null.
            System.out.println(n);
            ex.printStackTrace();
        }
        return image;
    }

    public final int getItemCount() {
        return this.items.length;
    }

    /**
     * Uses the same table format as loadResourceBytes, but the length counts ints, so it reads
     * four bytes per element.
     */
    public final int[] loadIntArray(final String s, final int n) {
        int[] array2 = null;
        try {
            DataInputStream stream2;
            final short[][] array = new short[(stream2 = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(s).append(".png").toString()))).readShort()][2];
            for (int i = 0; i < array.length; ++i) {
                array[i][0] = stream2.readShort();
                array[i][1] = stream2.readShort();
            }
            array2 = new int[array[n][1]];
            stream2.skip(array[n][0]);
            for (int j = 0; j < array[n][1]; ++j) {
                array2[j] = stream2.readInt();
            }
            stream2.close();
            return array2;
        }
        catch (Exception ex) {}
        return array2;
    }

    public static int min(final int n, final int n2) {
        if (n > n2) {
            return n2;
        }
        return n;
    }

    /**
     * Orthogonal neighbours only, in the order left, right, up, down; diagonal moves are never
     * produced.
     */
    private final Vector neighbors(final PathNode pathNode) {
        final Vector vector = new Vector();
        this.addNeighbor(vector, pathNode.position, -1, 0);
        this.addNeighbor(vector, pathNode.position, 1, 0);
        this.addNeighbor(vector, pathNode.position, 0, -1);
        this.addNeighbor(vector, pathNode.position, 0, 1);
        return vector;
    }

    /**
     * Returns 0 when the store does not exist, because it opens the store without creating it.
     */
    public static int countRecords(final String recordStoreName) {
        int n = 0;
        try {
            final RecordStore open;
            n = (open = RecordStore.openRecordStore(recordStoreName, false)).getNumRecords();
            open.closeRecordStore();
            return n;
        }
        catch (Exception ex) {
            return n;
        }
    }

    /**
     * Reads from the highest index down, so index 0 is the ones digit. For example, {3,2,1} gives
     * 123.
     */
    public final int getNumber() {
        int n = 0;
        for (int i = this.digits.length - 1; i >= 0; --i) {
            n = n * 10 + this.digits[i];
        }
        return n;
    }

    /**
     * Reads an int giving the total data size, a char giving the entry count, then one char length
     * per entry. Offsets are running sums, so lengths 10, 20 and 5 give offsets 0, 10 and 30.
     * Chars are unsigned, so each length can reach 65535.
     */
    private final void readPageIndex(final DataInputStream dataInputStream) {
        try {
            this.pageData = new byte[dataInputStream.readInt()];
            this.pageIndex = new int[dataInputStream.readChar()][2];
            for (int i = 0, n = 0; i < this.pageIndex.length; ++i, n += this.pageIndex[i - 1][1]) {
                this.pageIndex[i][0] = n;
                this.pageIndex[i][1] = dataInputStream.readChar();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new Random from the seed on every call, so the same seed always gives the same
     * result. The remainder lies in -n..n and abs maps it into 0..n.
     */
    public static int randomUpTo(final int n, final long n2) {
        final Random random = new Random(n2);
        return abs(random.nextInt() % (n + 1));
    }

    /**
     * Uses the same table format as loadResourceBytes, with each element read as a big-endian
     * short.
     */
    public final short[] loadShortArray(final String s, final int n) {
        short[] array2 = null;
        try {
            DataInputStream stream2;
            final short[][] array = new short[(stream2 = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(s).append(".png").toString()))).readShort()][2];
            for (int i = 0; i < array.length; ++i) {
                array[i][0] = stream2.readShort();
                array[i][1] = stream2.readShort();
            }
            array2 = new short[array[n][1]];
            stream2.skip(array[n][0]);
            for (int j = 0; j < array[n][1]; ++j) {
                array2[j] = stream2.readShort();
            }
            stream2.close();
            return array2;
        }
        catch (Exception ex) {}
        return array2;
    }

    public final int getPendingValue() {
        return this.pendingValue;
    }
    
    /**
     * Seeks to group n and takes its string count, without a per-string skip because -1 is passed,
     * then reads the group's strings in order as modified-UTF-8. It returns null if the stream
     * fails.
     */
    public final String[] loadStrings( final String s, final int n )
    {
        String[] array = null;
        try {
            final DataInputStream stream;
            array = new String[readRecordShort(stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(s).append(".png").toString())), n, -1)];
            for (int i = 0; i < array.length; ++i) {
                array[i] = stream.readUTF();
            }
            stream.close();
            return array;
        }
        catch (Exception ex) {}
        return array;
    }

    /**
     * Seeks to string n2 of group n and reads that single string, or returns null when reading
     * fails.
     */
    public final String loadString(final String s, final int n, final int n2) {
        String s2 = null;
        try {
            DataInputStream dataInputStream;
            readRecordShort(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(s).append(".png").toString())), n, n2);
            s2 = dataInputStream.readUTF();
            dataInputStream.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return s2;
    }

    /**
     * Rows start at (left+16, top+37) and are spaced lineHeight+3 apart; drawing stops once a row
     * would start at top+160. The selection rectangle always surrounds the first visible row, so
     * scrolling with setTopIndex moves the selection.
     */
    private final void drawItems(final Graphics graphics) {
        final int n = this.left + 16;
        int n2 = this.top + 30 + 7;
        if (!this.frameHidden) {
            graphics.drawRect(n - 1, n2 - 1, 124 - 7, this.lineHeight + 2);
        }
        for (int i = this.topIndex; i < this.items.length; ++i) {
            if (n2 >= this.top + 160 - 0) {
                return;
            }
            if (this.itemStates[i] == 1) {
                graphics.setColor(0);
            }
            else {
                // -1 sets every colour bit, which draws white.
                graphics.setColor(-1);
            }
            graphics.drawString(this.items[i], n, n2, 0);
            n2 += this.lineHeight + 3;
        }
    }

    /**
     * Same layout as drawItems, but all in black and without reading itemStates, so it also works
     * for lists built by setText.
     */
    private final void drawItemsNoHighlight(final Graphics graphics) {
        graphics.setColor(0);
        final int n = this.left + 16;
        int n2 = this.top + 30 + 7;
        if (!this.frameHidden) {
            graphics.drawRect(n - 1, n2 - 1, 124 - 7, this.lineHeight + 2);
        }
        for (int i = this.topIndex; i < this.items.length; ++i) {
            if (n2 >= this.top + 160 - 0) {
                return;
            }
            graphics.drawString(this.items[i], n, n2, 0);
            n2 += this.lineHeight + 3;
        }
    }

    public final void draw(final Graphics graphics) {
        this.drawChrome(graphics);
        this.drawItems(graphics);
    }

    /**
     * Draws a 160x30 title frame, a 160x130 body frame and a 26-pixel-wide scroll column at the
     * body's right edge. The up arrow appears unless the first item is at the top, and the down
     * arrow appears unless the last item is. The title is placed so that its bottom sits 5 pixels
     * above the body frame.
     */
    private final void drawChrome(final Graphics graphics) {
        drawFrame(graphics, this.frameImage, this.left, this.top, 166 - 6, 30);
        drawFrame(graphics, this.frameImage, this.left, this.top + 30, 166 - 6, 130);
        drawFrame(graphics, this.frameImage, this.left + (166 - 6) - 26, this.top + 30, 26, 130);
        final int n = this.left + (166 - 6) - 13 - 5;
        int n2 = 0;
        if (this.topIndex != 0) {
            final int n3 = this.top + 45;
            graphics.setClip(n, n3, 11, 12);
            graphics.drawImage(this.arrowImage, n, n3, 0);
        }
        if (this.topIndex != this.items.length - 1) {
            final int n4 = this.top + 160 - 15 - 12;
            graphics.setClip(n, n4, 11, 12);
            // The down arrow is the second 11-pixel half of the arrow image, shown by shifting the
            // image 11 pixels left.
            graphics.drawImage(this.arrowImage, n - 11, n4, 0);
        }
        // Resets the clip that the frame and arrow drawing narrowed, so that later text is not cut
        // off.
        graphics.setClip(this.left, this.top, 160, 155);
        graphics.setColor(0);
        graphics.drawString(this.title, this.left + 16, this.top + 30 - 5 - this.lineHeight, 0);
    }

    public final void drawPlain(final Graphics graphics) {
        this.drawChrome(graphics);
        this.drawItemsNoHighlight(graphics);
    }

    /**
     * Wraps s2 into list rows no wider than 118 pixels, for display with drawPlain. The character
     * that would overflow starts the next row. The row table holds at most 50 rows.
     */
    public final void setText( final int n, final int n2, final String s, final String s2, final Image image, final Image image2 )
    {
        this.reset();
        this.frameHidden = true;
        this.left = n;
        this.top = n2;
        this.title = s;
        this.topIndex = 0;
        this.frameImage = image;
        this.arrowImage = image2;
        final short[][] array = new short[50][2];
        int n5 = 0;
        short n4 = 0;
        // Splits the text into lines by width; a literal "\n" in the text forces a break
        while (n4 != s2.length()) {
            int width = 0;
            short n3 = 0;
            int n6 = 0;
            for (; n4 + n3 < s2.length(); ++n3) {
                final char char1;
                if ((char1 = s2.charAt(n4 + n3)) == '\\' && s2.charAt(n4 + n3 + 1) == 'n') {
                    // n6 makes the two-character escape be skipped rather than shown on the next
                    // row.
                    n6 = 2;
                    break;
                }
                if ((width += this.font.charWidth(char1)) > 124 - 6) {
                    break;
                }
            }
            array[n5][0] = n4;
            array[n5][1] = (short)(n4 + n3);
            n4 += n3 + n6;
            ++n5;
        }
        this.items = new String[n5];
        for (int j = 0; j < this.items.length; ++j) {
            this.items[j] = s2.substring(array[j][0], array[j][1]);
        }
    }

    /**
     * Keeps the caller's arrays without copying; itemStates must be at least as long as items for
     * drawItems.
     */
    public final void setItems(final int left, final int top, final int[] itemStates, final String title, final String[] items, final Image frameImage, final Image arrowImage) {
        this.reset();
        this.left = left;
        this.top = top;
        this.itemStates = itemStates;
        this.title = title;
        this.items = items;
        this.topIndex = 0;
        this.frameImage = frameImage;
        this.arrowImage = arrowImage;
    }

    /**
     * Also shows the selection frame again and drops image references before requesting garbage
     * collection.
     */
    public final void reset() {
        this.itemStates = null;
        this.title = null;
        this.items = null;
        this.frameImage = null;
        this.arrowImage = null;
        this.frameHidden = false;
        System.gc();
    }

    /**
     * Loads the whole record into memory first, so closing the store and the byte stream leaves
     * the returned stream readable. It returns null on failure.
     */
    public static DataInputStream openRecord(final String s, final int n) {
        DataInputStream dataInputStream = null;
        try {
            final RecordStore open = RecordStore.openRecordStore(s, false);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(open.getRecord(n));
            dataInputStream = new DataInputStream(byteArrayInputStream);
            open.closeRecordStore();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataInputStream;
    }

    /**
     * Defaults to true. When the record is missing or unreadable, including a null stream from
     * openRecord, it writes true back, creating the store if needed.
     */
    public final boolean readFlag(final String str, final int n) {
        final DataInputStream dataInputStream = openRecord(str, n);
        boolean boolean1 = true;
        try {
            boolean1 = dataInputStream.readBoolean();
            dataInputStream.close();
        }
        catch (Exception ex) {
            this.saveFlag(str, n, boolean1);
        }
        return boolean1;
    }

    /**
     * Does not reset textIndex; that relies on layoutMessage having reset it when the previous
     * message finished.
     */
    public final void setMessage(final String text) {
        this.message = text;
        this.messageLength = this.message.length();
    }

    /**
     * Draws n right-aligned from x=n2 using a strip of digit glyphs each n4 wide, moving left by
     * n4+n6 for each digit. For example, n=305, n2=100, n4=8 and n6=1 draw 5 at x=100, 0 at 91 and
     * 3 at 82. Zero still draws one digit. When n7 is not -1, glyph 10+n7 is drawn just left of
     * the number.
     */
    public static void drawNumber(final Graphics graphics, final Image image, int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        int n8 = 0;
        do {
            graphics.setClip(n2 - n8 * (n4 + n6), n3, n4, n5);
            graphics.drawImage(image, n2 - n % 10 * n4 - n8 * (n4 + n6), n3, 0);
            ++n8;
        } while ((n /= 10) != 0);
        if (n7 == -1) {
            return;
        }
        final int n9 =10 + n7;
        graphics.setClip(n2 - n8 * (n4 + n6), n3, n4, n5);
        graphics.drawImage(image, n2 - n4 * n9 - n8 * (n4 + n6), n3, 0);
    }

    /**
     * Draws all digits in black with index 0 at digitsX and later ones further left, then redraws
     * the selected digit in white.
     */
    public final void drawDigits(final Graphics graphics) {
        graphics.setClip(this.digitsX - this.digitWidth * this.digits.length, this.digitsY, 240, this.lineHeight);
        graphics.setColor(0);
        for (int i = 0; i < this.digits.length; ++i) {
            graphics.drawString(String.valueOf(this.digits[i]), this.digitsX - i * this.digitWidth, this.digitsY, 0);
        }
        graphics.setColor(-1);
        graphics.drawString(String.valueOf(this.digits[this.digitIndex]), this.digitsX - this.digitIndex * this.digitWidth, this.digitsY, 0);
    }

    /**
     * Starts every digit at 0 with the ones digit selected.
     */
    public final void initDigits(final int n, final int digitsX, final int digitsY) {
        this.digits = new int[n];
        this.digitsX = digitsX;
        this.digitsY = digitsY;
        this.digitIndex = 0;
    }

    /**
     * The page index must be read first, because it allocates pageData at the size the file
     * declares.
     */
    public final void loadPageData(final String s) {
        try {
            final DataInputStream stream;
            this.readPageIndex(stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(s).append(".png").toString())));
            stream.read(this.pageData);
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a signed byte group count, then one short skip per group, skips to group n, then reads
     * a short string count and one short skip per string. When n2 is not -1 it also skips to
     * string n2. It returns the string count of the group, or 0 on failure.
     */
    private static int readRecordShort( final DataInputStream dataInputStream, final int n, final int n2 )
    {
        short n3 = 0;
        try {
            final short[] array = new short[dataInputStream.readByte()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readShort();
            }
            dataInputStream.skip(array[n]);
            final short[] array2 = new short[dataInputStream.readShort()];
            for (int j = 0; j < array2.length; ++j) {
                array2[j] = dataInputStream.readShort();
            }
            if (n2 != -1) {
                dataInputStream.skip(array2[n2]);
            }
            n3 = (short)array2.length;
            System.gc();
            return n3;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return n3;
        }
    }
    
    /**
     * n is a record ID; when the store holds fewer than n records it appends instead, so record
     * IDs must be used in order. b allows creating the store.
     */
    public static boolean saveRecord(final String s, final int n, final boolean b, final byte[] array) {
        try {
            final RecordStore instance;
            if ((instance = RecordStore.openRecordStore(s, b)).getNumRecords() < n) {
                instance.addRecord(array, 0, array.length);
            }
            else {
                instance.setRecord(n, array, 0, array.length);
            }
            instance.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Stores the flag as a one-byte record, creating the store if needed; failures are ignored.
     */
    public final void saveFlag(final String s, final int n, final boolean b) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeBoolean(b);
            saveRecord(s, n, true, byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception ex) { }
    }

    /**
     * Wraps the text to width n-6 from the start on every call and places line k at y = n2 -
     * scrollOffset + 20k, drawing at x=3. Lines are computed until one falls below n2. Lines above
     * -20 are computed but not drawn. For example, with n2=200 and scrollOffset 50, lines land at
     * 150, 170 and 190, and the fourth at 210 stops the loop.
     */
    public final void drawWrappedText(final Graphics graphics, final int n, final int n2) {
        int n4 = 0;
        int n3 = 0;
        this.textPos = 0;
        this.visibleLines = 0;
        while (true) {
            int n6 = 0;
            int n5 = 0;
            String s;
            while (true) {
                if (this.textPos + n5 == this.textLength) {
                    s = this.text.substring(this.textPos, this.textPos + n5);
                    this.textPos = this.textLength;
                    break;
                }
                if ((n6 += this.font.charWidth(this.text.charAt(this.textPos + n5))) > n - 6) {
                    s = this.text.substring(this.textPos, this.textPos + n5);
                    this.textPos += n5;
                    break;
                }
                ++n5;
            }
            final int y = n2 - this.scrollOffset + n4 * 20;
            ++n4;
            if (y > n2) {
                return;
            }
            if (y >= -20) {
                graphics.drawString(s, 3, y, 0);
                this.visibleLines = n4;
                if (this.textPos >= this.textLength) {
                    return;
                }
            }
        }
    }

    public final void clearText() {
        this.text = null;
    }

    public final void setWrapText(final String text) {
        this.text = text;
        this.textLength = this.text.length();
        this.scrollOffset = 0;
        this.visibleLines = 0;
    }

    /**
     * Scrolls by 2+n pixels per call and returns true once the point below the last line drawn has
     * moved above y=0. For example, with n2=200 and visibleLines 10, it returns true once
     * scrollOffset passes 400.
     */
    public final boolean isScrolledPast(final int n, final int n2) {
        this.scrollOffset += (2 + n);
        return n2 - this.scrollOffset + this.visibleLines * 20 < 0;
    }

    /**
     * Clamps the sum to 0..100; for example, 95 plus 10 gives 100.
     */
    public static byte clampAdd(final byte size, final int n) {
        final int sum;
        if ((sum = size + n) < 0) {
            return 0;
        }
        if (sum > 100) {
            return 100;
        }
        return (byte)sum;
    }

    public final void setTopIndex(final int topIndex) {
        this.topIndex = topIndex;
    }

    public final void setFrameVisible(final boolean b) {
        this.frameHidden = !b;
    }

    /**
     * Lets the next layoutMessage call show the following two lines.
     */
    public final void markDirty() {
        this.needsLayout = true;
    }

    /**
     * First moves the selection by n, wrapping between the ends, then adds n2 to the newly
     * selected digit with wrapping inside 0..9. Pass n=0 to change a digit without moving. For
     * example, with three digits, moving by -1 from index 0 selects index 2, and adding 1 to 9
     * gives 0.
     */
    public final void changeDigit(final int n, final int n2) {
        this.digitIndex += n;
        if (this.digitIndex >= this.digits.length) {
            this.digitIndex = 0;
        }
        if (this.digitIndex < 0) {
            this.digitIndex = this.digits.length - 1;
        }
        this.digits[this.digitIndex] += n2;
        if (this.digits[this.digitIndex] > 9) {
            this.digits[this.digitIndex] = 0;
        }
        if (this.digits[this.digitIndex] < 0) {
            this.digits[this.digitIndex] = 9;
        }
    }

    /**
     * Fills the n3-by-n4 area with colour n5, draws 6-pixel black borders with a 4-pixel n6 stripe
     * inside between the corners, then draws 48x32 corner images. The corners come from strip
     * offsets 0, 48, 96 and 144 for top-left, top-right, bottom-left and bottom-right.
     */
    public static void drawPanel(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setColor(n5);
        graphics.setClip(n, n2, n3, n4);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(0);
        graphics.fillRect(n + 48, n2, n3 - 96, 6);
        graphics.fillRect(n + 48, n2 + n4 - 6, n3 - 96, 6);
        graphics.fillRect(n, n2 + 32, 6, n4 - 64);
        graphics.fillRect(n + n3 - 6, n2 + 32, 6, n4 - 64);
        graphics.setColor(n6);
        graphics.fillRect(n + 48, n2 + 1, n3 - 96, 4);
        graphics.fillRect(n + 48, n2 + n4 - 6 + 1, n3 - 96, 4);
        graphics.fillRect(n + 1, n2 + 32, 4, n4 - 64);
        graphics.fillRect(n + n3 - 6 + 1, n2 + 32, 4, n4 - 64);
        graphics.setClip(n, n2, 48, 32);
        graphics.drawImage(image, n - 0, n2, 0);
        graphics.setClip(n + n3 - 48, n2, 48, 32);
        graphics.drawImage(image, n + n3 - 48 - 48, n2, 0);
        graphics.setClip(n, n2 + n4 - 32, 48, 32);
        graphics.drawImage(image, n - 96, n2 + n4 - 32, 0);
        graphics.setClip(n + n3 - 48, n2 + n4 - 32, 48, 32);
        graphics.drawImage(image, n + n3 - 48 - 144, n2 + n4 - 32, 0);
    }

    /**
     * Lays out the next two lines of at most n pixels each from textIndex. For example, ten
     * 12-pixel characters with n=50 give rows 0-3 and 4-7 on the first call, rows 8-9 and an empty
     * second row on the next, and true on the third call.
     */
    public final boolean layoutMessage(final int n) {
        if (!this.needsLayout) {
            return false;
        }
        this.needsLayout = false;
        // The end was reached on an earlier call, so this clears the message and leaves
        // needsLayout set, letting updateMessage lay out the next message at once.
        if (this.textIndex == this.messageLength) {
            this.textIndex = 0;
            this.message = null;
            this.line1 = null;
            this.line2 = null;
            this.messageLength = 0;
            this.needsLayout = true;
            return true;
        }
        int n2 = 0;
        int n3 = 0;
        while (true) {
            if (this.textIndex + n2 == this.messageLength) {
                this.line1 = this.message.substring(this.textIndex, this.textIndex + n2);
                this.line2 = "";
                this.splitPos = (this.textIndex = this.messageLength);
                break;
            }
            if ((n3 += this.font.charWidth(this.message.charAt(this.textIndex + n2))) > n) {
                this.line1 = this.message.substring(this.textIndex, this.textIndex + n2);
                this.splitPos = this.textIndex + n2;
                break;
            }
            ++n2;
        }
        int n4 = 0;
        int n5 = 0;
        // When the first line already reached the end, splitPos equals messageLength and line2
        // stays empty.
        while (this.splitPos < this.messageLength) {
            if (this.splitPos + n4 == this.messageLength) {
                this.line2 = this.message.substring(this.splitPos, this.splitPos + n4);
                this.textIndex = this.messageLength;
                break;
            }
            if ((n5 += this.font.charWidth(this.message.charAt(this.splitPos + n4))) > n) {
                this.line2 = this.message.substring(this.splitPos, this.splitPos + n4);
                this.textIndex = this.splitPos + n4;
                break;
            }
            ++n4;
        }
        return false;
    }

    /**
     * Draws two nested one-pixel outlines, the outer black and the inner in the second colour,
     * then fills the inside with the third colour. For example, a 10x10 box at (0,0) gets outlines
     * at 0..10 and 1..9 and a 7x7 fill from (2,2).
     */
    public static void drawBox(final Graphics graphics, int n, int n2, int n3, int n4) {
        graphics.setClip(n, n2, n3 + 1, n4 + 1);
        int i = 0;
        while (i < 2) {
            if (i == 0) {
                graphics.setColor(0);
            }
            else {
                graphics.setColor(12303104);
            }
            graphics.drawLine(n, n2, n + n3, n2);
            graphics.drawLine(n, n2 + n4, n + n3, n2 + n4);
            graphics.drawLine(n, n2, n, n2 + n4);
            graphics.drawLine(n + n3, n2, n + n3, n2 + n4);
            ++i;
            ++n;
            ++n2;
            n3 -= 2;
            n4 -= 2;
        }
        graphics.setColor(13369344);
        graphics.fillRect(n, n2, n3 + 1, n4 + 1);
    }
}
