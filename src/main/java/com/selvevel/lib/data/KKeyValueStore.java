/*
 * Keeps typed key-value settings in one private SharedPreferences file through a single eagerly
 * built instance. Static get and put methods for String, int, long, float and boolean forward to
 * private helpers on that instance. Getters without a default use a per-type fallback, and the
 * setDefault methods change it for every caller. A read that throws, for example when the key
 * holds a value of another type, returns the default and writes it over the key. The instance is
 * created when the class first loads and calls KApp.getAppContext, so that must not happen before
 * KApp.onCreate.
 */
package com.selvevel.lib.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvevel.lib.KApp;
import com.selvevel.lib.log.KLog;

public class KKeyValueStore
{
	/**
	 * Built during class initialisation, so KApp's context must already be set when any member of
	 * this class is first touched.
	 */
	private static final KKeyValueStore instance = new KKeyValueStore();
    public static KKeyValueStore getInstance()
    {
        return instance;
    }
	
	private SharedPreferences mPrivatePref;
    private String mPrivatePrefName;

    /**
     * Per-type fallbacks for the one-argument getters: until changed, a missing String reads as
     * null, int and long as -1, float as 0 and boolean as false.
     */
    private String mDefaultStringValue = null;
    private int mDefaultIntValue = -1;
    private long mDefaultLongValue = -1;
    private float mDefaultFloatValue = 0f;
    private boolean mDefaultBoolValue = false;

	protected KKeyValueStore()
	{
        // Dots become underscores and a suffix is added, so a package named com.example.app uses
        // the file com_example_app_private.
        String SP_NAME = KApp.getAppContext().getPackageName().replace(".", "_") + "_private";
		KLog.e("INIT KV STORE: " + SP_NAME);
        mPrivatePrefName = SP_NAME;
        final int SP_MODE = Context.MODE_PRIVATE;
		// MODE_PRIVATE keeps the file readable only by this app's user ID.
		mPrivatePref = KApp.getAppContext().getSharedPreferences(SP_NAME, SP_MODE);
	}

    protected void reset()
    {

    }
	
	//=======================================================
	// Preference file
	//=======================================================
	public boolean hasPrivateStore()
	{
		return mPrivatePref != null;
	}

	public String getPrivateStoreName()
	{
		return mPrivatePrefName;
	}

    /**
     * Later reads and writes go to the named file; values in the previous file are left as they
     * were and are not copied.
     */
    public void setStoreName(String name)
    {
        mPrivatePrefName = name;
        KLog.e("INIT KV STORE: " + name);
        final int SP_MODE = Context.MODE_PRIVATE;
        mPrivatePref = KApp.getAppContext().getSharedPreferences(name, SP_MODE);
    }
	
	public void clear()
	{
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // straight after clear already sees an empty store.
        SharedPreferences.Editor editor = mPrivatePref.edit();
        editor.clear();
        editor.apply();
        reset();
	}

    //=======================================================
    // String
    //=======================================================
    public void setDefaultStringValue(String defValue)
    {
        mDefaultStringValue = defValue;
    }

    private String _getString(String key, String def)
    {
        String value;
        try
        {
            // SharedPreferences throws ClassCastException when the key holds a non-String value;
            // the catch then returns def and overwrites the key with it, so the stored type
            // becomes String, and with a null def the write removes the key instead.
            value = mPrivatePref.getString(key, def);
        }
        catch (Exception e)
        {
            value = def;
            _putString(key, def);
        }
        return value;
    }
    private String _getString(String key)
    {
        return _getString(key, mDefaultStringValue);
    }
    public static String getString(String key)
    {
        return getInstance()._getString(key);
    }
    public static String getString(String key, String defaultValue)
    {
        return getInstance()._getString(key, defaultValue);
    }

    private void _putString(String key, String value)
    {
        SharedPreferences.Editor editor = mPrivatePref.edit();
        editor.putString(key, value);
        editor.apply();
    }
	/**
	 * The write is applied asynchronously, but getString on this instance sees the new value
	 * immediately.
	 */
	public static void putString(String key, String value)
	{
		getInstance()._putString(key, value);
	}

    //=======================================================
    // Int
    //=======================================================
    public void setDefaultIntValue(int defValue)
    {
        mDefaultIntValue = defValue;
    }

    private int _getInt(String key, int def)
    {
        int value;
        try
        {
            // Same recovery as _getString: a stored "5" read through getInt(key) throws, returns
            // -1 and leaves the key holding the int -1.
            value = mPrivatePref.getInt(key, def);
        }
        catch (Exception e)
        {
            value = def;
            _putInt(key, def);
        }
        return value;
    }
    private int _getInt(String key)
    {
        return _getInt(key, mDefaultIntValue);
    }
    public static int getInt(String key)
    {
        return getInstance()._getInt(key);
    }
    public static int getInt(String key, int defaultValue)
    {
        return getInstance()._getInt(key, defaultValue);
    }

    private void _putInt(String key, int value)
    {
        SharedPreferences.Editor editor = mPrivatePref.edit();
        editor.putInt(key, value);
        editor.apply();
    }
	public static void putInt(String key, int value)
	{
		getInstance()._putInt(key, value);
	}

    //=======================================================
    // Long
    //=======================================================
    public void setDefaultLongValue(long defValue)
    {
        mDefaultLongValue = defValue;
    }

    private long _getLong(String key, long def)
    {
        long value;
        try
        {
            value = mPrivatePref.getLong(key, def);
        }
        catch (Exception e)
        {
            value = def;
            _putLong(key, value);
        }
        return value;
    }
    private long _getLong(String key)
    {
        return _getLong(key, mDefaultLongValue);
    }
    public static long getLong(String key)
    {
        return getInstance()._getLong(key);
    }
    public static long getLong(String key, long defaultValue)
    {
        return getInstance()._getLong(key, defaultValue);
    }

    private void _putLong(String key, long value)
    {
        SharedPreferences.Editor editor = mPrivatePref.edit();
        editor.putLong(key, value);
        editor.apply();
    }
    public static void putLong(String key, long value)
    {
        getInstance()._putLong(key, value);
    }

    //=======================================================
    // Float
    //=======================================================
    public void setDefaultFloatValue(float defValue)
    {
        mDefaultFloatValue = defValue;
    }
    /**
     * No numeric conversion happens: a key written with putInt or putLong throws here and is
     * overwritten with def.
     */
    private float _getFloat(String key, float def)
    {
        float value;
        try
        {
            value = mPrivatePref.getFloat(key, def);
        }
        catch (Exception e)
        {
            value = def;
            _putFloat(key, def);
        }
        return value;
    }
    private float _getFloat(String key)
    {
        return _getFloat(key, mDefaultFloatValue);
    }
    public static float getFloat(String key)
    {
        return getInstance()._getFloat(key);
    }
    public static float getFloat(String key, float defaultValue)
    {
        return getInstance()._getFloat(key, defaultValue);
    }

    private void _putFloat(String key, float value)
    {
        SharedPreferences.Editor editor = mPrivatePref.edit();
        editor.putFloat(key, value);
        editor.apply();
    }
    public static void putFloat(String key, float value)
    {
        getInstance()._putFloat(key, value);
    }

    //=======================================================
    // Bool
    //=======================================================
    public void setDefaultBooleanValue(boolean defValue)
    {
        mDefaultBoolValue = defValue;
    }
    private boolean _getBool(String key, boolean def)
    {
        boolean value;
        try
        {
            value = mPrivatePref.getBoolean(key, def);
        }
        catch (Exception e)
        {
            value = def;
            _putBoolean(key, def);
        }
        return value;
    }
    private boolean _getBool(String key)
    {
        return _getBool(key, mDefaultBoolValue);
    }
    public static boolean getBoolean(String key)
    {
        return getInstance()._getBool(key);
    }
    public static boolean getBoolean(String key, boolean defaultValue)
    {
        return getInstance()._getBool(key, defaultValue);
    }

    private void _putBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = mPrivatePref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
	public static void putBoolean(String key, boolean value)
	{
		getInstance()._putBoolean(key, value);
	}
}
