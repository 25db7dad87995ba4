/*
 * Checks the game's packed data as its own loaders read it, through one emulator started in
 * English and left at the main menu. Sprites from Sprite.load have their rectangle, frame,
 * animation, state and child-link tables checked against each other and against their picture's
 * size. Maps from TileMap.createMap are checked for tile ranges and for point and parameter
 * counts. Palette tables are checked against the PLTE chunk of each picture they patch, each
 * language's pages are checked for entry counts and drawable characters, and one slice of the
 * packed file must parse as MIDI.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.zip.CRC32;

import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data files as the game's readers take them (DataReader, Sprite.load, TileMap.createMap, fonts, texts). */
public class DataTest {
    /**
     * One emulator serves every test of the class, since the tests only load and read data and
     * leave nothing to restore.
     */
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.toMenu();
    }

    /**
     * A field of another type fails the cast; a null field comes back as null, which the callers
     * treat as an empty table.
     */
    private static short[][] layers(Object o, String field) throws Exception {
        return (short[][]) Emulator.get(o, field);
    }

    /** Loads a sprite with its image; its parts, frames, animations, states, links and child frames must agree. */
    private static Object sprite(int data, int image, int states, int childFrames) throws Exception {
        Object s = e.callStatic("Sprite", "load", data, image);
        Object picture = Emulator.get(s, "image");
        int width = (Integer) Emulator.call(picture, "getWidth"), height = (Integer) Emulator.call(picture, "getHeight");
        short[][] rects = layers(s, "sourceRects"), slots = layers(s, "partSlots");
        // Each source rectangle is x, y, width and height and must lie inside the picture: at x
        // 10, a width of 20 needs a picture at least 30 wide.
        for (short[] r : rects) {
            assertTrue("sprite " + data, r[0] >= 0 && r[1] >= 0 && r[0] + r[2] <= width && r[1] + r[3] <= height);
        }
        // Each row of partSlots is one frame, so dimensions and anchorOffsets need exactly one row
        // per frame as well.
        int frames = slots.length;
        assertEquals(frames, layers(s, "dimensions").length);
        assertEquals(frames, layers(s, "anchorOffsets").length);
        for (short[] parts : slots) {
            // A frame's parts come in triples whose first value picks a source rectangle; only
            // that first value is checked.
            for (int i = 0; i < parts.length; i += 3) {
                assertTrue("sprite " + data, parts[i] < rects.length);
            }
        }
        short[][] links = layers(s, "childLinks");
        // childLinks may be null or hold null rows; element 1 of a row must be a frame of the
        // child sprite, so with childFrames 2 only values up to 1 pass, and with 0 every row must
        // be null.
        for (int f = 0; links != null && f < links.length; f++) {
            assertTrue("sprite " + data, links[f] == null || links[f][1] < childFrames);
        }
        short[][] sequences = layers(s, "frameSequences"), durations = layers(s, "durations");
        short[][] stateRows = layers(s, "states"), transitions = layers(s, "transitions");
        // A sprite its event reads without states must have no animations, and its state tables
        // are then not checked.
        if (states == 0) {
            assertEquals(null, sequences);
            return s;
        }
        for (int a = 0; a < sequences.length; a++) {
            assertEquals(sequences[a].length, durations[a].length);
            for (short f : sequences[a]) {
                assertTrue("sprite " + data, f < frames);
            }
        }
        // The sprite may define more states than the event reads but not fewer: sprite(124, 125,
        // 54, 0) needs at least 54 state rows.
        assertTrue("sprite " + data + " has states up to " + (states - 1), stateRows.length >= states);
        assertEquals(stateRows.length, transitions.length);
        // Column 0 of a state row picks an animation; each transition is a state index or -1, so
        // with 6 states only -1 to 5 pass.
        for (int st = 0; st < stateRows.length; st++) {
            assertTrue(stateRows[st][0] < sequences.length);
            for (short next : transitions[st]) {
                assertTrue("sprite " + data + " state " + st, next >= -1 && next < stateRows.length);
            }
        }
        return s;
    }

    @Test
    public void everySpriteHasTheStatesFramesAndLinksItsEventReads() throws Exception {
        // Each call gives the data index, the image index, the state count the event reads and the
        // child sprite's frame count.
        sprite(44, 45, 3, 0);
        sprite(76, 77, 2, 0);
        sprite(78, 79, 6, 2);
        sprite(80, 81, 3, 2);
        sprite(82, 65, 0, 1);
        sprite(90, 91, 4, 4);
        sprite(98, 99, 4, 4);
        sprite(100, 62, 0, 1);
        sprite(101, 102, 2, 0);
        sprite(111, 112, 14, 0);
        sprite(113, 114, 9, 0);
        sprite(122, 123, 6, 0);
        sprite(124, 125, 54, 0);
        sprite(133, 134, 22, 4);
        sprite(139, 140, 0, 1);
        // Here state 0's transition row has one entry more than animation 0 has frames, and the
        // sprite has more frames than animation 0 uses.
        Object clay = sprite(150, 151, 5, 0);
        short[][] sequences = layers(clay, "frameSequences");
        assertEquals(sequences[0].length + 1, layers(clay, "transitions")[0].length);
        assertTrue(layers(clay, "partSlots").length > sequences[0].length);
        sprite(152, 153, 14, 3);
        sprite(154, 155, 0, 1);
        sprite(162, 163, 2, 1);
        sprite(164, 68, 0, 1);
        // the diver: frame 0 is the flat pose, wider than its height + 5 (DivingScene scores the entry width between them)
        short[] flat = layers(e.callStatic("Sprite", "load", 124, 125), "dimensions")[0];
        assertTrue(flat[0] > flat[1] + 5);
    }

    @Test
    public void everyMapHasItsTilesPlacementPointsAndParameters() throws Exception {
        // Each row is a map index, its expected point count and the expected length of parameter
        // row 0; a null layer counts as 0.
        int[][] maps = {{71, 6, 0}, {85, 1, 0}, {92, 1, 0}, {105, 0, 10}, {115, 1, 3}, {126, 2, 2}, {141, 2, 0}};
        for (int[] m : maps) {
            Object map = e.callStatic("TileMap", "createMap", m[0]);
            short[][] points = layers(map, "tertiaryLayer"), params = layers(map, "secondaryLayer");
            assertEquals(m[1], points == null ? 0 : points.length);
            assertEquals(m[2], params == null ? 0 : params[0].length);
            short[][] tiles = layers(map, "tiles");
            // Tiles are 20 pixels high, so a tileset 4 columns wide and 200 pixels high gives 40
            // tiles, and only indices -1 to 39 pass.
            int tilesetTiles = (Integer) Emulator.get(map, "tilesetCols")
                    * (Integer) Emulator.call(Emulator.get(map, "tileset"), "getHeight") / 20;
            for (short[] row : tiles) {
                assertEquals(tiles[0].length, row.length);
                for (short t : row) {
                    assertTrue("map " + m[0], t >= -1 && t < tilesetTiles);
                }
            }
            // Column 1 of a point must lie from 0 to scaledWidth - 1 and column 2 at most at
            // scaledHeight.
            for (short[] p : points == null ? new short[0][] : points) {
                assertTrue(p[1] >= 0 && p[1] < (Integer) Emulator.get(map, "scaledWidth") && p[2] <= (Integer) Emulator.get(map, "scaledHeight"));
            }
        }
        // the race runs on past the finish (x 2356) to the map's end; the archery rings add up to the face
        assertTrue((Integer) Emulator.get(e.callStatic("TileMap", "createMap", 71), "scaledWidth") > 2356 + 20);
        // The parameters of map 105 are summed and must equal the width of image 110.
        Object target = e.callStatic("TileMap", "createMap", 105);
        int radius = 0;
        for (short w : layers(target, "secondaryLayer")[0]) {
            radius += w;
        }
        Object face = Emulator.call(e.stat("GameUtils", "resources"), "readImage", 110);
        assertEquals(radius, Emulator.call(face, "getWidth"));
    }

    @Test
    public void everyPaletteEntryFitsThePicturesItPatches() throws Exception {
        String[] tables = {"tableA", "tableB", "tableC", "tableD", "tableE"};
        int[][] patched = {{79, 81, 91, 99, 163}, {62, 65, 68}, {134}, {125}, {45}};
        int[] entries = {8, 8, 1, 6, 1};
        for (int t = 0; t < tables.length; t++) {
            byte[][] table = (byte[][]) e.stat("GameUtils", tables[t]);
            assertTrue(tables[t], table.length >= entries[t]);
            for (int image : patched[t]) {
                byte[] png = (byte[]) Emulator.call(e.stat("GameUtils", "resources"), "readBytes", image);
                // A PNG opens with an 8-byte signature and a 25-byte IHDR chunk, so the next
                // chunk's big-endian length starts at byte 33 and its 4-byte type at 37.
                int plte = ((png[33] & 255) << 24 | (png[34] & 255) << 16 | (png[35] & 255) << 8 | png[36] & 255);
                assertEquals("PLTE", new String(png, 37, 4, "ISO-8859-1"));
                for (byte[] entry : table) {
                    // An entry is the PLTE data followed by its 4-byte CRC, so 16 colours (48
                    // bytes) need a 52-byte entry.
                    assertEquals(plte + 4, entry.length);
                    // The PNG CRC covers the chunk type and data but not the length, and it is
                    // compared with the big-endian value stored after the data.
                    CRC32 crc = new CRC32();
                    crc.update("PLTE".getBytes("ISO-8859-1"));
                    crc.update(entry, 0, plte);
                    long stored = (entry[plte] & 255L) << 24 | (entry[plte + 1] & 255) << 16 | (entry[plte + 2] & 255) << 8 | entry[plte + 3] & 255;
                    assertEquals(crc.getValue(), stored);
                    // Each entry gets its own copy of the picture bytes, so whatever
                    // createPatchedImage does to its array leaves png as read.
                    assertNotNull(e.callStatic("GameUtils", "createPatchedImage", png.clone(), entry));
                }
            }
        }
    }

    @Test
    public void theTextsHaveEveryPageAndTheFontsDrawEveryCharacter() throws Exception {
        char[][][] languages = (char[][][]) e.stat("GameUtils", "pageTexts");
        // Pairs of page and entry count: entries are split by 'N', so a page with eight 'N's holds
        // nine entries.
        int[][] menus = {{18, 9}, {19, 9}, {20, 4}, {21, 8}, {24, 2}, {25, 4}, {26, 5}, {27, 3}};
        short[] offsets = ((short[][]) e.stat("GameUtils", "glyphOffsets"))[0];
        assertEquals(63, offsets.length);
        for (char[][] pages : languages) {
            assertTrue(pages.length >= 107);
            for (int[] m : menus) {
                int entries = 1;
                for (char c : pages[m[0]]) {
                    entries += c == 'N' ? 1 : 0;
                }
                assertEquals("page " + m[0], m[1], entries);
            }
            for (int event = 54; event <= 61; event++) {
                assertEquals('1', pages[event][pages[event].length - 1]);
            }
            assertTrue(new String(pages[92]).contains("xxxxx"));
            // Page 33 needs exactly one 'R' and a later single 'N', with text and no other
            // capitals before, between and after them.
            assertTrue(new String(pages[33]).matches("[^A-Z]+R[^A-Z]+N[^A-Z]+"));
            for (int page = 0; page < pages.length; page++) {
                for (char c : pages[page]) {
                    // Any capital other than 'N' or 'R' fails the second check; any other
                    // character but space and '#' must, after stripAccent, have a glyph index of 0
                    // or above in font 0.
                    boolean control = c == 'N' || c == 'R';
                    assertTrue("page " + page + ": " + c, control || c == ' ' || c == '#'
                            || (Integer) e.callStatic("GameUtils", "glyphIndex", 0, e.callStatic("GameUtils", "stripAccent", (int) c)) >= 0);
                    assertTrue("page " + page + " has the capital " + c, control || c < 'A' || c > 'Z');
                }
            }
        }
    }

    @Test
    public void theMusicIsAMidiFile() throws Exception {
        int[] start = (int[]) e.stat("ResourceTable", "lookupTable");
        java.io.InputStream in = DataTest.class.getResourceAsStream("/bbfijo");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        byte[] fixed = out.toByteArray();
        assertEquals(63354, fixed.length);
        // lookupTable holds start offsets into the packed file, so entries 23 and 24 bound one
        // resource's bytes.
        byte[] tune = java.util.Arrays.copyOfRange(fixed, start[23], start[24]);
        // The first track must hold more than 10 MIDI events.
        assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(tune)).getTracks()[0].size() > 10);
    }
}
