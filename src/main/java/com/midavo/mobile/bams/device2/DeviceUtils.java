package com.midavo.mobile.bams.device2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.TextView;

import com.midavo.mobile.bams.AbstractActivity;
import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.R;
import com.midavo.mobile.bams.device.DeviceListener;
import com.midavo.mobile.bams.device.DeviceManager;
import com.midavo.mobile.bams.device.callback.ReceiptCallback;
import com.midavo.mobile.bams.device.reader.CardReader;
import com.midavo.mobile.bams.handler.ShortUuids;
import com.midavo.mobile.bams.peripherals.atm.HomeAtmCardReader;
import com.midavo.mobile.bams.peripherals.isc.Printer;
import com.midavo.mobile.bams.peripherals.unimag.UniMagCardReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceUtils {

	/** The version of the application. */
	private static String appVersion = null;

	/**
	 * Returns the WiFi MAC address for the device.
	 *
	 * @return The WiFi MAC address for this device.
	 */
	public static String getWifiMacAddress(Context ctx) {
		String macAddress = "";
		try {
			WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					macAddress = wifiInfo.getMacAddress();
					// The address is upper-cased with a fixed locale so the result does not change
					// with the device language. A null address becomes an empty string.
					macAddress = (macAddress != null) ? macAddress.toUpperCase(Locale.US) : "";
				}
			}
		} catch (Exception e) {
			AppLogger.debug("MidavoPay", "getWifiMacAddress--" + e.getMessage(), e);
		}

		return macAddress;
	}	


	/**
	 * Prefixes the message with "51;" and left-pads it with zeros to 64 characters.
	 */


	public static String buildPaddedMessage(String message) {

		StringBuilder sb = new StringBuilder();
		sb.append("51;");

		// Padding is counted from the trimmed length but the untrimmed message is appended, so
		// surrounding whitespace adds to the result. For example, a 10-character message gets 54
		// zeros, for 3 + 54 + 10 = 67 characters. A message of 64 or more trimmed characters gets
		// no padding and is never cut. A null message throws.
		if(message.trim().length() < 64) {
			for(int i=0;i<64-message.trim().length();i++) {
				sb.append("0");
			}
		}

		sb.append(message);

		return sb.toString();
	}
	
	/**
	 * This static method will setup a title bar and set a title string in the 
	 * TextView of the title bar with the activity title.
	 */
	public static void setupTitleBar(Activity activity) {
		
		if (activity != null) {
			activity.getWindow().setFeatureInt(
					Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_with_text);
			TextView text = (TextView) activity.getWindow().findViewById(R.id.TitleBarText);
			if (text != null) {
				text.setText(activity.getTitle());
			}
		}
	}

	/**
	 * This method will determine if the device is rooted. It will attempt to 
	 * execute command "su" and verify the process to see if the device was rooted.
	 *
	 * @return Returns {True} only if the device if rooted.
	 */
	public static boolean isDeviceRooted() {
		boolean isRooted = false;
		try {
			// Any successful start of "su" counts as rooted. Only an IOException from exec yields
			// false, and the started process is destroyed straight away without waiting on it.
			Process process = Runtime.getRuntime().exec("su");
			if (process != null) {
				isRooted = true;
			}
			if (isRooted) {
				process.destroy();
			}
		}
		catch (IOException e) {
			// ignore..
		}

		return isRooted;
	}

	/**
	 * This method will determine if there is a mismatch between the currently configured
	 * peripheral defined by the "current" parameter and the last configured peripheral
	 * defined by the "last" parameter. A peripheral of an unknown type is always a mismatch.
	 * 
	 * @param current Currently configured peripheral
	 * @param last Last configured peripheral.
	 * @return Returns {True} only if there is a mismatch found.
	 */
	public static boolean isPeripheralMismatch(DeviceListener current, DeviceListener last) {
		boolean mismatch = false;

		// A null current peripheral is always a mismatch. For a known type, last must be an
		// instance of that same class or a subclass. The isc classes are fully qualified because a
		// CardReader from another package is also imported here.
		if (current == null) {
			mismatch = true;
		}
		else if (current instanceof HomeAtmCardReader) {
			if (!(last instanceof HomeAtmCardReader)) {
				mismatch = true;
			}
		}
		else if (current instanceof UniMagCardReader) {
			if (!(last instanceof UniMagCardReader)) {
				mismatch = true;
			}
		}
		else if (current instanceof com.midavo.mobile.bams.peripherals.isc.CardReader) {
			if (!(last instanceof com.midavo.mobile.bams.peripherals.isc.CardReader)) {
				mismatch = true;
			}
		}
		else if (current instanceof com.midavo.mobile.bams.peripherals.isc.Printer) {
			if (!(last instanceof com.midavo.mobile.bams.peripherals.isc.Printer)) {
				mismatch = true;
			}
		}
		else {
			mismatch = true;
		}

		return mismatch;
	}
	
	/**
	 * An utility method to delete a file so its data is harder to recover. The file is
	 * overwritten six times with random bytes of 0 and 1, then once with random letters
	 * of the alphabet, and then deleted.
	 * @param file the file to delete.
	 * @return true if the file was deleted, false otherwise
	 */
	public static final boolean deleteFileSecurely (File file){
	      boolean success = false;
	      FileOutputStream fos = null;
	      String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	      int alphaLength = alpha.length();
	      AppLogger.debug("MidavoPay", "--deleteFileSecurely--FILE =" + ((file == null)?"NULL":"AVAILABLE"));
	      if (file != null && file.exists() && file.isFile()) {
	    	  long length = getFileLength(file);
	    	  AppLogger.debug("MidavoPay", "--deleteFileSecurely--FILE =" + file.getAbsolutePath() + " OF LENGTH=" + length);
	    	  // A file whose length reads as zero is left in place and false is returned, even
	    	  // though it exists. getFileLength also returns 0 when the file cannot be opened.
	    	  if (0 == length) {
	    		  return false;
	    	  } else {
		    	  SecureRandom random = new SecureRandom();
		          for (int i = 0; i < 6; i++) {
		        	  try {
		        		  // Opening without append truncates the file, so each pass overwrites
		        		  // from offset zero instead of growing the file. A failed pass is logged
		        		  // and the remaining passes still run.
		        		  fos = new FileOutputStream(file);
		        		  //write 1's and 0's (randomly)
		        		  for(int randomI=0; randomI<length; randomI++){
		        			  fos.write(random.nextBoolean()?1:0);
		        		  }
		        		  fos.flush();
		        	  } catch (IOException ioex) {
		        		  AppLogger.debug("MidavoPay", "--deleteFileSecurely--" + ioex.getMessage(), ioex);
		        	  } finally {
		        		  if (fos != null){
		        			  try{
		        				  fos.close();
		        			  }catch(IOException ioex2){
		        				  AppLogger.debug("MidavoPay", "Error closing file after delete.", ioex2);
		        			  }
		        		  }
		        		  fos = null;
		        	  }
		          }
		          try {
		        	  fos = new FileOutputStream(file);
		        	  //write alpha letters randomly
		        	  for(int randomI=0; randomI<length; randomI++){
		        		  fos.write(alpha.charAt(random.nextInt(alphaLength)));
		        	  }
		        	  fos.flush();
		          } catch (FileNotFoundException fnf){
		        	  AppLogger.debug("MidavoPay", "--deleteFileSecurely--" + fnf.getMessage(), fnf);
		          } catch (IOException ioex) {
		        	  AppLogger.debug("MidavoPay", "--deleteFileSecurely--" +  ioex.getMessage(), ioex);
		          } finally {
		        	  if (fos != null) {
		        		  try{
		        			  fos.close();
		        		  }catch(IOException ioex2){
		        			  AppLogger.debug("MidavoPay", "Error closing file after delete.", ioex2);
		        		  }
		        	  }
		          }
		          AppLogger.info("MidavoPay", "--secureFileDelete-- DELETING FILE " + file.getName());
		          // Deletion is attempted even if some overwrite passes failed, and the result
		          // reports only whether delete succeeded.
		          success = file.delete();
	    	  }
	      }
	      return success;
	}

	 /**
	 * This is an internal utility method that is invoked by deleteFileSecurely in order
	 * to determine the length of the specified file.
	  * @param file the file to determine the file length 
	  * @return the length of the file, or 0 if it cannot be determined
	  */
	 private static final long getFileLength(File file){
		 long length = 0;
		 if (file != null) {
			 FileInputStream fis = null;
			 try {
				 fis = new FileInputStream(file);
				 // available() is used as the file length, which for a local file stream is the
				 // bytes remaining from the start. The value is an int, so this cannot report more
				 // than Integer.MAX_VALUE.
				 length = fis.available();
			 } catch (Exception e){
				 AppLogger.debug("MidavoPay", "--getFileLength-- " + e.getMessage(), e);
			 } finally {
				 if (fis != null) {
					 try{
						 fis.close();
					 }catch(IOException ioex2){
						 AppLogger.debug("MidavoPay", "Error closing file after getting length.", ioex2);
					 }
				 }
			 }
		 }
		 return length;
	 }
	 
	 /**
	  * This static method determines whether the network operator name reported
	  * by the device is "Android".
	  * 
	  * @return {true} if the network operator name is "Android" else {false}
	  */
	 public static boolean isAndroidNetworkOperator() {
		 boolean isAndroidNetworkOperator = false;
		 
		 TelephonyManager telephonyManager = 
			 (TelephonyManager)MidavoPay.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		 String networkOpName = telephonyManager.getNetworkOperatorName();
		 isAndroidNetworkOperator = 
			"Android".equals(networkOpName);
		 
		 return isAndroidNetworkOperator;
	}  
	 
	 /**
	  * This static method is to determine Data or WiFi connection status
	  * 
	  * @return boolean. True if Network is available
	  */
	 public static boolean isNetworkAvailable(Context context) {
	    try {
	    	ConnectivityManager connectivityManager
	                  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	      if (activeNetworkInfo != null) {
	    	  NetworkInfo.State state = activeNetworkInfo.getState();
	          // Suspended and connecting networks also count as available.
	          return (NetworkInfo.State.CONNECTED == state 
	        		  || NetworkInfo.State.CONNECTING == state
	        		  || NetworkInfo.State.SUSPENDED == state);
	      }
	    } catch (Exception e) {
	    	AppLogger.debug("MidavoPay", "--isNetworkAvailable--" + e.getMessage(), e);
	    }
	    return false;
	}
	 
	 /**
	  * Test whether a connection to a bluetooth device with the given MAC address is bonded and listening.
	  * If so, then returns true.
	  * In case of doubt returns false.
	  * @param bluetoothMac MAC address in upper case format
	  * @return true if we're sure this MAC is a paired and listening bluetooth device
	  */
	 public static boolean testBluetoothConnection(String bluetoothMac) {
			
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(bluetoothMac);
			
			BluetoothSocket sock = null;
			
			try {
				// Success means an RFCOMM connect to the service UUID completed. Any IOException,
				// including from close, is reported as false. A null adapter or a malformed
				// address throws instead of returning false.
				sock = dev.createRfcommSocketToServiceRecord(ShortUuids.uuid4353);
				sock.connect();
				sock.getOutputStream().close();
				sock.close();
			} catch (IOException e) {
				AppLogger.debug("MidavoPay","exception at testConnection", e);
				if (sock != null) {
					try {
						sock.close();
					} catch (IOException ex) {
						// already failed
					}
				}
				return false;				
			}
			return true;
	}
	 
	 /**
	  * Restore a card reader from the preferences.
	  */
	 public static CardReader restoreCardReader() {
			Context context = MidavoPay.getInstance()
					.getApplicationContext();
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			CardReader reader = null;

			boolean settings_card_reader_enabled = preferences.getBoolean(
					"settings_card_reader_enabled", false);

			if (settings_card_reader_enabled) {

				String card_reader_name = preferences.getString(
						"settings_card_reader_name", null);
				String card_reader_address = preferences.getString(
						"settings_card_reader_address", null);

				if (card_reader_name != null) {
					// The Woosim reader is created only when an address is stored. The other
					// readers take "----" placeholders in place of an address. If initialize throws,
					// the reader is disconnected but still returned and registered.
					if (card_reader_name.equalsIgnoreCase("Woosim")) {
						if (card_reader_address != null) { 
							reader = new com.midavo.mobile.bams.peripherals.isc.CardReader();
							try {
								reader.initialize(false, card_reader_address, "----");
							} catch (Exception e) {
								reader.disconnect();
							}
						}
					}
					else if (card_reader_name.equals(context
							.getString(R.string.settings_idtech_unimag))) {
						reader = new UniMagCardReader();
						try {
							reader.initialize(false, "----", "----");
						} catch (Exception e) {
							reader.disconnect();
						}
					}
					else if (card_reader_name.equals(context
							.getString(R.string.settings_midavo_reader))) {
						reader = new HomeAtmCardReader();
						try {
							reader.initialize(false, "----", "----");
						} catch (Exception e) {
							reader.disconnect();
						}
					}
				}
			}

			// The manager's reader is always replaced, with null when the reader is disabled or
			// the stored name is unknown.
			DeviceManager.getInstance().setReader(reader);

			return reader;
		}
	 
	 /**
	 * @param context the context used to reach the telephony service
	 * @return the phone number, or an empty string if it can't be found
	 */
	public static String getPhoneNumber(Context context){
		String result = "";
		try{
			TelephonyManager telephonyManager 
				= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telephonyManager.getLine1Number();
		} catch (Exception e) {
			AppLogger.debug("MidavoPay", "--getPhoneNumber--" + e.getMessage(), e);
		}
		// getLine1Number may return null, and callers always get a non-null string.
		if(result == null){
			result = "";
		}
		return result;
	}
	
	/**
	 * Check whether a string is a valid real world phone number
	 * @param phoneNumber the string to check if it is a valid real world phone number
	 * @return true if string is a valid real world phone number, otherwise false
	 */
	public static boolean isValidPhoneNumber(String phoneNumber){
		boolean result = false;
		if(phoneNumber != null){
			// Allows 3 to 19 characters made only of whitespace, '-', '+' and digits, with no rule
			// on their order. "+1 555-0100" matches, and so does "---".
			String phoneNumberExpression = "[\\s\\-\\+\\d]{3,19}";
			Pattern phoneNumberPattern = Pattern.compile(phoneNumberExpression);
			Matcher phoneNumberMatcher = phoneNumberPattern.matcher(phoneNumber);
			result = phoneNumberMatcher.matches(); 
		}
		return result;
	}

	/**
	 * Check whether a string is a valid number.
	 * @param number the string to check if it is a valid number
	 * @return true if string is a valid number, otherwise false
	 */
	public static boolean isNumeric(String number){
		if (number == null || number.length() == 0) {
			return false;
		}
		int length = number.length();
		for (int i = 0; i < length; i++) {
			char c = number.charAt(i);
			// Only ASCII 0-9 pass, so signs, decimals and non-ASCII digits are rejected.
			if (c > '9' || c < '0') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Restore a printer from the preferences. 
	 */
	public static ReceiptCallback restorePrinter() {
		Context context = MidavoPay.getInstance().getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		ReceiptCallback printer = null;

		boolean settings_printer_enabled = preferences.getBoolean("settings_printer_enabled", false);

		if (settings_printer_enabled) {

			String printer_name = preferences.getString("settings_printer_name", null);
			String printer_address = preferences.getString("settings_printer_address", null);
			if ((printer_name != null) && (printer_address != null) 
					&& (printer_name.equalsIgnoreCase("Woosim"))) {
				printer = new Printer();
				// Before the later unconditional call, the printer is registered first so it is
				// already set as the printer when initialize runs.
				DeviceManager.getInstance().setPrinter(printer);
				try {
					printer.initialize(false, printer_address, "----");
				} catch (Exception e) {
					printer.disconnect();
				}
			}
		}

		// The printer is always overwritten, so a disabled or unrecognised printer setting clears
		// any previous printer.
		DeviceManager.getInstance().setPrinter(printer);

		return printer;
	}
	
	public static String getPhoneIMEI(Context context){
		String result = "";
		try{
			TelephonyManager telephonyManager 
				= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telephonyManager.getDeviceId();
		} catch (Exception e) {
			AppLogger.debug("MidavoPay", "--getPhoneIMEINumber--" + e.getMessage(), e);
		}
		if(result == null){
			result = "";
		}
		return result;
	}
	/**
	 * @return App version, or null if there is a problem getting it.
	 */
	public static String getAppVersionName(Context context){
		
		// The first non-null version is cached for the process. A failed lookup leaves it null, so
		// a later call retries.
		if(appVersion == null && context != null){
			try{
				ComponentName comp = new ComponentName(context, AbstractActivity.class);
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
				appVersion = pinfo.versionName;
			}catch(PackageManager.NameNotFoundException nfe){
				AppLogger.debug("MidavoPay", "Package name not found", nfe);
			}
		}
		return appVersion;
	}

	/**
	 * Removes the card reader and printer settings if those devices are no longer paired.
	 */  
	public static void removeMismatchedPeripherals() {
		Context context = MidavoPay.getInstance().getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String printer_address = preferences.getString("settings_printer_address", null);
		String card_reader_address = preferences.getString("settings_card_reader_address", null);

		boolean printer_found = false;
		boolean card_reader_found = false;

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			// Only bonded devices count as present. With no bonded devices, any stored Bluetooth
			// address is removed; an audio reader, saved with its summary as the address, stays.
			// When the adapter is null or switched off, nothing is removed.
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					if (device.getAddress().equals(card_reader_address)) {
						card_reader_found = true;
					}
					if (device.getAddress().equals(printer_address)) {
						printer_found = true;
					}
				}
			}

			if (!card_reader_found && (card_reader_address != null) && 
					BluetoothAdapter.checkBluetoothAddress(card_reader_address)) {
				// The live reader is cleared together with its saved name and address, so a
				// restore does not bring back an unpaired device. commit writes synchronously.
				DeviceManager.getInstance().setReader(null);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("settings_card_reader_name");
				editor.remove("settings_card_reader_address");
				editor.commit();
				AppLogger.debug("MidavoPay", "card reader mismatch, removing saved card reader");
			}

			if (!printer_found && (printer_address != null) && 
					(printer_address.length() > 0)) {
				DeviceManager.getInstance().setPrinter(null);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("settings_printer_name");
				editor.remove("settings_printer_address");
				editor.commit();
				AppLogger.debug("MidavoPay", "printer mismatch, removing saved printer");
			}
		}
	}

	/**
	 * Determine if we are already connected to some printer or card reader.
	 */  
	public static boolean isPeripheralConnected() {
		boolean connected = false;		

		// The reader is checked first and the printer only when no ready reader exists.
		// Either one being ready is enough.
		if ((DeviceManager.getInstance().getReader() != null) &&
				(DeviceManager.getInstance().getReader().isReady())) {
			connected = true;
		} else if ((DeviceManager.getInstance().getPrinter() != null) &&
				(DeviceManager.getInstance().getPrinter().isReady())) {
			connected = true;		
		}
		return connected;
	}
	
	/**
	 * Get appropriate API Key depending upon which build we want.
	 * @return the string constructed.
	 */
	public static String getApiKey() {

		BuildFlavor buildType = CertificateSources.getBuildType();

		String apiKeyRetValue;

		if (buildType == BuildFlavor.PRODUCTION) {
			apiKeyRetValue = "PRODUCTION_API_KEY" ;
		} else {
			apiKeyRetValue =  "TEST_API_KEY" ;
		}
		return apiKeyRetValue;
	}
	
	public static boolean isCacheClearDue() {
		boolean isCacheClearDue = false;
	    
	    SimpleDateFormat inFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");	    	    
	    Date date = new Date();
	    String nowStr = inFormat.format(date);
	                
	    AppProperties appProps = AppProperties.getInstance();
	    String savedPeriodStr = appProps.getProperty("clear_cache_period");
	    
	    // The first call only records the current time and reports no clear due. A null property
	    // would throw here rather than be treated as empty.
	    if (savedPeriodStr.length()==0) {
	        AppProperties.setProperty("clear_cache_period", nowStr);
	    }
	    else {
			try {
				Date savedPeriod = inFormat.parse(savedPeriodStr);		
				// Both instants are round-tripped through the same pattern, so "now" is truncated
				// to whole seconds like the stored value. The pattern has no zone and uses hh with
				// a marker, so the stored text must stay in this exact format or parsing fails and
				// no clear is reported.
				Long time_delta = inFormat.parse(nowStr).getTime() - savedPeriod.getTime();
				// elapsed minutes since the last cache clear
				int minutes = (int)(time_delta/(1000*60));	
				// The threshold is 120 minutes for production builds and 10 for every other build
				// type. The stored time is reset only when a clear is reported, so each true
				// result starts a new period.
				if (minutes >= (CertificateSources.getBuildType() == BuildFlavor.PRODUCTION 
						? 120
						: 10)) {
					AppProperties.setProperty("clear_cache_period", nowStr);
					isCacheClearDue = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}   
	    }   
	    
	    return isCacheClearDue;
	}
}
