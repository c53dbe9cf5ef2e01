/*
 * Bridges JavaScript calls to one RadioService held by the plugin and keeps an isStarted flag
 * recording whether start or stop was last requested. execute dispatches on the action name, and
 * names it does not know return false so Cordova treats them as unknown.
 */
package com.elravio;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that routes JS actions to one RadioService; every action answers its callback
 * with success.
 */
public class AndroidRadio extends CordovaPlugin {

    /**
     * Set from requests, not from RadioService's state, so a start whose URL RadioService ignores
     * still marks the plugin as started.
     */
    private boolean isStarted=false;
    private RadioService radioService = new RadioService();
    private int SDK_INT;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        if("start".equals(action)){
            // getString(0) throws JSONException when no argument is passed, which propagates out
            // of execute.
            start(data.getString(0), callbackContext);
            return true;
        }

        if ("stop".equals(action)) {
            stop(callbackContext);
            return true;
        }

        // Toggles on the plugin's own isStarted flag, which "start" and "stop" keep in step.
        if ("startStop".equals(action)) {
            startStop(data.getString(0), callbackContext);
            return true;
        }

        if ("stopAlarm".equals(action)) {
            // Static, so it stops the process-wide alarm player whichever plugin instance receives
            // the call.
            RadioService.stopAlarm();
            callbackContext.success();
            return true;
        }

        if ("clean".equals(action)) {
            radioService.stop();
            // Each new RadioService adds itself to RadioService's static list, so the replaced
            // instance remains reachable by stopAll.
            radioService = new RadioService();
            isStarted = false;
            callbackContext.success();
            return true;
        }

        return false;
    }

    private void startStop(String streamUrl, CallbackContext callbackContext) {
        if(isStarted){
            stop(callbackContext);
        }else{
            start(streamUrl, callbackContext);
        }
    }


    private void start(String streamUrl, CallbackContext callbackContext) {
        radioService.play(streamUrl, cordova.getActivity());
        isStarted = true;
        callbackContext.success();
    }

    private void stop(CallbackContext callbackContext) {
        radioService.stop();
        isStarted = false;
        callbackContext.success();
    }


}
