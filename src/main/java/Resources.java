/*
 * Loads packaged files from /res: the lines of strings.txt indexed by id, PNG images cached by id,
 * and binary files opened as data streams. Each id is masked to its low 31 bits before use, so a
 * flagged and an unflagged id reach the same line or file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Resource ids carry a flag in the top bit; the file is res/<id & 0x7FFFFFFF>
public class Resources {
    private static String[] strings;
    private static Hashtable images = new Hashtable();

    public static String getString(int id) {
        if (strings == null) {
            try {
                // The appended newline keeps the last line when the file does not end in one. A
                // trailing carriage return is dropped, so CRLF line endings also work.
                String all = new String(read("/res/strings.txt"), "UTF-8") + "\n";
                Vector lines = new Vector();
                int start = 0;
                for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
                    lines.addElement(all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end));
                }
                strings = new String[lines.size()];
                lines.copyInto(strings);
            } catch (IOException ex) {
                strings = new String[0];
            }
        }
        return strings[id & 0x7FFFFFFF];
    }

    // Replaces %0, %1... with the arguments
    public static String format(int id, String[] args) {
        String text = getString(id);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The character after % is read as an offset from '0'. When it names an existing
            // argument, both characters are replaced; otherwise the % is copied. With two
            // arguments, "%1 of %5" becomes the second argument followed by " of %5".
            int n = i + 1 < text.length() ? text.charAt(i + 1) - '0' : -1;
            if (c == '%' && n >= 0 && n < args.length) {
                out.append(args[n]);
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static Image loadImage(int id) {
        Integer key = new Integer(id & 0x7FFFFFFF);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                // An image is cached only after it loads. A failed load returns null and is tried
                // again on the next call.
                image = Image.createImage("/res/" + key + ".png");
                images.put(key, image);
            } catch (IOException ex) {
                return null;
            }
        }
        return image;
    }

    public static DataInputStream openStream(int id) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(read("/res/" + (id & 0x7FFFFFFF) + ".bin")));
    }

    public static void release() {
        // Later loadImage calls read images from the application again.
        images.clear();
    }

    private static byte[] read(String name) throws IOException {
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        // Copies 1 KB at a time until read reports no more data.
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
