package com.belbelix.androidsdk.utils;

import android.util.Log;

/**
 * Logger class to help developer log all the information that they need, considering
 * the correct LOG level
 *
 */
public class Logger {

    /**
     * Enum used to define all available log levels
     */
    public enum Levels{
        ALL("ALL"),     //!< ALL : print all available logs
        INFO("INFO"),   //!< INFO : show INFO platform only logs
        ERROR("ERROR"), //!< ERROR: show ERROR info only
        WARN("WARN");   //!< WARN : print WARN only

        /**
         * Current enum string
         */
        private String text;
        Levels(String text){
            this.text = text;
        }
        public String getText() {
            return this.text;
        }
        /**
         * The match ignores case. Null or unknown text returns null.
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
     * Bool to check if Logger is enabled
     */
    private static boolean isEnabled = false;

    /**
     * Current Level set by the user. Defaults to ALL for unknown levels passed to enableWithLevel()
     */
    private static Levels mLevel;

    /**
     * Singleton of the Logger
     */
    private static Logger mInstance = new Logger();

    /**
     *
     * @return get logger instance
     */
    public static Logger getInstance(){
        return mInstance;
    }

    /**
     * Enable the Logger with the given level; any level other than ERROR, WARN or INFO means ALL
     */
    public static void enableWithLevel(String level){
        // Only the exact uppercase names ERROR, WARN and INFO select a level. Anything else,
        // including "error", selects ALL.
        if(level.equals("ERROR") || level.equals("WARN") || level.equals("INFO")){
            mLevel = Levels.fromString(level);
        }else{
            mLevel = Levels.fromString("ALL");
        }
        isEnabled = true;
    }

    /**
     * Log the message if the Logger is enabled and the level matches the current level
     * @param level level of error(e) we face. Following the Levels class.
     * @param message Error(e) message
     */
    public static void BelbelixLog(Levels level, String message){
        try {
            // Nothing is logged until enableWithLevel has run.
            if(isEnabled == false || message == null) return;
            // This is not a threshold. With a specific level set, only messages of exactly that
            // level pass, while ALL passes every message.
            if(mLevel != Levels.ALL){
                if(level != mLevel) return;
            }
            String levelStr;
            switch (level){
                case INFO:
                    levelStr = "   [INFO]:";
                    break;
                case WARN:
                    levelStr = "[WARNING]:";
                    break;
                case ERROR:
                    levelStr = "  [ERROR]:";
                    break;
                // Reached for messages logged with Levels.ALL.
                default:
                    levelStr = "    [ALL]:";
                    break;
            }
           // Every level is written at debug priority under the "Belbelix" tag. The prefixes are
           // padded to equal width.
           Log.d("Belbelix", "- " + levelStr + " " + message);
        } catch (Exception e) {
            Log.e("Belbelix", "Could not send event to Belbelix Logger: "+ e);
        }

    }

}
