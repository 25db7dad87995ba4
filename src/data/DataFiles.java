/*
 * Builds two binary resource files from generated pictures, fonts, sprite tables, tile maps, a
 * tune and text pages. main reads the first `new int[] {...}` list in ResourceTable.java and turns
 * it into per-entry start offsets. fixedFile and levelFile each open a zero-filled buffer of fixed
 * size and fill it through shared static state: at moves the cursor to an entry, and u8, u16,
 * array, layers and bytes append at the cursor. Pictures are drawn as palette indices into Pic
 * canvases and encoded as indexed PNGs that fill an entry's slot. Spr gathers a sprite's tables
 * and writes them in one run. Entries must be visited in rising order, because at rejects a cursor
 * already past the entry it is asked for.
 */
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
 * at the offset that ResourceTable fixes. A run of data that the game reads in a row may spill over the
 * entries that follow it; padding only comes before an entry that is sought, and an overflow fails.
 * The art is placeholder art: plain filled shapes.
 *
 * Usage: java DataFiles.java <src/data> <output folder>
 */
public class DataFiles {
    /**
     * Offset of each entry inside its file. Each parsed number is added to the previous offset,
     * but a zero is kept as zero, which restarts the sum. For example, numbers 0, 10, 5, 0, 7
     * become 0, 10, 15, 0, 7.
     */
    static int[] start;
    /**
     * The buffer of the file being written. open replaces it, and close returns this same array.
     */
    static byte[] file;
    /**
     * Index of the next byte to write. Every writer advances it, and at and image move it forward
     * to an entry start.
     */
    static int pos;
    /**
     * The entry most recently passed to at. It only labels error messages and is -1 until the
     * first seek in a file.
     */
    static int lastSought;

    public static void main(String[] args) throws Exception {
        // args[0] must be the data folder, because the table is found at ../main/java relative to
        // it and the text pages under its texts folder.
        Path data = Path.of(args[0]);
        String table = Files.readString(data.resolve("../main/java/ResourceTable.java"));
        // Only the first array literal in the table source is used. Group 1 is everything between
        // its braces.
        Matcher m = Pattern.compile("new int\\[\\] \\{([^}]*)\\}").matcher(table);
        m.find();
        // trim lets each number have spaces or line breaks around it. Anything else between commas
        // makes parseInt throw.
        String[] numbers = m.group(1).split(",");
        start = new int[numbers.length];
        for (int i = 0; i < start.length; i++) {
            start[i] = Integer.parseInt(numbers[i].trim());
            // The running sum gives each entry's offset. A zero value starts the count again at
            // offset 0.
            if (i > 0 && start[i] > 0) {
                start[i] += start[i - 1];
            }
        }
        Path out = Path.of(args[1]);
        // Creates the output folder if needed. Each Files.write then writes one whole buffer,
        // replacing any earlier file of that name.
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
        // Fails if the bytes written since the last seek already reach past this entry's start.
        // For example, pos 120 and start 100 report an overflow of 20 bytes. Otherwise the cursor
        // only moves forward, and the bytes skipped stay zero.
        if (pos > start[entry]) {
            throw new IllegalStateException("the run before entry " + entry + " overflows by " + (pos - start[entry]) + " bytes");
        }
        pos = start[entry];
        lastSought = entry;
    }

    /**
     * A run that goes past the buffer's end fails earlier, with an array index error. This check
     * only reports a cursor left beyond the given size.
     */
    static byte[] close(int size) {
        if (pos > size) {
            throw new IllegalStateException("the last run overflows the file by " + (pos - size) + " bytes");
        }
        return file;
    }

    /**
     * Accepts signed and unsigned byte values alike. The cast keeps the low 8 bits, so -1 and 255
     * both store 0xFF. Anything outside -128..255 fails and names the entry last sought.
     */
    static void u8(int v) {
        if (v < -128 || v > 255) {
            throw new IllegalStateException("byte out of range in entry " + lastSought + ": " + v);
        }
        file[pos++] = (byte) v;
    }

    /**
     * Writes big-endian, high byte first. The masks put both halves in 0..255, so this never
     * throws: -4 writes FF FC, and values wider than 16 bits keep only their low 16 bits.
     */
    static void u16(int v) {
        u8((v >> 8) & 255);
        u8(v & 255);
    }

    static void bytes(byte[] b) {
        // Copies the bytes as they are, with no length prefix. Array bounds are the only limit.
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
        // The count is a single byte, so a list of more than 255 arrays fails in u8. A null list
        // writes only the 0 count, and a null element becomes an array with count 0.
        u8(v == null ? 0 : v.size());
        if (v != null) {
            for (int[] a : v) {
                array(format, a);
            }
        }
    }

    static void layers(int format, int[]... v) {
        // List.of throws on null elements, so every array given to this form must be non-null.
        layers(format, List.of(v));
    }

    static int[] ints(int... v) {
        // Shorthand for an int[] literal, used to keep call sites short.
        return v;
    }

    // ---------------------------------------------------------------- pictures

    /** An indexed picture; colour index 0 is transparent where the palette asks for it. */
    static final class Pic {
        /**
         * Pixels are stored row by row, one palette index per byte. A new canvas is all index 0.
         */
        final int w, h;
        final byte[] px;

        Pic(int w, int h) {
            this.w = w;
            this.h = h;
            px = new byte[w * h];
        }

        Pic rect(int x, int y, int rw, int rh, int c) {
            // Clips the rectangle to the canvas, so negative or overhanging rectangles draw only
            // their visible part. Returning this lets calls chain.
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
                    // Each pixel centre in the rw by rh box is mapped to -0.5..0.5 on both axes
                    // and kept if it lies inside radius 0.5 (squared 0.25). In a 3 x 3 box the
                    // corner centre is at -1/3 on each axis, so its squared sum is 2/9 (0.22) and
                    // all nine pixels are filled.
                    double dx = (i + 0.5) / rw - 0.5, dy = (j + 0.5) / rh - 0.5;
                    if (dx * dx + dy * dy <= 0.25) {
                        // Drawing through rect clips each pixel, so ovals may start off the
                        // canvas, like the quarter dial drawn from x -21.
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
                // Characters missing from GLYPHS, such as spaces and capital letters, draw nothing
                // and advance 3 * scale.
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
                // Each glyph advances by its width plus one blank column, scaled. For 'a', which
                // is 4 wide, at scale 2 the next glyph starts 10 pixels further right.
                x += (g[0].length() + 1) * scale;
            }
            return this;
        }

        /** PNG bytes with the palette given (RGB); alpha makes colour 0 transparent. */
        byte[] png(boolean alpha, int... palette) {
            // Uses the smallest PNG bit depth of 1, 2, 4 or 8 that can index the palette. For
            // example, 5 colours need depth 4.
            int depth = palette.length <= 2 ? 1 : palette.length <= 4 ? 2 : palette.length <= 16 ? 4 : 8;
            // Rows are padded to whole bytes. Each raw row gets one extra leading byte that stays
            // zero, which is the PNG filter type None.
            int rowBytes = (w * depth + 7) / 8;
            byte[] raw = new byte[h * (rowBytes + 1)];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int bit = x * depth;
                    // Pixels are packed from the most significant bit. At depth 2, pixel x 1
                    // starts at bit 2 of byte 0 and is shifted left by 4.
                    raw[y * (rowBytes + 1) + 1 + bit / 8] |= (px[y * w + x] & 255) << (8 - depth - bit % 8);
                }
            }
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(raw);
            deflater.finish();
            // The output buffer has 64 spare bytes beyond the raw size. deflate returns how many
            // bytes it wrote, and copyOf keeps exactly those.
            byte[] buffer = new byte[raw.length + 64];
            byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
            byte[] plte = new byte[palette.length * 3];
            for (int i = 0; i < palette.length; i++) {
                plte[3 * i] = (byte) (palette[i] >> 16);
                plte[3 * i + 1] = (byte) (palette[i] >> 8);
                plte[3 * i + 2] = (byte) palette[i];
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // The eight-byte PNG signature, followed by the required chunk order: IHDR, PLTE, an
            // optional tRNS, IDAT, IEND.
            o.writeBytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            // IHDR holds width and height as 4-byte big-endian values with the top two bytes zero,
            // so both must stay under 65536. After them come the bit depth, colour type 3
            // (indexed), and zero compression, filter and interlace.
            chunk(o, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, (byte) depth, 3, 0, 0, 0});
            chunk(o, "PLTE", plte);
            if (alpha) {
                // A tRNS chunk with a single 0 makes palette index 0 fully transparent. Indices it
                // does not list stay opaque.
                chunk(o, "tRNS", new byte[] {0});
            }
            chunk(o, "IDAT", idat);
            chunk(o, "IEND", new byte[0]);
            return o.toByteArray();
        }
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] body) {
        // Writes a PNG chunk: a 4-byte big-endian body length, the type, the body, then a CRC-32
        // over type and body but not the length. write(int) keeps only the low 8 bits, so the
        // shifts need no masking.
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
        // Running type then body through one CRC32 gives the checksum of the two joined, as the
        // PNG chunk CRC needs.
        CRC32 c = new CRC32();
        c.update(head);
        c.update(body);
        return c.getValue();
    }

    /** A palette table entry: the PLTE data of a patched PNG followed by its CRC (GameUtils.createPatchedImage). */
    static int[] paletteEntry(int... rgb) {
        // Returns 3 values per colour followed by 4 CRC bytes, so four colours give 12 + 4 = 16
        // values. The (byte) casts leave every value in -128..127, which is what array format 1
        // accepts. For example, 0xf0 is stored as -16.
        byte[] plte = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            plte[3 * i] = (byte) (rgb[i] >> 16);
            plte[3 * i + 1] = (byte) (rgb[i] >> 8);
            plte[3 * i + 2] = (byte) rgb[i];
        }
        // The CRC covers the type name PLTE and the colour bytes, the same span a PNG PLTE chunk's
        // CRC covers.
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
        // The slot is the gap between this entry's start and the next one's, so start must have an
        // entry after it. For example, a 500-byte PNG in a 480-byte slot fails here.
        if (png.length > start[entry + 1] - start[entry]) {
            throw new IllegalStateException("image " + entry + " is " + png.length + " bytes, its slot " + (start[entry + 1] - start[entry]));
        }
        bytes(png);
        // Jumps to the next entry's start and leaves the rest of the slot zero. Whatever is
        // written next, such as a font's arrays, begins exactly at entry + 1 without a call to at.
        pos = start[entry + 1];
    }

    // ---------------------------------------------------------------- fonts

    /** The font 0 glyphs, 8 rows each, in GameUtils.glyphIndex order; accents sit in rows 1-2. */
    static final String GLYPHS = "abcdefghijklmnopqrstuvwxyz\u00a8`^|0123456789!?@'.,{}-():><\u00df\u00e7;\u00bf\u00a1*#%";
    /**
     * Each shape is rows of '#' and '.', joined by '|'. Its width is the length of a row.
     */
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

    /**
     * Returns null for characters missing from GLYPHS. text treats null as a blank advance.
     */
    static String[] glyph(char c) {
        int i = GLYPHS.indexOf(c);
        return i < 0 ? null : SHAPES[i].split("\\|");
    }

    /** Glyph shapes ('#' colour 1, a digit that colour, '.' clear) in rows of perRow, the last row taking the rest. */
    static Pic glyphs(String[][] glyphs, int perRow, int height, int[] x) {
        // Integer division sets the number of rows, with at least one. A row restarts at x 0 only
        // while its row number is below that count, so leftover glyphs extend the last row. With
        // 62 shapes and 30 per row there are 2 rows, and glyphs 60 and 61 follow 59 on the second
        // row.
        int rows = Math.max(1, glyphs.length / perRow);
        int width = 0;
        for (int g = 0, cx = 0; g < glyphs.length; g++) {
            // Each x[g] is the glyph's left edge within its own row, not in the whole picture.
            cx = g % perRow == 0 && g / perRow < rows ? 0 : cx;
            x[g] = cx;
            cx += glyphs[g][0].length() + 1;
            // After the loop, the final x value is the right edge of the last glyph plus its blank
            // column. x must therefore hold one more slot than there are glyphs.
            x[g + 1] = cx;
            width = Math.max(width, cx);
        }
        Pic p = new Pic(width, rows * height);
        for (int g = 0; g < glyphs.length; g++) {
            for (int j = 0; j < glyphs[g].length; j++) {
                for (int i = 0; i < glyphs[g][j].length(); i++) {
                    char c = glyphs[g][j].charAt(i);
                    if (c != '.') {
                        // The row is capped at the last one, matching the x placement. '#' draws
                        // colour 1, and any other character draws the index of its digit, so "2"
                        // is colour 2.
                        p.rect(x[g] + i, Math.min(g / perRow, rows - 1) * height + j, 1, 1, c == '#' ? 1 : c - '0');
                    }
                }
            }
        }
        return p;
    }

    /** A font as GameUtils.loadFont reads it: the image, the spacing, the x offsets, the y offsets. */
    static void font(int entry, byte[] png, int spacing, int[] x) {
        // Writes four consecutive entries: the picture fills its slot, then three arrays run on
        // from entry + 1. These are the spacing as a one-value byte array, the x offsets as u16s,
        // and one zero per glyph.
        image(entry, png);
        array(1, spacing);
        array(2, x);
        array(1, new int[x.length - 1]);
    }

    static void font(int entry, String[][] shapes, int perRow, int height, int spacing, int... palette) {
        // One slot per glyph plus one for the final right edge, which glyphs fills.
        int[] x = new int[shapes.length + 1];
        font(entry, glyphs(shapes, perRow, height, x).png(true, palette), spacing, x);
    }

    static String[][] split(String... shapes) {
        // Turns each '|'-joined shape into its row strings.
        String[][] g = new String[shapes.length][];
        for (int i = 0; i < shapes.length; i++) {
            g[i] = shapes[i].split("\\|");
        }
        return g;
    }

    // ---------------------------------------------------------------- sprites

    /** Sprite data in Sprite.load order; children leave out the animation layers. */
    static final class Spr {
        /**
         * Written first as a one-value byte array. Callers change it before write where a sprite
         * needs another value.
         */
        int anchor = 33;
        /**
         * Parallel tables that each builder method appends to. The index it returns is how frames,
         * animations and states refer to each other.
         */
        final List<int[]> rects = new ArrayList<>(), slots = new ArrayList<>(), dims = new ArrayList<>(),
                anchors = new ArrayList<>(), links = new ArrayList<>(), seqs = new ArrayList<>(),
                durs = new ArrayList<>(), states = new ArrayList<>(), trans = new ArrayList<>();
        /**
         * Set once any frame carries a link. Without it, write emits an empty link layer.
         */
        boolean hasLinks;

        int part(int x, int y, int w, int h) {
            rects.add(ints(x, y, w, h));
            // Returns the part's index, which frames use to refer to it.
            return rects.size() - 1;
        }

        /** A frame of one part, anchored at its bottom centre unless ax, ay move it. */
        int frame(int part, int ax, int ay, int[] link) {
            int[] r = rects.get(part);
            // Wraps the part as a one-part slot list (part, 0, 0) and takes the frame's size from
            // the part's width and height.
            return frame(ints(part, 0, 0), r[2], r[3], ax, ay, link);
        }

        int frame(int[] partSlots, int w, int h, int ax, int ay, int[] link) {
            slots.add(partSlots);
            dims.add(ints(w, h));
            anchors.add(ints(ax, ay));
            links.add(link);
            // A null link is stored as is, and array writes it with a count of 0.
            hasLinks |= link != null;
            return slots.size() - 1;
        }

        int anim(int[] frames, int... durations) {
            // Frame indices and durations go in parallel lists. Each index i in the frames lines
            // up with duration i.
            seqs.add(frames);
            durs.add(durations);
            return seqs.size() - 1;
        }

        /** A state playing an animation with a facing; then the state after the animation ends, and the tryLink targets. */
        int state(int anim, int facing, int... next) {
            states.add(ints(anim, facing));
            // Any number of follow-up values may be given, including none. A -1 among them is
            // written as the byte FF.
            trans.add(next);
            return states.size() - 1;
        }

        void write(int entry) {
            // The write order is fixed. Rectangles, slots, sizes and durations are u16, while
            // anchors, links, animations and states are signed bytes. A sprite with no animations,
            // like the overlays, writes counts of 0 for its last four layers.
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
        // Part i is cell i, so callers can pass a cell number wherever a part index is expected.
        for (int i = 0; i < cells; i++) {
            s.part(i * w, 0, w, h);
        }
        return s;
    }

    // ---------------------------------------------------------------- colours

    static final int CLEAR = 0, WHITE = 0xffffff, BLACK = 0, YELLOW = 0xffd800, RED = 0xd02020, GREEN = 0x30a030,
            BLUE = 0x2050c0, NAVY = 0x101850, GREY = 0x808080, SKY = 0x78b8f0, GRASS = 0x48a040, SAND = 0xe0c070,
            TRACK = 0xb04830, WATER = 0x3080d0, SILVER = 0xc0c0c0, BROWN = 0x704020;
    /**
     * The four eight-entry tables are read by the same index, so skin, hair, shirt and shorts i
     * belong together in the palette tables. athleteColours uses only the first six of each.
     */
    static final int[] SKINS = {0xf0c8a0, 0x8a5a3a, 0xe0b080, 0xc08860, 0xf8d8b8, 0x603820, 0xd8a878, 0xa87048};
    static final int[] HAIR = {0x402010, 0x101010, 0xe0c040, 0x202020, 0x803010, 0x101010, 0x604020, 0x303030};
    static final int[] SHIRTS = {RED, BLUE, GREEN, YELLOW, 0x9030b0, 0xf08020, 0x20a0a0, WHITE};
    static final int[] SHORTS = {NAVY, WHITE, BLACK, BLUE, BLACK, NAVY, WHITE, RED};

    // ---------------------------------------------------------------- bbfijo: entries 0-42

    static byte[] fixedFile(Path data) throws Exception {
        // Must equal the size given to close. The entries below are visited in rising order.
        open(63354);
        // A four-colour palette gives a 2-bit image.
        image(0, new Pic(128, 40).rect(0, 30, 128, 10, 1).oval(52, 4, 24, 24, 2).text("loading", 43, 32, 1, 3)
                .png(true, CLEAR, BLUE, YELLOW, WHITE));
        Pic title = new Pic(176, 72).rect(0, 0, 176, 72, 1).rect(0, 56, 176, 16, 2).oval(132, 6, 30, 30, 3);
        title.text("absolute", 16, 6, 2, 4).text("summer", 16, 24, 2, 4).text("sports", 16, 42, 2, 3);
        image(1, title.png(false, NAVY, BLUE, GREEN, YELLOW, WHITE));

        at(2);
        // One value per whole degree from 0 to 179, scaled by 1024 and rounded. Sine of 90 gives
        // 1024 and sine of 30 gives 512, each written as a u16.
        int[] sin = new int[180];
        for (int d = 0; d < 180; d++) {
            sin[d] = (int) Math.round(Math.sin(Math.toRadians(d)) * 1024);
        }
        array(2, sin);

        // All 62 font 0 shapes go in 2 rows of 8 pixels, with spacing 3, in white on a transparent
        // background.
        font(3, split(SHAPES), 30, 8, 3, CLEAR, WHITE);
        // font 2, the HUD and results digits "0123456789:\"./-", 5 wide with 2 columns between them
        font(7, split(".###..|#...#.|#..##.|#.#.#.|##..#.|#...#.|.###..", "..#...|.##...|..#...|..#...|..#...|..#...|.###..",
                ".###..|#...#.|....#.|...#..|..#...|.#....|#####.", "#####.|...#..|..#...|...#..|....#.|#...#.|.###..",
                "...#..|..##..|.#.#..|#..#..|#####.|...#..|...#..", "#####.|#.....|####..|....#.|....#.|#...#.|.###..",
                "..##..|.#....|#.....|####..|#...#.|#...#.|.###..", "#####.|....#.|...#..|..#...|.#....|.#....|.#....",
                ".###..|#...#.|#...#.|.###..|#...#.|#...#.|.###..", ".###..|#...#.|#...#.|.####.|....#.|...#..|.##...",
                "..|#.|..|..|..|#.|..", "#.#.|#.#.|....|....|....|....|....", "..|..|..|..|..|..|#.",
                "....#.|...#..|...#..|..#...|.#....|.#....|#.....", "....|....|....|###.|....|....|...."), 15, 8, 3, CLEAR, YELLOW);
        // font 3, the twelve athletes' faces "0123456789ab": skin and shirt of their colours, hair light or dark
        Pic faces = new Pic(12 * 9, 9);
        // Left edge of each face, plus the total width 108 as the last value, in the form font
        // expects.
        int[] facesX = new int[13];
        for (int a = 0; a < 12; a++) {
            facesX[a] = a * 9;
            // Index 13 or 14 is the hair, 1 + a % 6 the skin, 15 the eyes and 7 + a % 6 the shirt.
            // So athletes a and a + 6 share skin and shirt and differ only in hair.
            faces.rect(a * 9 + 1, 0, 7, 2, a < 6 ? 13 : 14).rect(a * 9 + 2, 1, 5, 5, 1 + a % 6)
                    .rect(a * 9 + 3, 3, 1, 1, 15).rect(a * 9 + 5, 3, 1, 1, 15).rect(a * 9 + 1, 6, 7, 3, 7 + a % 6);
        }
        facesX[12] = 108;
        // athleteColours builds the 16 colours, so the faces are 4-bit.
        font(11, faces.png(true, athleteColours(BLACK)), 3, facesX);
        // font 4, the qualified mark "01": an empty ring, a filled badge
        font(15, split(".###.|#...#|#...#|#...#|.###.", ".###.|##2##|#222#|##2##|.###."), 2, 5, 3, CLEAR, GREY, GREEN);
        // font 5, the HUD icons: 'w' the record, any other the target
        font(19, split("###|#2#|###|.#.|###", "#.#|.#.|#.#|.#.|#.#"), 2, 5, 3, CLEAR, YELLOW, RED);

        at(23);
        // The tune fills entry 23 as a raw MIDI file with no length prefix.
        bytes(midi());
        for (int language = 0; language < 6; language++) {
            // Each language starts at its own entry, 24 to 29. A page list too long for its slot
            // is caught by the next at call, which for the last language is at(30).
            at(24 + language);
            bytes(texts(data, language));
        }

        // box frames: corners and edges of 3 x 3 pixels (MessageBox.draw)
        at(30);
        // Eight 3 x 3 rectangles cut from the 9 x 9 picture in entry 31: corners and edges,
        // leaving out the centre cell.
        layers(2, ints(0, 0, 3, 3), ints(3, 0, 3, 3), ints(6, 0, 3, 3), ints(0, 3, 3, 3), ints(6, 3, 3, 3),
                ints(0, 6, 3, 3), ints(3, 6, 3, 3), ints(6, 6, 3, 3));
        // A silver border around a blue ring, with a transparent 5 x 5 centre.
        image(31, new Pic(9, 9).rect(0, 0, 9, 9, 1).rect(1, 1, 7, 7, 2).rect(2, 2, 5, 5, 0).png(true, CLEAR, SILVER, BLUE));
        // results table lines: rank, name, face, result, qualified mark (font, x in 1/1024 of the row, anchor)
        array(1, 0, 0, 3, 2, 4);
        array(2, 20, 281, 160, 900, 1010);
        array(1, 6, 6, 6, 10, 10);
        // Two 8 x 11 halves: one with a silver line along its top, the other along its bottom.
        image(35, new Pic(16, 11).rect(0, 0, 8, 11, 1).rect(0, 0, 8, 1, 2).rect(8, 0, 8, 11, 1).rect(8, 10, 8, 1, 2)
                .png(false, NAVY, BLUE, SILVER));
        // Two tones in 4 x 4 squares, set out as a checkerboard.
        image(36, new Pic(8, 8).rect(0, 0, 8, 8, 1).rect(0, 0, 4, 4, 0).rect(4, 4, 4, 4, 0).png(false, NAVY, 0x182468));
        // A red disc with a white cross, on a transparent background.
        image(37, new Pic(7, 7).oval(0, 0, 7, 7, 1).rect(3, 1, 1, 5, 2).rect(1, 3, 5, 1, 2).png(true, CLEAR, RED, WHITE));

        // palette tables A-E (GameUtils.loadResources): body skins, overlay colours, the fencing rival, divers, birds
        at(38);
        // Tables a and b get eight four-colour entries each, and d gets six. With four colours
        // each entry is 16 signed bytes.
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
        // Passing a single array makes a layer with a count of 1.
        layers(1, paletteEntry(CLEAR, 0xf0f0f0, RED, 0x303030));
        layers(1, d);
        layers(1, paletteEntry(CLEAR, 0xe8e8e8, 0xf0a020, GREY));
        return close(63354);
    }

    /** The twelve athletes' colours: 1-6 skins, 7-12 shirts, 13 and 14 dark and light hair, 15 the one given. */
    static int[] athleteColours(int last) {
        // Index 0 stays 0, which is black, or transparent when the picture is encoded with alpha.
        int[] palette = new int[16];
        for (int i = 0; i < 6; i++) {
            palette[1 + i] = SKINS[i];
            palette[7 + i] = SHIRTS[i];
        }
        palette[13] = 0x302010;
        palette[14] = 0xe0c040;
        palette[15] = last;
        return palette;
    }

    /** A short tune: a format 0 MIDI file of one track. */
    static byte[] midi() {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta time 0, then a program change on channel 0 to program 56.
        track.writeBytes(new byte[] {0, (byte) 0xc0, 56});
        int[] notes = {67, 72, 76, 79, 76, 72, 74, 77, 81, 77, 74, 71, 72, 76, 79, 84};
        for (int n : notes) {
            // For each note: a note-on at velocity 100, then 48 ticks later a note-off. At the 96
            // ticks per quarter note set in the header, each note lasts an eighth note.
            track.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0});
        }
        // The end-of-track meta event, which a MIDI track must end with.
        track.writeBytes(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("MThd".getBytes(StandardCharsets.ISO_8859_1));
        // Header length 6, format 0, one track, and a division of 96 ticks per quarter note.
        o.writeBytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        o.writeBytes("MTrk".getBytes(StandardCharsets.ISO_8859_1));
        int n = track.size();
        // The track length takes 4 bytes with the top two zero, so the track must stay under 65536
        // bytes. Here it is 3 + 16 * 8 + 4 = 135 bytes.
        o.writeBytes(new byte[] {0, 0, (byte) (n >> 8), (byte) n});
        o.writeBytes(track.toByteArray());
        return o.toByteArray();
    }

    /** The pages of a language (texts/N-name.txt): u16 page count, then u16 length and Latin-1 bytes a page. */
    static byte[] texts(Path data, int language) throws Exception {
        Path source;
        try (var files = Files.list(data.resolve("texts"))) {
            // Takes the first file found whose name starts with the language number and a dash.
            // get throws if there is none.
            source = files.filter(f -> f.getFileName().toString().startsWith(language + "-")).findFirst().get();
        }
        List<String> pages = new ArrayList<>();
        for (String line : Files.readAllLines(source, StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with '#' are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Each remaining line is a page number, one space, then the page text. A line with no
            // space makes substring throw.
            int space = line.indexOf(' ');
            int page = Integer.parseInt(line.substring(0, space));
            // Missing page numbers are filled with empty pages. A later line with the same number
            // replaces the earlier one. For example, lines "0 Start" and "2 Quit" give three
            // pages: "Start", "", "Quit".
            while (pages.size() <= page) {
                pages.add("");
            }
            pages.set(page, line.substring(space + 1));
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(pages.size() >> 8);
        o.write(pages.size());
        for (String page : pages) {
            // Characters that ISO-8859-1 cannot hold become '?'. Each page is written as a 2-byte
            // length followed by its bytes.
            byte[] b = page.getBytes(StandardCharsets.ISO_8859_1);
            o.write(b.length >> 8);
            o.write(b.length);
            o.writeBytes(b);
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- bb: entries 44-164

    static byte[] levelFile() {
        // Must equal the size given to close. Entries 44 to 164 are written in rising order,
        // including inside the helpers called below.
        open(68314);
        // birds of the intro and ending scenes: three sizes, each flapping
        Spr birds = strip(new Spr(), 6, 9, 6);
        Pic bird = new Pic(54, 6);
        for (int i = 0; i < 3; i++) {
            // Bird size i uses cells 2i and 2i + 1, starting at x 18i.
            int size = 5 + i, x = i * 18;
            bird.rect(x + 1, 2, size, 2, 1).rect(x + size + 1, 1, 2, 1, 3).rect(x + 3, 0, 2, 2, 2)
                    .rect(x + 10, 2, size, 2, 1).rect(x + 10 + size, 1, 2, 1, 3).rect(x + 12, 4, 2, 2, 2);
            // Each size gets its own animation of two frames at 900 each, and a state whose
            // follow-up is its own index.
            birds.state(birds.anim(ints(birds.frame(2 * i, 0, 0, null), birds.frame(2 * i + 1, 0, 0, null)), 900, 900), 0, i);
        }
        birds.write(44);
        image(45, bird.png(true, CLEAR, 0x303030, 0x505050, YELLOW));
        // the speed meter: an empty and a full segment
        image(46, new Pic(6, 6).rect(0, 0, 3, 6, 1).rect(0, 0, 1, 6, 0).rect(3, 0, 3, 6, 2).rect(3, 0, 1, 6, 3)
                .png(false, BLACK, 0x404040, YELLOW, RED));
        // Two 3 x 6 rectangles follow the picture in entry 47: the empty segment first, then the
        // full one.
        layers(2, ints(0, 0, 3, 6), ints(3, 0, 3, 6));
        // font 6, the records screen star
        int[] starX = new int[2];
        // A single glyph in one row. starX ends as {0, 6}, the star's edge and its right edge plus
        // the blank column.
        font(48, glyphs(split("..#..|.###.|#####|.###.|.#.#."), 1, 5, starX).png(true, CLEAR, YELLOW), 3, starX);

        // Eight colours make a 4-bit image.
        Pic menu = new Pic(176, 128).rect(0, 0, 176, 128, 1).oval(130, 10, 28, 28, 2).rect(0, 60, 176, 22, 3)
                .rect(0, 82, 176, 46, 4).rect(0, 92, 176, 2, 5).rect(0, 104, 176, 2, 5);
        // Rows of short red and blue dashes, offset by 6 pixels from each other, across the stripe
        // at y 60.
        for (int x = 4; x < 176; x += 12) {
            menu.rect(x, 64, 6, 4, 6).rect(x + 6, 72, 6, 4, 7);
        }
        menu.text("absolute", 8, 8, 2, 5).text("summer sports", 8, 28, 2, 5);
        image(52, menu.png(false, BLACK, SKY, YELLOW, GREY, TRACK, WHITE, RED, BLUE));
        image(53, new Pic(16, 16).rect(0, 0, 16, 16, 1).rect(0, 0, 8, 8, 2).rect(8, 8, 8, 8, 2).png(false, BLACK, NAVY, 0x1c2c78));
        // played-event marks: won, lost
        image(54, new Pic(24, 12).oval(0, 0, 12, 12, 1).rect(3, 6, 2, 2, 3).rect(5, 7, 2, 2, 3).rect(7, 3, 2, 5, 3)
                .rect(12, 0, 12, 12, 2).rect(15, 5, 6, 2, 3).png(true, CLEAR, GREEN, RED, WHITE));
        // The won mark is cut from the left 12 x 12 cell, the lost mark from the right.
        layers(1, ints(0, 0, 12, 12), ints(12, 0, 12, 12));
        // grid cursors: selected, normal; for the 2-column grid (40 x 30 tiles) and the 4-column grid (28 x 20)
        image(56, new Pic(88, 34).rect(0, 0, 44, 34, 2).rect(44, 0, 44, 34, 1).png(false, BLACK, GREY, YELLOW));
        // Each cursor picture holds its selected and normal cells side by side, and these
        // rectangles cut them apart.
        layers(1, ints(0, 0, 44, 34), ints(44, 0, 44, 34));
        image(58, new Pic(64, 24).rect(0, 0, 32, 24, 2).rect(32, 0, 32, 24, 1).png(false, BLACK, GREY, YELLOW));
        layers(1, ints(0, 0, 32, 24), ints(32, 0, 32, 24));
        // the twelve athletes, 2 columns x 6 rows of 28 x 20
        Pic athletes = new Pic(56, 120);
        for (int a = 0; a < 12; a++) {
            // Athlete a sits in column a % 2 and row a / 2.
            int x = a % 2 * 28, y = a / 2 * 20;
            // The palette indices are the same as for the faces in font 3, so athletes a and a + 6
            // differ only in hair.
            athletes.rect(x, y, 28, 20, 15).rect(x + 9, y + 2, 10, 4, a < 6 ? 13 : 14).rect(x + 10, y + 4, 8, 7, 1 + a % 6)
                    .rect(x + 6, y + 12, 16, 8, 7 + a % 6);
        }
        // Index 15, the background, is the light blue given to athleteColours.
        image(60, athletes.png(false, athleteColours(0x98c8e8)));
        image(61, eventPictures().png(false, SKY, TRACK, WHITE, WATER, GRASS, 0xf08020, SILVER, BLACK, SAND, RED, YELLOW,
                GREY));

        // overlays (shirt and shorts) in three designs, for the sprites 100 (62-64), 82 (65-67) and 164 (68-70)
        for (int v = 0; v < 3; v++) {
            // The palette 1, 2, 3 gives four colours, the same count as the four-colour palette
            // table entries.
            image(62 + v, overlay(v, 4).png(true, CLEAR, 1, 2, 3));
        }
        for (int v = 0; v < 3; v++) {
            image(65 + v, overlay(v, 2).png(true, CLEAR, 1, 2, 3));
        }
        for (int v = 0; v < 3; v++) {
            image(68 + v, overlay(v, 1).png(true, CLEAR, 1, 2, 3));
        }

        race();

        // the athlete: 0 run, 1 stand, 2 after a poor jump; the overlay child drawn behind
        Spr body = strip(new Spr(), 6, 12, 22);
        int[] run = new int[4];
        for (int f = 0; f < 4; f++) {
            // Every running frame carries the same link, so the overlay stays in the same place in
            // each.
            run[f] = body.frame(f, 0, 0, ints(0, 0, 3, 5));
        }
        // Each of the three states names its own index as its follow-up.
        body.state(body.anim(run, 160, 160, 160, 160), 0, 0);
        body.state(body.anim(ints(body.frame(4, 0, 0, ints(0, 0, 3, 5))), 0), 0, 1);
        body.state(body.anim(ints(body.frame(5, 0, 0, ints(0, 1, 3, 9))), 0), 0, 2);
        body.write(80);
        image(81, athlete().png(true, CLEAR, 1, 2, 3));
        // A two-frame overlay sprite with no animations or states, so write gives zero counts for
        // them.
        Spr shirt = strip(new Spr(), 2, 6, 9);
        shirt.frame(0, 0, 0, ints(0, 0, 0, 0));
        shirt.frame(1, 0, 0, ints(0, 0, 0, 0));
        shirt.write(82);

        longJump();

        shotPut();
        archery();
        diving();
        fencing();
        clayShooting();

        // the rival, and the athlete of the ending: 0 arms up, 1 waving
        Spr rival = strip(new Spr(), 3, 12, 22);
        int up = rival.frame(0, 0, 0, ints(0, 0, 3, 5));
        rival.state(rival.anim(ints(up), 0), 0, 0);
        rival.state(rival.anim(ints(rival.frame(1, 0, 0, ints(0, 0, 3, 5)), rival.frame(2, 0, 0, ints(0, 0, 3, 5))), 400, 400), 0, 1);
        rival.write(162);
        image(163, cheer().png(true, CLEAR, 1, 2, 3));
        Spr rivalShirt = new Spr();
        // One frame of one 6 x 9 part, linked at (0, 0, 0, 0).
        rivalShirt.frame(rivalShirt.part(0, 0, 6, 9), 0, 0, ints(0, 0, 0, 0));
        rivalShirt.write(164);
        return close(68314);
    }

    /** A map as TileMap.createMap reads it: the tileset, rows of tile numbers, objects, placement points, parameters. */
    static void map(int entry, byte[] tileset, int[][] tiles, List<int[]> objects, List<int[]> points, List<int[]> params) {
        // The tileset fills this entry's slot. The four layers then run on from entry + 1, tile
        // numbers as signed bytes and the rest as u16. Null layers write a count of 0.
        image(entry, tileset);
        layers(1, tiles);
        layers(2, objects);
        layers(2, points);
        layers(2, params);
    }

    /** Rows of tiles: each row one tile number repeated, then the columns given set to other tiles. */
    static int[][] tiles(int cols, int[] rows, int[]... marks) {
        // Every row starts filled with its own tile number. Each mark is a row, a column and a
        // tile. For example, tiles(3, ints(0, 1), ints(1, 2, 5)) gives {0, 0, 0} and {1, 1, 5}.
        int[][] t = new int[rows.length][cols];
        for (int r = 0; r < rows.length; r++) {
            java.util.Arrays.fill(t[r], rows[r]);
        }
        for (int[] m : marks) {
            t[m[0]][m[1]] = m[2];
        }
        return t;
    }

    // ---------------------------------------------------------------- events 0 and 4: RaceScene

    static void race() {
        // the track: sky, stands, grass, track, a start and a finish line; lanes from y 95, 12 apart
        Pic set = new Pic(120, 20).rect(20, 0, 20, 20, 1).rect(24, 4, 4, 4, 2).rect(34, 12, 4, 4, 2).rect(40, 0, 20, 20, 3)
                .rect(60, 0, 60, 20, 4).rect(97, 0, 3, 20, 5).rect(100, 0, 2, 20, 5);
        int[] rows = {0, 1, 1, 2, 3, 3, 3, 3, 3};
        List<int[]> marks = new ArrayList<>();
        // Rows 4 to 8 get tile 5 at column 1 and tile 4 at column 117.
        for (int r = 4; r < 9; r++) {
            marks.add(ints(r, 1, 5));
            marks.add(ints(r, 117, 4));
        }
        List<int[]> lanes = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Six points all at x 40, at y 95, 107, 119, 131, 143 and 155.
            lanes.add(ints(0, 40, 95 + 12 * i));
        }
        map(71, set.png(false, SKY, GREY, SILVER, GRASS, TRACK, WHITE), tiles(120, rows, marks.toArray(new int[0][])),
                null, lanes, null);
        // hurdles: 0 standing, 1 knocked down
        Spr hurdle = strip(new Spr(), 2, 10, 12);
        hurdle.state(hurdle.anim(ints(hurdle.frame(0, 0, 0, null)), 0), 0, 0);
        hurdle.state(hurdle.anim(ints(hurdle.frame(1, 0, 0, null)), 0), 0, 1);
        hurdle.write(76);
        image(77, new Pic(20, 12).rect(0, 2, 2, 10, 1).rect(8, 2, 2, 10, 1).rect(0, 0, 10, 3, 2).rect(10, 9, 10, 3, 2)
                .rect(10, 11, 10, 1, 1).png(true, CLEAR, BLACK, WHITE));
        // the runner in the blocks and in the air: 0 on your marks, 1-2 set, 3-4 go, 5 over a hurdle
        Spr blocks = strip(new Spr(), 3, 14, 22);
        // Each pose is a one-frame animation. Its link changes between poses, so the overlay
        // follows the body.
        int marksPose = blocks.anim(ints(blocks.frame(0, 0, 0, ints(0, 1, 5, 11))), 0);
        int setPose = blocks.anim(ints(blocks.frame(1, 0, 0, ints(0, 1, 5, 8))), 0);
        int air = blocks.anim(ints(blocks.frame(2, 0, 0, ints(0, 0, 4, 5))), 0);
        blocks.state(marksPose, 0, 0);
        // States 1 and 2 both lead to state 2, and states 3 and 4 both lead to state 4. States 0
        // and 5 follow themselves.
        blocks.state(setPose, 0, 2);
        blocks.state(setPose, 0, 2);
        blocks.state(setPose, 0, 4);
        blocks.state(setPose, 0, 4);
        blocks.state(air, 0, 5);
        blocks.write(78);
        // Three poses in 14-pixel cells. Only indices 1 to 3 are drawn, so the palette uses the
        // same four-entry layout as the other athlete sheets.
        image(79, new Pic(42, 22).rect(1, 11, 3, 4, 1).rect(1, 10, 3, 1, 2).rect(4, 18, 7, 2, 1).rect(10, 16, 2, 4, 1)
                .rect(1, 19, 2, 3, 1).rect(11, 20, 3, 2, 3).rect(3, 20, 2, 2, 3)
                .rect(15, 8, 4, 5, 1).rect(15, 8, 4, 1, 2).rect(14, 12, 2, 10, 1).rect(24, 14, 2, 8, 1).rect(20, 17, 6, 2, 1)
                .rect(32, 0, 4, 5, 1).rect(32, 0, 4, 1, 2).rect(28, 13, 6, 2, 1).rect(36, 13, 6, 2, 1).rect(28, 15, 2, 2, 3)
                .rect(40, 15, 2, 2, 3).rect(29, 6, 2, 4, 1).png(true, CLEAR, 1, 2, 3));
    }

    // ---------------------------------------------------------------- event 5: LongJumpScene

    static void longJump() {
        // the angle gauge (Meter mode 1): a quarter dial; its marker drawn along the angle
        image(83, new Pic(22, 22).oval(-21, 1, 42, 42, 1).oval(-13, 9, 26, 26, 0).rect(0, 20, 22, 2, 2).rect(0, 0, 2, 22, 2)
                .png(true, CLEAR, 0x204080, WHITE));
        // A 3 x 3 block. Two colours give a 1-bit image.
        image(84, new Pic(3, 3).rect(0, 0, 3, 3, 1).png(false, CLEAR, YELLOW));
        // runway and pit: the start point; the take-off line at x 515, sand beyond
        Pic set = new Pic(120, 20).rect(20, 0, 20, 20, 1).rect(24, 4, 4, 4, 2).rect(34, 12, 4, 4, 2).rect(40, 0, 20, 20, 3)
                .rect(60, 0, 40, 20, 4).rect(95, 0, 3, 20, 5).rect(100, 0, 20, 20, 6);
        // A runway 48 tiles wide and 8 rows high.
        int[][] tiles = tiles(48, ints(0, 0, 1, 1, 2, 2, 3, 3));
        // In the two lowest rows, tile 4 goes at column 25 and tile 5 fills columns 26 to 47.
        for (int r = 6; r < 8; r++) {
            tiles[r][25] = 4;
            java.util.Arrays.fill(tiles[r], 26, 48, 5);
        }
        // The only placement point is (0, 100, 139). There are no object or parameter layers.
        map(85, set.png(false, SKY, GREY, SILVER, GRASS, TRACK, WHITE, SAND), tiles, null, List.of(ints(0, 100, 139)), null);
        // the jumper in flight: 0 take-off, 2 in the air, 3 landed (1 is 0 again)
        Spr jumper = strip(new Spr(), 3, 16, 22);
        // States 0 and 1 share the take-off animation, and each follows itself.
        int takeOff = jumper.anim(ints(jumper.frame(0, 0, 0, ints(0, 0, 5, 5))), 0);
        jumper.state(takeOff, 0, 0);
        jumper.state(takeOff, 0, 1);
        jumper.state(jumper.anim(ints(jumper.frame(1, 0, 0, ints(0, 1, 5, 5))), 0), 0, 2);
        jumper.state(jumper.anim(ints(jumper.frame(2, 0, 0, ints(0, 2, 5, 11))), 0), 0, 3);
        jumper.write(90);
        // Three 16-pixel cells, drawn at 0, 16 and 32, for take-off, flight and landing.
        image(91, new Pic(48, 22).rect(6, 0, 4, 5, 1).rect(6, 0, 4, 1, 2).rect(3, 4, 2, 6, 1).rect(11, 1, 2, 6, 1)
                .rect(5, 14, 2, 6, 1).rect(9, 13, 5, 2, 1).rect(5, 20, 2, 2, 3).rect(13, 13, 2, 2, 3)
                .rect(22, 0, 4, 5, 1).rect(22, 0, 4, 1, 2).rect(18, 6, 3, 2, 1).rect(27, 6, 3, 2, 1).rect(21, 14, 8, 2, 1)
                .rect(27, 12, 2, 4, 1).rect(28, 12, 2, 2, 3).rect(20, 14, 2, 2, 3)
                .rect(38, 6, 4, 5, 1).rect(38, 6, 4, 1, 2).rect(34, 12, 3, 2, 1).rect(43, 12, 3, 2, 1).rect(36, 18, 10, 2, 1)
                .rect(44, 20, 3, 2, 3).rect(35, 20, 3, 2, 3).png(true, CLEAR, 1, 2, 3));
    }

    // ---------------------------------------------------------------- event 6: ShotPutScene

    static void shotPut() {
        // the circle and the field: the thrower's start point; the stop board ends at x 90
        Pic set = new Pic(100, 20).rect(20, 0, 20, 20, 1).rect(40, 0, 20, 20, 2).rect(60, 0, 20, 20, 3)
                .rect(77, 0, 3, 20, 4).rect(80, 0, 20, 20, 2).rect(80, 0, 1, 20, 4);
        // A field of 40 columns and 10 rows. Row 9, the bottom one, is changed below.
        int[][] tiles = tiles(40, ints(0, 0, 0, 0, 0, 0, 0, 0, 1, 2));
        // Columns 0 to 4 of the bottom row get tile 3, and column 5 gets tile 4.
        for (int c = 0; c < 5; c++) {
            tiles[9][c] = 3;
        }
        tiles[9][4] = 3;
        tiles[9][5] = 4;
        map(92, set.png(false, SKY, GREY, GRASS, SILVER, WHITE), tiles, null, List.of(ints(0, 40, 179)), null);
        // the reach of the thrower's seven frames (the foul is x + reach > 90)
        array(1, 12, 13, 14, 13, 16, 20, 22);
        // the thrower: 0 ready and 1 gliding (a loop of four steps), 2 the throw, 3 the release
        Spr thrower = strip(new Spr(), 7, 16, 22);
        int[] glide = new int[4];
        for (int f = 0; f < 4; f++) {
            // Each gliding frame puts its link at a different second value, stepping with the
            // frame number.
            glide[f] = thrower.frame(f, 0, 0, ints(0, f, 5, 5));
        }
        // States 0 and 1 share this four-frame loop, at 150 each, and each follows itself.
        int loop = thrower.anim(glide, 150, 150, 150, 150);
        thrower.state(loop, 0, 0);
        thrower.state(loop, 0, 1);
        // State 2 plays two frames, 120 each, then goes to state 3, which holds the last frame and
        // follows itself.
        thrower.state(thrower.anim(ints(thrower.frame(4, 0, 0, ints(0, 0, 5, 5)), thrower.frame(5, 0, 0, ints(0, 1, 5, 5))),
                120, 120), 0, 3);
        thrower.state(thrower.anim(ints(thrower.frame(6, 0, 0, ints(0, 2, 5, 5))), 0), 0, 3);
        thrower.write(98);
        Pic throwing = new Pic(112, 22);
        for (int f = 0; f < 7; f++) {
            // Frames 0 to 3 lean 0 or 1 in turn, and frames 4 to 6 lean 1, 2 and 3. From frame 4
            // the arm is 5 pixels wide, and in frame 6 it is raised to y 1.
            int x = f * 16, lean = f < 4 ? f % 2 : f - 3;
            throwing.rect(x + 6 + lean, 0, 4, 5, 1).rect(x + 6 + lean, 0, 4, 1, 2).rect(x + 4, 14, 2, 6, 1).rect(x + 9, 14, 2, 6, 1)
                    .rect(x + 4, 20, 2, 2, 3).rect(x + 9, 20, 2, 2, 3).rect(x + 10 + lean, f < 6 ? 3 : 1, 2 + (f > 3 ? 3 : 0), 2, 1);
        }
        image(99, throwing.png(true, CLEAR, 1, 2, 3));
        // A four-frame overlay child. Like the other overlay sprites it has no states.
        Spr shirt = strip(new Spr(), 4, 6, 9);
        for (int f = 0; f < 4; f++) {
            shirt.frame(f, 0, 0, ints(0, 0, 0, 0));
        }
        shirt.write(100);
        // the shot: 0 flying, 1 landed
        Spr shot = strip(new Spr(), 2, 6, 4);
        shot.state(shot.anim(ints(shot.frame(0, 0, 0, null)), 0), 0, 0);
        shot.state(shot.anim(ints(shot.frame(1, 0, 0, null)), 0), 0, 1);
        shot.write(101);
        // The flying shot on the left. The landed one sits on the right above a line of sand.
        image(102, new Pic(12, 4).oval(1, 0, 4, 4, 1).oval(7, 1, 4, 3, 1).rect(6, 3, 6, 1, 2).png(true, CLEAR, 0x303030, SAND));
    }

    // ---------------------------------------------------------------- event 7: ArcheryScene

    static void archery() {
        // the range behind the sight window: a tile and a half scene drawn and mirrored
        image(103, new Pic(80, 100).rect(0, 0, 80, 60, 1).rect(0, 60, 80, 40, 2).rect(4, 30, 14, 30, 3).oval(0, 14, 22, 22, 3)
                .rect(30, 44, 6, 16, 4).rect(36, 44, 30, 3, 5).rect(60, 48, 20, 12, 4).png(false, CLEAR, SKY, GRASS, 0x206020, BROWN,
                WHITE));
        // Sky above y 60, grass below, and no alpha.
        image(104, new Pic(8, 100).rect(0, 0, 8, 60, 0).rect(0, 60, 8, 40, 1).png(false, SKY, GRASS));
        // the target seen through the sight: its face in four quarters around (100, 80), ten rings 4 wide
        int[][] tiles = tiles(10, ints(0, 0, 0, 0, 0, 0, 1, 1));
        map(105, new Pic(40, 20).rect(0, 0, 20, 20, 1).rect(20, 0, 20, 20, 2).png(false, CLEAR, 0x3c7830, GRASS), tiles,
                List.of(ints(0, 0, 60, 40), ints(0, 0, 100, 40, 2), ints(0, 0, 60, 80, 1), ints(0, 0, 100, 80, 3)), null,
                List.of(ints(4, 4, 4, 4, 4, 4, 4, 4, 4, 4)));
        Pic face = new Pic(40, 40);
        int[] ringColours = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
        for (int j = 0; j < 40; j++) {
            for (int i = 0; i < 40; i++) {
                // The ring number is the pixel centre's distance from the quarter's inner corner
                // at (39.5, 39.5), divided by 4 and rounded up. Pixel (39, 39) is about 0.7 away,
                // so it is ring 1. Pixel (0, 39) is 39.5 away, so it is ring 10. Pixel (0, 0) is
                // about 55.9 away, past ring 10, so it stays clear.
                int ring = (int) Math.ceil(Math.hypot(39.5 - i, 39.5 - j) / 4);
                face.rect(i, j, 1, 1, ring < 1 ? 1 : ring > 10 ? 0 : ringColours[ring - 1]);
            }
        }
        image(110, face.png(true, CLEAR, YELLOW, RED, 0x3070e0, BLACK, WHITE));
        // the sight (0), the wind arrows (2-8: 0 to 270 degrees), the archer (10 ready, 11 drawing, 12 aiming, 13 shooting);
        // part 0 is the HUD's arrow pip
        Spr sight = new Spr();
        // This sprite and the arrows use anchor value 3 instead of the default 33.
        sight.anchor = 3;
        // Part 0 is a 3 x 9 rectangle that no frame uses.
        sight.part(0, 0, 3, 9);
        int cross = sight.frame(sight.part(3, 0, 11, 11), 0, 0, null);
        int[] archer = new int[4];
        for (int f = 0; f < 4; f++) {
            // Archer frames are 16 x 24 cells from x 14, with their anchor moved up by 12.
            archer[f] = sight.frame(sight.part(14 + 16 * f, 0, 16, 24), 0, -12, null);
        }
        int windRight = sight.frame(sight.part(78, 0, 9, 9), 0, 0, null);
        int windUp = sight.frame(sight.part(87, 0, 9, 9), 0, 0, null);
        // Each animation holds one frame with duration 0.
        int crossAnim = sight.anim(ints(cross), 0), right = sight.anim(ints(windRight), 0), diagonal = sight.anim(ints(windUp), 0);
        sight.state(crossAnim, 0, 0);
        sight.state(crossAnim, 0, 1);
        // Seven pairs of an animation and a facing value, one for each of states 2 to 8.
        int[][] winds = {{right, 0}, {diagonal, 0}, {right, 6}, {diagonal, 2}, {right, 2}, {diagonal, 3}, {right, 5}};
        for (int[] w : winds) {
            // states.size() at this point is the index the new state receives, so each wind state
            // follows itself.
            sight.state(w[0], w[1], sight.states.size());
        }
        sight.state(crossAnim, 0, 9);
        sight.state(sight.anim(ints(archer[0]), 0), 0, 10);
        // The drawing state runs 500 and then goes to aiming (12). The shooting state runs 400 and
        // goes back to ready (10). Ready and aiming follow themselves.
        sight.state(sight.anim(ints(archer[1]), 500), 0, 12);
        sight.state(sight.anim(ints(archer[2]), 0), 0, 12);
        sight.state(sight.anim(ints(archer[3]), 400), 0, 10);
        sight.write(111);
        Pic sheet = new Pic(96, 24).rect(1, 0, 1, 7, 1).rect(0, 6, 3, 3, 2).rect(0, 0, 3, 2, 3)
                .rect(3, 5, 11, 1, 4).rect(8, 0, 1, 11, 4).rect(7, 4, 3, 3, 2);
        for (int f = 0; f < 4; f++) {
            int x = 14 + 16 * f;
            sheet.rect(x + 6, 2, 4, 5, 5).rect(x + 6, 2, 4, 1, 6).rect(x + 6, 7, 4, 9, 2).rect(x + 6, 16, 2, 8, 5).rect(x + 8, 16, 2, 8, 5);
            // In frame 0 the bow is held low at x + 10. In the other frames it is raised at x + 2,
            // and the arm rises one pixel per frame.
            sheet.rect(x + (f == 0 ? 10 : 2), f == 0 ? 4 : 1, 1, f == 0 ? 16 : 10, 4).rect(x + 3, 6 - f, 6, 2, 5);
        }
        sheet.rect(78, 3, 7, 3, 3).rect(84, 1, 2, 7, 3).rect(85, 2, 2, 5, 3).rect(87, 6, 3, 3, 3).rect(89, 4, 3, 3, 3)
                .rect(91, 2, 3, 3, 3).rect(93, 0, 3, 3, 3).rect(92, 0, 4, 2, 3).rect(94, 0, 2, 4, 3);
        image(112, sheet.png(true, CLEAR, WHITE, RED, YELLOW, BROWN, SKINS[0], HAIR[0]));
        // arrows stuck in the target: 0 the shadow, 1-8 an arrow
        Spr arrows = new Spr();
        arrows.anchor = 3;
        // The shadow frame's anchor is moved to (1, 1). The arrow frame keeps (0, 0).
        int shadow = arrows.anim(ints(arrows.frame(arrows.part(0, 0, 5, 3), 1, 1, null)), 0);
        int arrow = arrows.anim(ints(arrows.frame(arrows.part(5, 0, 5, 5), 0, 0, null)), 0);
        arrows.state(shadow, 0, 0);
        // States 1 to 8 share the arrow animation, and each follows itself.
        for (int i = 1; i <= 8; i++) {
            arrows.state(arrow, 0, i);
        }
        arrows.write(113);
        image(114, new Pic(10, 5).oval(0, 0, 5, 3, 1).oval(5, 0, 5, 5, 2).rect(7, 2, 1, 1, 3).png(true, CLEAR, 0x202020, WHITE, RED));
    }

    // ---------------------------------------------------------------- event 1: DivingScene

    static void diving() {
        // the pool under a tower: 9 x 19 tiles, the water from y 357 (finishX), the board point at (120, 120)
        int[][] tiles = tiles(9, ints(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3));
        // Rows 6 to 16 of the last column become tile 1.
        for (int r = 6; r < 17; r++) {
            tiles[r][8] = 1;
        }
        map(115, new Pic(80, 20).rect(20, 0, 20, 20, 1).rect(20, 0, 20, 1, 2).rect(22, 4, 2, 2, 2).rect(40, 17, 20, 3, 3)
                .rect(60, 0, 20, 20, 3).png(false, 0x88c8f0, 0xd8d8d0, GREY, WATER),
                tiles, List.of(ints(0, 0, 110, 120), ints(0, 0, 110, 240)), List.of(ints(0, 120, 120)), List.of(ints(1000, 1200, 1400)));
        image(120, new Pic(70, 8).rect(0, 0, 70, 8, 1).rect(0, 0, 70, 2, 2).png(false, CLEAR, 0xb0b0a8, WHITE));
        // One 70 x 8 rectangle, the whole picture, follows in entry 121.
        layers(2, ints(0, 0, 70, 8));
        // splashes: 0-2 to the right, 3-5 the same to the left, small to big; each ends by leaving the screen
        Spr splash = new Spr();
        Pic drops = new Pic(84, 20);
        for (int size = 0; size < 3; size++) {
            // Size s is 6 + 4s wide, with the low frame 4 + 4s tall, and sits at x 28s. The high
            // frame of the same width is 14 pixels to the right. Size 2 gives a 14 x 12 low frame
            // at x 56 and a full-height high frame at x 70.
            int w = 6 + 4 * size, low = 4 + 4 * size, x = size * 28;
            // Both frames are anchored at (4, 0).
            int small = splash.frame(splash.part(x, 20 - low, w, low), 4, 0, null);
            int big = splash.frame(splash.part(x + 14, 0, w, 20), 4, 0, null);
            drops.rect(x, 20 - low, w, low, 1).rect(x + 14, 20 - 2 * low + 4, w, 2 * low - 4, 1).rect(x + 15, 20 - 2 * low + 6, 2, 2, 2);
            // Low, high, low at 150 each. Animations 0 to 2 are the three sizes.
            splash.anim(ints(small, big, small), 150, 150, 150);
        }
        for (int i = 0; i < 6; i++) {
            // States 0 to 2 use facing 0 and states 3 to 5 use facing 2, for the same three
            // animations. None has a follow-up state, only -1.
            splash.state(i % 3, i < 3 ? 0 : 2, -1);
        }
        splash.write(122);
        image(123, drops.png(true, CLEAR, WHITE, 0xa0d0ff));
        // the diver, palette table D; frame 0 lies flat (its width is the worst entry, its height + 5 the best)
        Spr diver = new Spr();
        // Anchor value 0, as for the fencer, the foil and the gun.
        diver.anchor = 0;
        int[][] sizes = {{24, 8}, {12, 24}, {13, 16}, {12, 24}, {12, 12}, {16, 10}, {8, 22}, {8, 18}, {8, 24}};
        Pic body = new Pic(130, 24);
        int[] f = new int[sizes.length];
        // Frames are laid left to right with one blank column between them. Their widths add up to
        // 113, plus 9 gaps, for 122 of the 130 columns.
        for (int i = 0, x = 0; i < sizes.length; x += sizes[i][0] + 1, i++) {
            int w = sizes[i][0], h = sizes[i][1];
            f[i] = diver.frame(diver.part(x, 0, w, h), 0, 0, null);
            if (i == 0) {
                body.rect(x, 2, 24, 4, 2).rect(x + 19, 1, 5, 6, 1).rect(x, 3, 8, 2, 1);
            } else if (i == 4) {
                body.oval(x, 0, 12, 12, 2).rect(x + 7, 1, 4, 4, 1);
            } else if (i == 5) {
                body.rect(x, 4, 16, 3, 2).rect(x, 7, 6, 3, 1).rect(x + 12, 0, 4, 4, 1);
            } else {
                boolean headDown = i == 1 || i == 2;
                // Frames 1 and 2 put the head at the bottom of the cell. The others put it at the
                // top, with the legs opposite.
                body.rect(x + w / 2 - 3, 0, 6, h, 2).rect(x + w / 2 - 2, headDown ? h - 5 : 0, 4, 5, 1)
                        .rect(x + w / 2 - 2, headDown ? h - 5 : 0, 4, 1, 3).rect(x + w / 2 - 1, headDown ? 0 : h - 6, 2, 6, 1);
            }
        }
        // Three four-frame sequences that all start from frame 3.
        int[][] poses = {{f[3], f[0], f[1], f[0]}, {f[3], f[5], f[2], f[5]}, {f[3], f[4], f[1], f[4]}};
        for (int a = 0; a < 6; a++) {
            // Animations 0 to 5 repeat the three sequences twice. Each runs 300, 300, 900, 300.
            diver.anim(poses[a % 3], 300, 300, 900, 300);
        }
        int bounce = diver.anim(ints(f[6], f[7], f[6], f[8]), 250, 250, 250, 250);
        int turn = diver.anim(ints(f[4]), 400);
        int rise = diver.anim(ints(f[3]), 0);
        for (int s = 0; s < 4; s++) {
            // States 0 to 3 bounce and list themselves, then 4, as follow-ups.
            diver.state(bounce, 0, s, 4);
        }
        // States 4 to 6 play animations 0 to 2. Each lists all three of states 4, 5 and 6,
        // starting with itself.
        diver.state(0, 0, 4, 5, 6);
        diver.state(1, 0, 5, 6, 4);
        diver.state(2, 0, 6, 4, 5);
        // Fills indices 7 to 51 with states that play animation 0 and follow themselves, so the
        // turn and rise states land at 52 and 53.
        while (diver.states.size() < 52) {
            diver.state(0, 0, diver.states.size());
        }
        // State 52 turns for 400 and then goes to state 53, which holds frame 3 and follows
        // itself. That gives 54 states, well under the 255 limit of a layer count.
        diver.state(turn, 0, 53);
        diver.state(rise, 0, 53);
        diver.write(124);
        image(125, body.png(true, CLEAR, 1, 2, 3));
    }

    // ---------------------------------------------------------------- event 3: DuelScreen

    static void fencing() {
        // the piste: 20 x 7 tiles, the two start points, x kept within [20, 380]
        int[][] tiles = tiles(20, ints(0, 1, 0, 0, 0, 2, 3));
        map(126, new Pic(80, 20).rect(0, 0, 20, 20, 1).rect(20, 0, 20, 20, 1).rect(20, 8, 20, 4, 2).rect(40, 0, 20, 20, 3)
                .rect(60, 0, 20, 20, 4).rect(60, 0, 20, 1, 5).png(false, CLEAR, 0x283048, 0x3c4a70, 0x806040, SILVER, WHITE),
                tiles, List.of(ints(0, 0, 168, 20), ints(0, 1, 60, 70), ints(0, 1, 320, 70), ints(0, 2, 120, 40), ints(0, 2, 260, 40)),
                List.of(ints(0, 100, 130), ints(0, 200, 130)), List.of(ints(20, 380)));
        image(131, new Pic(66, 20).rect(0, 0, 40, 20, 1).rect(2, 2, 36, 16, 2).rect(8, 6, 8, 8, 3).rect(24, 6, 8, 8, 4)
                .rect(40, 0, 10, 20, 5).rect(42, 0, 6, 6, 6).rect(50, 0, 16, 10, 4).rect(50, 0, 1, 20, 1)
                .png(true, CLEAR, GREY, BLACK, BLUE, RED, 0x505050, SKINS[0]));
        // Three rectangles follow in entry 132, cutting the picture at x 40 and x 50.
        layers(2, ints(0, 0, 40, 20), ints(40, 0, 10, 20), ints(50, 0, 16, 10));
        // the fencers (the player from state 0 facing right, the rival from state 8 mirrored): frames
        // 0-1 en garde, 2-3 back, 4-5 forward, 6 wind-up, 7 lunge, 8 recover, 9-10 touched, 11 guard, 12 recoil, 13-14 won
        Spr fencer = new Spr();
        // Every frame has anchor (0, -26), so it sits one cell height above its own position.
        fencer.anchor = 0;
        int[] weaponFrame = {0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 2, 0, 3, 3};
        int[] lean = {0, 1, 0, -1, 1, 2, -1, 6, 2, -2, -3, 0, -2, 0, 0};
        Pic fencers = new Pic(15 * 24, 26);
        int[] frame = new int[15];
        for (int f = 0; f < 15; f++) {
            int x = f * 24, bx = x + 4 + lean[f];
            // Each frame's link holds the weapon frame from weaponFrame, an x of 14 plus that
            // frame's lean, and a y of 9, or 0 in the two winning frames. Frame 7, the lunge,
            // gives (0, 1, 20, 9).
            frame[f] = fencer.frame(fencer.part(x, 0, 24, 26), 0, -26,
                    ints(0, weaponFrame[f], 4 + lean[f] + 10, f == 13 || f == 14 ? 0 : 9));
            // The lunge frame (7) spreads the legs to -2 and +9 from the body. Every other frame
            // puts them at +1 and +6.
            fencers.rect(bx + 2, 0, 6, 6, 3).rect(bx + 1, 6, 8, 10, 1).rect(bx + 1, 12, 8, 1, 2).rect(bx + 8, 8, 4, 2, 1)
                    .rect(bx + (f == 7 ? -2 : 1), 16, 3, 10, 1).rect(bx + (f == 7 ? 9 : 6), 16, 3, 10, 1)
                    .rect(bx + (f == 7 ? -2 : 1), 24, 3, 2, 2).rect(bx + (f == 7 ? 9 : 6), 24, 3, 2, 2);
        }
        int idle = fencer.anim(ints(frame[0], frame[1]), 400, 400);
        int back = fencer.anim(ints(frame[2], frame[3]), 150, 150);
        int forward = fencer.anim(ints(frame[4], frame[5]), 150, 150);
        int attack = fencer.anim(ints(frame[6], frame[7], frame[8]), 200, 220, 150);
        int touched = fencer.anim(ints(frame[9], frame[10]), 350, 350);
        int guard = fencer.anim(ints(frame[11]), 700);
        int recoil = fencer.anim(ints(frame[12]), 400);
        int parry = fencer.anim(ints(frame[11]), 250);
        int won = fencer.anim(ints(frame[13], frame[14]), 300, 300);
        int start = fencer.anim(ints(frame[0]), 300);
        // links: 1 touched, 2 attack, 3 left, 4 right, 5 guard, 6 parried
        for (int side = 0; side < 2; side++) {
            // Side 0 fills states 0 to 7 with facing 0. Side 1 fills states 8 to 15 with facing 2,
            // with every follow-up shifted by 8.
            int o = side * 8, facing = side * 2, rest = side == 0 ? 0 : 8;
            // The player's first state idles and follows itself. The rival's plays the short start
            // animation and then goes to state 21. State 21 idles and lists the same follow-ups as
            // state 8.
            fencer.state(side == 0 ? idle : start, facing, side == 0 ? 0 : 21, o + 4, o + 1, o + 2, o + 3, o + 5, -1);
            fencer.state(attack, facing, rest, o + 4, -1, -1, -1, -1, o + 6);
            fencer.state(back, facing, rest, o + 4, o + 1, -1, -1, o + 5, -1);
            fencer.state(forward, facing, rest, o + 4, o + 1, -1, -1, o + 5, -1);
            fencer.state(touched, facing, rest);
            fencer.state(guard, facing, rest, o + 7);
            fencer.state(recoil, facing, rest);
            fencer.state(parry, facing, rest, -1, o + 1);
        }
        // States 16 to 21 close the table with winning and idle poses, each following itself. That
        // gives 22 states, the count the step table below assumes.
        fencer.state(won, 0, 16);
        fencer.state(idle, 0, 17);
        fencer.state(idle, 2, 18);
        fencer.state(won, 2, 19);
        fencer.state(idle, 2, 20);
        fencer.state(idle, 2, 21, 12, 9, 10, 11, 13, -1);
        fencer.write(133);
        image(134, fencers.png(true, CLEAR, WHITE, BLUE, 0x303030));
        // the step per state and frame, then per frame the body width, the weapon's reach and the hit kind
        // (1 a guard, which parries; 2 a wind-up, which the rival guards against)
        at(135);
        List<int[]> steps = new ArrayList<>();
        for (int s = 0; s < 22; s++) {
            // Rebuilt on each pass, it gives a step list for states 0 to 15. Each side's steps are
            // the mirror of the other's, and states 16 to 21 get null, which is written as a count
            // of 0.
            int[][] byState = {null, ints(0, 4, -4), ints(-4, -4), ints(4, 4), null, null, ints(-6), null,
                null, ints(0, -4, 4), ints(-4, -4), ints(4, 4), null, null, ints(6), null};
            steps.add(s < 16 ? byState[s] : null);
        }
        layers(1, steps);
        // Fifteen body widths, one for each fencer frame. Only the lunge frame (7) is wider, at
        // 14.
        array(1, 12, 12, 12, 12, 12, 12, 12, 14, 12, 12, 12, 12, 12, 12, 12);
        // Only the lunge frame (7) has a reach, 70. The other seven values are 0.
        array(1, 0, 0, 0, 0, 0, 0, 0, 70);
        array(1, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 0);
        // the foil: 0 en garde, 1 lunging, 2 raised to guard, 3 held up
        Spr foil = new Spr();
        foil.anchor = 0;
        // Each foil frame's link holds a y of 0, 0, 6 or 12 and nothing else.
        foil.frame(foil.part(0, 8, 24, 3), 0, 0, ints(0, 0, 0, 0));
        foil.frame(foil.part(0, 12, 32, 2), 0, 0, ints(0, 0, 0, 0));
        foil.frame(foil.part(24, 0, 6, 14), 0, 0, ints(0, 0, 0, 6));
        foil.frame(foil.part(30, 0, 3, 14), 0, 0, ints(0, 0, 0, 12));
        foil.write(139);
        image(140, new Pic(34, 14).rect(0, 8, 3, 3, 2).rect(3, 9, 21, 1, 1).rect(0, 12, 3, 2, 2).rect(3, 12, 29, 1, 1)
                .rect(24, 10, 4, 3, 2).rect(26, 0, 1, 10, 1).rect(30, 11, 3, 3, 2).rect(31, 0, 1, 11, 1).png(true, CLEAR, SILVER, GREY));
    }

    // ---------------------------------------------------------------- event 2: ClayShootingScene

    static void clayShooting() {
        // the range, 14 x 8 tiles (its tileset is also the ending's sky): trap houses at the two launch points
        int[][] tiles = tiles(14, ints(0, 0, 2, 0, 0, 4, 5, 5));
        tiles[2][3] = 1;
        tiles[2][9] = 1;
        // The tileset is 20 wide and 140 tall. SKY appears at both index 1 and index 3.
        map(141, new Pic(20, 140).rect(0, 0, 20, 100, 1).oval(2, 25, 16, 9, 2).rect(0, 80, 20, 20, 3)
                .oval(0, 84, 14, 20, 4).oval(10, 88, 12, 16, 4).rect(0, 100, 20, 40, 5).png(false, CLEAR, SKY, WHITE, SKY, 0x2c6a2c, GRASS),
                tiles, List.of(ints(0, 0, 10, 148), ints(0, 0, 250, 148), ints(0, 1, 90, 116), ints(0, 1, 180, 116)),
                List.of(ints(0, 20, 150), ints(0, 260, 150)), null);
        image(146, new Pic(34, 24).rect(0, 12, 20, 12, 1).rect(0, 12, 20, 2, 2).rect(4, 16, 12, 4, 3).rect(23, 0, 8, 14, 4)
                .rect(26, 14, 3, 10, 5).png(true, CLEAR, GREY, 0x404040, BLACK, 0x2c6a2c, BROWN));
        // Two rectangles follow in entry 147: the trap house and the post.
        layers(2, ints(0, 12, 20, 12), ints(20, 0, 14, 24));
        image(148, new Pic(9, 9).rect(4, 0, 1, 9, 1).rect(0, 4, 9, 1, 1).rect(2, 2, 5, 5, 2).png(true, CLEAR, YELLOW, WHITE));
        image(149, new Pic(7, 7).rect(3, 0, 1, 7, 1).rect(0, 3, 7, 1, 1).png(true, CLEAR, WHITE));
        // the clay: state 0 flies, its frame the seconds in the air (0-4); a hit in animation frame i breaks it
        // into state i + 1, which ends by leaving
        Spr clay = new Spr();
        clay.anchor = 3;
        Pic clays = new Pic(60, 6);
        int[] flying = new int[5];
        for (int f = 0; f < 5; f++) {
            // Each flying frame is one pixel narrower than the last, 9 down to 5, and three pixels
            // tall from frame 3 on.
            int w = 9 - f, h = f < 3 ? 4 : 3;
            flying[f] = clay.frame(clay.part(f * 10, 0, w, h), 0, 0, null);
            clays.oval(f * 10, 0, w, h, 1).rect(f * 10 + 1, 0, w - 2, 1, 2);
        }
        int shardA = clay.frame(clay.part(50, 0, 10, 6), 0, 0, null);
        clays.rect(50, 0, 3, 2, 1).rect(56, 1, 3, 2, 1).rect(52, 4, 2, 2, 1).rect(57, 4, 3, 2, 1);
        // State 0 runs four flying frames at 200 each. Its follow-ups are itself and the break
        // states 1 to 4.
        clay.state(clay.anim(ints(flying[0], flying[1], flying[2], flying[3]), 200, 200, 200, 200), 0, 0, 1, 2, 3, 4);
        for (int i = 0; i < 4; i++) {
            // Break state i + 1 shows flying frame i for 80, then the shard frame for 160. Facing
            // alternates between 0 and 2, and there is no follow-up, only -1.
            clay.state(clay.anim(ints(flying[i], shardA), 80, 160), i % 2 * 2, -1);
        }
        clay.write(150);
        image(151, clays.png(true, CLEAR, 0xf07020, 0xffc080));
        // the shooter: 0-6 aiming from left to right, 7-13 the shot in each, back to the aim; part 0 is the HUD's shell
        Spr shooter = new Spr();
        // Part 0 is the 3 x 7 rectangle that no frame uses. The body is part 1.
        shooter.part(0, 0, 3, 7);
        int body = shooter.part(3, 0, 14, 24);
        int[] aim = new int[7];
        for (int lane = 0; lane < 7; lane++) {
            // All seven aims use the same body part. Only the link changes: (lane + 1) / 3 gives
            // gun frame 0 for lanes 0 and 1, frame 1 for lanes 2 to 4, and frame 2 for lanes 5 and
            // 6.
            aim[lane] = shooter.frame(ints(body, 0, 0), 14, 24, 0, 0, ints(0, (lane + 1) / 3, 7, 2));
        }
        for (int lane = 0; lane < 7; lane++) {
            // Aim state lane follows itself and lists shot state 7 + lane.
            shooter.state(shooter.anim(ints(aim[lane]), 0), 0, lane, 7 + lane);
        }
        for (int lane = 0; lane < 7; lane++) {
            // Shot state 7 + lane plays the same frame for 60 and then 120, and goes back to aim
            // state lane.
            shooter.state(shooter.anim(ints(aim[lane], aim[lane]), 60, 120), 0, lane);
        }
        shooter.write(152);
        image(153, new Pic(17, 24).rect(0, 0, 3, 7, 1).rect(0, 0, 3, 2, 2).rect(8, 0, 4, 5, 3).rect(7, 5, 6, 10, 4)
                .rect(7, 15, 2, 9, 5).rect(11, 15, 2, 9, 5).png(true, CLEAR, RED, YELLOW, SKINS[2], 0x306030, NAVY));
        // its gun: pointing up-left, up, up-right
        Spr gun = new Spr();
        gun.anchor = 0;
        for (int g = 0; g < 3; g++) {
            // Three 12 x 12 frames, all linked at (0, 0, 6, 10).
            gun.frame(gun.part(g * 12, 0, 12, 12), 0, 0, ints(0, 0, 6, 10));
        }
        gun.write(154);
        image(155, new Pic(36, 12).rect(0, 0, 2, 2, 1).rect(2, 2, 2, 2, 1).rect(4, 4, 2, 2, 1).rect(6, 6, 2, 2, 1)
                .rect(8, 8, 2, 3, 2).rect(17, 0, 2, 11, 1).rect(18, 8, 2, 3, 2).rect(34, 0, 2, 2, 1).rect(32, 2, 2, 2, 1)
                .rect(30, 4, 2, 2, 1).rect(28, 6, 2, 2, 1).rect(26, 8, 2, 3, 2).png(true, CLEAR, 0x202020, BROWN));
    }

    /** A shirt and shorts of 6 x 9 in a design, cells of them side by side. */
    static Pic overlay(int design, int cells) {
        // The shirt is rows 0 to 5 in colour 1 and the shorts rows 6 to 8 in colour 2. Design 0
        // stays plain, design 1 adds a stripe in colour 3, and design 2 adds a block. Any other
        // design draws the plain form.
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
        // The left and right leg x in each frame. In frame 2, for example, they sit at 8 and 2.
        int[][] legs = {{2, 8}, {4, 6}, {8, 2}, {6, 4}, {4, 6}, {3, 7}};
        for (int f = 0; f < 6; f++) {
            // Frame 5 lowers the head and arms by 4 pixels.
            int x = f * 12, top = f == 5 ? 4 : 0;
            p.rect(x + 4, top, 4, 5, 1).rect(x + 4, top, 4, 1, 2);
            p.rect(x + legs[f][0], 14, 2, 6, 1).rect(x + legs[f][0], 20, 2, 2, 3);
            p.rect(x + legs[f][1], 14, 2, 6, 1).rect(x + legs[f][1], 20, 2, 2, 3);
            if (f < 4) {
                // Frames 0 to 3 swing the arms, one high and one low, swapping sides in each
                // frame. Frames 4 and 5 let both arms hang.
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
            // Frame 0 raises both arms. Frame 1 lowers the right arm by 4, and frame 2 the left.
            p.rect(x + 1, f == 2 ? 4 : 0, 2, 6, 1).rect(x + 9, f == 1 ? 4 : 0, 2, 6, 1);
        }
        return p;
    }

    /** The eight events' pictures, 2 columns x 5 rows of 40 x 30. */
    static Pic eventPictures() {
        // Ten 40 x 30 cells in two columns. Each starts filled with index 0, the palette's first
        // colour.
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
                // Cells 8 and 9, and any other case not listed, get a plain panel in index 11.
                default: p.rect(x + 4, y + 4, 32, 22, 11);
            }
        }
        return p;
    }
}
