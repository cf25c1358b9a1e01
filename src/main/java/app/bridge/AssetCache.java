/*
 * Holds decoded asset bytes in one static map keyed by asset path; put stores an entry while
 * holding the INSTANCE lock, replacing any earlier bytes for that path.
 */
package app.bridge;

import java.util.HashMap;

/** Decoded asset bytes by asset path; {@link #INSTANCE} is the lock for {@link #entries}. */
public final class AssetCache {
  public static final AssetCache INSTANCE = new AssetCache();
  public static final HashMap<String, byte[]> entries = new HashMap<>();

  public void put(String path, byte[] data) {
    synchronized (INSTANCE) { entries.put(path, data); }
  }
}
