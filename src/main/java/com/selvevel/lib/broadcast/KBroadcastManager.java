/*
 * Thin static wrappers around LocalBroadcastManager that send, register and unregister intents
 * inside this process only. The overloads without a Context use KApp's application context, so
 * they need KApp.onCreate to have run. The array overloads loop over single sends or
 * unregistrations, while register builds one IntentFilter from all the actions.
 */
package com.selvevel.lib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selvevel.lib.KApp;

public class KBroadcastManager
{
	// Send message
	public static void send(Context ctx, Intent i)
	{
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
	}
	public static void send(Context ctx, String action)
	{
		Intent i = new Intent(action);
		send(ctx, i);
	}
    public static void send(Context context, String[] actions)
    {
        // Each action goes out as its own bare Intent, in array order.
        for (String a : actions)
        {
            KBroadcastManager.send(context, a);
        }
    }
	public static void send(String action)
	{
		send(KApp.getAppContext(), action);
	}
	public static void send(Intent i)
	{
		send(KApp.getAppContext(), i);
	}
	
	// Register
	public static void register(Context ctx, String[] actions, BroadcastReceiver receiver) 
	{
		// An empty actions array yields a filter with no actions, so the receiver is registered
		// but matches nothing.
		IntentFilter filter = new IntentFilter();
		
		for(String action : actions)
		{
			filter.addAction(action);
		}
		
	    LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
	}
	public static void register(Context ctx, String action, BroadcastReceiver receiver)
	{
		String[] actions = { action };
		register(ctx, actions, receiver);
	}

	// Unregister
	public static void unregister(Context ctx, BroadcastReceiver[] receivers)
	{
        for (BroadcastReceiver r : receivers)
        {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(r);
        }
	}
	public static void unregister(Context ctx, BroadcastReceiver receiver)
	{
		BroadcastReceiver[] receivers = { receiver };
		unregister(ctx, receivers);
	}
}
