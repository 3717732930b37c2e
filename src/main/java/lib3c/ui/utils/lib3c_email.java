/*
 * Assembles a support email: body text in mailContent, recipient and subject fields, and
 * attachment paths recorded as files are opened through create. Callers write into those files
 * with print and printFiles, close them, then call send, which turns each path into a Uri and
 * opens a chooser for an ACTION_SEND_MULTIPLE intent. Errors while opening, writing and closing
 * are swallowed, so a failed step leaves a partial or missing attachment instead of an exception.
 */
package lib3c.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_files;

public class lib3c_email {
    public StringBuilder mailContent = new StringBuilder();
    public String recipients = null;
    public String subject = null;
    /**
     * Absolute paths to attach; create adds each one even when opening its stream fails.
     */
    public List<String> files = new ArrayList<>();

    private final Context context;

    public lib3c_email(Context context) {
        // Only the application context is kept, which is why the chooser is later started with
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns a buffered stream on outFile, or null when opening fails; the caller closes it
     * through close.
     */
    public BufferedOutputStream create(String outFile) {
        BufferedOutputStream writer = null;
        // Open target file for write
        ilib3c_file out = lib3c_file_create.create(outFile);
        // True unless outFile already exists as a directory, so for an ordinary file path the
        // parent folders are always created.
        if (!out.exists() || !out.isDirectory()) {
            out.getParentFile().mkdirs();
        }
        // Recorded before the stream is opened, so a path whose stream failed still ends up in the
        // attachment list.
        files.add(out.getAbsolutePath());

        try {
            writer = new BufferedOutputStream(out.getOutputStream());
        } catch (Exception ignored) {
        }
        return writer;
    }

    /**
     * A null writer from a failed create raises NullPointerException here, which is caught and
     * ignored like any close error.
     */
    public void close(BufferedOutputStream writer) {
        try {
            writer.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Encodes with the platform default charset, UTF-8 on Android; write errors and a null writer
     * are ignored.
     */
    public void print(BufferedOutputStream writer, String str) {
        try {
            writer.write(str.getBytes());
        } catch (Exception ignored) {
        }
    }

    /**
     * Prints every file inside each direct subdirectory of folder, one level deep. With
     * only_base, the single "" entry makes it print the files directly in folder instead. Each
     * line ends with CRLF.
     */
    public void printFiles(BufferedOutputStream writer, String folder, boolean only_base) {
        print(writer, "\r\nContent of " + folder + "\r\n");
        File start = new File(folder);
        // list is null when folder cannot be listed; the fallback array then holds folder itself
        // as the only entry.
        String[] list = start.list();
        if (list == null) {
            list = new String[]{folder};
        }
        String[] sp = {""};
        // With only_base the loop runs once with "", so f is folder itself; otherwise each entry
        // is tried, e.g. "cpu0" makes it read every file in folder/cpu0.
        for (String file : only_base ? sp : list) {
            File f = new File(folder + "/" + file);
            if (f.isDirectory() && f.exists()) {
                String[] list2 = f.list();
                if (list2 != null) {
                    for (String file2 : list2) {
                        File f2 = new File(folder + "/" + file + "/" + file2);
                        if (f2.isFile() && f2.exists()) {
                            FileReader fr = null;
                            BufferedReader buffer = null;
                            try {
                                fr = new FileReader(f2);
                                buffer = new BufferedReader(fr, 1024);
                                String line;

                                // The path is written once and the file's first line follows it on
                                // the same line; every line ends with CRLF.
                                print(writer, f2.getAbsolutePath() + ": ");
                                while ((line = buffer.readLine()) != null) {
                                    print(writer, line + "\r\n");
                                }
                                buffer.close();
                                fr.close();
                            } catch (Exception e) {
                                print(writer, "Unreadable because " + e.getMessage() + "\r\n");
                            } finally {
                                if (buffer != null) {
                                    try {
                                        buffer.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                if (fr != null) {
                                    try {
                                        fr.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void send(String chooser_title) {
        email(context, recipients, subject, mailContent.toString(), files, chooser_title);
    }

    private static void email(Context context, String to, String subject, String body, List<String> fileList, String chooser_title) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The message/rfc822 type steers the chooser toward mail apps.
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        // A path whose Uri conversion throws is skipped, so the mail can carry fewer attachments
        // than files lists.
        if (fileList != null && fileList.size() != 0) {
            // Convert path into uris
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : fileList) {
                try {
                    File file = new File(path);
                    uris.add(lib3c_files.getUriFromFile(context, file));
                } catch (Exception ignored) {
                }
            }

            // Attach
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        //Email client
        try {
            Intent chooser = Intent.createChooser(emailIntent, chooser_title);
            // NEW_TASK is needed because context is the application context, not an activity; the
            // read grant lets the chosen app open the attached Uris.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(chooser);
        } catch (Exception ex) {
            Log.e("3c.ui.utils", "Failed to send support request email", ex);
        }
    }
}
