/*
 * Returns resource bytes from the midlet's JAR, or null on any failure. loadSound splits a sound
 * id into a file number (low 16 bits) and a sub value (high 16 bits). It loads only sub 0, from
 * "<number>.res" with the header skipped.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Loads game resources (sounds, images) from JAR.
 */
public final class ResourceLoader {

    public static byte[] loadSound(int id) {
        System.out.println();
        // Progress advances for every call, even when the id is -1.
        GameEngine.advanceProgress();

        if (id == -1) {
            return null;
        }

        int index = id & 0xFFFF;
        // For example, id 4 gives index 4 and sub 0, so "4.res" loads; id 0x10004 gives sub 1 and
        // returns null.
        int sub = (id >> 16) & 0xFFFF;

        byte[] data = null;
        try {
            if (sub == 0) {
                data = readResourceBytes(index + ".res", true);
            }
        } catch (Exception e) {
        }
        return data;
    }

    public static byte[] readResource(String name) {
        return readResourceBytes(name, false);
    }

    // .res files start with a 4-byte header that is skipped
    private static byte[] readResourceBytes(String name, boolean skipHeader) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A missing resource gives a null stream, and the read then throws; the catch turns
            // that into null.
            InputStream is = GameEngine.midlet.getClass()
                    .getResourceAsStream("/" + name);
            if (skipHeader) {
                is.skip(4L);
            }
            int b = 0;
            while ((b = is.read()) != -1) {
                baos.write(b);
            }
            is.close();
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static void runGarbageCollection() {
        System.gc();
    }
}
