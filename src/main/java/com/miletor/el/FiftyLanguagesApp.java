/*
 * An application subclass that decides where database files live and keeps one Volley request
 * queue. A private "APP_MODE" preference stores whether external storage is chosen;
 * initSharedPreference loads it lazily and setOnSdCard writes it.
 */
package com.miletor.el;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.multidex.MultiDexApplication;

import com.android.utils.FileUtils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.zalnotor.db.DatabaseHelper;

import java.io.File;
import java.util.regex.Matcher;

import javax.net.ssl.SSLSocketFactory;

public class FiftyLanguagesApp extends MultiDexApplication
{
	public RequestQueue mRequestQueue;
	
    public static final File ROOT = Environment.getExternalStorageDirectory();

	
	public SharedPreferences sharedPreferences;
	/**
	 * Defaults to true when no value has been stored.
	 */
	public boolean isOnSdCard;
	
	public final void initSharedPreference(){
		try {
			// Loads only once; later calls keep the in-memory flag, which setOnSdCard keeps in
			// step with storage.
			if(sharedPreferences == null){
				sharedPreferences = getSharedPreferences("APP_MODE", Context.MODE_PRIVATE);
				isOnSdCard = sharedPreferences.getBoolean("KEY_IS_ON_SDCARD", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setOnSdCard(boolean sdstatus){
		initSharedPreference();
		isOnSdCard = sdstatus;
		sharedPreferences.edit().putBoolean("KEY_IS_ON_SDCARD", isOnSdCard).commit();
	}
	public boolean isOnSdCard(){
		initSharedPreference();
		return isOnSdCard;
	}
	@Override
	public File getDatabasePath(String name) {
         File f = null;
		try {
			int loc = name.lastIndexOf("/");
			// Only the part from the last slash onward is matched; for example, "a/b.db" yields
			// "/b.db".
			String newPath =  loc > 0 ? name.substring(loc) : name;
			Matcher matcher = DatabaseHelper.DATABSE_FILE_PATTERN.matcher(newPath);
			if(!matcher.find()){
				f =  super.getDatabasePath(name);
			} else {
				initSharedPreference();
				if(isOnSdCard){
					File dir = getExternalFilesDir(null);
					f = new File(dir, name);
					// An existing external file is always kept; a new one falls back to internal
					// storage when less than 35 MB is free externally.
					if(!f.exists() && FileUtils.getExternalAvailableSpaceInMB(this) < 35){
						 f = super.getDatabasePath(name);		 
					}else if(!dir.exists()){
						dir.mkdirs();
					}
				} else {
					 f = super.getDatabasePath(name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
         
		// Returns null if an exception is thrown before f is assigned.
		return f;
	}

    public RequestQueue getRequestQueue(final Context context, final SSLSocketFactory sslFactory) 
    {
        // Created once, so the context and SSL factory of the first call fix the stack; arguments
        // passed on later calls are ignored.
        if (mRequestQueue == null) 
            if(sslFactory != null)
            	mRequestQueue = Volley.newRequestQueue(context, new HurlStack(null, sslFactory));
            else
            	mRequestQueue = Volley.newRequestQueue(context);
        
        return mRequestQueue;
    }


    public <T> void addToRequestQueue(Request<T> req, Context context, SSLSocketFactory sslFactory) {
        getRequestQueue(context, sslFactory).add(req);
    }

}
