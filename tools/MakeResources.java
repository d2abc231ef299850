/*
 * MakeResources: writes the game's placeholder binary resources into src/main/resources/.
 *
 *   lang.dat    texts: big-endian int count, then count x writeUTF strings (ids 0..335)
 *   lang2.dat   the same texts, only text 1 (the title) differs; try it with JAD ms-multiLang=lang2.dat
 *   multi.dat   language list for ms-multiLang=1: int count, count x display name, count x file name
 *   brand0.png  splash placeholder (without it the game never leaves the loading screen)
 *   1.pak       short count; count x {int id, int offset, int size}; then the data blocks back to
 *               back in table order. Entries are addressed by table position: MIDI at 2-6, sized
 *               PNG placeholders from IMAGES, world sheets from SHEETS, a 1x1 PNG at every other
 *               index.
 *
 * Run from the repository root (JDK 17, desktop only):  java tools/MakeResources.java
 * To add pak entries, add rows to IMAGES or SHEETS; the pak grows to the highest index used.
 */

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;

public class MakeResources {
    static final Path OUT = Paths.get("src/main/resources");
    static final int TEXT_COUNT = 336;
    static final int MIN_PAK_SIZE = 51;
    static final int FILLER_COLOUR = 0xFFFF00FF; // 1x1 placeholder for unused indices

    // Marks drawn over the base colour (white, or the colour itself on a transparent background).
    static final int NONE = 0, ARROWS = 1, DOT = 2, LEFT = 3, CROSS = 4, RIGHT = 5;

    // Pak images: {index, width, height, ARGB colour, mark}. Menu heights: top border 8, arrows 5,
    // header 20, items 12.
    static final int[][] IMAGES = {
        {22, 32, 16, 0xFF806040, NONE},   // buttonSprites, 2 columns
        {23, 18, 5, 0xFFFFE080, ARROWS},  // arrowSprites: [0] up, [1] down, 9x5 each
        {25, 128, 20, 0xFF203870, NONE},  // header (its height is reserved at the top of menus)
        {28, 16, 8, 0xFF8C6A3C, NONE},    // top border strip
        {29, 16, 16, 0xFF6E5230, NONE},   // bottom border strip (holds the soft-key icons)
        {30, 16, 16, 0xFF2E4A2A, NONE},   // menu background tile
        {45, 52, 12, 0xFF50508C, NONE},   // menu item background, left half
        {46, 52, 12, 0xFF5A5A96, NONE},   // menu item background, right half
        {47, 12, 12, 0xFF209020, DOT},    // soft key: select / OK (left)
        {48, 12, 12, 0xFFB02020, LEFT},   // soft key: back (right)
        {49, 12, 12, 0xFF2050C0, CROSS},  // soft key: alternative right
        {50, 12, 12, 0xFFC0A000, RIGHT},  // soft key: alternative left
    };

    // World sheets: {index, kind, cell width, cell height, columns, cells}.
    static final int TERRAIN = 0, UNITS = 1, BUILDINGS = 2, EFFECTS = 3, HEALTH = 4, HUD = 5;
    static final int[][] SHEETS = {
        {51, TERRAIN, 32, 24, 11, 11},  // grass, grass 2, dirt, water, rock, food, tree, gold, foundation, floor, rubble
        {52, UNITS, 16, 20, 5, 40},     // a row per unit type: stand, walk, attack 1, attack 2, fallen
        {53, BUILDINGS, 64, 56, 8, 8},  // building types 1-8, bottom-centred
        {54, EFFECTS, 16, 16, 12, 12},  // explosion 0-3, dust 4-5, debris 6, spark 7, smoke 8, marker 9-10
        {55, HEALTH, 12, 3, 3, 3},      // health bar: frame, red fill, green fill
        {56, HUD, 8, 8, 5, 5},          // food, wood, gold, population, age
    };
    static final int TEAM = 0xFFFF00FF;

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        String[] texts = texts();
        write("lang.dat", lang(texts));
        String[] texts2 = texts.clone();
        texts2[1] = texts[1] + " (2)";
        write("lang2.dat", lang(texts2));
        write("multi.dat", multi(new String[]{"English", "English 2"}, new String[]{"lang.dat", "lang2.dat"}));
        write("brand0.png", png(image(96, 48, 0xFFC08020, NONE), 96, 48));
        write("1.pak", pak(pakEntries()));
        verify();
    }

    // ---------------------------------------------------------------- texts

    static String[] texts() {
        String[] t = new String[TEXT_COUNT];
        Arrays.fill(t, "");
        t[0] = "0"; // system fonts
        t[1] = "Town Builder";
        t[2] = "Quit game";
        t[3] = "Campaign";
        t[4] = "Skirmish";
        t[5] = "Load game";
        t[6] = "Settings";
        t[7] = "Help";
        t[8] = "About";
        t[9] = "Exit";
        t[10] = "Paused";
        t[11] = "Resume";
        t[12] = "New campaign";
        t[13] = "Select mission";
        t[14] = "Missions";
        t[15] = "Empty";
        t[16] = "Quit to main menu?";
        t[17] = "Overwrite save?";
        t[18] = "Restart";
        t[19] = "Mission %U";
        t[20] = "Select map";
        t[22] = "Difficulty";
        t[23] = "Normal";
        t[24] = "Hard";
        t[25] = "Enable sound?";
        t[26] = "Yes";
        t[27] = "No";
        t[29] = "Save game";
        t[30] = "Objectives";
        t[31] = "Sound: On";
        t[32] = "Sound: Off";
        t[33] = "Vibration: On";
        t[34] = "Vibration: Off";
        t[35] = "Enabled";
        t[36] = "Disabled";
        t[37] = "Music: On";
        t[38] = "Music: Off";
        t[39] = "%U\nVersion %U\n\nA real-time strategy game.";
        t[41] = "How to play";
        t[42] = "Gather resources, build up your town and defeat your enemies.";
        t[43] = "Advisor";
        t[45] = "Controls";
        t[46] = "2/4/6/8 move, 5 or left soft key selects, right soft key goes back.";
        t[48] = "Tips are also shown while a game loads."; // fallback body of the Tips item
        t[49] = "Tips";
        t[50] = "Build houses to raise your population limit.";
        t[51] = "Idle workers gather nothing. Keep them busy.";
        t[52] = "Farms give a steady supply of food.";
        t[53] = "Towers help to defend your town.";
        t[54] = "Train soldiers before the enemy arrives.";
        t[55] = "Save often: there are three save slots.";
        t[88] = "Advisor";
        t[97] = "Use the advisor?";
        t[99] = "You can change this later in Settings.";
        t[110] = "Loading...";
        t[111] = "Saving...";
        t[112] = "Game saved";
        t[113] = "Press any key";
        t[120] = "Mission failed";
        t[121] = "Skirmish";
        t[122] = "Map: ";
        t[135] = "Population limit reached";
        t[142] = "We are under attack!";
        t[144] = "%U completed";
        t[145] = "No resources nearby";
        String[] world = {"Settler", "Warrior", "Archer", "Raider", "Spearman", "Crossbowman", "Catapult", "Cannon",
                "", "", "Town centre", "House", "Outpost", "Barracks", "Archery range", "Workshop", "Market", "Fortress",
                "", "", "Food", "Wood", "Gold", "Village age", "Town age", "City age", "Victory", "Defeat",
                "All enemies are defeated.", "Your town has fallen.", "Not enough resources", "%U reached",
                "You cannot build here", "Objective", "Mission %U: destroy every enemy town centre and keep your own.",
                "Destroy every enemy town centre and keep your own.", "Needs the %U", "Build", "Train", "%U ready", "Queue: %U"};
        System.arraycopy(world, 0, t, 150, world.length); // the world's names and messages, 150-190
        t[191] = "Tutorial";
        t[192] = "Move the cursor onto a settler and press 5 to select it.";
        t[193] = "Press 5 on the settler again, choose House and place it.";
        t[194] = "Select your town centre and train a settler.";
        t[195] = "Well done! Now destroy the enemy town centre.";
        t[196] = "The advisor gives hints while you play.";
        t[197] = "A settler is idle.";
        t[198] = "Build more houses.";
        t[199] = "Time for the %U!";
        t[200] = "Units trained: %U\nBuildings built: %U\nEnemies killed: %U\nBuildings razed: %U\nUnits lost: %U\nBuildings lost: %U";
        t[201] = "You have won the campaign!";
        t[202] = "Too much to save";
        t[209] = "Meadow";
        t[210] = "Forest";
        t[211] = "Lakes";
        t[212] = "Highlands";
        t[297] = "Debug";
        t[298] = "All missions";
        t[299] = "Reveal map";
        t[300] = "Give resources";
        t[301] = "Give AI resources";
        t[302] = "Demo version";
        t[303] = "Play demo";
        t[304] = "Demo over";
        t[305] = "Get the full game";
        t[306] = "Get the full game at %U";
        t[307] = "The advisor gives hints while you play. Turn it on or off in Settings.";
        t[327] = "Get the full game now?";
        t[328] = "Thank you for playing the demo.";
        t[329] = "Buy the full game to keep playing!";
        t[330] = "Full game";
        t[331] = "Back";
        t[332] = "Buy";
        t[333] = "Back";
        t[334] = "Buy";
        return t;
    }

    static byte[] lang(String[] texts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(texts.length);
        for (String s : texts) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    static byte[] multi(String[] names, String[] files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(names.length);
        for (String s : names) {
            out.writeUTF(s);
        }
        for (String s : files) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- pak

    static byte[][] pakEntries() throws IOException {
        int size = MIN_PAK_SIZE;
        for (int[] row : IMAGES) {
            size = Math.max(size, row[0] + 1);
        }
        for (int[] row : SHEETS) {
            size = Math.max(size, row[0] + 1);
        }
        byte[][] data = new byte[size][];
        // {program, tempo in microseconds per quarter, notes (-1 = rest), eighth notes}
        data[5] = midi(0, 500000, new int[]{60, 64, 67, 64, 65, 69, 67, -1, 64, 62, 60}); // menu
        data[2] = midi(48, 600000, new int[]{57, 60, 64, 60, 62, 65, 64, -1});          // in game 1
        data[3] = midi(73, 450000, new int[]{67, 69, 71, 72, 71, 69, 67, 62});          // in game 2
        data[4] = midi(24, 550000, new int[]{52, 55, 59, 55, 57, 60, 59, 55, 52});      // in game 3
        data[6] = midi(56, 300000, new int[]{60, 64, 67, 72});                         // jingle
        for (int[] row : IMAGES) {
            data[row[0]] = png(image(row[1], row[2], row[3], row[4]), row[1], row[2]);
        }
        // world sheets, cut into cells by GameWorld; 0xFF00FF becomes the owner's colour
        for (int[] row : SHEETS) {
            int w = row[2] * row[4], h = row[3] * ((row[5] + row[4] - 1) / row[4]);
            data[row[0]] = png(sheet(row[1], row[2], row[3], row[4], row[5]), w, h);
        }
        byte[] filler = png(new int[]{FILLER_COLOUR}, 1, 1);
        for (int i = 0; i < size; i++) {
            if (data[i] == null) {
                data[i] = filler;
            }
        }
        return data;
    }

    static byte[] pak(byte[][] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(data.length);
        int offset = 2 + 12 * data.length;
        for (int i = 0; i < data.length; i++) {
            out.writeInt(i);
            out.writeInt(offset);
            out.writeInt(data[i].length);
            offset += data[i].length;
        }
        for (byte[] block : data) {
            out.write(block);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- MIDI

    /** Standard MIDI File, format 0, one track, 96 ticks per quarter, eighth notes. */
    static byte[] midi(int program, int tempo, int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        track.write(new byte[]{0, (byte) 0xC0, (byte) program});
        int delay = 0;
        for (int note : notes) {
            if (note < 0) {
                delay += 48;
                continue;
            }
            writeVarLen(track, delay);
            track.write(new byte[]{(byte) 0x90, (byte) note, 96});
            writeVarLen(track, 48);
            track.write(new byte[]{(byte) 0x80, (byte) note, 0});
            delay = 0;
        }
        writeVarLen(track, delay);
        track.write(new byte[]{(byte) 0xFF, 0x2F, 0});

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);  // format 0
        out.writeShort(1);  // one track
        out.writeShort(96); // ticks per quarter note
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }

    static void writeVarLen(OutputStream out, int value) throws IOException {
        int buffer = value & 0x7F;
        while ((value >>= 7) > 0) {
            buffer = (buffer << 8) | 0x80 | (value & 0x7F);
        }
        while (true) {
            out.write(buffer & 0xFF);
            if ((buffer & 0x80) == 0) {
                break;
            }
            buffer >>= 8;
        }
    }

    // ---------------------------------------------------------------- images

    /** ARGB pixels: the colour filled, with an optional simple mark. */
    static int[] image(int w, int h, int colour, int mark) {
        int[] p = new int[w * h];
        if (mark == ARROWS) {
            // two columns on a transparent background: [0] up triangle, [1] down triangle
            int cw = w / 2;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < cw; x++) {
                    if (Math.abs(x - cw / 2) <= y) { // widening downwards: up arrow, then mirrored
                        p[y * w + x] = colour;
                        p[(h - 1 - y) * w + cw + x] = colour;
                    }
                }
            }
            return p;
        }
        Arrays.fill(p, colour);
        int white = 0xFFFFFFFF, cx = w / 2, cy = h / 2;
        for (int y = 2; y < h - 2; y++) {
            for (int x = 2; x < w - 2; x++) {
                int dx = x - cx, dy = y - cy;
                boolean on = switch (mark) {
                    case DOT -> dx * dx + dy * dy <= 6;
                    case LEFT -> x - 3 >= Math.abs(dy) * 3 / 2 && x < 9;   // triangle pointing left
                    case RIGHT -> 8 - x >= Math.abs(dy) * 3 / 2 && x > 2;  // triangle pointing right
                    case CROSS -> Math.abs(dx) == Math.abs(dy) || Math.abs(dx + 1) == Math.abs(dy);
                    default -> false;
                };
                if (on) {
                    p[y * w + x] = white;
                }
            }
        }
        return p;
    }

    /** A sheet of plain shapes, cells laid out row by row. */
    static int[] sheet(int kind, int w, int h, int cols, int count) {
        int sw = w * cols, sh = h * ((count + cols - 1) / cols);
        int[] p = new int[sw * sh];
        for (int i = 0; i < count; i++) {
            int ox = i % cols * w, oy = i / cols * h;
            switch (kind) {
                case TERRAIN -> { // a diamond in the bottom 16 rows; resources get a block on top
                    int[] tc = {0x4C9A2A, 0x5AA832, 0x9C7A48, 0x2A58C0, 0x7A7A7A, 0x4C9A2A, 0x4C9A2A,
                            0x4C9A2A, 0xA08858, 0xB09870, 0x6A5A4A};
                    for (int y = 0; y < 16; y++) {
                        int half = y < 8 ? (y + 1) * 2 : (16 - y) * 2;
                        rect(p, sw, ox + 16 - half, oy + y + h - 16, 2 * half, 1, 0xFF000000 | tc[i]);
                    }
                    if (i >= 5 && i <= 7) {
                        int[] rc = {0xD02050, 0x1E5E1E, 0xF0D020};
                        rect(p, sw, ox + 10, oy + 2, 12, 16, 0xFF000000 | rc[i - 5]);
                    }
                }
                case UNITS -> { // a body with a band in the owner's colour; column 4 is the fallen unit
                    int col = i % 5;
                    if (col == 4) {
                        rect(p, sw, ox + 2, oy + 14, 12, 4, 0xFF404040);
                    } else {
                        rect(p, sw, ox + 5, oy + 2 + (col == 1 ? 1 : 0), 6, 14, 0xFF806040);
                        rect(p, sw, ox + 5, oy + 8, 6, 4, TEAM);
                        if (col >= 2) {
                            rect(p, sw, ox + 11, oy + 6 + col, 4, 2, 0xFFE0E0E0);
                        }
                    }
                }
                case BUILDINGS -> { // a block with a roof in the owner's colour
                    int bw = i == 1 || i == 2 ? 24 : 48;
                    rect(p, sw, ox + (w - bw) / 2, oy + h - 30, bw, 26, 0xFFB09060);
                    rect(p, sw, ox + (w - bw) / 2, oy + h - 40, bw, 10, TEAM);
                }
                case EFFECTS -> { // dots; the move marker is a ring
                    int[] ec = {0xFFFFF080, 0xFFFFC040, 0xFFE07020, 0xFF804020, 0xFFA09080, 0xFF807060,
                            0xFF604830, 0xFFFFFFA0, 0xFF909090, 0xFFFFFFFF, 0xFFFFFF00, 0xFF000000};
                    int r = i <= 3 ? 3 + i * 2 : i == 9 || i == 10 ? 6 : 2;
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            int d = (x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2);
                            if (d <= r * r && (i != 9 && i != 10 || d >= (r - 2) * (r - 2))) {
                                p[(oy + y) * sw + ox + x] = ec[i];
                            }
                        }
                    }
                }
                case HEALTH -> rect(p, sw, ox, oy, w, h, i == 0 ? 0xFF000000 : i == 1 ? 0xFFE02020 : 0xFF20D020);
                default -> {
                    int[] ic = {0xFFD02050, 0xFF2E8E2E, 0xFFF0D020, 0xFFE0E0E0, 0xFF80A0FF};
                    rect(p, sw, ox + 1, oy + 1, w - 2, h - 2, ic[i]);
                }
            }
        }
        return p;
    }

    static void rect(int[] p, int sw, int x, int y, int w, int h, int colour) {
        for (int j = y; j < y + h; j++) {
            Arrays.fill(p, j * sw + x, j * sw + x + w, colour);
        }
    }

    /** Encodes ARGB pixels as an indexed PNG (PLTE, plus tRNS when something is transparent). */
    static byte[] png(int[] argb, int w, int h) throws IOException {
        List<Integer> palette = new ArrayList<>();
        for (int c : argb) {
            if (!palette.contains(c)) {
                palette.add(c);
            }
        }
        int n = palette.size();
        byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
        for (int i = 0; i < n; i++) {
            int c = palette.get(i);
            a[i] = (byte) (c >>> 24);
            r[i] = (byte) (c >> 16);
            g[i] = (byte) (c >> 8);
            b[i] = (byte) c;
        }
        IndexColorModel model = new IndexColorModel(8, n, r, g, b, a);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, model);
        for (int i = 0; i < argb.length; i++) {
            img.getRaster().setSample(i % w, i / w, 0, palette.indexOf(argb[i]));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- output and checks

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.println("wrote " + OUT.resolve(name) + " (" + data.length + " bytes)");
    }

    static void verify() throws Exception {
        // lang.dat read back the way the game reads it
        DataInputStream in = new DataInputStream(Files.newInputStream(OUT.resolve("lang.dat")));
        String[] t = new String[in.readInt()];
        for (int i = 0; i < t.length; i++) {
            t[i] = in.readUTF();
        }
        check(in.read() == -1, "lang.dat has trailing bytes");
        for (int id : new int[]{0, 1, 19, 26, 39, 144, 209, 305}) {
            System.out.println("  text " + id + " = \"" + t[id].replace("\n", "\\n") + "\"");
        }
        for (int id : new int[]{39, 42, 46, 99, 306, 307, 50, 51, 52, 53, 54, 55}) {
            check(!t[id].isEmpty(), "text " + id + " is empty");
        }
        for (int on : new int[]{37, 38}) {
            check(!t[on].endsWith(t[35]) && !t[on].endsWith(t[36]), "text " + on + " ends with 35/36");
        }
        check(!t[299].startsWith(t[298]), "text 298 is a prefix of 299");
        for (int id : new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 20, 25, 29, 30,
                31, 32, 37, 38, 41, 43, 45, 49, 88, 97, 120, 121, 297, 298, 299, 300, 301, 305}) {
            check(t[id].length() <= 20, "text " + id + " is longer than 20 characters");
        }

        // 1.pak table: sizes must add up to the file length
        byte[] pak = Files.readAllBytes(OUT.resolve("1.pak"));
        DataInputStream p = new DataInputStream(new ByteArrayInputStream(pak));
        int count = p.readShort();
        int[] sizes = new int[count];
        int expected = 2 + 12 * count;
        for (int i = 0; i < count; i++) {
            int id = p.readInt(), offset = p.readInt();
            sizes[i] = p.readInt();
            check(id == i && offset == expected, "pak entry " + i + " has a wrong id/offset");
            expected += sizes[i];
        }
        check(expected == pak.length, "pak sizes add up to " + expected + ", file has " + pak.length);
        System.out.println("  1.pak: " + count + " entries, table + data = " + expected + " bytes");
        int offset = 2 + 12 * count;
        for (int i = 0; i < count; i++) {
            byte[] block = Arrays.copyOfRange(pak, offset, offset + sizes[i]);
            offset += sizes[i];
            String what;
            if (i >= 2 && i <= 6) {
                what = "MIDI, " + MidiSystem.getSequence(new ByteArrayInputStream(block)).getTickLength() + " ticks";
            } else {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(block));
                check(img != null, "pak entry " + i + " does not decode");
                what = "PNG " + img.getWidth() + "x" + img.getHeight();
            }
            if (i <= 6 || sizes[i] != sizes[0]) {
                System.out.println("  [" + i + "] " + what + ", " + sizes[i] + " bytes");
            }
        }
        System.out.println("  (entries not listed: 1x1 PNG, " + sizes[0] + " bytes)");
        BufferedImage brand = ImageIO.read(OUT.resolve("brand0.png").toFile());
        check(brand != null && brand.getWidth() <= 128 && brand.getHeight() <= 149, "brand0.png is bad");
        System.out.println("  brand0.png: " + brand.getWidth() + "x" + brand.getHeight());
        System.out.println("all checks passed");
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
