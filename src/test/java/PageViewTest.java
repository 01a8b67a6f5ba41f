/*
 * Exercises the renderer's helpers directly on a stopped game: packed resource tables, record
 * stores, route and path finding, range maps, text wrapping and paging, digit entry, and page
 * images rebuilt from a bank file. Each expected value comes either from the shipped resources or
 * from a small hand-built map whose answer can be traced by hand.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageViewTest {
    /**
     * One stopped game shared by all tests; its loop no longer runs.
     */
    private static BattleCanvas canvas;

    @BeforeClass
    public static void game() throws Exception {
        canvas = Play.still();
    }

    @Test
    public void packedTablesReadTheShippedFiles() {
        PageView view = canvas.renderer;
        // db 5 is the 28-byte table of city cells, two bytes per city; 55 and 50 are the sizes of
        // the ds 1 and di 1 tables.
        byte[] positions = view.loadResourceBytes("db", 5);
        assertEquals(28, positions.length);
        assertEquals(17, positions[2]);
        assertEquals(10, positions[3]);
        short[] weights = view.loadShortArray("ds", 1);
        assertEquals(55, weights.length);
        assertEquals(4, weights[50]);
        int[] costs = view.loadIntArray("di", 1);
        assertEquals(50, costs.length);
        assertEquals(1000, costs[20]);
        assertEquals("张飞", view.loadString("info", 5, 25));
        assertEquals("江夏", view.loadStrings("info", 3)[1]);
        // A missing resource name gives null from each loader rather than an exception.
        assertNull(view.loadResourceBytes("none", 5));
        assertNull(view.loadShortArray("none", 1));
        assertNull(view.loadIntArray("none", 1));
        assertNull(view.loadString("none", 5, 25));
    }

    @Test
    public void recordsDefaultAppendAndOverwrite() throws Exception {
        assertNull(PageView.openRecord("none", 1));
        assertEquals(0, PageView.countRecords("none"));
        // With no record, readFlag returns true and writes one record, so the count becomes 1.
        assertTrue(canvas.renderer.readFlag("flags", 1));
        assertEquals(1, PageView.countRecords("flags"));
        canvas.renderer.saveFlag("flags", 1, false);
        assertFalse(canvas.renderer.readFlag("flags", 1));
        PageView.saveRecord("rows", 1, true, new byte[]{1});
        // Index 5 lies past the end and is appended as record 2; writing index 1 again overwrites
        // it, so the count stays 2.
        PageView.saveRecord("rows", 5, true, new byte[]{2});
        PageView.saveRecord("rows", 1, true, new byte[]{3});
        assertEquals(2, PageView.countRecords("rows"));
        assertEquals(3, PageView.openRecord("rows", 1).readByte());
        assertEquals(2, PageView.openRecord("rows", 2).readByte());
    }

    @Test
    public void routesGoAroundWaterAndNeverIntoIt() {
        // Five rows and three columns, with water down the middle column in every row except the
        // bottom one.
        byte[][] tiles = new byte[5][3];
        for (int y = 0; y < 4; y++) {
            tiles[y][1] = 23;
        }
        // From (0,0) to (2,0) the only way is down column 0, across row 4 and up column 2: 11
        // cells counting both ends, with {1, 4} the sixth.
        Vector route = canvas.renderer.findRoute(tiles, 23, 0, 0, 2, 0);
        assertEquals(11, route.size());
        assertArrayEquals(new byte[]{1, 4}, (byte[]) route.elementAt(5));
        // A water target gives an empty route.
        assertEquals(0, canvas.renderer.findRoute(tiles, 23, 0, 0, 1, 0).size());
    }

    @Test
    public void pathsAndRangesPayTheTerrainCosts() {
        byte[][] row = {{0, 17, 20, 0}};
        // The row's only path costs 6 in all, so a budget of 6 returns its 4 cells and a budget of
        // 5 returns none.
        assertEquals(4, canvas.renderer.findPath(row, 23, 6, 0, 0, 3, 0).size());
        assertEquals(0, canvas.renderer.findPath(row, 23, 5, 0, 0, 3, 0).size());
        // Through the hills costs 7, round them 5
        byte[][] hills = {{0, 0}, {20, 0}, {20, 0}, {0, 0}};
        // The 6 cells are the detour through column 1, both ends included.
        assertEquals(6, canvas.renderer.findPath(hills, 23, 9, 0, 0, 0, 3).size());
        byte[][] square = {{0, 0, 0}, {0, 0, 17}, {0, 0, 0}};
        // Range 1 from the centre marks the three plain neighbours with 1; the start stays 0, and
        // the code-17 cell to its right is not reached.
        byte[][] reach = canvas.renderer.computeRange(square, 23, 1, 1, 1);
        assertArrayEquals(new byte[][]{{0, 1, 0}, {1, 0, 0}, {0, 1, 0}}, reach);
    }

    @Test
    public void textBreaksOnWidthAndOnNewline() throws Exception {
        PageView view = new PageView(canvas);
        // The Java literal holds a backslash followed by n, which setText treats as a line break.
        view.setText(0, 0, "标题", "甲\\n乙", null, null);
        assertArrayEquals(new String[]{"甲", "乙"}, (String[]) Play.get(view, "items"));
        String line = "刘表病死刘琮继任刘表主君之位刘琦在江夏自立为君主";
        view.setText(0, 0, "标题", line, null, null);
        String[] items = (String[]) Play.get(view, "items");
        // A long line is split so that each piece fits in 118 pixels, and the pieces join back
        // into the input.
        assertTrue(items.length > 1);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            assertTrue(view.font.stringWidth(items[i]) <= 118);
            all.append(items[i]);
        }
        assertEquals(line, all.toString());
    }

    @Test
    public void messagesPageALongLineThenReportTheEnd() throws Exception {
        PageView view = new PageView(canvas);
        String line = "刘表病死刘琮继任刘表主君之位刘琦在江夏自立为君主";
        view.addText(line);
        // updateMessage returns false while a page remains; each markDirty moves to the next pair
        // of lines, and true ends the loop once the text is used up.
        assertFalse(view.updateMessage(40));
        StringBuffer seen = new StringBuffer();
        int pages = 0;
        do {
            seen.append(Play.get(view, "line1")).append(Play.get(view, "line2"));
            pages++;
            view.markDirty();
        } while (!view.updateMessage(40));
        assertEquals(line, seen.toString());
        assertTrue(pages > 1);
        assertNull(Play.get(view, "line1"));
        view.setWrapText(line);
        view.drawWrappedText(Image.createImage(240, 100).getGraphics(), 240, 60);
        assertFalse(view.isScrolledPast(0, 60));
        assertTrue(view.isScrolledPast(100, 60));
    }

    @Test
    public void digitsWrapCursorAndValue() {
        PageView view = new PageView(canvas);
        // Three digits, starting at 100.
        view.initDigits(3, 100, 0);
        view.changeDigit(0, -1);
        view.changeDigit(-1, 1);
        // 109 differs from 100 only in the ones digit, so a digit taken below 0 wraps to 9 without
        // borrowing; the return to 100 shows 9 wrapping up to 0 without carrying.
        assertEquals(109, view.getNumber());
        view.changeDigit(1, 0);
        view.changeDigit(0, 1);
        assertEquals(100, view.getNumber());
    }

    /**
     * Drops the first 16 PNG bytes (the 8-byte signature plus the IHDR length and type) and the
     * last 12 (the IEND chunk), keeping everything from the header data onward.
     */
    private static byte[] chunk(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] bytes = png.toByteArray();
        byte[] chunk = new byte[bytes.length - 28];
        System.arraycopy(bytes, 16, chunk, 0, chunk.length);
        return chunk;
    }

    @Test
    public void pagesRebuildTheirImages() throws Exception {
        byte[] first = chunk(3, 2);
        byte[] second = chunk(4, 5);
        File res = new File(PageView.class.getResource("/res/db.png").toURI()).getParentFile();
        // Bank layout written here: the total length as an int, the chunk count and each chunk's
        // length as chars, then the chunks.
        DataOutputStream bank = new DataOutputStream(new FileOutputStream(new File(res, "bank.png")));
        bank.writeInt(first.length + second.length);
        bank.writeChar(2);
        bank.writeChar(first.length);
        bank.writeChar(second.length);
        bank.write(first);
        bank.write(second);
        bank.close();
        PageView view = new PageView(canvas);
        view.loadPageData("bank");
        // Page 1 comes out 4 by 5 and page 0 comes out 3 wide, so each page is rebuilt from its
        // own chunk.
        Image image = view.decodePage(1);
        assertEquals(4, image.getWidth());
        assertEquals(5, image.getHeight());
        assertEquals(3, view.decodePage(0).getWidth());
    }
}
