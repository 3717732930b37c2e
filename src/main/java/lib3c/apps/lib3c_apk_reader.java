/*
 * Reads an APK as a jar, finds its binary AndroidManifest.xml and hands it to the Android_BX2
 * parser, which reports each element through the BXCallback methods. getVersion streams the
 * archive and collects the version attributes of the manifest element, keeping no state between
 * calls. getIntents opens the archive as a JarFile and rebuilds the instance's intent_filters
 * list, with pkg_name and currentFilter as state shared with its callback while parsing. isReady
 * reports whether getIntents has been called with a package name.
 */
package lib3c.apps;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import lib3c.apps.bxml.Android_BX2;
import lib3c.apps.bxml.Attribute;
import lib3c.apps.bxml.BXCallback;
import lib3c.apps.bxml.Node;
import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_files;

public class lib3c_apk_reader
{
    /**
     * One activity or receiver from the manifest: its fully qualified class name and the action
     * names declared inside it.
     */
    static public class IntentFilter {
        public ArrayList<String> action_list = new ArrayList<>();
        public String class_name;
    }

    /**
     * The filter whose element is open during a getIntents parse; action elements add to it, and
     * it returns to null when its element closes.
     */
    private IntentFilter currentFilter = null;

    /**
     * Result of the latest getIntents call; only activities and receivers with at least one action
     * remain in it.
     */
    public ArrayList<IntentFilter> intent_filters = new ArrayList<>();

    /**
     * Set by getIntents before parsing and used to qualify relative class names; it stays set even
     * if parsing then fails.
     */
    private String pkg_name;

    public boolean isReady() {
        return pkg_name != null;
    }

    /**
     * Returns a two-element array, index 0 holding versionCode and index 1 versionName as
     * attribute strings; either stays null if the attribute is absent, no manifest entry is found,
     * or reading fails, since every exception is logged and swallowed.
     */
    public String[] getVersion(String path)
    {
        // get file or package root
        ilib3c_file apkFile = null;
        JarInputStream jarFile = null;
        JarEntry previous;

        final String[] retvals = new String[2];
        try {
            apkFile = lib3c_file_create.create(path);
            // The false argument turns off signature verification, so entries are read as stored.
            jarFile = new JarInputStream(apkFile.getInputStream(), false);

            // Avoid big remote files
            if (apkFile.isRemote() && apkFile.length() > 10 * 1024 * 1024) {
                Log.d("3c.apps", "File too big, NOT parsing file for manifest " + apkFile.getUserPath(), new Exception());
                return retvals;
            }
            // The Exception is passed only so the log includes the calling stack.
            Log.d("3c.apps", "Parsing file for manifest " + apkFile.getUserPath(), new Exception());

            previous = null;
            for (;;) {
                // Find manifest file
                JarEntry file = jarFile.getNextJarEntry();
                if (file == null) break;

                Log.d("3c.apps", "Found file " + file.getName());
                // Stops on a stream that keeps handing back the same entry, either as the same
                // object or under the same name twice in a row, which would otherwise never end.
                if (file == previous) {
                    Log.d("3c.apps", "Looping on same entry!");
                    break;
                }
                if (previous != null && file.getName().equals(previous.getName())) {
                    Log.d("3c.apps", "Looping on same entry name!");
                    break;
                }

                if (file.getName().equals("AndroidManifest.xml")) {

                    // read it
                    final byte[] buffer = new byte[lib3c_files.BUFFER_SIZE];
                    int readSoFar = 0;
                    int readNow;

                    // Reads until the entry ends or the buffer is full; once full, the requested
                    // length is zero, read returns 0 and the loop stops, so only the first
                    // BUFFER_SIZE bytes of the manifest reach the parser.
                    do {
                        readNow = jarFile.read(buffer, readSoFar, lib3c_files.BUFFER_SIZE - readSoFar);
                        if (readNow <= 0) break;
                        readSoFar += readNow;
                    } while (readSoFar <= lib3c_files.BUFFER_SIZE);
                    Log.d("3c.apps", "Read " + readSoFar + " bytes from AndroidManifest.xml file");
                    ByteArrayInputStream manifestStream = new ByteArrayInputStream(buffer, 0, readSoFar);

                    try {
                        // pass it to parser ...
                        Android_BX2 bx = new Android_BX2(new BXCallback() {
                            String node_name = null;

                            @Override
                            public void startDoc(String name) {
                            }

                            @Override
                            public void nodeValue(int index, String name, String value) {
                            }

                            @Override
                            public void endNode(Node node) {
                            }

                            @Override
                            public void endDoc() {
                            }

                            @Override
                            public void startNode(Node node) {
                                node_name = node.getName();
                                if (node_name.equals("manifest")) {
                                    ArrayList<Attribute> attrs = node.getAttrs();
                                    for (int i = 0; i < attrs.size(); i++) {
                                        Attribute attr = attrs.get(i);
                                        Log.v("3c.apps", "manifest attribute:" + attr.getName() + " = " + attr.getValue());
                                        if (attr.getName().equals("versionCode")) {
                                            retvals[0] = attr.getValue();
                                        }
                                        if (attr.getName().equals("versionName")) {
                                            retvals[1] = attr.getValue();
                                        }
                                    }
                                }
                            }
                        });
                        bx.parse(manifestStream);
                    } catch (final Exception e) {
                        Log.w("3c.apps", "Fail to parse Android Manifest.xml from APK " + path, e);
                        Log.d("3c.apps", "Finished parsing manifest");
                    } finally {
                        manifestStream.close();
                    }
                    // Stops after the first AndroidManifest.xml entry whether or not parsing
                    // succeeded.
                    break;
                }
                previous = file;
            }
            Log.d("3c.apps", "End parsing file for manifest " + apkFile.getUserPath());
        } catch (Exception e) {
            Log.w("3c.apps", "Failed to get version from " + path, e);
        } finally {
            try {
                if (jarFile != null) {
                    // The entry is closed before the stream; any IOException here is ignored, so
                    // retvals is still returned.
                    jarFile.closeEntry();
                    jarFile.close();
                }
            } catch (IOException e) {
                // The hell you say
            }
        }
        return retvals;
    }

    /**
     * Returns false for a null package or when the archive cannot be opened, and true once the
     * manifest stream is open, even if parsing then fails; intent_filters then holds what was
     * gathered before the failure.
     */
    public boolean getIntents(String pkg, String path) {
        if (pkg == null) return false;

        // reset
        pkg_name = pkg;
        currentFilter = null;
        this.intent_filters.clear();

        JarFile jar = null;
        InputStream manifestStream = null;
        try {
            jar = new JarFile(path);
            // pull out manifest ...
            manifestStream = jar.getInputStream(jar.getEntry("AndroidManifest.xml"));

            try {
                // pass it to parser ...
                Android_BX2 bx = new Android_BX2(new BXCallback() {
                    String node_name = null;
    
                    @Override
                    public void startDoc(String name) {
                    }

                    @Override
                    public void nodeValue(int index, String name, String value) {
                    }
                    
                    @Override
                    public void startNode(Node node) {
                        node_name = node.getName();
                        // Each activity or receiver starts a new filter that is added at once and
                        // removed again in endNode if it gets no actions.
                        if (node_name.equals("activity") || node_name.equals("receiver")) {
                            currentFilter = new IntentFilter();

                            ArrayList<Attribute> attrs = node.getAttrs();
                            for (int i = 0; i < attrs.size(); i++) {
                                Attribute attr = attrs.get(i);
                                if (attr.getName().equals("name")) {
                                    currentFilter.class_name = attr.getValue();
                                    // Qualifies the class name with the package: for package
                                    // com.x, ".Main" and "Main" both become "com.x.Main", while
                                    // "org.y.Main" is kept as it is.
                                    if (currentFilter.class_name.startsWith(".")) {
                                        currentFilter.class_name = pkg_name + currentFilter.class_name;
                                    } else if (!currentFilter.class_name.contains(".")) {
                                        currentFilter.class_name = pkg_name + "." + currentFilter.class_name;
                                    }
                                    break;
                                }
                            }
                            intent_filters.add(currentFilter);
                        } else if (node_name.equals("action") && currentFilter != null) {
                            ArrayList<Attribute> attrs = node.getAttrs();
                            for (int i = 0; i < attrs.size(); i++) {
                                Attribute attr = attrs.get(i);
                                if (attr.getName().equals("name")) {
                                    currentFilter.action_list.add(attr.getValue());
                                }
                            }
                        }
                    }
    
                    @Override
                    public void endNode(Node node) {
                        if (node.getName().equals("activity") || node.getName().equals("receiver")) {
                            if (currentFilter != null) {
                                // Clearing currentFilter on close means later actions attach to
                                // nothing until the next activity or receiver opens.
                                if (currentFilter.action_list.size() == 0) intent_filters.remove(currentFilter);
                                currentFilter = null;
                            }
                        }
                    }
    
                    @Override
                    public void endDoc() {
                    }
                });
                bx.parse(manifestStream);
            } catch (final Exception e) {
                Log.w("3c.apps", "Fail to parse Android Manifest.xml from APK " + pkg_name, e);
            }
            return true;
        } catch (Exception e) {
            Log.e("3c.apps", "Failed to open manifest.xml from APK " + pkg_name, e);
        } catch (Error e) {
            Log.e("3c.apps", "Failed to open manifest.xml from APK " + pkg_name);
            System.gc();
        } finally {
            if (manifestStream != null) {
                try {
                    manifestStream.close();
                } catch (IOException e) {
                    // The hell you say
                }
            }
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    // The hell you say
                }
            }
        }
        return false;
    }
}
