/*
 * Stores string settings in a private SharedPreferences file of the application object, one entry
 * per key. setProperty writes and commits at once. getProperty reads an entry; if a recognized key
 * is missing, it stores a default and returns it, so later reads find that default saved.
 */
package com.midavo.mobile.bams.device2;

import android.app.Activity;
import android.content.SharedPreferences;

import com.midavo.mobile.bams.MidavoPay;

public final class AppProperties {
    private static final String ALREADY_ACTIVATED_KEY = "AlreadyActivated";
    private static final String CERT_EXPIRATION_KEY = "Certificate Expiration";
    private static final String FORGOT_PASSWORD_FLAG_KEY = "ForgotPasswordFlag";
    private static final String LOCKED_DATE_KEY = "Locked Date";
    private static final String SIGNIN_ATTEMPTS_KEY = "signin attempts";
    private static final String SIGNIN_ATTEMPTS_FOR_PERMANENT_LOCK_KEY = "signin attempts for permanent lock";
    private static final String SOFTWARE_ACTIVE_KEY = "Software Active";
    private static final String FILE_NAME="app_properties";
    private static final String PHONE_NUMBER_BRANDED_KEY = "phone_number_branded";
    private static final String ACTIVATION_KEY = "activation_key";
    private static final String CLEAR_CACHE_PERIOD_KEY = "clear_cache_period";

    /**
     * Created eagerly. getProperty is an instance method, so callers go through getInstance(),
     * while setProperty is static.
     */
    private static AppProperties instance=new AppProperties();

    /** prevent instantiation */
    private AppProperties() {
    }

    /** returns the singleton instance of this class */
    public static AppProperties getInstance() {
	return instance;
    }

    public static void setProperty(String key, String value) {
    	SharedPreferences.Editor editor = MidavoPay.getInstance().getSharedPreferences(FILE_NAME, 
    			Activity.MODE_PRIVATE).edit();
	    editor.putString(key, value);
	    // commit() writes synchronously, so a getProperty call that follows sees the new value.
	    editor.commit();
    }

    public final String getProperty(String key) {
    	String value = null;
    	value = MidavoPay.getInstance().getSharedPreferences(FILE_NAME, 
    			Activity.MODE_PRIVATE).getString(key, null);
    	// Only an absent key gets a default; any stored value is returned as it is.
    	if (value == null) {
		    SharedPreferences.Editor editor = MidavoPay.getInstance().getSharedPreferences(FILE_NAME, 
			        Activity.MODE_PRIVATE).edit();
    		// Flag keys default to "N", counter and lock-date keys to "0", and the activation key
    		// and cache period to "". For example, the first getProperty("signin attempts") stores
    		// and returns "0".
    		if (SOFTWARE_ACTIVE_KEY.equals(key)) {
    			editor.putString(key, "N");
    			value = "N";
    		} else if (ALREADY_ACTIVATED_KEY.equals(key)) {
    			editor.putString(key, "N");
    			value = "N";
    		} else if (LOCKED_DATE_KEY.equals(key)) {
    			editor.putString(key, "0");
    			value = "0";
    		} else if (CERT_EXPIRATION_KEY.equals(key)) {
    			editor.putString(key, "N");
    			value = "N";
    		} else if (FORGOT_PASSWORD_FLAG_KEY.equals(key)) {
    			editor.putString(key, "N");
    			value = "N";
    		} 
    		else if ("new version available".equals(key)) {
    			editor.putString(key, "N");
    			value = "N";
    		} 
    		else if (SIGNIN_ATTEMPTS_KEY.equals(key)) {
    			editor.putString(key, "0");
    			value = "0";
    		} else if (SIGNIN_ATTEMPTS_FOR_PERMANENT_LOCK_KEY.equals(key)) {
    			editor.putString(key, "0");
    			value = "0";
    		} else if (PHONE_NUMBER_BRANDED_KEY.equals(key)) {
    			editor.putString(key, "0");
    			value = "0";
    		} else if (ACTIVATION_KEY.equals(key)) {
    			editor.putString(key, "");
    			value = "";
    		} else if (CLEAR_CACHE_PERIOD_KEY.equals(key)) {
    			editor.putString(key, "");
    			value = "";
    		}
    		// For an unrecognized key nothing is put, commit still runs, and null is returned.
    		editor.commit();
    	}
    	return value;
    }
}
