/*
 * Writes Android log entries under one tag, only while KApp reports a debuggable build. Each entry
 * is prefixed with the file, method and line of the code that called the logging method. Null
 * messages are logged as "null msg" at error level and dropped at the other levels.
 */
package com.selvevel.lib.log;

import android.util.Log;

import com.selvevel.lib.KApp;

public class KLog
{
    final static String TAG = "KLog";

    public static final void e(String msg)
    {
        if (KApp.isDebugMode())
        {
            if (msg != null)
            {
                Log.e(KLog.TAG, buildLogMsg(msg));
            }
            else
                Log.e(KLog.TAG, buildLogMsg("null msg"));
        }
    }
    public static final void e(Exception e)
    {
        if (KApp.isDebugMode())
        {
            if (e == null)
            {
                Log.e(KLog.TAG, buildLogMsg("null msg"));
                return;
            }

            // Without an override, getLocalizedMessage returns getMessage, so the cause or
            // toString is used only when both are null.
            if(e.getLocalizedMessage() != null)
                Log.e(KLog.TAG, buildLogMsg(e.getLocalizedMessage()));

            else if(e.getMessage() != null)
                Log.e(KLog.TAG, buildLogMsg(e.getMessage()));

            else if (e.getCause() != null)
                Log.e(KLog.TAG, buildLogMsg(e.getCause().toString()));

            else
                Log.e(KLog.TAG, buildLogMsg(e.toString()));
        }
    }

    public static final void w(String msg)
    {
        if (KApp.isDebugMode())
        {
            if (msg != null)
            {
                Log.w(KLog.TAG, buildLogMsg(msg));
            }
        }
    }

    public static final void i(String msg)
    {
        if (KApp.isDebugMode())
        {
            if (msg != null)
            {
                Log.i(KLog.TAG, buildLogMsg(msg));
            }
        }
    }

    public static final void d(String msg)
    {
        if (KApp.isDebugMode())
        {
            if (msg != null)
            {
                Log.d(KLog.TAG, buildLogMsg(msg));
            }
        }
    }

    public static final void v(String msg)
    {
        if (KApp.isDebugMode())
        {
            if (msg != null)
            {
                Log.v(KLog.TAG, buildLogMsg(msg));
            }
        }
    }

    // Prefixes the message with the file, method and line of the logging call site
    public static String buildLogMsg(String message)
    {
        // Index 4 is read as the call site, which matches a chain of caller, KLog level method,
        // then this method; calling buildLogMsg directly from elsewhere shifts the result one
        // frame up the stack.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];

        StringBuilder sb = new StringBuilder();

        sb.append("[");
        sb.append(ste.getFileName().replace(".java", ""));
        sb.append(" - ");
        sb.append(ste.getMethodName());
        sb.append("] #");
        sb.append(ste.getLineNumber());
        sb.append(" ");
        sb.append(message);

        return sb.toString();
    }
}
