/*
 * Keeps one registry per servlet context that maps tag library URIs to local JAR files, and builds
 * jar: URL specs for entries inside those JARs. A JAR path must first be recorded through
 * registerRebelURL; only after that will register or registerURL map a URI to it, otherwise they
 * return false. getUrlSpec reads the URI map that register fills. Both collections are
 * synchronized wrappers, so registration and lookup may run on different threads.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Tracks rebel tag library JARs and their tag library URIs per servlet context.
 */
public class PackagedTagLibraryUtil {
    private static final Logger log = LoggerFactory.getLogger("Jasper");

    /**
     * Instances per servlet context, held weakly.
     */
    private static final Map instances = new WeakHashMap();

    /**
     * Paths to deployed rebel libraries (Strings)
     */
    private final Set jarFiles = Collections.synchronizedSet(new HashSet());

    /**
     * Map of tag library URIs to JAR file URLs.
     */
    private final Map uriToJarFileURL = Collections.synchronizedMap(new HashMap());

    /**
     * Synchronized on the class so that concurrent callers for the same context share one
     * instance; the weak map lets an entry go once the context is no longer strongly referenced.
     */
    public static synchronized PackagedTagLibraryUtil getInstance(ServletContext sc) {
        PackagedTagLibraryUtil instance = (PackagedTagLibraryUtil)instances.get(sc);
        if (instance == null) {
            instance = new PackagedTagLibraryUtil();
            instances.put(sc, instance);
        }

        return instance;
    }

    public void registerRebelURL(URL url) {
        File file = ResourceUtils.getFile(url);
        String path = file.getPath();
        // Only paths ending in ".jar" are recorded; anything else is only logged, so later
        // register calls for that path return false.
        if (path.endsWith(".jar")) {
            jarFiles.add(path);
            log.log("Rebel tag library found at '" + url + "'.");
        } else {
            log.log("Rebel URL '" + url + "' is not a JAR");
        }
    }

    public boolean register(String uri, JarFile jarFile) {
        return uri != null
            && jarFile != null
            && register(uri, getKey(jarFile));
    }

    /**
     * A malformed spec or a non-JAR location is logged and gives false instead of throwing.
     */
    public boolean registerURL(String uri, String spec) {
        try {
            URL url = new URL(spec);
            File file = ResourceUtils.getFile(url);
            String path = file.getPath();
            if (path.endsWith(".jar")) {
                return register(uri, path);
            } else {
                log.log("Tag library '" + uri + "' location '" + spec + "' is not a JAR");
            }
        } catch (MalformedURLException e) {
            log.log("Tag library '" + uri + "' location '" + spec + "' is not a valid URL");
            log.error(e);
        }
        return false;
    }

    public boolean register(String uri, String jarFilePath) {
        if (uri == null || jarFilePath == null) {
            return false;
        }

        // Exact string match against paths from registerRebelURL.
        if (jarFiles.contains(jarFilePath)) {
            if (log.isEnabled()) {
                log.log("Rebel tag library '" + uri + "' found at '" + jarFilePath + "'.");
            }
            try {
                URL url = new File(jarFilePath).toURI().toURL();
                // A later registration for the same URI replaces the earlier URL.
                uriToJarFileURL.put(uri, url);
                return true;
            } catch (MalformedURLException e) {
                log.log("Tag library '" + uri + "' location '" + jarFilePath + "' is invalid");
                log.error(e);
            }
        }

        return false;
    }

    public String getUrlSpec(String uri, String entry) {
        URL url = (URL)uriToJarFileURL.get(uri);
        if (url == null) {
            return null;
        }

        // For example, a URL of file:/lib/tags.jar and entry META-INF/a.tag give
        // "jar:file:/lib/tags.jar!/META-INF/a.tag".
        return "jar:" + url + "!/" + entry;
    }

    private String getKey(JarFile jarFile) {
        return jarFile.getName();
    }
}
