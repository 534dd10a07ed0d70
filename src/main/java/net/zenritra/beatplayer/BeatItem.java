/*
 * Media item whose locations, ids and extra metadata all live as string entries in a private
 * BeatItemImpl; every accessor delegates there, so an unset value reads back as an empty string.
 * toJSONString exposes the whole map, which BeatDownloader passes to native code. The class also
 * defines the numeric error codes stored in the items' error fields.
 */
package net.zenritra.beatplayer;

public class BeatItem {
	// error code
	public static final int NOERROR = 0;
	/**
	 * Codes are grouped by hundreds: 1xx file, 2xx network with 21x for server replies, 3xx
	 * download, 5xx core with 51x demuxer, 52x decoder, 53x renderer and 54x device, 6xx system.
	 */
	public static final int DOWNLOAD_SIZE_MISMATCH = 300;
	public static final int GENERAL_FILE_ERROR = 100;
    public static final int EMTPY_FILENAME = 101;
    public static final int FILE_NOT_FOUND = 102;
    public static final int ACCESS_DENIED = 103;
    public static final int FILE_OPEN_ERROR = 104;
    public static final  int INVALID_FORMAT = 105;
    public static final int INVALID_KEY = 106;
    public static final int FILE_READ_ERROR = 107;
    public static final int FILE_WRITE_ERROR = 108;
    public static final int GENERAL_NETWORK_ERROR = 200;
    public static final int HOST_NOT_FOUND = 201;
    public static final int NO_ADDRESS_FOUND = 202;
    public static final int DNS_ERROR = 203;
    public static final int EMPTY_URL = 204;
    public static final int NETWORK_READ_ERROR = 205;
    public static final int GENERAL_SERVER_ERROR = 210;
    public static final int SERVER_FILE_NOT_FOUND = 211;
    public static final int SERVER_UNEXPECTED_RESPONSE = 212;
    public static final int GENERAL_CORE_ERROR = 500;
    public static final int CORE_DEMUXER_ERROR = 510;
    public static final int DEMUXER_OPEN_ERROR = 511;
	public static final int DEMUXER_NO_STREAM = 512;
	public static final int DEMUXER_READ_ERROR = 513;
	public static final int CORE_DECODER_ERROR = 520;
	public static final int AUDIO_DECODER_OPEN_ERROR = 521;
	public static final int VIDEO_DECODER_OPEN_ERROR = 522;
	public static final int CORE_RENDERER_ERROR = 530;
	public static final int AUDIO_RENDERER_OPEN_ERROR = 531;
	public static final int VIDEO_RENDERER_OPEN_ERROR = 532;
	public static final int CORE_DEVICE_ERROR = 540;
	public static final int AUDIO_DEVICE_OPEN_ERROR = 541;
	public static final int VIDEO_DEVICE_OPEN_ERROR = 542;	
	public static final int GENERAL_SYSTEM_ERROR = 600;
	public static final int SYSTEM_OUT_OF_MEMORY = 601;
	/**
	 * Catch-all outside the grouped ranges.
	 */
	public static final int UNKNOWN_ERROR = 99999;

	public void setMediaLocation(String mediaLocation) {
        _impl.setMediaLocation(mediaLocation);
    }

    public String mediaLocation() {
        return _impl.mediaLocation();
    }

    public void setSubtitleLocation(String subtitleLocation) {
        _impl.setSubtitleLocation(subtitleLocation);
    }

    public String subtitleLocation() {
        return _impl.subtitleLocation();
    }

    public void setSID(String sid) {
        _impl.setSID(sid);
    }
	
    public String SID() {
        return _impl.SID();
    }

    public void setUID(String uid) {
        _impl.setUID(uid);
    }

    public String UID() {
        return _impl.UID();
    }

    /**
     * Keys are shared with the named accessors, so setting "SID" here is the same as setSID, and a
     * later put with the same key replaces the earlier value.
     */
    public void setMetadata (String mdKey, String mdValue) {
        _impl.setMetadata(mdKey, mdValue);
    }

    public String getMetadata (String mdKey) {
        return _impl.getMetadata(mdKey);
    }

    public String toJSONString() {
        return _impl.toJSONString();
    }

    /**
     * Created with the item, so _impl is never null and every item starts with an empty metadata
     * map.
     */
    private BeatItemImpl _impl = new BeatItemImpl();
}
