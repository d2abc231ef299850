/*
 * Checks engine rules the menu screens rest on, in the running game: text wrapping, placeholder
 * filling, list scrolling with wrap-round, text pages that stop at their ends, and reading entries
 * from the pak file. The scrolling and page tests start from the main menu and return to it; the
 * others call engine methods directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu screens rest on, checked in the running game. */
public class RulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
    }

    @Test
    public void textWrapsAtWidthAndLineFeedsAndCutsLongWords() {
        // Every line must fit 40 units of the current font and the line feed forces a break, so
        // "nine" stands last on its own.
        String[] lines = GameEngine.wrapText("one two three four five six seven eight\nnine", 40, GameEngine.fontIndex);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], GameEngine.stringWidth2(GameEngine.fontIndex, lines[i]) <= 40);
        }
        assertEquals("nine", lines[lines.length - 1]);
        assertTrue(lines.length > 2);
        // A word wider than 30 is cut across lines; joining the pieces must give back every letter
        // in order.
        String[] cut = GameEngine.wrapText("abcdefghijklmnopqrstuvwxyz", 30, GameEngine.fontIndex);
        assertTrue(cut.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < cut.length; i++) {
            joined.append(cut[i]);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", joined.toString());
    }

    @Test
    public void formatFillsPlaceholdersInTurn() {
        // Equality with every %U replaced by "7" means text 19 holds at most one placeholder and
        // the spare "8" is dropped; text 39 given one argument still keeps a %U.
        assertEquals(Phone.text(19).replace("%U", "7"), GameEngine.formatText(19, new String[]{"7", "8"}));
        assertTrue(GameEngine.formatText(39, new String[]{"T"}).indexOf("%U") >= 0);
    }

    @Test
    public void longListsScrollAndWrapRound() throws Exception {
        // allMissions lists every stage, so the list is longer than visibleItems rows.
        GameEngine.allMissions = true;
        Phone.choose(Phone.text(3));
        Phone.choose(Phone.text(13));
        Menu stages = GameEngine.stageMenu;
        int visible = GameEngine.visibleItems;
        assertTrue(stages.size() > visible);
        // visible downs select index visible, one past the last shown row, which scrolls by one:
        // with 5 rows, index 5 needs scroll 1.
        for (int i = 0; i < visible; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(visible, stages.selected);
        assertEquals("the list scrolls to keep the selection shown", 1, stages.scroll);
        // visible + 1 ups return to 0 and then wrap to the last item, scrolled so it sits on the
        // bottom row.
        for (int i = 0; i <= visible; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals("up from the first wraps to the last", stages.size() - 1, stages.selected);
        assertEquals(stages.size() - visible, stages.scroll);
        Phone.press(Phone.DOWN);
        assertEquals(0, stages.selected);
        assertEquals(0, stages.scroll);
        GameEngine.allMissions = false;
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
    }

    @Test
    public void textPagesStopAtTheirEnds() throws Exception {
        // A page of seven text lines whose third argument, mainMenu, is where back returns, as the
        // last assert shows.
        Menu page = GameEngine.createMenu("t", Phone.text(50) + "\n" + Phone.text(51) + "\n" + Phone.text(52) + "\n" + Phone.text(53)
                + "\n" + Phone.text(54) + "\n" + Phone.text(55) + "\n" + Phone.text(42), GameEngine.mainMenu, null);
        GameEngine.openMenu(page);
        int visible = GameEngine.visibleItems;
        assertTrue(page.size() > visible);
        // Up at the top keeps scroll 0, and more downs than lines stop at the last full page, size
        // minus visible.
        Phone.press(Phone.UP);
        assertEquals(0, page.scroll);
        for (int i = 0; i < page.size() + 2; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(page.size() - visible, page.scroll);
        Phone.press(Phone.BACK);
        assertTrue(Phone.atMenu(GameEngine.mainMenu));
    }

    @Test
    public void pakEntriesAreReadByPosition() throws Exception {
        // The header is a short count, then three ints per entry of which only the third, the
        // size, is kept; the data follows in entry order.
        DataInputStream in = new DataInputStream(RulesTest.class.getResourceAsStream("/1.pak"));
        int count = in.readShort();
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            in.readInt();
            in.readInt();
            sizes[i] = in.readInt();
        }
        byte[] expected = null;
        // Reading entries 0 to 45 leaves expected holding entry 45, which loadResource must return
        // for 0x10000 + 45.
        for (int i = 0; i <= 45; i++) {
            expected = new byte[sizes[i]];
            in.readFully(expected);
        }
        assertArrayEquals(expected, GameEngine.loadResource(0x10000 + 45));
        // Both -1 and 77 must give null, 77 being an id with no .res file.
        assertNull(GameEngine.loadResource(-1));
        assertNull("a missing .res file", GameEngine.loadResource(77));
        GameEngine.closePak();
    }
}
