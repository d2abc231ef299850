/*
 * Starts the game once with a named text file, swapped soft keys and an up-sell page, then waits
 * for the sound question. The single test checks that the named file supplied the texts. It then
 * checks that the keys are swapped, that the main menu gains the up-sell entry before the load
 * entry, and that the entry opens a page carrying the configured address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** ms-multiLang naming a text file, ms-skPos=1 and ms-upSell=1, in one start. */
public class AppPropertiesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start("ms-multiLang: lang2.dat", "ms-skPos: 1", "ms-upSell: 1", "ms-upSellUrl: http://shop.invalid/full");
        Phone.waitFor("sound question", new Phone.Check() { public boolean ok() { return GameEngine.soundMenu != null && Phone.atMenu(GameEngine.soundMenu); } });
    }

    @Test
    public void namedTextFileSwappedSoftKeysAndUpSellPage() throws Exception {
        assertTrue(GameEngine.texts[1], GameEngine.texts[1].endsWith("(2)"));

        // the right soft key now selects and the left one goes back
        assertTrue(GameEngine.rightToLeft);
        assertEquals(128, GameEngine.instance.getKeyMask(Phone.SELECT));
        assertEquals(64, GameEngine.instance.getKeyMask(Phone.BACK));
        // With the keys swapped, BACK answers the sound question and the game moves on to the main
        // menu.
        Phone.press(Phone.BACK);
        Phone.waitFor("main menu", new Phone.Check() { public boolean ok() { return Phone.atMenu(GameEngine.mainMenu); } });

        Menu main = GameEngine.mainMenu;
        // assertSame checks that the row holds the very string from the text table, not merely
        // equal text.
        assertSame(Phone.text(305), main.items[2]);
        assertSame(Phone.text(5), main.items[3]);
        Phone.choose(Phone.text(305));
        Menu page = GameEngine.currentMenu;
        assertSame(Phone.text(305), page.title);
        StringBuffer body = new StringBuffer();
        // Rows are joined with no separator, so an address wrapped across two rows still matches
        // as one string.
        for (int i = 0; i < page.size(); i++) {
            body.append(page.items[i]);
        }
        assertTrue(body.toString(), body.toString().indexOf("http://shop.invalid/full") >= 0);
        Phone.press(Phone.SELECT);
        // SELECT on the page returns to the same main menu object.
        assertTrue(Phone.atMenu(main));
    }
}
