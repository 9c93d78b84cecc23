/*
 * Wraps a ServletContext so that a path with a real location on disk is served from the file
 * system. A missing file gives null rather than falling back. A null real path, or any error while
 * checking the file, which is logged, falls back to the wrapped context.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ServletContextFix
  extends ServletContextWrapper
{
  private static final Logger log = LoggerFactory.getInstance();
  
  public ServletContextFix(ServletContext context)
  {
    super(context);
  }
  
  public URL getResource(String path)
    throws MalformedURLException
  {
    try
    {
      String realPath = getRealPath(path);
      if (realPath != null) {
        File file = new File(realPath);
        // Once a real path is known, the wrapped context is not asked, even when the file is
        // absent.
        return file.exists() ? file.toURI().toURL() : null;
      }
    } catch (Throwable t) {
      log.error(t);
    }
    return super.getResource(path);
  }
  
  public InputStream getResourceAsStream(String path)
  {
    try
    {
      String realPath = getRealPath(path);
      if (realPath != null) {
        File file = new File(realPath);
        // Each call opens a new stream that the caller must close.
        return file.exists() ? new BufferedInputStream(new FileInputStream(file)) : null;
      }
    } catch (Throwable t) {
      log.error(t);
    }
    return super.getResourceAsStream(path);
  }
}
