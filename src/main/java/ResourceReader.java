import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the game's resources as they are stored in the jar.
 */
public final class ResourceReader {

    /**
     * A missing or short resource leaves the rest of the buffer zero.
     */
    public final byte[] loadBytes(String name, int size) {
        return loadRange(name, 0, size);
    }

    public final byte[] loadRange(String name, int offset, int length) {
        byte[] bytes = new byte[length];
        // Resources are looked up from the jar root, so the name gets a leading slash.
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
        // A missing resource gives the zero-filled buffer instead of an exception.
        if (in == null) {
            return bytes;
        }
        try {
            // skip may stop short of the count, so it is repeated until it makes no progress
            long skipped;
            while (offset > 0 && (skipped = in.skip(offset)) > 0) {
                offset -= skipped;
            }
            int pos = 0;
            int count;
            // read may return fewer bytes than asked for, so the loop goes on until the buffer is
            // full or the stream ends with -1.
            while (pos < length && (count = in.read(bytes, pos, length - pos)) > 0) {
                pos += count;
            }
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return bytes;
    }

    /**
     * The text table: one string a line, and an empty line between two groups.
     */
    public final String[][] loadStrings(String name) {
        Vector groups = new Vector();
        Vector lines = new Vector();
        groups.addElement(lines);
        StringBuffer line = new StringBuffer();
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
        try {
            int value;
            while ((value = in.read()) >= 0) {
                // Carriage returns are dropped, so CR LF line ends read the same as LF.
                if (value == '\r') {
                    continue;
                }
                if (value != '\n') {
                    // Each byte becomes one char on its own, so every character of the table must
                    // be a single byte.
                    line.append((char) value);
                } else if (line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    // Every empty line starts a new group, so two empty lines in a row make an
                    // empty group.
                    lines = new Vector();
                    groups.addElement(lines);
                }
            }
            in.close();
        } catch (IOException e) {
        }
        String[][] table = new String[groups.size()][];
        for (int group = 0; group < table.length; group++) {
            lines = (Vector) groups.elementAt(group);
            table[group] = new String[lines.size()];
            lines.copyInto(table[group]);
        }
        return table;
    }
}
