/*
 * Posts the stored cynomex and Facebook tokens and the device id to the Facebook login endpoint,
 * takes the reply as the return value of HttpClientUtil.post, and turns its JSON into a result
 * array. The caller gets null when there is no reply or it cannot be parsed, and otherwise gets
 * the token and the error code as strings.
 */
package com.pririria.app.ZeroCard.TaskLogin;

import android.content.Context;
import android.util.Log;

import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.http.HttpClientUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FbLoginTask {
    
    
    public static String[] requestFbLogin(Context context) {

        int errCode = 1;
        String apiToken = "";
        

        HashMap<String, String> request = new HashMap<String, String>();
        request.put("cynomex_token", TaskPrefs.getTaskCynomexToken(context));
        request.put("device_id", DeviceInfo.getDeviceId(context));
        request.put("facebook_token", TaskPrefs.getTaskFbToken(context));
        
        // Both tokens are logged masked; only the device id is written out.
        Log.d("ZeroCard", "cynomex_token: ***");
        Log.d("ZeroCard", "device_id:"+DeviceInfo.getDeviceId(context));
        Log.d("ZeroCard", "facebook_token: ***");
        
        String response = HttpClientUtil.post("https://members.example/pnt/fb_login_api", request);
        
        if (response != null && !response.equals("")) {
            try {
            
                JSONObject jsonObject = new JSONObject(response);
                // optInt gives 0 when "err" is missing or not a number, so such a reply is treated
                // as success.
                errCode = jsonObject.optInt("err");

                if(errCode == 0) {
                    apiToken = jsonObject.optString("api_token");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("ZeroCard", "fb Login api: "+e.toString());
                apiToken = null;
            }
            
        } else {
            apiToken = null;
        }
        
        // Compose client results
        String[] result;
        // Example: {"err":0,"api_token":"abc"} gives ["abc","0"], while {"err":3} gives ["","3"],
        // because the token stays empty for non-zero codes.
        if (apiToken == null) {
            Log.d("ZeroCard", "fb Login api, result == null");
            result = null;
        } else {
            result = new String[] {
                    apiToken,
                    String.valueOf(errCode)
            };

            Log.d("ZeroCard", "fb Login api, apiToken received: "+!result[0].equals(""));
            Log.d("ZeroCard", "fb Login api, error code: result[1]="+result[1]);
        }
        return result;
    }
}
