/*
 * Holds one cached download's key, etag, creation time and lifetime, and encodes them as the file
 * name key.etag.timestamp.maxAge.cache. toString builds that name, parse reads it back, and
 * isExpired compares it with the current time.
 */
package com.sellalin.common.filecache;

import java.util.Date;
import java.util.zip.CRC32;

public class CacheEntry {
  /**
   * In milliseconds; the value exceeds the int range, hence the long factors.
   */
  static final Long defaultMaxAge = 30L * 24L * 60L * 60L * 1000L; // 30 days

  private String key;
  private String etag;
  private Long timestamp;
  private Long maxAge;

  /**
   * Reads the first four dot-ended fields and skips the final suffix: 123.abc.1000.500.cache gives
   * key 123, etag abc, timestamp 1000 and maxAge 500.
   */
  public void parse(String filename) {
    reset();

    int start = 0;
    int end = 0;
    int count = 0;

    while (count < 4 && (end = filename.indexOf('.', start)) != -1) {
      switch (count) {
        case 0:
          key = filename.substring(start, end);
          break;

        case 1:
          etag = filename.substring(start, end);
          break;

        case 2:
          timestamp = Long.parseLong(filename.substring(start, end));
          break;

        case 3:
          maxAge = Long.parseLong(filename.substring(start, end));
          break;

        default:
          // nothing
          break;
      }

      start = ++end;
      count++;
    }
  }

  public void setUrl(String url) {
    reset();
    key = CacheEntry.hash(url);
  }

  public void reset() {
    this.key = "";
    this.etag = "0";
    this.timestamp = (new Date()).getTime();
    this.maxAge = defaultMaxAge;
  }

  public String getEtag() {
    return etag;
  }

  /**
   * Slashes are dropped since the etag becomes part of a file name.
   */
  public void setEtag(String etag) {
    if (etag == null) {
      this.etag = "0000000-0000-00000000";
    } else if (etag.contains("/")) { // remove /'s
      this.etag = etag.replaceAll("/", "");
    } else {
      this.etag = etag;
    }
  }

  public Long getMaxAge() {
    return maxAge;
  }

  public void setMaxAge(Long maxAge) {
    this.maxAge = maxAge;
  }

  /**
   * CRC32 keeps only the low eight bits of each char; null yields 0.
   */
  public static String hash(String s) {
    final CRC32 crc = new CRC32();

    if (s != null) {
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        crc.update(c);
      }
    }

    String hash = Long.toString(crc.getValue());

    return hash;
  }

  @Override
  public String toString() {
    return key + "." + etag + "." + timestamp + "." + maxAge + ".cache";
  }

  /**
   * With timestamp 1000 and maxAge 500, the entry expires once now passes 1500.
   */
  public boolean isExpired() {
    Date now = new Date();
    Date expiry = new Date();
    expiry.setTime(timestamp + maxAge);

    if (now.after(expiry)) {
      return true;
    }

    return false;

  }

  public boolean hasEtag() {
    return (etag != null && !etag.equals("0000000-0000-00000000"));
  }
}
