/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the rebel.xml of a jar or directory: each &lt;classpath&gt;&lt;dir name="..."/&gt; is a
 * source. The stand-in serves the instance itself.
 */
public class RebelXmlIntegrationFactory {
  private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();

  public static RebelXmlIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /**
   * The rebel.xml at the root of the jar or directory, or null where there is none.
   */
  public RebelSource[] getRebelClassPathSources(File file) {
    try {
      if (file.isDirectory()) {
        File xml = new File(file, "rebel.xml");
        return xml.isFile() ? read(new FileInputStream(xml)) : null;
      }
      if (!file.isFile()) {
        return null;
      }
      ZipFile zip = new ZipFile(file);
      try {
        ZipEntry entry = zip.getEntry("rebel.xml");
        return entry == null ? null : read(zip.getInputStream(entry));
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * The rebel.xml at the given URL, or null where it cannot be read.
   */
  public RebelSource[] getRebelClassPathSources(URL rebelXml) {
    try {
      URLConnection connection = rebelXml.openConnection();
      connection.setUseCaches(false);
      return read(connection.getInputStream());
    } catch (IOException e) {
      return null;
    }
  }

  private RebelSource[] read(InputStream in) throws IOException {
    try {
      NodeList classpaths = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("classpath");
      List<RebelSource> sources = new ArrayList<RebelSource>();
      for (int i = 0; i < classpaths.getLength(); i++) {
        NodeList dirs = ((Element) classpaths.item(i)).getElementsByTagName("dir");
        for (int j = 0; j < dirs.getLength(); j++) {
          sources.add(new RebelSource(new File(((Element) dirs.item(j)).getAttribute("name"))));
        }
      }
      return sources.toArray(new RebelSource[sources.size()]);
    } catch (Exception e) {
      throw new IOException("cannot read rebel.xml: " + e, e);
    } finally {
      in.close();
    }
  }
}
