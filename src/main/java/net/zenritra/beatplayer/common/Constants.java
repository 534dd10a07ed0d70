/*
 * Holds the string names and values the rest of the app shares: URL and user-agent settings,
 * broadcast action names, key and value strings, request type names, charset and cipher names, and
 * theme colour key names. Every member is static, so callers read them as Constants.X and need no
 * instance. Most fields are static final String literals. Java treats these as compile-time
 * constants and copies them into each class that reads them, so changing one of those values needs
 * the readers recompiled too. The four fields without final are ordinary statics that any code may
 * reassign at runtime, and every later read sees the new value.
 */
package net.zenritra.beatplayer.common;

import net.zenritra.beatplayer.common.cryptor.STCryptor;

public class Constants {

    public static final String URL_SCHEME = "beatplayer";

    public static final String LAST_COURSE_TAB_INDEX = "LAST_COURSE_TAB_INDEX";
    public static final String LAST_LECTURE_TAB_INDEX = "LAST_LECTURE_TAB_INDEX";

    /**
     * Unlike the final entries, this field and the next two can be reassigned while the app runs,
     * so code that needs the current value should read the field each time rather than keep its
     * own copy.
     */
    public static String CDNUrlString = "http://cdn.example/setup_mobile.php";
    public static String ServiceUrlString = "http://cdn.example/setup_service.php";
    public static String MSCredentialString = "";

    public static final String BeatPlayerErrorDomain = "BeatPlayerErrorDomain";
    public static final String EmptySecretKey = "";

    /**
     * Also not final, so any code can replace the user agent string for later readers; it starts
     * as the plain app name.
     */
    public static String USER_AGENT = "BeatPlayer";

    /**
     * These are the action names for error and warning broadcasts. CustomActionBarActivity listens
     * for both with one receiver and shows a warning alert only when the action equals the warning
     * name; it treats any other action as an error.
     */
    public static final String BEAT_PLAYER_ERROR_INTENT = "BEAT_PLAYER_ERROR_INTENT";
    public static final String BEAT_PLAYER_WARNING_INTENT = "BEAT_PLAYER_WARNING_INTENT";

    public static final String ProtocolVersionString = "0.1";

    /**
     * From here on, key strings are matched by exact, case-sensitive text, so the value, not the
     * Java name, is what counts; some values differ from their names in spelling or case.
     */
    public static final String BPErrorMsgKey = "errorMsg";
    public static final String BPResultCodeKey = "resultCode";
    public static final String BPRetCodeKey = "retCode";
    public static final String BPSiteNameKey = "siteName";
    public static final String BPSiteDescKey = "siteDesc";
    public static final String BPSiteIdKey = "siteId";
    public static final String BPSiteKeyKey = "siteKey";
    public static final String BPSecretKeyKey = "secretKey";
    public static final String BPEncryptMethodKey = "encryptMethod";
    /**
     * The value is "managerUrl" while the name says Manage, so any search for the text must use
     * the value as written.
     */
    public static final String BPManageUrlKey = "managerUrl";
    public static final String BPSiteIconKey = "siteIcon";
    public static final String BPSiteSplashKey = "siteSplash";
    public static final String BPCourseIdKey = "courseId";
    public static final String BPCourseUrlKey = "courseUrl";
    public static final String BPCourseNameKey = "courseName";
    public static final String BPTypeKey = "type";
    public static final String BPLectureUrlKey = "lectureUrl";
    public static final String BPLectureIdKey = "lectureId";
    public static final String BPStudyIdKey = "studyId";
    public static final String BPLectureNameKey = "lectureName";
    public static final String BPUseMultiplierKey = "useMultiplier";
    public static final String BPLectureTimeKey = "lectureTime";
    public static final String BPSubtitleUrlKey = "subtitleUrl";
    public static final String BPSubtitleTypeKey = "subtitleType";
    public static final String BPMovieLastTimeKey = "movieLastTime";
    /**
     * The name says TimeList, but the value is "bookMarkTime" with a capital M.
     */
    public static final String BPBookmarkTimeListKey = "bookMarkTime";
    public static final String BPUseDownloadKey = "useDownload";
    public static final String BPUseStreamingKey = "useStreaming";
    public static final String BPUseResumeKey = "useResume";
    public static final String BPiDownloadKey = "iDownload";
    public static final String BPaDownloadKey = "aDownload";
    /**
     * Both streaming values are all lower case ("istreaming", "astreaming"), unlike the download
     * pair above, so "iStreaming" would not match.
     */
    public static final String BPiStreamingKey = "istreaming";
    public static final String BPaStreamingKey = "astreaming";
    public static final String BPEnableOfflineKey = "enableOffline";
    public static final String BPEnableCellularKey = "enableCellular";
    public static final String BPAutoLoginKey = "autoLogin";
    public static final String BPUserIdKey = "userId";
    public static final String BPUserPassKey = "userPass";
    public static final String BPBlackListKey = "blackList";

    public static final String BPActionKey = "action";
    public static final String BPRequestTypeSite = "siteInfo";
    public static final String BPRequestTypeCourse = "courseInfo";
    public static final String BPRequestTypeLecture = "lectureInfo";
    public static final String BPRequestTypeLMSOption = "boolOpt";
    /**
     * "login" is also the value of BPLoginKey, and BPRequestTypePlayLog shares "playLog" with
     * BPPlayLogKey, so comparing text alone cannot tell which constant a string came from.
     */
    public static final String BPRequestTypeLogin = "login";
    public static final String BPRequestTypeBookmark = "bookMark";
    public static final String BPRequestTypePlayLog = "playLog";
    public static final String BPRequestTypeDownloadProgress = "downloadProgress";
    public static final String BPRequestTypeFileDelete = "deleteFile";

    public static final String BPLoginRequiredKey = "loginRequired";
    public static final String BPLoginUrlKey = "loginUrl";
    public static final String BPFileOrderKey = "fileOrder";
    public static final String BPLmsDomainKey = "lmsDomain";
    public static final String BPMediaDomainKey = "mediaDomain";
    public static final String BPBookmarkUrlKey = "bookMarkUrl";
    public static final String BPPlayLogUrlKey = "playLogUrl";
    public static final String BPPlayLogSaveKey = "playLogSave";
    public static final String BPPlayLogKey = "playLog";
    public static final String BPDownloadUrlKey = "downloadUrl";
    public static final String BPFileDeleteUrlKey = "fileDeleteUrl";
    public static final String BPBookmarkTypeKey = "bookmarkType";
    public static final String BPResumeMarkKey = "resumeMark";
    public static final String BPStreamUrlKey = "streamUrl";
    public static final String BPCheckIdKey = "checkId";
    public static final String BPLoginKey = "login";
    public static final String BPMarkTimeKey = "marktime";
    public static final String BPTimeKey = "time";
    public static final String BPPlayedTimeKey = "playedTime";
    public static final String BPFinalMediaTimeKey = "finalMediaTime";
    public static final String BPPlayFlagKey = "playFlag";
    public static final String BPLinkTypeKey = "linkType";
    public static final String BPIsSampleKey = "isSample";
    public static final String BPVersionKey = "version";
    public static final String BPOsTypeKey = "osType";
    public static final String BPOsVersionKey = "osVersion";
    public static final String BPAppVersionKey = "appVersion";
    public static final String BPDeviceIdKey = "deviceId";
    public static final String BPDeviceDescKey = "deviceDesc";
    public static final String BPSaleIdKey = "saleId";
    public static final String BPExtraIdKey = "extraId";
    /**
     * Both defaults are the one-character string "0", not the number zero, so equals matches "0"
     * but not "00" or "0.0".
     */
    public static final String BPDefaultCheckId = "0";
    public static final String BPDefaultExtraId = "0";
    public static final String BPReplayTypeKey = "replayType";
    public static final String BPOverlapTypeKey = "overlapType";
    public static final String BPMultipleNumKey = "multipleNum";
    public static final String BPDeviceCheckKey = "deviceCheck";
    public static final String BPDeviceCountKey = "deviceCount";
    public static final String BPPayIdKey = "payId";
    public static final String BPEndDateKey = "endDate";
    public static final String BPPlayerInfoKey = "playerInfo";
    public static final String BPDownCountKey = "downCount";
    public static final String BPLastMediaTimeKey = "lastMediaTime";
    public static final String BPLectureTimeViewKey = "lectureTimeView";
    public static final String BPStudyPercentKey = "studyPercent";
    public static final String BPStudyPercentViewKey = "studyPercentView";
    public static final String BPPlayTimeLeftKey = "playTimeLeft";
    public static final String BPProgressKey = "progress";
    public static final String BPPlayedMediaTimeKey = "playedMediaTime";
    public static final String BPDownloadStatusKey = "downloadStatus";
    public static final String BPDownloadPercentKey = "downloadPercent";
    public static final String BPDownloadCompletedKey = "downloadCompleted";
    public static final String BPRemainedTimeKey = "remainedTime";
    public static final String BPDownloadedKey = "downloaded";
    public static final String BPSuspendedKey = "suspended";
    public static final String BPFinishedKey = "finished";
    /**
     * These are three distinct link type strings; "downloadPlay" starts with "download", so a
     * startsWith check would mix them up, while equals keeps them apart.
     */
    public static final String BPLinkTypeStream = "stream";
    public static final String BPLinkTypeDownload = "download";
    public static final String BPLinkTypeDownloadPlay = "downloadPlay";
    /**
     * Boolean flags are stored as text: equals(BPTrueValue) matches only lower-case "true", while
     * Boolean.parseBoolean would also accept "TRUE".
     */
    public static final String BPTrueValue = "true";
    public static final String BPFalseValue = "false";
    public static final String BPSampleValue = "sample";
    public static final String BPPlayerInfoStreaming = "mas";
    public static final String BPPlayerInfoDownload = "mal";

    /**
     * "UTF-8" is a standard charset name that every Java platform must support, so
     * String.getBytes(String) and Charset.forName accept it.
     */
    public static final String UTF8StringEncoding = "UTF-8";
    /**
     * "AES" is the standard Java Cryptography Architecture name for the AES cipher.
     */
    public static final String AESEncryptionMethod = "AES";
    /**
     * This is the only field that is not a String. As an enum reference it is not a compile-time
     * constant, so readers pick up a change without recompiling, and reading it loads STCryptor.
     */
    public static final STCryptor.EncryptionType LOCAL_CACHE_ENCRYPTION_TYPE = STCryptor.EncryptionType.BASE64;

    /**
     * These are the theme colour key names, each with the "color_" prefix; the theme value is
     * spelled "color_thema" and must be used exactly as written.
     */
    public static final String BPBackgroundColorKey = "color_background";
    public static final String BPTabBarColorKey = "color_tabbg";
    public static final String BPThemeColorKey = "color_thema";
    public static final String BPTextColorKey = "color_text";
    public static final String BPDisabledColorKey = "color_disable";
    public static final String BPAccentColorKey = "color_accent";

}
