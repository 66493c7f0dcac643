package com.drasalix.romanblack.TablePlugin;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * This class represents one table row: a title and the url of its HTML page.
 */
public class Row implements Serializable {
    /**
     * Both fields start empty, so a row whose xml has no url still hashes here, as "".
     */
    private String title = "";
    private String url = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Gets the name of the row's cache file.
     * @return hex MD5 of the url, 32 digits.
     */
    public String getUrlMd5() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // Signum 1 reads the digest as non-negative, and %032x pads the leading zeros that
            // BigInteger drops, so every name has exactly 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Java platforms must support MD5 and UTF-8, so these checked exceptions are not
            // expected.
            throw new RuntimeException(e);
        }
    }
}
