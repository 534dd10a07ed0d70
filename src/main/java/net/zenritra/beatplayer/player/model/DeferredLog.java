/*
 * Holds one row of deferred log data from a database cursor: its id, site id, URL and a payload
 * string, exposed through getters.
 */
package net.zenritra.beatplayer.player.model;

import android.database.Cursor;

import com.selvevel.lib.log.KLog;

public class DeferredLog {
  private int mId;
  private String mSiteId;
  private String mUrl;
  private String mDataString;

  /**
   * Reads the cursor's current row, so the caller positions it first. Any failure is logged and
   * fields not yet read stay 0 or null.
   */
  public DeferredLog(Cursor c) {
    try {
      mId = c.getInt(c.getColumnIndex("_id"));
      mSiteId = c.getString(c.getColumnIndex("siteId"));
      mUrl = c.getString(c.getColumnIndex("url"));
      mDataString = new String(c.getBlob(c.getColumnIndex("data")));
    }
    catch (Exception e) {
      KLog.e(e);
    }
  }

  public int getId() {
    return mId;
  }

  public String getUrl() {
    return mUrl;
  }

  public String getSiteId() {
    return mSiteId;
  }

  public String getDataString() {
    return mDataString;
  }

  
}
