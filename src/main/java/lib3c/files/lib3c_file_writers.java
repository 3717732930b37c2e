package lib3c.files;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import lib3c.lib3c_2;

public class lib3c_file_writers {
    /**
     * Write lines to a file, one per line, the way lib3c_file_readers.readFileArray reads them back.
     * A file the app cannot write is written through root when available.
     *
     * @param path Path to write
     * @param lines Lines to write
     * @return true if written
     */
    public static boolean writeFile(String path, String[] lines) {
        StringBuilder content = new StringBuilder();
        for (String line : lines) {
            // Every line ends with '\n', the last one included. An empty array writes an empty
            // file here.
            content.append(line).append('\n');
        }

        ilib3c_file file = lib3c_file_create.create(path);
        // If there is no stream or the write fails, the content goes through echo instead.
        OutputStream out = file.getOutputStream();
        if (out != null) {
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                out.write(content.toString().getBytes());
                out.close();
                return true;
            } catch (IOException e) {
                Log.w("3c.files", "Failed to write " + path, e);
            }
        }

        // echo adds its own trailing new line
        content.setLength(Math.max(0, content.length() - 1));
        // For example, "a\nb\n" is cut to "a\nb", and echo writes "a\nb\n" again.
        return lib3c_2.echo(content.toString(), path);
    }
}
