/*
 * Callback receiving conversion progress as an integer.
 */
package wdm.mediaconversion;

public interface MediaConversionListener {
    void progress(int progress);
}
