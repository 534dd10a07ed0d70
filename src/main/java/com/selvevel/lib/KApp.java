/*
 * Records the application context and whether the installed package is debuggable when the process
 * starts, and exposes both through static getters, along with app, OS and device version strings.
 * onCreate must have run before any static getter is used: until then getAppContext returns null
 * and isDebugMode returns false, which also keeps KLog silent.
 */
package com.selvevel.lib;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selvevel.lib.log.KLog;

public class KApp extends Application
{
    protected static Context context;
    /**
     * Stays false until onCreate runs; KLog checks it before every write.
     */
    private static boolean DEBUG = false;

    public static boolean isDebugMode()
    {
        return DEBUG;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        KApp.context = getApplicationContext();
        KApp.DEBUG = isDebuggable(KApp.context);
    }

    public static Context getAppContext()
    {
        return KApp.context;
    }

    private boolean isDebuggable(Context ctx)
    {
        boolean debuggable = false;

        PackageManager pm = ctx.getPackageManager();
        try
        {
            ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
            // FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute, which debug builds set.
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            /*debuggable variable will remain false*/
        }

        return debuggable;
    }

    public static String getAppVersionString()
	{
		// Stays null if the package lookup throws, after the failure is logged through KLog, so
		// callers must handle a null result.
		String versionName = null;
		try
		{
			PackageInfo pinfo = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
			versionName = pinfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			KLog.e(e);
		}
		
		return versionName;
	}
	
	public static String getOSVersionString()
	{
		return Build.VERSION.RELEASE;
	}

    public static String getDeviceName()
    {
        return Build.MODEL;
    }

    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }
}
