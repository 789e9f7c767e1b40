/*
 * Wraps the push library's XGPushManager for a Unity game's main activity: account registration,
 * adding and removing tags, start/stop tracking and resetting the activity's intent. All instances
 * share one static activity, set by the constructor and passed to every library call, so an
 * instance must be built before other methods run. Registration and tag changes are posted to the
 * UI thread of Unity's current activity and run after the method returns.
 */
package com.raldalix.dfws.db;

import android.content.Intent;
import android.util.Log;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.unity3d.player.UnityPlayer;

public class XgPush  
{
	private static XgPush m_XgPush = null;
	/**
	 * Shared by all instances, so each new instance replaces the activity every earlier instance
	 * uses.
	 */
	private static MainActivity mActivity = null;
	private static String mAccount = "";
	public XgPush(MainActivity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Builds a new instance on every call rather than reusing the stored one.
	 */
	public static XgPush getInstance(MainActivity activity)
	{ 
		m_XgPush=new XgPush(activity);
		return m_XgPush;
	}
 
	public void XgActivityStarted()
	{
		XGPushClickedResult click = XGPushManager.onActivityStarted(mActivity);
		if (click != null)
		{
			// 判断是否来自信鸽的打开方式
		}
	}

	/**
	 * Pairs with XgActivityStarted, telling the library the shared activity has stopped.
	 */
	public void XgActivityStoped()
	{
		 XGPushManager.onActivityStoped(mActivity);
	}

	public void RegisteXgPush(String account)
	{
		mAccount = account;
		final String register_account = account;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {  
			@Override  
			public void run() {   
			 
				// The account is the one given to this call, even if a later registration has
				// changed the static mAccount by the time this runs.
				XGPushManager.registerPush(mActivity, register_account, new XGIOperateCallback()
				{
					@Override
					public void onFail(Object data, int code, String msg)
					{
						Log.d("TPush", "注册失败，错误码：" + code + ",错误信息：" + msg);
					}
					
					@Override
					public void onSuccess(Object data, int flag)
					{
						Log.d("TPush", "注册成功，设备token为：" + data +"，账号：" + register_account);
					}
				});
			
			}
		});
	}
	
	public void XgNotifactionClickedResult(XGPushClickedResult click)
	{
		if (mActivity != null && click != null)
		{
			if (click.getActionType() != 0L)
			{
				if (click.getActionType() == 2L)
				{
				}
				else
				{
				}
			}
			else
			{
			}
		}
	}
	
	public void NewsetIntent(Intent intent)
	{
		// Throws NullPointerException if no instance has been built yet.
		mActivity.setIntent(intent);
	}
	
	public void XgSetTag(String tag)
	{
		// Copied into a final local so the anonymous Runnable can capture it.
		final String add_tag = tag;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {  
			@Override  
			public void run() {   
				 XGPushManager.setTag(mActivity, add_tag);
			}
		});
	}
	
	
	public void XgDeleteTag(String tag)
	{
		// Posted like XgSetTag, so the tag is removed only after this method returns.
		final String delete_tag = tag;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {  
			@Override  
			public void run() {   
				XGPushManager.deleteTag(mActivity, delete_tag);
			}
		});
	}
	
	
}
