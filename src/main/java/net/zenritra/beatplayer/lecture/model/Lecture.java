/*
 * Models one lecture as a key-value record filled from server JSON or from a database row whose
 * encryptedData column holds Base64 encrypted JSON. Getters read fields by name from that record,
 * while the favorite flag is kept in its own field taken from the row's favorite column.
 * getLocalPath derives where the downloaded file lives and creates its folders as a side effect,
 * and getLocalFile and hasLocalFile build on it; download state is passed to DownloadManager.
 * Constructors log parse errors instead of throwing, leaving a lecture with whatever was read
 * before the error.
 */
package net.zenritra.beatplayer.lecture.model;

import android.content.Context;
import android.database.Cursor;

import com.selvevel.lib.KApp;
import com.selvevel.lib.log.KLog;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;

import net.zenritra.beatplayer.common.JSONParsableObject;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.download.DownloadManager;
import net.zenritra.beatplayer.member.LoginManager;

import org.json.JSONObject;

public class Lecture extends JSONParsableObject{

    /**
     * Intent action name for favorite-state changes.
     */
    public static final String FAVORITE_STATE_UPDATE_INTENT = "FAVORITE_STATE_UPDATE_INTENT";

    private boolean mFavorite = false;

    public Lecture(Cursor c)
    {
        try
        {
            /**
             *  DB의 암호화 문자열을 복호화하여 JSONObject로 파싱 후 기본 초기화 함수를 호출
             */
            String json = STCryptor.decryptData(c.getBlob(c.getColumnIndex("encryptedData")), "BASE64");
            JSONObject jo = new JSONObject(json);

            init(jo);

            // Only the value 1 marks a favorite; any other number gives false.
            mFavorite = (c.getInt(c.getColumnIndex("favorite")) == 1 );
        }
        catch (Exception e)
        {
            KLog.e(e);
        }
    }

    public Lecture(JSONObject object)
    {
        init(object);
    }

    /**
     * For rows whose JSON is already parsed; only the favorite column is read from the cursor.
     */
    public Lecture(JSONObject object, Cursor c)
    {
        try
        {
            init(object);

            mFavorite = (c.getInt(c.getColumnIndex("favorite")) == 1 );
        }
        catch (Exception e)
        {
            KLog.e(e);
        }
    }

    private void init(JSONObject object)
    {
        try
        {
            /**
             * 필드 초기화
             */
            String[] list = {
                    "siteId",
                    "payId",
                    "saleId",
                    "courseId",
                    "lectureId",
                    "isSample",
                    "lectureName",
                    "lectureTime"
            };
            // keys names the expected fields, but the loop below copies every key in the JSON, so
            // extra fields such as downloadUrl, streamUrl, studyPercent and fileOrder stay
            // readable through getString.
            Collections.addAll(keys, list);

            Iterator<String> iter = object.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                param.put(key, object.get(key));
            }
        }
        catch (Exception e)
        {
            KLog.e(e);
        }
    }





    public String getSiteId()
    {
        return getString("siteId");
    }

    public String getPayId()
    {
        return getString("payId");
    }

    public String getSaleId()
    {
        return getString("saleId");
    }

    public String getCourseId()
    {
        return getString("courseId");
    }

    public String getLectureId()
    {
        return getString("lectureId");
    }

    public String getLectureName()
    {
        return getString("lectureName");
    }

    public String getLectureTime()
    {
        return getString("lectureTime");
    }


    public String getDownloadUrl()
    {
        return getString("downloadUrl");
    }

    public String getStreamUrl()
    {
        return getString("streamUrl");
    }

    public int getStudyPercent()
    {
        String val = getString("studyPercent");
        // A missing value counts as 0 percent.
        return (val != null) ? Integer.valueOf(val) : 0;
    }

    public String getOrder()
    {
        String order = getString("fileOrder");
        // A missing order defaults to "0".
        if(order == null)
            order = "0";
        return order;
    }

    /**
     * Decides sample status from isSample and payId. The text "true" in any case means a sample.
     * "false" means not a sample unless payId equals sample ignoring case and the user has site
     * permission; that case, a missing value and any other text fall through to the exact payId
     * check. For example isSample "false" with payId "sample" gives true with permission and false
     * without it.
     */
    public boolean isSample()
    {
        String value = getString("isSample");

        if(value != null)
        {
            if (value.toLowerCase().equals("true"))
            {
                return true;
            }
            else if (value.toLowerCase().equals("false") && !"sample".equalsIgnoreCase(getPayId()))
            {
                return false;
            }
            else if(!LoginManager.getInstance().hasCurrentSitePermission() && value.toLowerCase().equals("false"))
            {
                return false;
            }
        }

        // Exact, case-sensitive match, unlike the ignore-case check above.
        value = getString("payId");
        if (value == null || !value.equals("sample"))
            return false;

        return true;
    }

    public boolean isFavorite()
    {
        return mFavorite;
    }


    public void setFavorite(int val)
    {
        // Only 1 sets the flag; any other value clears it.
        mFavorite = (val == 1) ? true : false;
    }

    public String getLocalPath()
    {
        try
        {
            // The download URL is preferred; a blank one falls back to the stream URL, and with
            // neither the method returns null.
            String url = getDownloadUrl();
            if(url == null || url.trim().length() <= 0)
            {
                url = getStreamUrl();
            }

            if(url != null && url.trim().length() > 0)
            {
                // The extension runs from the last dot of the URL; for example ".../b.mp4" gives
                // ".mp4" and the path filesDir/SniperPlayer/user/site/course/lecture.mp4, each
                // part replaced by its id. A URL without a dot gives null.
                int index = url.lastIndexOf(".");
                if(index != -1)
                {
                    String ext = url.substring(index);
                    String userId = LoginManager.getInstance().getUserId();

                    // A logged-out user gets the "sample" folder for sample lectures; for other
                    // lectures the null id is concatenated as the text "null".
                    if(userId == null && isSample())
                    {
                        userId = "sample";
                    }

                    Context context = KApp.getAppContext();
                    String localPath = context.getFilesDir()+"/SniperPlayer/"+userId+"/"+getSiteId()+"/"+getCourseId()+"/"+getLectureId()+ext;
                    File directory = new File(context.getFilesDir()+"/SniperPlayer/"+userId);
                    // Folders are created down to the course level on every call, so even
                    // hasLocalFile creates them; the file itself is not created.
                    if(!directory.exists())
                    {
                        directory.mkdirs();
                    }
                    directory = new File(context.getFilesDir()+"/SniperPlayer/"+userId+"/"+getSiteId());
                    if(!directory.exists())
                    {
                        directory.mkdirs();
                    }
                    directory = new File(context.getFilesDir()+"/SniperPlayer/"+userId+"/"+getSiteId()+"/"+getCourseId());
                    if(!directory.exists())
                    {
                        directory.mkdirs();
                    }

                    return localPath;
                }
            }
        }
        catch (Exception e)
        {
            KLog.e(e);
        }

        return null;
    }

    public File getLocalFile()
    {
        try
        {
            String path = getLocalPath();

            // null when no path could be derived from the URLs.
            if(path != null)
            {
                return new File(path);
            }
        }
        catch (Exception e)
        {
            KLog.e(e);
        }

        return null;
    }

    public boolean hasLocalFile()
    {
        try
        {
            File f = getLocalFile();
            // A lecture counts as downloaded only if the derived file exists.
            if(f != null && f.exists())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            KLog.e(e);
        }

        return false;
    }

    public boolean downloading()
    {
        return DownloadManager.getInstance().downloading(this);
    }

    public int downloadProgress()
    {
        return DownloadManager.getInstance().downloadProgress(this);
    }
}
