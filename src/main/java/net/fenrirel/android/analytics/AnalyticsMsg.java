/*
 * Builds the JSON strings the app sends as analytics messages. intent, event and conndata all pass
 * a payload object to header. header wraps it in an envelope with a type, a random UUID id, a
 * timestamp and a "data" object. That object holds device identity fields, the location flag and,
 * optionally, location, with the payload's top-level keys merged in last. intent first turns a
 * broadcast Intent into such a payload; extras whose text looks like "key:value" lists become
 * nested objects through needJson, toJson and stripChars. JSON errors are printed, and whatever
 * was built so far is returned.
 */
package net.fenrirel.android.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsMsg {
    /**
     * Payload keys are copied into data after the fixed fields, so a payload key such as
     * "compname" or "clientInfo" replaces the value set here.
     */
    private static JSONObject header(Context context, String type, JSONObject json, PhoneLocator phoneLocator) {
        JSONObject jsonRpc = new JSONObject();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            jsonRpc.put("type", type);
            jsonRpc.put("id", UUID.randomUUID().toString());

            long timestamp = System.currentTimeMillis();
            jsonRpc.put("timestamp", DateUtil.getTimeString(timestamp));

            JSONObject data = new JSONObject();

            JSONObject clientInfo = new JSONObject();
            clientInfo.put("serialnumber", UserId.getInstance().getUser(context));
            clientInfo.put("manufacturer", Build.MANUFACTURER);
            clientInfo.put("hardware", Build.HARDWARE);
            clientInfo.put("product", Build.PRODUCT);
            clientInfo.put("brand", Build.BRAND);
            clientInfo.put("device", Build.DEVICE);
            clientInfo.put("domain", "android");
            clientInfo.put("model", Build.MODEL);
            
            clientInfo.put("analyticsandroidid", Utils.getAnalyticsAndroidID(context));
            
            if (Utils.tryToAcquireDeviceImei(context) != null) {
                clientInfo.put("imei", Utils.tryToAcquireDeviceImei(context));
            }
            
            clientInfo.put("compname", Utils.tryToAcquireDeviceId(context));
            clientInfo.put("username", "android");
            clientInfo.put("build_id", Build.ID);
            data.put("@timestamp", DateUtil.getTimeString(System.currentTimeMillis()));
            data.put("clientInfo", clientInfo);
            data.put("compname", (UserId.getInstance().getUser(context)+".android"));
            // The flag is always recorded, even when no location is added.
            data.put("location_on", sp.getBoolean("location_on", false));

            // A location is added only when a locator is given and "location_on" is true; a null
            // locator leaves just the flag.
            if (phoneLocator != null) {
                if (sp.getBoolean("location_on", false)) {
                    JsonUtil.getLocation(data, phoneLocator.getLocation());
                }
            }
            Iterator<String> keys = json.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                data.put(key, json.opt(key));
            }
            jsonRpc.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonRpc;
    }

    public static String intent(Context context, Intent intent, PhoneLocator phoneLocator) {
        JSONObject json = new JSONObject();
        try {
            json.put("eventtype", intent.getAction());
            JSONObject action = new JSONObject();
            Bundle extras = intent.getExtras();
            // Without extras no "action" key is added, and the payload holds only "eventtype".
            if (extras != null){
            for (String key: extras.keySet()) 
            {
                Object obj = extras.get(key);
                // Example: an extra "info" with value "a:1, b:2" is stored as "info2":
                // {"a":"1","b":"2"}. Every other extra keeps its own key and raw value.
                if (needJson(obj)) {
                    action.put(key + "2", toJson(obj.toString()));
                } else {
                    action.put(key, extras.get(key));
                }
            }
            json.put("action", action);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return header(context, "event", json, phoneLocator).toString();
    }
    
    /**
     * Convert a string with json content to json
     * @param in string to convert
     * @return a json object with the data from the string
     */
    private static JSONObject toJson(String in){
        JSONObject jOut = new JSONObject();
        // Splitting on every "," and then on ":" cuts values that contain either character:
        // "t:10:30" keeps only "10" for key "t". A later piece with the same key replaces the
        // earlier one.
        String[] inArr = in.split(",");
        for (String s:inArr){
            String[] partsArr = s.split(":");
            // A piece without a value after ":" has nothing to put, so it is skipped.
            if (partsArr.length < 2)
                continue;
            try {
                // Keys lose every bracket and space, but values lose brackets and only their outer
                // whitespace. "[x : y z]" splits into "[x " and " y z]", giving key "x" and value
                // "y z".
                jOut.put(stripChars(partsArr[0], "[] "), stripChars(partsArr[1], "[]").trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jOut;
    }
    
    /**
     * Strip a particular set of characters from the input string
     * @param in input string
     * @param strip characters to remove
     * @return the stripped string
     */
    private static String stripChars(String in, String strip){
        StringBuilder sb = new StringBuilder();
        for (char c:in.toCharArray()){
            if (strip.indexOf(c) == -1)
                sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Return true iff the string form of the passed Object contains both ',' and ':'
     * 
     * @param obj input object
     * @return true iff it should be converted to json
     */
    private static boolean needJson(Object obj){
        // String.valueOf turns a null extra into "null", which has neither character, so null
        // extras take the plain path.
        String s = String.valueOf(obj);
        if (s.contains(",") && s.contains(":"))
            return true;
        else
            return false;
    }

    /**
     * event and conndata differ only in the envelope's "type" string.
     */
    public static String event(Context context, JSONObject msg, PhoneLocator phoneLocator) {
        return header(context, "event", msg, phoneLocator).toString();
    }

    public static String conndata(Context context, JSONObject msg, PhoneLocator phoneLocator) {
        return header(context, "conndata", msg, phoneLocator).toString();
    }

}
