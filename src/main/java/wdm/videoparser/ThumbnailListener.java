/*
 * Callback contract that delivers a thumbnail URL and a preview URL for a download id.
 */
package wdm.videoparser;

public interface ThumbnailListener {
	public void thumbnailsLoaded(long downloadId, String thumbnailUrl, String previewUrl);
}
