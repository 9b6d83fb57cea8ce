package wdm.downloaders.hls;

/**
 * Interface for segments that can provide decryption keys and IVs
 */
public interface HlsEncryptedSouce {
    /**
     * @param keyUrl The URL of the key
     * @return true if the key for this segment is already known/available
     */
    boolean hasKey(String keyUrl);

    /**
     * @param keyUrl The URL of the key
     * @param keyBytes The key bytes
     */
    void setKey(String keyUrl, byte[] keyBytes);

    /**
     * @param keyUrl The URL of the key
     * @return The IV for this segment, or null if no IV is used
     */
    String getIV(String keyUrl);

    /**
     * @param keyUrl The URL of the key
     * @return The key bytes, or null if not yet fetched
     */
    byte[] getKey(String keyUrl);
}
