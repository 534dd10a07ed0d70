/*
 * Download item that stores its target file path and rights dates as metadata entries and adds
 * public error and size fields that BeatDownloader fills in from native events.
 */
package net.zenritra.beatplayer;

public class BeatDownloadItem extends BeatItem {
	/**
	 * SETTING METADATA
	 */
	public void setFileLocation(String loc) { setMetadata("fileLocation", loc); }
	public String fileLocation() { return getMetadata("fileLocation"); }
	public void setDRMStartDate(String date) { setMetadata("DRMStartDate", date); }
	public void setDRMEndDate(String date) { setMetadata("DRMEndDate", date); }
	
	/**
	 * CONSTRUCTOR & FIELDS 
	 */
	public BeatDownloadItem() {
		initialize();
	}
	public int error = NOERROR;
	
	public String errorMsg = ""; 
	
	public long sizeOnServer = 0;
		
	public long sizeDownloaded = 0;
	
	/**
	 * METHODS
	 */
	public void initialize() {
		sizeOnServer = 0;
		sizeDownloaded = 0;
	}
}
