/*
 * Runs a worker thread that measures the total app cache every three minutes and posts or removes
 * one notification according to the user's threshold in MB. The threshold and notifyId are shared
 * with MainActivity, which also opens stopSignal to end the worker loop. onCreate builds the
 * provider, the closed signal and the thread before starting it; onDestroy clears keepRunning,
 * removes the notification and opens the signal.
 */
package cn.com.prinerex.superclean;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.format.Formatter;

import cn.com.prinerex.superclean.engine.CacheInfoProvider;

import java.lang.reflect.InvocationTargetException;

public class NotifyingService extends Service {
	private Thread worker;

	private CacheInfoProvider cacheInfoProvider;

	/**
	 * Static so the worker can cancel through it; onCreate sets it before the thread starts.
	 */
	public static NotificationManager notificationManager;

	private boolean keepRunning = true;

	long cacheSize;

	private static boolean alive = true;

	/**
	 * Static so MainActivity can open it; it is created closed in onCreate, before the worker
	 * first blocks on it.
	 */
	public static ConditionVariable stopSignal;

	/**
	 * MainActivity cancels by this id, so both must keep using the same value.
	 */
	static int notifyId = 20130812;

	String cacheSizeText;

	/**
	 * Synchronized with onDestroy, so a post either finishes before the cancel there or sees
	 * keepRunning false and returns without posting.
	 */
	private synchronized void showNotification(int iconID, String cachesize) {
		if (!keepRunning) return;
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		it.setClass(this, MainActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent intent = PendingIntent.getActivity(this, 0, it, 0);
		String clickMessage = cachesize + getString(R.string.notify__release_memory);
		Notification.Builder builder=new Notification.Builder(this);
		     builder.setContentIntent(intent)
                    .setSmallIcon(iconID)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(clickMessage);//提示文本   
		Notification notification=builder.getNotification();
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(notifyId, notification);
	}
	
	public int getNotifyThreshold() {
    	SharedPreferences prefs = getSharedPreferences("menuIsShowNotification", Context.MODE_PRIVATE);
    	return prefs.getInt("isShowNotification", 10);
	}
	
	private Runnable monitorTask = new Runnable() {

		@Override
		public void run() {
			while (keepRunning) {
				int iconID = R.drawable.ic_clean_cache;
				cacheInfoProvider.loadCacheItems(NotifyingService.this);
				boolean measured = false;
				try {
					cacheSize = cacheInfoProvider.getCacheSize(NotifyingService.this);
					measured = true;
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
 
				// A threshold of 1 means always notify, whatever the size. A failed measure leaves
				// the notification as it was.
				if (!measured) {
				} else if(getNotifyThreshold() == 1) {
					if(cacheSize > 1024*1024*50 && cacheSize <=1024*1024*80 ) {
						iconID = R.drawable.ic_clean_cache_yellow;
					}
					if(cacheSize > 1024*1024*80){

						iconID = R.drawable.ic_clean_cache_red;
					}

					cacheSizeText = Formatter.formatFileSize(NotifyingService.this, cacheSize);
					showNotification(iconID, cacheSizeText);
					
				} else 
					if (cacheSize >= getNotifyThreshold() * 1024 * 1024) {
					if (cacheSize > 1024*1024*(getNotifyThreshold()*2) && cacheSize <=1024*1024*(getNotifyThreshold()*3)) {
						iconID = R.drawable.ic_clean_cache_yellow;
					}
					if (cacheSize > 1024*1024*(getNotifyThreshold()*3)) {
						iconID = R.drawable.ic_clean_cache_red;
					}
					
					cacheSizeText = Formatter.formatFileSize(NotifyingService.this, cacheSize);
					showNotification(iconID, cacheSizeText);
					
					}else {
						try {
							// Cancelling an id that has no notification has no effect, so a cache
							// under the threshold just keeps the bar empty.
							notificationManager.cancel(notifyId);
						} catch (Exception e) {
						}
				}
				
				// Waits up to 180,000 ms (three minutes); a true return means the signal was
				// opened, so the loop ends and the service stops itself.
				if (stopSignal.block(1000 * 60 * 3)) break;
			}
			stopSelf();
		}
	};

	private final IBinder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		cacheInfoProvider = new CacheInfoProvider();
		worker = new Thread(null, monitorTask, "NotifyingService");
		stopSignal = new ConditionVariable(false);
		worker.start();
	}

	@Override
	public synchronized void onDestroy() {
		// Stops the worker posting again once the notification is removed.
		keepRunning = false;
		notificationManager.cancel(notifyId);
		stopSignal.open();
		alive = false;
	}
}
