/*
 * Holds one process-wide static logger. enableWithLevel must run before anything is printed: it
 * sets the level and turns logcat output on, and BelbelixLog then prints messages that match.
 * Separately, every ERROR call is sent to Sentry with device and SDK tags, even when local logging
 * is off. The single instance is built when the class loads, and a Sentry setup failure is only
 * logged.
 */
package com.belbelix.androidsdk.debug;

import android.util.Log;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.utils.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Static logger that writes to logcat under the tag "Belbelix". ERROR-level calls are also
 * reported to Sentry.
 */
public class AvocarotLogger {

	public enum Levels {
		
			ALL("ALL"),
			INFO("INFO"),
			ERROR("ERROR"),
			WARN("WARN");
					
	    private String text;

	    Levels(String text) {
	        this.text = text;
	    }

	    public String getText() {
	        return this.text;
	    }

	    /**
	     * Matches the text case-insensitively. Null or unknown text returns null, so "warn" gives
	     * WARN and "debug" gives null.
	     */
	    public static Levels fromString(String text) {
	        if (text != null) {
	          for (Levels b : Levels.values()) {
	            if (text.equalsIgnoreCase(b.text)) {
	              return b;
	            }
	          }
	        }
	        return null;
	      }
		
	}
	
	/**
	 * Stays false until enableWithLevel runs, so BelbelixLog prints nothing before then.
	 */
	private static boolean isEnabled = false;
	private static Levels mLevel;
	
	private static AvocarotLogger mInstance;
	
	static
	{
	    mInstance = new AvocarotLogger();
	}

	public static AvocarotLogger getInstance()
	{
	    return mInstance;
	}
	
	public AvocarotLogger(){
		
		try{
			
			// Any exception from this setup is caught below, so the logger is still created and
			// usable.
			Sentry.init(Belbelix.getContext(), Config.getSentryDsn());

		}catch(Exception e){
			
			Log.d("Belbelix", "Could not setup configuration for Sentry");
			
		}

		
	}

	public static void enableWithLevel(String level){
		
		// This check is case-sensitive, so "error" falls through to ALL even though fromString
		// would accept it.
		if (level.equals("ERROR") || level.equals("WARN") || level.equals("INFO")){
		
			mLevel = Levels.fromString(level);
		
		}else{

			mLevel = Levels.fromString("ALL");
					
		}
		
		isEnabled = true;
		
	}
	
	public static void BelbelixLog(Levels level, String requestID, String message, String hiddenMessage){
		
		try{

		if (isEnabled && message != null){
		
			// ALL prints every level. Any other setting prints only that exact level, so with WARN
			// set, ERROR messages are hidden.
			if (mLevel == Levels.ALL || level == mLevel){
				
				String levelStr;
				
				switch (level){
				case ERROR:{

					levelStr = "[ERROR]:";
					
					break;
				}
				case INFO:{
					
					levelStr = " [INFO]:";
					
					break;
				}
				case WARN:{

					levelStr = " [WARN]:";
					
					break;
				}
				default:{

					levelStr = "  [ALL]:";
					
					break;
				}
					
				
				}
				
				// Printed at debug priority for every level, for example "-  [WARN]: text".
				Log.d("Belbelix","- "+levelStr+" "+message);
			
			}
		}
		
		}catch(Exception e){

			Log.e("Belbelix", "Could not send event to Belbelix Logger: "+e.toString());

		}
		
		
		// This step does not check isEnabled or mLevel, so errors reach Sentry even when logcat
		// output is off.
		try{

			//Remote notice to Sentry

			if (level == Levels.ERROR){
			
				Sentry.SentryEventBuilder.SentryEventLevel messageLevel = Sentry.SentryEventBuilder.SentryEventLevel.ERROR;
				
				String messageStr = message;
				
				// The hidden message goes only into the Sentry text and is never printed to
				// logcat.
				if (hiddenMessage != null){
					
					messageStr += " "+hiddenMessage;
					
				}
							
				StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
				
				// Index 3 is taken as the frame of the method that called BelbelixLog. Wrapping
				// this call in another helper would shift it.
				StackTraceElement e = stacktrace[3];
				
				String methodName = e.getMethodName();
				
				Map<String,String> extraTags = new HashMap<String,String>();
            	extraTags.put("API Key", Belbelix.getApiKey());
            	extraTags.put("App Name", Belbelix.getDeviceInfo().getAppName());
            	extraTags.put("Build version", Belbelix.getDeviceInfo().getDeviceManufacturer());
            	extraTags.put("SDK Version", Belbelix.getSDKVersion());            	            	
            	extraTags.put("Device model", Belbelix.getDeviceInfo().getDeviceModel());            	            	
            	extraTags.put("OS version", Belbelix.getDeviceInfo().getOSVersion());            	            	
            	extraTags.put("Request ID", requestID);            	                             
            	extraTags.put("Function Name", methodName);            	                             
            	
				Sentry.captureMessage(messageStr,messageLevel,extraTags);
				
			}
			
		}catch(Exception ee){
			
			// Failures while building the tags or sending are caught here, so BelbelixLog never
			// throws to its caller.
			Log.e("Belbelix", "Could not propagate event to remote Sentry endpoint: "+ee.toString());
			
		}
		
	}	
	
}
