import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's two data files, bbfijo (entries 0-42) and bb (entries 44-164), with every entry
 * at the offset that LevelTable fixes. A run of data that the game reads in a row may spill over the
 * entries that follow it; padding only comes before an entry that is sought, and an overflow fails.
 * The art is placeholder art: plain filled shapes.
 *
 * Usage: java DataFiles.java <src/data> <output folder>
 */
public class DataFiles {
    static int[] start;
    static byte[] file;
    static int pos;
    static int lastSought;

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        String table = Files.readString(data.resolve("../main/java/LevelTable.java"));
        Matcher m = Pattern.compile("new int\\[\\] \\{([^}]*)\\}").matcher(table);
        m.find();
        String[] numbers = m.group(1).split(",");
        start = new int[numbers.length];
        for (int i = 0; i < start.length; i++) {
            start[i] = Integer.parseInt(numbers[i].trim());
            if (i > 0 && start[i] > 0) {
                start[i] += start[i - 1];
            }
        }
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        Files.write(out.resolve("bbfijo"), fixedFile(data));
        Files.write(out.resolve("bb"), levelFile());
    }

    // ---------------------------------------------------------------- writing entries

    static void open(int size) {
        file = new byte[size];
        pos = 0;
        lastSought = -1;
    }

    /** Moves to an entry that the game seeks; what was written before must end before it. */
    static void at(int entry) {
        if (pos > start[entry]) {
            throw new IllegalStateException("the run before entry " + entry + " overflows by " + (pos - start[entry]) + " bytes");
        }
        pos = start[entry];
        lastSought = entry;
    }

    static byte[] close(int size) {
        if (pos > size) {
            throw new IllegalStateException("the last run overflows the file by " + (pos - size) + " bytes");
        }
        return file;
    }

    static void u8(int v) {
        if (v < -128 || v > 255) {
            throw new IllegalStateException("byte out of range in entry " + lastSought + ": " + v);
        }
        file[pos++] = (byte) v;
    }

    static void u16(int v) {
        u8((v >> 8) & 255);
        u8(v & 255);
    }

    static void bytes(byte[] b) {
        System.arraycopy(b, 0, file, pos, b.length);
        pos += b.length;
    }

    /** DataReader.readShortArray: u16 count, then 1- or 2-byte values; null or empty writes count 0. */
    static void array(int format, int... v) {
        int n = v == null ? 0 : v.length;
        u16(n);
        for (int i = 0; i < n; i++) {
            if (format == 1) {
                if (v[i] < -128 || v[i] > 127) {
                    throw new IllegalStateException("value out of byte range in entry " + lastSought + ": " + v[i]);
                }
                u8(v[i]);
            } else {
                u16(v[i]);
            }
        }
    }

    /** DataReader.readShortLayers: one byte count, then that many arrays. */
    static void layers(int format, List<int[]> v) {
        u8(v == null ? 0 : v.size());
        if (v != null) {
            for (int[] a : v) {
                array(format, a);
            }
        }
    }

    static void layers(int format, int[]... v) {
        layers(format, List.of(v));
    }

    static int[] ints(int... v) {
        return v;
    }

    // ---------------------------------------------------------------- pictures

    /** An indexed picture; colour index 0 is transparent where the palette asks for it. */
    static final class Pic {
        final int w, h;
        final byte[] px;

        Pic(int w, int h) {
            this.w = w;
            this.h = h;
            px = new byte[w * h];
        }

        Pic rect(int x, int y, int rw, int rh, int c) {
            for (int j = Math.max(y, 0); j < Math.min(y + rh, h); j++) {
                for (int i = Math.max(x, 0); i < Math.min(x + rw, w); i++) {
                    px[j * w + i] = (byte) c;
                }
            }
            return this;
        }

        Pic oval(int x, int y, int rw, int rh, int c) {
            for (int j = 0; j < rh; j++) {
                for (int i = 0; i < rw; i++) {
                    double dx = (i + 0.5) / rw - 0.5, dy = (j + 0.5) / rh - 0.5;
                    if (dx * dx + dy * dy <= 0.25) {
                        rect(x + i, y + j, 1, 1, c);
                    }
                }
            }
            return this;
        }

        /** Writes text in the font 0 glyphs, each pixel scale x scale. */
        Pic text(String s, int x, int y, int scale, int c) {
            for (char ch : s.toCharArray()) {
                String[] g = glyph(ch);
                if (g == null) {
                    x += 3 * scale;
                    continue;
                }
                for (int j = 0; j < g.length; j++) {
                    for (int i = 0; i < g[j].length(); i++) {
                        if (g[j].charAt(i) == '#') {
                            rect(x + i * scale, y + j * scale, scale, scale, c);
                        }
                    }
                }
                x += (g[0].length() + 1) * scale;
            }
            return this;
        }

        /** PNG bytes with the palette given (RGB); alpha makes colour 0 transparent. */
        byte[] png(boolean alpha, int... palette) {
            int depth = palette.length <= 2 ? 1 : palette.length <= 4 ? 2 : palette.length <= 16 ? 4 : 8;
            int rowBytes = (w * depth + 7) / 8;
            byte[] raw = new byte[h * (rowBytes + 1)];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int bit = x * depth;
                    raw[y * (rowBytes + 1) + 1 + bit / 8] |= (px[y * w + x] & 255) << (8 - depth - bit % 8);
                }
            }
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(raw);
            deflater.finish();
            byte[] buffer = new byte[raw.length + 64];
            byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
            byte[] plte = new byte[palette.length * 3];
            for (int i = 0; i < palette.length; i++) {
                plte[3 * i] = (byte) (palette[i] >> 16);
                plte[3 * i + 1] = (byte) (palette[i] >> 8);
                plte[3 * i + 2] = (byte) palette[i];
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.writeBytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(o, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, (byte) depth, 3, 0, 0, 0});
            chunk(o, "PLTE", plte);
            if (alpha) {
                chunk(o, "tRNS", new byte[] {0});
            }
            chunk(o, "IDAT", idat);
            chunk(o, "IEND", new byte[0]);
            return o.toByteArray();
        }
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] body) {
        byte[] head = type.getBytes(StandardCharsets.ISO_8859_1);
        o.write(body.length >>> 24);
        o.write(body.length >> 16);
        o.write(body.length >> 8);
        o.write(body.length);
        o.writeBytes(head);
        o.writeBytes(body);
        long crc = crc(head, body);
        for (int s = 24; s >= 0; s -= 8) {
            o.write((int) (crc >> s));
        }
    }

    static long crc(byte[] head, byte[] body) {
        CRC32 c = new CRC32();
        c.update(head);
        c.update(body);
        return c.getValue();
    }

    /** A palette table entry: the PLTE data of a patched PNG followed by its CRC (GameUtils.createPatchedImage). */
    static int[] paletteEntry(int... rgb) {
        byte[] plte = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            plte[3 * i] = (byte) (rgb[i] >> 16);
            plte[3 * i + 1] = (byte) (rgb[i] >> 8);
            plte[3 * i + 2] = (byte) rgb[i];
        }
        long crc = crc("PLTE".getBytes(StandardCharsets.ISO_8859_1), plte);
        int[] entry = new int[plte.length + 4];
        for (int i = 0; i < plte.length; i++) {
            entry[i] = plte[i];
        }
        for (int i = 0; i < 4; i++) {
            entry[plte.length + i] = (byte) (crc >> (24 - 8 * i));
        }
        return entry;
    }

    /** An image takes its whole slot (DataReader.readImage, readBytes); the next run starts after it. */
    static void image(int entry, byte[] png) {
        at(entry);
        if (png.length > start[entry + 1] - start[entry]) {
            throw new IllegalStateException("image " + entry + " is " + png.length + " bytes, its slot " + (start[entry + 1] - start[entry]));
        }
        bytes(png);
        pos = start[entry + 1];
    }

    // ---------------------------------------------------------------- fonts

    /** The font 0 glyphs, 8 rows each, in GameUtils.glyphIndex order; accents sit in rows 1-2. */
    static final String GLYPHS = "abcdefghijklmnopqrstuvwxyz\u00a8`^|0123456789!?@'.,{}-():><\u00df\u00e7;\u00bf\u00a1*#%";
    static final String[] SHAPES = {
        "....|....|.##.|...#|.###|#..#|.###|....", "#...|#...|###.|#..#|#..#|#..#|###.|....",
        "...|...|.##|#..|#..|#..|.##|...", "...#|...#|.###|#..#|#..#|#..#|.###|....",
        "....|....|.##.|#..#|####|#...|.##.|....", ".##|.#.|###|.#.|.#.|.#.|.#.|...",
        "....|....|.###|#..#|#..#|.###|...#|.##.", "#...|#...|###.|#..#|#..#|#..#|#..#|....",
        "#|.|#|#|#|#|#|.", ".#|..|.#|.#|.#|.#|.#|#.",
        "#...|#...|#..#|#.#.|##..|#.#.|#..#|....", "#|#|#|#|#|#|#|.",
        ".....|.....|####.|#.#.#|#.#.#|#.#.#|#.#.#|.....", "....|....|###.|#..#|#..#|#..#|#..#|....",
        "....|....|.##.|#..#|#..#|#..#|.##.|....", "....|....|###.|#..#|#..#|###.|#...|#...",
        "....|....|.###|#..#|#..#|.###|...#|...#", "...|...|#.#|##.|#..|#..|#..|...",
        "...|...|.##|#..|.#.|..#|##.|...", ".#.|.#.|###|.#.|.#.|.#.|..#|...",
        "....|....|#..#|#..#|#..#|#..#|.###|....", "...|...|#.#|#.#|#.#|#.#|.#.|...",
        ".....|.....|#...#|#...#|#.#.#|#.#.#|.#.#.|.....", "...|...|#.#|#.#|.#.|#.#|#.#|...",
        "....|....|#..#|#..#|#..#|.###|...#|.##.", "....|....|####|...#|.##.|#...|####|....",
        "...|...|#.#|...|...|...|...|...", "..|#.|.#|..|..|..|..|..",
        "...|.#.|#.#|...|...|...|...|...", "....|.#.#|#.#.|....|....|....|....|....",
        ".##.|#..#|#..#|#..#|#..#|#..#|.##.|....", ".#.|##.|.#.|.#.|.#.|.#.|###|...",
        ".##.|#..#|...#|..#.|.#..|#...|####|....", "###.|...#|...#|.##.|...#|...#|###.|....",
        "#..#|#..#|#..#|####|...#|...#|...#|....", "####|#...|###.|...#|...#|#..#|.##.|....",
        ".##.|#...|#...|###.|#..#|#..#|.##.|....", "####|...#|..#.|..#.|.#..|.#..|.#..|....",
        ".##.|#..#|#..#|.##.|#..#|#..#|.##.|....", ".##.|#..#|#..#|.###|...#|...#|.##.|....",
        "#|#|#|#|#|.|#|.", ".##.|#..#|...#|..#.|.#..|....|.#..|....",
        ".#.|#.#|.#.|...|...|...|...|...", "..|.#|#.|..|..|..|..|..",
        ".|.|.|.|.|.|#|.", "..|..|..|..|..|..|.#|#.",
        "...|#..|##.|###|##.|#..|...|...", "...|..#|.##|###|.##|..#|...|...",
        "...|...|...|...|###|...|...|...", ".#|#.|#.|#.|#.|#.|.#|..",
        "#.|.#|.#|.#|.#|.#|#.|..", ".|.|#|.|.|#|.|.",
        ".....|.....|#####|.###.|..#..|.....|.....|.....", ".....|.....|..#..|.###.|#####|.....|.....|.....",
        ".##.|#..#|#.#.|#..#|#..#|#..#|#.#.|#...", "...|...|.##|#..|#..|#..|.##|.#.",
        "..|..|.#|..|..|.#|.#|#.", "....|.#..|....|.#..|#...|#..#|.##.|....",
        "#|.|#|#|#|#|#|.", "...|#.#|.#.|#.#|...|...|...|...",
        ".#.#|####|.#.#|####|.#.#|....|....|....", "#..#|...#|..#.|.#..|#...|#..#|....|....",
    };

    static String[] glyph(char c) {
        int i = GLYPHS.indexOf(c);
        return i < 0 ? null : SHAPES[i].split("\\|");
    }

    /** Glyph shapes ('#' colour 1, a digit that colour, '.' clear) in rows of perRow, the last row taking the rest. */
    static Pic glyphs(String[][] glyphs, int perRow, int height, int[] x) {
        int rows = Math.max(1, glyphs.length / perRow);
        int width = 0;
        for (int g = 0, cx = 0; g < glyphs.length; g++) {
            cx = g % perRow == 0 && g / perRow < rows ? 0 : cx;
            x[g] = cx;
            cx += glyphs[g][0].length() + 1;
            x[g + 1] = cx;
            width = Math.max(width, cx);
        }
        Pic p = new Pic(width, rows * height);
        for (int g = 0; g < glyphs.length; g++) {
            for (int j = 0; j < glyphs[g].length; j++) {
                for (int i = 0; i < glyphs[g][j].length(); i++) {
                    char c = glyphs[g][j].charAt(i);
                    if (c != '.') {
                        p.rect(x[g] + i, Math.min(g / perRow, rows - 1) * height + j, 1, 1, c == '#' ? 1 : c - '0');
                    }
                }
            }
        }
        return p;
    }

    /** A font as GameUtils.loadFont reads it: the image, the spacing, the x offsets, the y offsets. */
    static void font(int entry, byte[] png, int spacing, int[] x) {
        image(entry, png);
        array(1, spacing);
        array(2, x);
        array(1, new int[x.length - 1]);
    }

    static void font(int entry, String[][] shapes, int perRow, int height, int spacing, int... palette) {
        int[] x = new int[shapes.length + 1];
        font(entry, glyphs(shapes, perRow, height, x).png(true, palette), spacing, x);
    }

    static String[][] split(String... shapes) {
        String[][] g = new String[shapes.length][];
        for (int i = 0; i < shapes.length; i++) {
            g[i] = shapes[i].split("\\|");
        }
        return g;
    }

    // ---------------------------------------------------------------- sprites

    /** Sprite data in Sprite.load order; children leave out the animation layers. */
    static final class Spr {
        int anchor = 33;
        final List<int[]> rects = new ArrayList<>(), slots = new ArrayList<>(), dims = new ArrayList<>(),
                anchors = new ArrayList<>(), links = new ArrayList<>(), seqs = new ArrayList<>(),
                durs = new ArrayList<>(), states = new ArrayList<>(), trans = new ArrayList<>();
        boolean hasLinks;

        int part(int x, int y, int w, int h) {
            rects.add(ints(x, y, w, h));
            return rects.size() - 1;
        }

        /** A frame of one part, anchored at its bottom centre unless ax, ay move it. */
        int frame(int part, int ax, int ay, int[] link) {
            int[] r = rects.get(part);
            return frame(ints(part, 0, 0), r[2], r[3], ax, ay, link);
        }

        int frame(int[] partSlots, int w, int h, int ax, int ay, int[] link) {
            slots.add(partSlots);
            dims.add(ints(w, h));
            anchors.add(ints(ax, ay));
            links.add(link);
            hasLinks |= link != null;
            return slots.size() - 1;
        }

        int anim(int[] frames, int... durations) {
            seqs.add(frames);
            durs.add(durations);
            return seqs.size() - 1;
        }

        /** A state playing an animation with a facing; then the state after the animation ends, and the tryLink targets. */
        int state(int anim, int facing, int... next) {
            states.add(ints(anim, facing));
            trans.add(next);
            return states.size() - 1;
        }

        void write(int entry) {
            at(entry);
            array(1, anchor);
            layers(2, rects);
            layers(2, slots);
            layers(2, dims);
            layers(1, anchors);
            layers(1, hasLinks ? links : null);
            layers(1, seqs.isEmpty() ? null : seqs);
            layers(2, durs.isEmpty() ? null : durs);
            layers(1, states.isEmpty() ? null : states);
            layers(1, trans.isEmpty() ? null : trans);
        }
    }

    /** A strip picture cut into equal cells, one part a cell. */
    static Spr strip(Spr s, int cells, int w, int h) {
        for (int i = 0; i < cells; i++) {
            s.part(i * w, 0, w, h);
        }
        return s;
    }

    // ---------------------------------------------------------------- colours

    static final int CLEAR = 0, WHITE = 0xffffff, BLACK = 0, YELLOW = 0xffd800, RED = 0xd02020, GREEN = 0x30a030,
            BLUE = 0x2050c0, NAVY = 0x101850, GREY = 0x808080, SKY = 0x78b8f0, GRASS = 0x48a040, SAND = 0xe0c070,
            TRACK = 0xb04830, WATER = 0x3080d0, SILVER = 0xc0c0c0, BROWN = 0x704020;
    static final int[] SKINS = {0xf0c8a0, 0x8a5a3a, 0xe0b080, 0xc08860, 0xf8d8b8, 0x603820, 0xd8a878, 0xa87048};
    static final int[] HAIR = {0x402010, 0x101010, 0xe0c040, 0x202020, 0x803010, 0x101010, 0x604020, 0x303030};
    static final int[] SHIRTS = {RED, BLUE, GREEN, YELLOW, 0x9030b0, 0xf08020, 0x20a0a0, WHITE};
    static final int[] SHORTS = {NAVY, WHITE, BLACK, BLUE, BLACK, NAVY, WHITE, RED};

    // ---------------------------------------------------------------- bbfijo: entries 0-42

    static byte[] fixedFile(Path data) throws Exception {
        open(63354);
        image(0, new Pic(128, 40).rect(0, 30, 128, 10, 1).oval(52, 4, 24, 24, 2).text("loading", 43, 32, 1, 3)
                .png(true, CLEAR, BLUE, YELLOW, WHITE));
        Pic title = new Pic(176, 72).rect(0, 0, 176, 72, 1).rect(0, 56, 176, 16, 2).oval(132, 6, 30, 30, 3);
        title.text("absolute", 16, 6, 2, 4).text("summer", 16, 24, 2, 4).text("sports", 16, 42, 2, 3);
        image(1, title.png(false, NAVY, BLUE, GREEN, YELLOW, WHITE));

        at(2);
        int[] sin = new int[180];
        for (int d = 0; d < 180; d++) {
            sin[d] = (int) Math.round(Math.sin(Math.toRadians(d)) * 1024);
        }
        array(2, sin);

        font(3, split(SHAPES), 30, 8, 3, CLEAR, WHITE);
        // font 2, the HUD digits "0123456789:\"./-"
        String[][] digits = new String[15][];
        System.arraycopy(split(SHAPES), 30, digits, 0, 10);
        System.arraycopy(split(".|.|#|.|.|#|.|.", "#.#|#.#|...|...|...|...|...|...", ".|.|.|.|.|.|#|.",
                "..#|..#|.#.|.#.|#..|#..|...|...", "...|...|...|###|...|...|...|..."), 0, digits, 10, 5);
        font(7, digits, 15, 8, 3, CLEAR, YELLOW);
        // font 3, the twelve athletes' faces "0123456789ab": skin and shirt of their colours, hair light or dark
        Pic faces = new Pic(12 * 9, 9);
        int[] facesX = new int[13];
        for (int a = 0; a < 12; a++) {
            facesX[a] = a * 9;
            faces.rect(a * 9 + 1, 0, 7, 2, a < 6 ? 13 : 14).rect(a * 9 + 2, 1, 5, 5, 1 + a % 6)
                    .rect(a * 9 + 3, 3, 1, 1, 15).rect(a * 9 + 5, 3, 1, 1, 15).rect(a * 9 + 1, 6, 7, 3, 7 + a % 6);
        }
        facesX[12] = 108;
        int[] facePalette = new int[16];
        for (int i = 0; i < 6; i++) {
            facePalette[1 + i] = SKINS[i];
            facePalette[7 + i] = SHIRTS[i];
        }
        facePalette[13] = 0x302010;
        facePalette[14] = 0xe0c040;
        font(11, faces.png(true, facePalette), 3, facesX);
        // font 4, the qualified mark "01": an empty ring, a filled badge
        font(15, split(".###.|#...#|#...#|#...#|.###.", ".###.|##2##|#222#|##2##|.###."), 2, 5, 3, CLEAR, GREY, GREEN);
        // font 5, the HUD icons: 'w' the record, any other the target
        font(19, split("###|#2#|###|.#.|###", "#.#|.#.|#.#|.#.|#.#"), 2, 5, 3, CLEAR, YELLOW, RED);

        at(23);
        bytes(midi());
        for (int language = 0; language < 6; language++) {
            at(24 + language);
            bytes(texts(data, language));
        }

        // box frames: corners and edges of 3 x 3 pixels (MessageBox.draw)
        at(30);
        layers(2, ints(0, 0, 3, 3), ints(3, 0, 3, 3), ints(6, 0, 3, 3), ints(0, 3, 3, 3), ints(6, 3, 3, 3),
                ints(0, 6, 3, 3), ints(3, 6, 3, 3), ints(6, 6, 3, 3));
        image(31, new Pic(9, 9).rect(0, 0, 9, 9, 1).rect(1, 1, 7, 7, 2).rect(2, 2, 5, 5, 0).png(true, CLEAR, SILVER, BLUE));
        // results table lines: rank, name, face, result, qualified mark (font, x in 1/1024 of the row, anchor)
        array(1, 0, 0, 3, 2, 4);
        array(2, 20, 281, 160, 863, 1004);
        array(1, 6, 6, 6, 10, 10);
        image(35, new Pic(16, 11).rect(0, 0, 8, 11, 1).rect(0, 0, 8, 1, 2).rect(8, 0, 8, 11, 1).rect(8, 10, 8, 1, 2)
                .png(false, NAVY, BLUE, SILVER));
        image(36, new Pic(8, 8).rect(0, 0, 8, 8, 1).rect(0, 0, 4, 4, 0).rect(4, 4, 4, 4, 0).png(false, NAVY, 0x182468));
        image(37, new Pic(7, 7).oval(0, 0, 7, 7, 1).rect(3, 1, 1, 5, 2).rect(1, 3, 5, 1, 2).png(true, CLEAR, RED, WHITE));

        // palette tables A-E (GameUtils.loadResources): body skins, overlay colours, the fencing rival, divers, birds
        at(38);
        List<int[]> a = new ArrayList<>(), b = new ArrayList<>(), d = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            a.add(paletteEntry(CLEAR, SKINS[i], HAIR[i], WHITE));
            b.add(paletteEntry(CLEAR, SHIRTS[i], SHORTS[i], WHITE));
            if (i < 6) {
                d.add(paletteEntry(CLEAR, SKINS[i], SHIRTS[i], HAIR[i]));
            }
        }
        layers(1, a);
        layers(1, b);
        layers(1, paletteEntry(CLEAR, WHITE, RED, SKINS[1]));
        layers(1, d);
        layers(1, paletteEntry(CLEAR, 0xe8e8e8, 0xf0a020, GREY));
        return close(63354);
    }

    /** A short tune: a format 0 MIDI file of one track. */
    static byte[] midi() {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.writeBytes(new byte[] {0, (byte) 0xc0, 56});
        int[] notes = {67, 72, 76, 79, 76, 72, 74, 77, 81, 77, 74, 71, 72, 76, 79, 84};
        for (int n : notes) {
            track.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0});
        }
        track.writeBytes(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("MThd".getBytes(StandardCharsets.ISO_8859_1));
        o.writeBytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        o.writeBytes("MTrk".getBytes(StandardCharsets.ISO_8859_1));
        int n = track.size();
        o.writeBytes(new byte[] {0, 0, (byte) (n >> 8), (byte) n});
        o.writeBytes(track.toByteArray());
        return o.toByteArray();
    }

    /** The pages of a language (texts/N-name.txt): u16 page count, then u16 length and Latin-1 bytes a page. */
    static byte[] texts(Path data, int language) throws Exception {
        Path source;
        try (var files = Files.list(data.resolve("texts"))) {
            source = files.filter(f -> f.getFileName().toString().startsWith(language + "-")).findFirst().get();
        }
        List<String> pages = new ArrayList<>();
        for (String line : Files.readAllLines(source, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            int page = Integer.parseInt(line.substring(0, space));
            while (pages.size() <= page) {
                pages.add("");
            }
            pages.set(page, line.substring(space + 1));
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(pages.size() >> 8);
        o.write(pages.size());
        for (String page : pages) {
            byte[] b = page.getBytes(StandardCharsets.ISO_8859_1);
            o.write(b.length >> 8);
            o.write(b.length);
            o.writeBytes(b);
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- bb: entries 44-164

    static byte[] levelFile() {
        open(68314);
        // birds of the intro and ending scenes: three sizes, each flapping
        Spr birds = strip(new Spr(), 6, 9, 6);
        Pic bird = new Pic(54, 6);
        for (int i = 0; i < 3; i++) {
            int size = 5 + i, x = i * 18;
            bird.rect(x + 1, 2, size, 2, 1).rect(x + size + 1, 1, 2, 1, 3).rect(x + 3, 0, 2, 2, 2)
                    .rect(x + 10, 2, size, 2, 1).rect(x + 10 + size, 1, 2, 1, 3).rect(x + 12, 4, 2, 2, 2);
            birds.state(birds.anim(ints(birds.frame(2 * i, 0, 0, null), birds.frame(2 * i + 1, 0, 0, null)), 900, 900), 0, i);
        }
        birds.write(44);
        image(45, bird.png(true, CLEAR, 0x303030, 0x505050, YELLOW));
        // the speed meter: an empty and a full segment
        image(46, new Pic(6, 6).rect(0, 0, 3, 6, 1).rect(0, 0, 1, 6, 0).rect(3, 0, 3, 6, 2).rect(3, 0, 1, 6, 3)
                .png(false, BLACK, 0x404040, YELLOW, RED));
        layers(2, ints(0, 0, 3, 6), ints(3, 0, 3, 6));
        // font 6, the records screen star
        int[] starX = new int[2];
        font(48, glyphs(split("..#..|.###.|#####|.###.|.#.#."), 1, 5, starX).png(true, CLEAR, YELLOW), 3, starX);

        Pic menu = new Pic(176, 128).rect(0, 0, 176, 128, 1).oval(130, 10, 28, 28, 2).rect(0, 60, 176, 22, 3)
                .rect(0, 82, 176, 46, 4).rect(0, 92, 176, 2, 5).rect(0, 104, 176, 2, 5);
        for (int x = 4; x < 176; x += 12) {
            menu.rect(x, 64, 6, 4, 6).rect(x + 6, 72, 6, 4, 7);
        }
        menu.text("absolute", 8, 8, 2, 5).text("summer sports", 8, 28, 2, 5);
        image(52, menu.png(false, BLACK, SKY, YELLOW, GREY, TRACK, WHITE, RED, BLUE));
        image(53, new Pic(16, 16).rect(0, 0, 16, 16, 1).rect(0, 0, 8, 8, 2).rect(8, 8, 8, 8, 2).png(false, BLACK, NAVY, 0x1c2c78));
        // played-event marks: won, lost
        image(54, new Pic(24, 12).oval(0, 0, 12, 12, 1).rect(3, 6, 2, 2, 3).rect(5, 7, 2, 2, 3).rect(7, 3, 2, 5, 3)
                .rect(12, 0, 12, 12, 2).rect(15, 5, 6, 2, 3).png(true, CLEAR, GREEN, RED, WHITE));
        layers(1, ints(0, 0, 12, 12), ints(12, 0, 12, 12));
        // grid cursors: selected, normal; for the 2-column grid (40 x 30 tiles) and the 4-column grid (28 x 24)
        image(56, new Pic(88, 34).rect(0, 0, 44, 34, 2).rect(44, 0, 44, 34, 1).png(false, BLACK, GREY, YELLOW));
        layers(1, ints(0, 0, 44, 34), ints(44, 0, 44, 34));
        image(58, new Pic(64, 28).rect(0, 0, 32, 28, 2).rect(32, 0, 32, 28, 1).png(false, BLACK, GREY, YELLOW));
        layers(1, ints(0, 0, 32, 28), ints(32, 0, 32, 28));
        // the twelve athletes, 2 columns x 6 rows of 28 x 24
        Pic athletes = new Pic(56, 144);
        for (int a = 0; a < 12; a++) {
            int x = a % 2 * 28, y = a / 2 * 24;
            athletes.rect(x, y, 28, 24, 15).rect(x + 9, y + 3, 10, 4, a < 6 ? 13 : 14).rect(x + 10, y + 5, 8, 8, 1 + a % 6)
                    .rect(x + 6, y + 14, 16, 10, 7 + a % 6);
        }
        int[] athletePalette = new int[16];
        for (int i = 0; i < 6; i++) {
            athletePalette[1 + i] = SKINS[i];
            athletePalette[7 + i] = SHIRTS[i];
        }
        athletePalette[13] = 0x302010;
        athletePalette[14] = 0xe0c040;
        athletePalette[15] = 0x98c8e8;
        image(60, athletes.png(false, athletePalette));
        image(61, eventPictures().png(false, SKY, TRACK, WHITE, WATER, GRASS, 0xf08020, SILVER, BLACK, SAND, RED, YELLOW,
                GREY));

        // overlays (shirt and shorts) in three designs, for the sprites 100 (62-64), 82 (65-67) and 164 (68-70)
        for (int v = 0; v < 3; v++) {
            image(62 + v, overlay(v, 4).png(true, CLEAR, 1, 2, 3));
        }
        for (int v = 0; v < 3; v++) {
            image(65 + v, overlay(v, 2).png(true, CLEAR, 1, 2, 3));
        }
        for (int v = 0; v < 3; v++) {
            image(68 + v, overlay(v, 1).png(true, CLEAR, 1, 2, 3));
        }

        // the athlete: 0 run, 1 stand, 2 after a poor jump; the overlay child drawn behind
        Spr body = strip(new Spr(), 6, 12, 22);
        int[] run = new int[4];
        for (int f = 0; f < 4; f++) {
            run[f] = body.frame(f, 0, 0, ints(0, 0, 3, 5));
        }
        body.state(body.anim(run, 160, 160, 160, 160), 0, 0);
        body.state(body.anim(ints(body.frame(4, 0, 0, ints(0, 0, 3, 5))), 0), 0, 1);
        body.state(body.anim(ints(body.frame(5, 0, 0, ints(0, 1, 3, 9))), 0), 0, 2);
        body.write(80);
        image(81, athlete().png(true, CLEAR, 1, 2, 3));
        Spr shirt = strip(new Spr(), 2, 6, 9);
        shirt.frame(0, 0, 0, ints(0, 0, 0, 0));
        shirt.frame(1, 0, 0, ints(0, 0, 0, 0));
        shirt.write(82);

        // the rival, and the athlete of the ending: 0 arms up, 1 waving
        Spr rival = strip(new Spr(), 3, 12, 22);
        int up = rival.frame(0, 0, 0, ints(0, 0, 3, 5));
        rival.state(rival.anim(ints(up), 0), 0, 0);
        rival.state(rival.anim(ints(rival.frame(1, 0, 0, ints(0, 0, 3, 5)), rival.frame(2, 0, 0, ints(0, 0, 3, 5))), 400, 400), 0, 1);
        rival.write(162);
        image(163, cheer().png(true, CLEAR, 1, 2, 3));
        Spr rivalShirt = new Spr();
        rivalShirt.frame(rivalShirt.part(0, 0, 6, 9), 0, 0, ints(0, 0, 0, 0));
        rivalShirt.write(164);
        return close(68314);
    }

    /** A shirt and shorts of 6 x 9 in a design, cells of them side by side. */
    static Pic overlay(int design, int cells) {
        Pic p = new Pic(6 * cells, 9);
        for (int c = 0; c < cells; c++) {
            int x = c * 6;
            p.rect(x, 0, 6, 6, 1).rect(x, 6, 6, 3, 2);
            if (design == 1) {
                p.rect(x, 2, 6, 1, 3);
            }
            if (design == 2) {
                p.rect(x + 2, 1, 2, 3, 3);
            }
        }
        return p;
    }

    /** Head, arms and legs of the athlete (skin 1, hair 2, shoes 3); the torso is left for the overlay. */
    static Pic athlete() {
        Pic p = new Pic(72, 22);
        int[][] legs = {{2, 8}, {4, 6}, {8, 2}, {6, 4}, {4, 6}, {3, 7}};
        for (int f = 0; f < 6; f++) {
            int x = f * 12, top = f == 5 ? 4 : 0;
            p.rect(x + 4, top, 4, 5, 1).rect(x + 4, top, 4, 1, 2);
            p.rect(x + legs[f][0], 14, 2, 6, 1).rect(x + legs[f][0], 20, 2, 2, 3);
            p.rect(x + legs[f][1], 14, 2, 6, 1).rect(x + legs[f][1], 20, 2, 2, 3);
            if (f < 4) {
                p.rect(x + (f % 2 == 0 ? 1 : 9), 6, 2, 5, 1).rect(x + (f % 2 == 0 ? 9 : 1), 7, 2, 4, 1);
            } else {
                p.rect(x + 1, 6 + top, 2, 7, 1).rect(x + 9, 6 + top, 2, 7, 1);
            }
        }
        return p;
    }

    /** The rival's and the ending athlete's poses: arms up, then waving. */
    static Pic cheer() {
        Pic p = new Pic(36, 22);
        for (int f = 0; f < 3; f++) {
            int x = f * 12;
            p.rect(x + 4, 0, 4, 5, 1).rect(x + 4, 0, 4, 1, 2).rect(x + 3, 14, 2, 6, 1).rect(x + 7, 14, 2, 6, 1)
                    .rect(x + 3, 20, 2, 2, 3).rect(x + 7, 20, 2, 2, 3);
            p.rect(x + 1, f == 2 ? 4 : 0, 2, 6, 1).rect(x + 9, f == 1 ? 4 : 0, 2, 6, 1);
        }
        return p;
    }

    /** The eight events' pictures, 2 columns x 5 rows of 40 x 30. */
    static Pic eventPictures() {
        Pic p = new Pic(80, 150);
        for (int e = 0; e < 10; e++) {
            int x = e % 2 * 40, y = e / 2 * 30;
            p.rect(x, y, 40, 30, 0);
            switch (e) {
                case 0: p.rect(x, y + 14, 40, 16, 1).rect(x, y + 18, 40, 1, 2).rect(x, y + 24, 40, 1, 2).rect(x + 30, y + 14, 2, 16, 2); break;
                case 1: p.rect(x, y + 18, 40, 12, 3).rect(x, y + 8, 18, 3, 2).rect(x + 24, y + 4, 4, 10, 10); break;
                case 2: p.rect(x, y + 22, 40, 8, 4).oval(x + 10, y + 6, 10, 5, 5).oval(x + 24, y + 10, 10, 5, 5); break;
                case 3: p.rect(x, y + 24, 40, 6, 6).rect(x + 8, y + 6, 2, 18, 2).rect(x + 30, y + 6, 2, 18, 7).rect(x + 10, y + 10, 20, 1, 6); break;
                case 4: p.rect(x, y + 14, 40, 16, 1).rect(x + 10, y + 12, 2, 12, 2).rect(x + 26, y + 12, 2, 12, 2).rect(x + 10, y + 12, 18, 2, 2); break;
                case 5: p.rect(x, y + 20, 40, 10, 8).rect(x, y + 20, 14, 10, 1).rect(x + 14, y + 20, 1, 10, 2); break;
                case 6: p.rect(x, y + 22, 40, 8, 4).oval(x + 8, y + 16, 20, 12, 6).oval(x + 26, y + 4, 8, 8, 7); break;
                case 7: p.oval(x + 7, y + 2, 26, 26, 2).oval(x + 11, y + 6, 18, 18, 9).oval(x + 15, y + 10, 10, 10, 10); break;
                default: p.rect(x + 4, y + 4, 32, 22, 11);
            }
        }
        return p;
    }
}
