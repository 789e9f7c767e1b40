/*
 * Keeps the controller's floating icon in step with whether this app is on screen. onCreate starts
 * a Timer that runs WindowCheckTask every 200 ms. Each run checks the foreground state, whether
 * any floating window exists and FloatWindowConfig.displayConnectIcon, then posts a create or
 * remove call to the handler. Window changes go through MyWindowManager inside handler posts, so
 * they run on the thread that built the service rather than on the Timer thread. Clients that bind
 * reach the service through MyBinder to open or close the big window, and unbinding removes both
 * windows.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 悬浮窗后台定时器服务
 */
public class FloatWindowService extends Service {

    /**
     * Returned from every onBind so a bound client can call openDialog and closeDialog on this
     * service.
     */
    private MyBinder binder = new MyBinder();
    
    /**
     * 用于在线程中创建或移除悬浮窗。
     */
    private Handler handler = new Handler();
       
    /**
     * 定时器，定时进行检测当前应该创建还是移除悬浮窗。
     */
    private Timer timer;
    
    /**
     * 检查当前应用是否处于前台
     * @return true:前台  false:后台
     */
    private boolean isAppInForeground() {
        // Before Lollipop it compares the package of the top activity of the single most recent
        // task. From Lollipop on it scans running processes for one named like this package. If no
        // match is found, or the process list is null, it falls through to false.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            ComponentName componentName = runningTaskInfos.get(0).topActivity;
            if (componentName != null && getPackageName().equals(componentName.getPackageName())) {
                return true;
            }
        } else {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(getPackageName())) {
                        // VISIBLE importance also counts, so an app that is visible but not
                        // focused still keeps its icon.
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    public void closeDialog() {
        // Posted like the other window changes, so it can be called from any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MyWindowManager.removeBigWindow(getApplicationContext());
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService onCreate");
        super.onCreate();
        if (timer == null) {
            timer = new Timer();
            // 定时检测应创建还是移除悬浮窗
            WindowCheckTask windowCheckTask = new WindowCheckTask();
            // A delay of 0 runs the first check at once; after that a check is due every 200 ms at
            // a fixed rate.
            timer.scheduleAtFixedRate(windowCheckTask, 0, 200);
        }
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService onDestroy  ");
        // 取消定时器
        timer.cancel();
        timer = null;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService onUnbind  ");
        // Removes both windows when clients unbind. The timer keeps running until onDestroy, so a
        // later check can show the small icon again if the app is still in front.
        handler.post(new Runnable() {  
            @Override
            public void run() {
                MyWindowManager.removeSmallWindow(getApplicationContext());
                MyWindowManager.removeBigWindow(getApplicationContext());
            }
        });
        return super.onUnbind(intent);
    }
    
    public void openDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MyWindowManager.createBigWindow(getApplicationContext());
            }
        });
    }
    
    public class MyBinder extends Binder {

        public FloatWindowService getService() {
            return FloatWindowService.this;
        }
    }

    /**
     * 根据应用是否在前台及配置，创建或移除悬浮窗
     */
    class WindowCheckTask extends TimerTask {
        @Override
        public void run() {
            // Three cases: show the small icon when the app is in front, no window is up and the
            // config allows it; remove both windows when the app is in front but the config turns
            // the icon off; remove both when the app has gone to the back. isWindowShowing is read
            // on the Timer thread before the post runs, so several ticks can queue
            // createSmallWindow, but its smallView null check adds only one icon. While the big
            // window is open, isWindowShowing is true, so no small icon appears beside it.
            if (isAppInForeground() && !MyWindowManager.isWindowShowing()
                    && FloatWindowConfig.displayConnectIcon) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyWindowManager.createSmallWindow(getApplicationContext());
                    }
                });
            } else if (isAppInForeground() && MyWindowManager.isWindowShowing()
                    && !FloatWindowConfig.displayConnectIcon) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyWindowManager.removeSmallWindow(getApplicationContext());
                        MyWindowManager.removeBigWindow(getApplicationContext());
                    }
                });
            } else if (!isAppInForeground() && MyWindowManager.isWindowShowing()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyWindowManager.removeSmallWindow(getApplicationContext());
                        MyWindowManager.removeBigWindow(getApplicationContext());
                    }
                });
            }
        }
    }

}
