/*
 * Callbacks through which segments report start, failure, completion and progress, plus hooks for
 * channel creation, cleanup, size, active segment count and credential prompts.
 */
package wdm.downloaders;

import java.io.IOException;

public interface SegmentListener {
	 void chunkInitiated(String id) throws IOException;  	 
	 void chunkFailed(String id, String cause) ; 	
	 boolean chunkComplete(String id) throws IOException; 	 
	 void chunkUpdated(String id); 	
	 void synchronize() ;	 
	 AbstractChannel createChannel(Segment s);
	 void cleanup(); 	
	 long getSize(); 	
	 boolean shouldCleanup();	 
	 int getActiveChunkCount(); 	
	 boolean promptCredential(String authType, boolean isProxy);
}
