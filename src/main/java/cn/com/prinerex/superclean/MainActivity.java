/*
 * Shows the cache found for installed apps, lets the user clear it, and controls the background
 * service that posts a cache-size notification. Each scan runs two AsyncTasks: one fills
 * cacheItems, the formatted total and the cacheSizes map, and the other steps the status text
 * through package labels before building the list and wiring the clean button. The button either
 * clears the cache and rescans, or only rescans when nothing was found. Several SharedPreferences
 * files hold state across launches: a launch counter, a rated flag and the notification threshold,
 * which NotifyingService reads from the same file and key.
 */
package cn.com.prinerex.superclean;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.prinerex.superclean.model.CacheItem;
import cn.com.prinerex.superclean.util.ToastHelper;
import cn.com.prinerex.superclean.engine.CacheInfoProvider;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements View.OnClickListener, PopupMenuHelper.OnMenuItemSelectedListener {
    private ListView listView;
    private CacheListAdapter adapter;
    private List<CacheItem> cacheItems = new ArrayList<CacheItem>();
    private CacheInfoProvider cacheInfoProvider;
    private Map<String, Long> cacheSizes;
    private TextView statusText;
    private PackageManager packageManager;
    private String cacheSizeText;
    private NotificationManager nm;
    private AdView adView;
    private LinearLayout loadingLayout;
    
    private ImageView cleanButton;
 
    private PopupMenuHelper popupMenu;
	private ImageView refreshIcon;
	private ImageView titleIcon;
    
    Animation animation = null;
    
    class DataListener extends IPackageDataObserver.Stub {
        @Override
        public void onRemoveCompleted(final String packageName, final boolean succeeded) {
        }
    }

    /**
     * Sends the app's Play Store link as plain text through a chooser; any failure to start it is
     * ignored.
     */
    private void shareApp() {
    	 String url ="http://play.google.com/store/apps/details?id="+getPackageName();
    	    try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            } catch (Exception e) {
            }
    }
    
    
    /**
     * cacheSizes must already exist before this runs, because fillCacheMap puts into it from the
     * background thread; scanPackages creates it first.
     */
    private void startCacheScan() {
        AsyncTask<Void, Void, Void> cacheLoadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Replaces the list rather than clearing it, so the adapter and click handler read
                // whatever list is current when they run.
                cacheItems = cacheInfoProvider.loadCacheItems(MainActivity.this);
                cacheSizeText = Formatter.formatFileSize(
                        MainActivity.this, cacheInfoProvider.getTotalCacheSize());
                fillCacheMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        };
        cacheLoadTask.execute();
    }
    
    /**
     * Counts how many times onCreate has run; it starts at 0 when nothing is stored yet.
     */
    public int getLaunchCount() {
    	SharedPreferences prefs = getSharedPreferences("startTime", Context.MODE_PRIVATE);
    	return prefs.getInt("startTimeValue", 0);
    }
    
	@Override
	public void onMenuItemSelected(int id) {
		// The ids follow the order of the five items given in initPopupMenu: notification
		// threshold, rate, publisher search, share, exit.
		if (id == 0) {
			showNotifyDialog();
		}
		if (id == 1) {
			showRateDialog(false);
		}
		if (id == 2) {
			Intent i = new Intent();
			i.setData(Uri.parse("market://search?q=pub:Example+Developer"));
			i.setAction(Intent.ACTION_VIEW);
			startActivity(i);
		}
		if (id == 3) {
			shareApp();
		}
		if (id == 4) {
			finish();
		}
	}

	    /**
	     * API 9 and later use the application-details settings action; older levels open
	     * InstalledAppDetails directly, with the extra key "pkg" on API 8 and the longer key below
	     * that. Failures are only printed.
	     */
	    public void openAppSettings(String packageName) {
	        try {
				int apiLevel = android.os.Build.VERSION.SDK_INT;
				Intent intent = new Intent();
				if(apiLevel>=9){
					Uri uri = Uri.parse("package:" + packageName);
					intent=new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",uri);
					startActivity(intent);
				}else{
					String appPkgName =apiLevel==8?"pkg":"com.android.settings.ApplicationPkgName";
					intent.setAction(Intent.ACTION_VIEW);
					intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
					intent.putExtra(appPkgName,packageName);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }

		
	
	/**
	 * When isCancelExit is true, both buttons also close the activity, which is how the back-key
	 * path exits after asking.
	 */
	public void  showRateDialog(final boolean isCancelExit){
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.dialog_title_pj))  
        .setIcon(R.drawable.menu_list_star)
        .setMessage(getString(R.string.dialog_message_pj))
		.setPositiveButton(getString(R.string.dialog_positive_OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			 String uri ="market://details?id="+getPackageName();
	    	 Intent it =new Intent();
	         it.setData(Uri.parse(uri));
	         it.setAction(Intent.ACTION_VIEW);
	         startActivity(it);
	         // Recording the rating stops onKeyDown from offering this dialog again.
	         markAssessed();
	         if(isCancelExit)
	         finish();
			}
		}).setNegativeButton(getString(R.string.dialog_negative_CANCEL), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 if(isCancelExit)
				 finish();
			}
		}).show();
	}
	   
	
	public void markAssessed() {
		SharedPreferences prefs = getSharedPreferences("assess", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("assessFlag", "1");
		editor.commit();
	}
    /**
     * Stores the threshold in MB that NotifyingService compares against; 1 means notify at any
     * size and -1 means disabled.
     */
    public void saveNotifyThreshold(int threshold) {
    	SharedPreferences prefs = getSharedPreferences("menuIsShowNotification", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("isShowNotification", threshold);
		editor.commit();
    }
    /**
     * The isDelete argument is not read here; a scan after cleaning takes the same path as the
     * first scan.
     */
    public void scanPackages(final boolean isDelete) {
        packageManager = this.getPackageManager();
        cacheSizes = new HashMap<String, Long>();
        startCacheScan();
        AsyncTask<Void, PackageInfo, Void> packageLoadTask =
                new AsyncTask<Void, PackageInfo, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                statusText.setText("Loading...");
            }

            @Override
            protected Void doInBackground(Void... params) {
            	List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            	// Walks only the first fifth of the installed packages, 5 ms apart, so the status
            	// text shows progress. With 100 packages, 20 labels appear over about 100 ms.
            	for (int i = 0; i < packages.size()/5; i++) {
            		SystemClock.sleep(5L);
            		publishProgress(packages.get(i));
            	}
                return null;
            }
            
            @Override
            protected void onProgressUpdate(PackageInfo... values) {
            	super.onProgressUpdate(values);
            	PackageInfo packageInfo = values[0];
                statusText.setText(getString(R.string.scaning)+":"+packageInfo.applicationInfo.loadLabel(packageManager));
            }

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				statusText.setText(getString(R.string.scanover));
				  List<Map.Entry<String, Long>> sortedList = new ArrayList<Map.Entry<String, Long>>(cacheSizes.entrySet());
			        // Comparing o2 with o1 puts the largest cache first.
			        Collections.sort(sortedList, 
			          new Comparator<Map.Entry<String, Long>>() {
			            public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
			                return o2.getValue().compareTo(o1.getValue());
			            }
			        });
			      Intent intent = new Intent();
				// Hands the formatted total back under "count" with result code 0 for any caller
				// that started this activity for a result.
				intent.putExtra("count",cacheSizeText);
				setResult(0, intent);
		        adapter = new CacheListAdapter();
		        listView.setAdapter(adapter);
		        // An empty map means no app had a positive cache size, so the idle icons and the
		        // "no cache" text are shown.
		        if(cacheSizes.size() == 0) {
		        	statusText.setText(getString(R.string.very_clean)+getString(R.string.no_cache));
		        	refreshIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_refresh));
		        	titleIcon.setImageDrawable(getResources().getDrawable(R.drawable.mm_title_lefticon_empty));
		        }else {
		        	refreshIcon.setImageDrawable(getResources().getDrawable(R.drawable.one_key_clean2));
		        	titleIcon.setImageDrawable(getResources().getDrawable(R.drawable.mm_title_lefticon_full));
		        	statusText.setText(getString(R.string.clear_app)+cacheSizes.size()+getString(R.string.release_memory)+ cacheSizeText);
		        }

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The row position indexes cacheItems, the same list getView reads.
						String packageName = cacheItems.get(position).getPackageName();
						openAppSettings(packageName);
					}
				});
				cleanButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// With nothing to clean, the button only spins and rescans.
						if (cacheSizes.size() == 0) {
						Animation operatingAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.round_loading);
						findViewById(R.id.iv_clean_it_cache).startAnimation(operatingAnim);
						scanPackages(true);
						}else{
						// Moves the button horizontally from -10 to 10 pixels over 2000 ms as
						// feedback while the cache is cleared.
						Animation shakeAnimation = new TranslateAnimation(-10, 10, 0, 0);
						shakeAnimation.setRepeatMode(Animation.REVERSE);
						shakeAnimation.setInterpolator(MainActivity.this, android.R.anim.anticipate_overshoot_interpolator);
						shakeAnimation.setDuration(2000);
						findViewById(R.id.iv_clean_it_cache).startAnimation(shakeAnimation);
						cacheInfoProvider.clearCache(MainActivity.this);
						ToastHelper.getInstance().show(MainActivity.this, getString(R.string.deleted_cache));
						scanPackages(true);
						nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						// The service's notification is removed at once instead of waiting for its
						// next three-minute check.
						nm.cancel(NotifyingService.notifyId);
						adapter.notifyDataSetChanged();
						}
						 } });
				}

        };
        packageLoadTask.execute();
    }
    public String getAssessFlag(){
    	SharedPreferences prefs = getSharedPreferences("assess", Context.MODE_PRIVATE);
    	return prefs.getString("assessFlag", "0");
    }
    
    public void initPopupMenu() {
    	popupMenu=new PopupMenuHelper(this);
    	popupMenu.setItems(new String[] { "1","2","3","4","5" });
		popupMenu.setListener(this);
    }
    
    /**
     * Defaults to 10 MB when the user has never chosen, the same default NotifyingService uses.
     */
    public int getNotifyThreshold() {
    	SharedPreferences prefs = getSharedPreferences("menuIsShowNotification", Context.MODE_PRIVATE);
    	return prefs.getInt("isShowNotification", 10);
    }
    /**
     * Turns the stored threshold into the dialog's checked row, e.g. 40 gives row 3 (">40MB"). Any
     * value not listed falls back to row 1.
     */
    public int getNotifyIndex() {
    	int thresholdIndex=1;
    	switch(getNotifyThreshold()){
    	case -1:thresholdIndex=7;break;
    	case   1:thresholdIndex=0;break;
    	case  10:thresholdIndex=1;break;
    	case  20:thresholdIndex=2;break;
    	case  40:thresholdIndex=3;break;
    	case  60:thresholdIndex=4;break;
    	case  80:thresholdIndex=5;break;
    	case 120:thresholdIndex=6;break;
    	}
    	return thresholdIndex;
    }
    
    public void showNotifyDialog() {
    	 // Row i here matches threshold i in the switch below and in getNotifyIndex; the last row
    	 // stands for -1, which disables notifications.
    	 final String[] notifyThresholdLabels={">=0MB", ">10MB",">20MB",">40MB",">60MB",">80MB",">120MB",">999999MB"};
    	new AlertDialog.Builder(this)
		.setTitle(getString(R.string.dialog_statusnotify))  
        .setIcon(R.drawable.ic_clean_cache2)
        .setSingleChoiceItems(notifyThresholdLabels, getNotifyIndex(), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startService(new Intent( MainActivity.this, NotifyingService.class));
				// the service may not have been created yet in this process
				if (NotifyingService.stopSignal != null) {
                    // Opening the signal makes the worker's timed wait return true, which ends its
                    // loop and calls stopSelf.
                    NotifyingService.stopSignal.open();
				}
				switch(which){
				case 0:
					saveNotifyThreshold(1);
					startService(new Intent( MainActivity.this ,NotifyingService. class));
					break;
				case 1:
					saveNotifyThreshold(10);
					startService(new Intent( MainActivity.this ,NotifyingService. class));
					break;
				case 2:
					saveNotifyThreshold(20);
					startService(new Intent( MainActivity.this ,NotifyingService. class));
					break;
				case 3:
					saveNotifyThreshold(40);
					startService(new Intent( MainActivity.this ,NotifyingService. class));
					break;
				case 4:
					saveNotifyThreshold(60);
					startService(new Intent( MainActivity.this ,NotifyingService. class));
					break;
				case 5:
					saveNotifyThreshold(80);
					startService(new Intent( MainActivity.this ,NotifyingService. class));
					break;
				case 6:
					saveNotifyThreshold(120);
					startService(new Intent( MainActivity.this ,NotifyingService. class));
					break;
				case 7:
					// Saving -1 also keeps onCreate from starting the service on later launches.
					saveNotifyThreshold(-1);
					nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(NotifyingService.notifyId);
					stopService(new Intent( MainActivity.this ,NotifyingService. class ));
					break;
				}
				    ToastHelper.getInstance().show(MainActivity.this, notifyThresholdLabels[which]+getString(R.string.dialog_statusnotify));
					dialog.dismiss();
			}
		})
		.show();
    }

    /**
     * Only positive sizes are kept, keyed by package name, so a repeated package keeps its last
     * size and the map can be smaller than cacheItems.
     */
    public void fillCacheMap() {
        for (int i = 0; i < cacheItems.size(); i++) {
            long cacheSize = cacheItems.get(i).getCacheSize();
            if (cacheSize > 0) {
                cacheSizes.put(cacheItems.get(i).getPackageName(), cacheSize);
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class CacheItemViewHolder {
        ImageView icon;
        TextView nameText;
        TextView memText;
    }

    private class CacheListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes from the map of nonzero caches, while getView reads cacheItems
            // by position.
            return cacheSizes.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CacheItemViewHolder holder;
            // Only RelativeLayout views are reused, since those are the rows this adapter inflates
            // and tags.
            if (convertView != null && (convertView instanceof RelativeLayout)) {
                holder = (CacheItemViewHolder) convertView.getTag();
            } else {
                holder = new CacheItemViewHolder();
                convertView = View.inflate(MainActivity.this, R.layout.list_item_clean_item, null);
                holder.icon = convertView.findViewById(R.id.iv_clean_item_icon);
                holder.nameText = convertView.findViewById(R.id.tv_clean_item_name);
                holder.memText = convertView.findViewById(R.id.tv_clean_item_mem);
                convertView.setTag(holder);
            }
            // If binding fails, the error is printed and the row keeps whatever it showed before.
            try {
				CacheItem item = cacheItems.get(position);
				holder.icon.setImageDrawable(item.getIcon());
				holder.nameText.setText(item.getName());
				holder.memText.setText(getString(R.string.cache_size_value) + item.getCacheSizeText());
			} catch (Exception e) {
				e.printStackTrace();
			}

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_cache);
        // The counter is raised before anything else, so the value read later in onKeyDown is this
        // launch's number.
        getSharedPreferences("startTime", Context.MODE_PRIVATE).edit().putInt("startTimeValue", getLaunchCount() + 1).commit();
        loadingLayout = findViewById(R.id.ll_loading_cache);
        
        cacheInfoProvider = new CacheInfoProvider();
        // The service runs at startup unless the user chose the disabled (-1) threshold.
        if (getNotifyThreshold() != -1) {
           startService(new Intent( MainActivity.this ,NotifyingService. class));
        }
        statusText = findViewById(R.id.tv_clean_cache_status);

        listView = findViewById(R.id.lv_clean_cache);

        cleanButton = findViewById(R.id.iv_clean_it_cache);
        // Both fields point at the same view, so the clean button's image shows the scan result.
        refreshIcon = findViewById(R.id.iv_clean_it_cache);
        titleIcon = findViewById(R.id.iv_title_lefticon);
        findViewById(R.id.btn_title_popmenu).setOnClickListener(this);
        initPopupMenu();
        scanPackages(false);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView!=null) {
			adView.destroy();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Asks for a rating only if the user has not rated yet and this is launch 20, 40, 60
			// and so on; otherwise back just exits.
			if(getAssessFlag().equals("0")&&getLaunchCount()%20==0){
	    		 showRateDialog(true);
	    	}else{
			finish();
			}
		}
		else if(keyCode==KeyEvent.KEYCODE_MENU){
			// The hardware menu key opens the same popup as the title-bar button.
			onClick(findViewById(R.id.btn_title_popmenu));
		}
		// Returns false for every key, including the two handled here.
		return false;	
	}
    @Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_title_popmenu) {
			popupMenu.show(v);
		}
       }

	@Override
	public void onPause() {
		super.onPause();
		if (adView!=null) {
			adView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView!=null) {
			adView.resume();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("ghwtest","connectstart");
		Log.d("ghwtest","connectend");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
