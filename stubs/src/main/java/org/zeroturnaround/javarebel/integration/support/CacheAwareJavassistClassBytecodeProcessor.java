/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Weaves the same class bytes under the same caching key once and reuses the result.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  private final Map<List<Object>, byte[]> woven = Collections.synchronizedMap(new HashMap<List<Object>, byte[]>());

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
    ClassPool cp = newClassPool(cl);
    List<Object> key = Arrays.<Object>asList(className, ByteBuffer.wrap(bytecode.clone()), getCachingPolicy(cp, cl).key);
    byte[] result = woven.get(key);
    if (result == null) {
      result = weave(cp, cl, bytecode);
      woven.put(key, result);
    }
    return result;
  }

  /**
   * What besides the class bytes decides the woven result; by default nothing.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.withKey("");
  }

  public static class CachingPolicy {
    final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }

    /**
     * Keyed on which of the classes the pool holds.
     */
    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      StringBuilder key = new StringBuilder();
      for (int i = 0; i < classNames.length; i++) {
        key.append(JavassistUtil.hasClass(cp, classNames[i]) ? '+' : '-');
      }
      return new CachingPolicy(key.toString());
    }

    public static CachingPolicy withKey(String key) {
      return new CachingPolicy(key);
    }
  }
}
