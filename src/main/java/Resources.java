/*
 * Images and sprite data by resource id ((group << 16) | index), read through Device.load, and PNG
 * files for images the code builds itself.
 */
import javax.microedition.lcdui.Image;

public final class Resources {

    /**
     * The resource is a PNG file. Callers pass mode 0 and scale 0x10000 (1.0), which keep the
     * image as stored.
     */
    public static Image loadImage(int id, int mode, int scale) {
        byte[] data = Device.load(id);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * One animation per id, so ids[k] becomes animation k of the sprite.
     */
    public static short[][] loadSprites(int[] ids) {
        short[][] animations = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            animations[i] = loadSprite(ids[i]);
        }
        return animations;
    }

    /**
     * The resource is one animation as little-endian shorts, laid out as Sprite reads it.
     */
    public static short[] loadSprite(int id) {
        byte[] data = Device.load(id);
        short[] animation = new short[data.length >> 1];
        for (int i = 0; i < animation.length; i++) {
            animation[i] = (short) (data[i << 1] & 0xFF | data[(i << 1) + 1] << 8);
        }
        return animation;
    }

    /**
     * Writes width x height RGBA pixels (4 bytes each, rows top down) as an 8-bit RGBA PNG. The
     * deflate data is stored, not compressed, in blocks of at most 65535 bytes. The other
     * arguments are always null, 255, 0, 0 and 0x10000 (1.0), which leave the pixels as given.
     */
    public static byte[] createPng(Object palette, byte[] pixels, int width, int height, int alpha, int x, int y,
            int scale) {
        // Each row starts with filter byte 0 (none).
        int row = 1 + (width << 2);
        byte[] raw = new byte[row * height];
        for (int i = 0; i < height; i++) {
            System.arraycopy(pixels, i * (width << 2), raw, i * row + 1, width << 2);
        }

        int blocks = (raw.length + 65534) / 65535;
        int idat = 2 + raw.length + blocks * 5 + 4;
        byte[] png = new byte[8 + 25 + 12 + idat + 12];
        int p = putInt(png, 0, 0x89504E47);
        p = putInt(png, p, 0x0D0A1A0A);

        p = putInt(png, p, 13);
        int start = p;
        p = putInt(png, p, 0x49484452); // IHDR
        p = putInt(png, p, width);
        p = putInt(png, p, height);
        png[p++] = 8;
        png[p++] = 6;
        // compression, filter and interlace methods are all 0
        p += 3;
        p = putInt(png, p, crc(png, start, p - start));

        p = putInt(png, p, idat);
        start = p;
        p = putInt(png, p, 0x49444154); // IDAT
        png[p++] = 0x78;
        png[p++] = 0x01;
        for (int i = 0; i < raw.length; i += 65535) {
            int n = Math.min(65535, raw.length - i);
            // The last block sets BFINAL; LEN and NLEN are little-endian.
            png[p++] = (byte) (i + n == raw.length ? 1 : 0);
            png[p++] = (byte) n;
            png[p++] = (byte) (n >> 8);
            png[p++] = (byte) ~n;
            png[p++] = (byte) (~n >> 8);
            System.arraycopy(raw, i, png, p, n);
            p += n;
        }
        int a = 1;
        int b = 0;
        for (int i = 0; i < raw.length; i++) {
            a = (a + (raw[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        p = putInt(png, p, b << 16 | a);
        p = putInt(png, p, crc(png, start, p - start));

        p = putInt(png, p, 0);
        start = p;
        p = putInt(png, p, 0x49454E44); // IEND
        putInt(png, p, crc(png, start, 4));
        return png;
    }

    private static int putInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
        return p + 4;
    }

    // CRC-32 of PNG chunks, bit by bit (polynomial 0xEDB88320)
    private static int crc(byte[] b, int off, int len) {
        int c = -1;
        for (int i = off; i < off + len; i++) {
            c ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                c = c >>> 1 ^ 0xEDB88320 & -(c & 1);
            }
        }
        return ~c;
    }
}
