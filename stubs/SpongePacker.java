/*
 * Stand-in for the resource tool that wrote cSponge.java and data.spg: it packs the plain sources
 * of src/main/data into data.spg with blank placeholder art, glyph sheets drawn from a JDK font,
 * the level templates and silent sounds. The build runs it (java stubs/SpongePacker.java DATA_DIR
 * OUT_FILE DATA_LEN).
 *
 * Layout: a 4-byte resource count, then each resource at the offset in the high word of its id:
 * type byte, 32-bit payload length, the id's low word, payload; zeros between. After DATA_LEN bytes
 * comes the string bank: language count, then per language its code, the string count and each
 * string as a 16-bit length and its ISO-8859-1 bytes.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class SpongePacker {
    static final int PNG = 1, BIN = 4, MID = 6, IMP = 11;
    static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};
    static final String SILENT_MIDI = "4d546864000000060000000100604d54726b0000000f00ff510307a12000c0008300ff2f00";

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        int dataLength = Integer.parseInt(args[2]);
        Map<String, byte[]> levels = new HashMap<>();
        for (String line : lines(dir.resolve("levels.txt"))) {
            String[] kv = line.split("=", 2);
            levels.put(kv[0].trim(), hex(kv[1]));
        }

        List<String[]> resources = new ArrayList<>();
        for (String line : lines(dir.resolve("resources.txt"))) {
            resources.add(line.split("\\s+"));
        }
        byte[] file = new byte[dataLength];
        file[3] = (byte) resources.size();
        for (int r = 0; r < resources.size(); r++) {
            String[] res = resources.get(r);
            long id = Long.parseLong(res[1]);
            int offset = (int) (id >>> 32);
            int end = r + 1 < resources.size() ? (int) (Long.parseLong(resources.get(r + 1)[1]) >>> 32) : dataLength;
            int type = BIN;
            byte[] payload;
            switch (res[2]) {
                case "png": type = PNG; payload = png(sheet(res, 3, 1, Integer.parseInt(res[3]) / Integer.parseInt(res[5]))); break;
                case "imp": type = IMP; payload = imp(res); break;
                case "font": type = IMP; payload = font(res); break;
                case "hex": payload = hex(String.join("", java.util.Arrays.copyOfRange(res, 3, res.length))); break;
                case "level": payload = levels.get(res[3]); break;
                case "midi": type = MID; payload = hex(SILENT_MIDI); break;
                case "wav": payload = wav(); break;
                default: throw new IOException("unknown kind " + res[2]);
            }
            if (offset + 9 + payload.length > end) {
                throw new IOException(res[0] + ": " + payload.length + " bytes don't fit its " + (end - offset - 9));
            }
            file[offset] = (byte) type;
            putInt(file, offset + 1, payload.length);
            putInt(file, offset + 5, (int) id);
            System.arraycopy(payload, 0, file, offset + 9, payload.length);
        }

        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bank);
        List<String> strings = lines(dir.resolve("strings.txt"));
        out.writeByte(LANGUAGES.length);
        for (String language : LANGUAGES) {
            out.writeBytes(language);
            out.writeShort(strings.size());
            for (String line : strings) {
                byte[] text = line.substring(line.indexOf('=') + 1).getBytes(StandardCharsets.ISO_8859_1);
                out.writeShort(text.length);
                out.write(text);
            }
        }
        Path target = Path.of(args[1]);
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.write(target, concat(file, bank.toByteArray()));
    }

    static List<String> lines(Path path) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(path, StandardCharsets.ISO_8859_1)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line.strip());
            }
        }
        return lines;
    }

    /** Blank cells: res[at..] = width, height, cell width, cell height, style, colour. */
    static BufferedImage sheet(String[] res, int at, int frames, int columns) {
        int w = Integer.parseInt(res[at]), h = Integer.parseInt(res[at + 1]);
        int cw = Integer.parseInt(res[at + 2]), ch = Integer.parseInt(res[at + 3]);
        String style = res[at + 4];
        int colour = Integer.parseInt(res[at + 5], 16);
        BufferedImage image = image(w, h, colour, style.equals("fill") ? 0 : -1);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        for (int y = 0; y + ch <= h; y += ch) {
            for (int x = 0; x + cw <= w; x += cw) {
                if (style.equals("fill")) {
                    g.fillRect(x, y, cw, ch);
                    g.setColor(Color.BLACK);
                    g.drawRect(x, y, cw - 1, ch - 1);
                    g.setColor(new Color(colour));
                } else if (style.equals("oval")) {
                    g.drawOval(x, y, cw - 1, ch - 1);
                } else {
                    g.drawRect(x, y, cw - 1, ch - 1);
                }
            }
        }
        g.dispose();
        return image;
    }

    /** Palette image: 0 transparent, 1 the colour, and 2 the outline colour unless that is -1. */
    static BufferedImage image(int w, int h, int colour, int outline) {
        byte[] r = {0, (byte) (colour >> 16), (byte) (outline >> 16)}, gr = {0, (byte) (colour >> 8), (byte) (outline >> 8)};
        byte[] b = {0, (byte) colour, (byte) outline}, a = {0, (byte) 255, (byte) 255};
        int bits = outline != -1 ? 2 : 1;
        return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(bits, bits + 1, r, gr, b, a));
    }

    /** res = NAME ID imp FRAMES CELLW CELLH ANCHORX ANCHORY COLUMNS STYLE COLOUR. */
    static byte[] imp(String[] res) throws IOException {
        int frames = Integer.parseInt(res[3]), cw = Integer.parseInt(res[4]), ch = Integer.parseInt(res[5]);
        int ax = Integer.parseInt(res[6]), ay = Integer.parseInt(res[7]), columns = Integer.parseInt(res[8]);
        int rows = (frames + columns - 1) / columns;
        String[] shape = {"", "", "", String.valueOf(columns * cw), String.valueOf(rows * ch), String.valueOf(cw), String.valueOf(ch), res[9], res[10]};
        BufferedImage image = sheet(shape, 3, frames, columns);
        int[][] cells = new int[frames][];
        for (int f = 0; f < frames; f++) {
            cells[f] = new int[] {f % columns * cw, f / columns * ch, cw, ch, ax, ay};
        }
        return packed(image, cells);
    }

    /**
     * res = NAME ID font SIZE STYLE COLOUR [OUTLINE]: one frame per byte 32 to 126, anchor (0,0),
     * with a one-pixel outline of the OUTLINE colour when given.
     */
    static byte[] font(String[] res) throws IOException {
        Font font = new Font(Font.SANS_SERIF, res[4].equals("bold") ? Font.BOLD : Font.PLAIN, Integer.parseInt(res[3]));
        FontMetrics metrics = image(1, 1, 0, -1).createGraphics().getFontMetrics(font);
        int border = res.length > 6 ? 1 : 0;
        int outline = border == 1 ? Integer.parseInt(res[6], 16) : -1;
        int height = metrics.getAscent() + metrics.getDescent() + 2 * border;
        int[][] cells = new int[95][];
        int x = 0, y = 0;
        for (int c = 32; c < 127; c++) {
            int w = Math.max(1, metrics.charWidth(c)) + 2 * border;
            if (x + w > 255) {
                x = 0;
                y += height;
            }
            cells[c - 32] = new int[] {x, y, w, height, 0, 0};
            x += w;
        }
        BufferedImage image = image(255, y + height, Integer.parseInt(res[5], 16), outline);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        for (int c = 32; c < 127; c++) {
            int gx = cells[c - 32][0] + border, gy = cells[c - 32][1] + border + metrics.getAscent();
            g.setColor(new Color(outline));
            for (int d = 0; d < 9 * border; d++) {
                g.drawString(String.valueOf((char) c), gx + d % 3 - 1, gy + d / 3 - 1);
            }
            g.setColor(new Color(Integer.parseInt(res[5], 16)));
            g.drawString(String.valueOf((char) c), gx, gy);
        }
        g.dispose();
        return packed(image, cells);
    }

    /**
     * u16 table length, the frame table, then the PNG. Sheets within 255 pixels use the packed
     * table of three shorts per frame; larger ones six shorts per frame.
     */
    static byte[] packed(BufferedImage image, int[][] cells) throws IOException {
        boolean small = image.getWidth() <= 255 && image.getHeight() <= 255;
        List<Integer> table = new ArrayList<>();
        table.add(small ? 0x2800 | cells.length : cells.length);
        for (int[] c : cells) {
            if (small) {
                table.add(c[0] << 8 | c[1]);
                table.add(c[2] << 8 | c[3]);
                table.add((c[4] + 128) << 8 | (c[5] + 128));
            } else {
                for (int v : c) {
                    table.add(v);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(table.size());
        for (int v : table) {
            out.writeShort(v);
        }
        out.write(png(image));
        return bytes.toByteArray();
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return bytes.toByteArray();
    }

    /** 0.1 s of silence, 8 kHz 8-bit mono PCM. */
    static byte[] wav() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int samples = 800;
        bytes.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        bytes.write(le(36 + samples, 4));
        bytes.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        bytes.write(le(16, 4));
        bytes.write(le(1, 2));
        bytes.write(le(1, 2));
        bytes.write(le(8000, 4));
        bytes.write(le(8000, 4));
        bytes.write(le(1, 2));
        bytes.write(le(8, 2));
        bytes.write("data".getBytes(StandardCharsets.US_ASCII));
        bytes.write(le(samples, 4));
        for (int i = 0; i < samples; i++) {
            bytes.write(0x80);
        }
        return bytes.toByteArray();
    }

    static byte[] le(int value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    static byte[] hex(String text) {
        String digits = text.replaceAll("\\s", "");
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
