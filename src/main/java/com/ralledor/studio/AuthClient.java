/*
 * Sends JSON POST requests to the account and commerce service and keeps two tokens, one for the
 * account and one for the licence, each in its own private preferences file. send copies the
 * caller's data, adds the device fields from identity() and any kept licence token, sets the
 * action name last, and posts to /api/commerce.php with the account token as bearer. commerce
 * turns a reply without ok:true into an IOException carrying error(reply). acceptAccountLicense
 * stores a licence token from a reply, and verifyAccount and logout clear it. get hands out one
 * cached client per application context.
 */
package com.ralledor.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Client of the NOVA account and commerce service; keeps the account and licence tokens. */
final class AuthClient {
    /**
     * Posts a payload to a path with an optional bearer token and returns the parsed JSON reply;
     * send is the only caller here.
     */
    interface Transport { JSONObject post(String path, JSONObject payload, String token) throws Exception; }
    /**
     * Holds one string; read must give an empty string when nothing is kept, as Vault does,
     * because send and the token checks test isEmpty.
     */
    interface Store { String read(); void write(String value); void clear(); }

    /** POSTs JSON to the host of UpdateCenter.FEED. An error status is returned when its body is JSON. */
    static final class HttpTransport implements Transport {
        @Override public JSONObject post(String path, JSONObject payload, String token) throws Exception {
            HttpURLConnection c;int code;String raw;
            try{
                // The path is resolved against the FEED URL, so an absolute path such as
                // /api/commerce.php keeps its scheme and host but replaces its path.
                c=(HttpURLConnection)new URL(new URL(UpdateCenter.FEED),path).openConnection();
                // Redirects are not followed, so a 3xx answer is read as its own reply and is not
                // chased to another location.
                c.setConnectTimeout(10000);c.setReadTimeout(15000);c.setInstanceFollowRedirects(false);
                c.setRequestMethod("POST");c.setDoOutput(true);
                c.setRequestProperty("Content-Type","application/json; charset=utf-8");c.setRequestProperty("Accept","application/json");
                // A null or empty token, such as the one an empty Vault returns, sends no
                // Authorization header.
                if(token!=null&&!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token);
                try(OutputStream out=c.getOutputStream()){out.write(payload.toString().getBytes(StandardCharsets.UTF_8));}
                code=c.getResponseCode();
            }catch(IOException e){throw new IOException("Cannot reach the NOVA server. Check your connection and try again.",e);}
            // From status 400 up the error body is read, so a JSON refusal reaches the caller as a
            // reply. getErrorStream can return null, which the next line reports.
            try(InputStream in=code>=400?c.getErrorStream():c.getInputStream()){
                if(in==null)throw new IOException("The NOVA server answered "+code+". Try again later.");
                // The body is capped at 1 MiB (1<<20 = 1,048,576 bytes); a longer body throws from
                // readLimited.
                raw=new String(MainActivity.readLimited(in,1<<20),StandardCharsets.UTF_8);
            }finally{c.disconnect();}
            // A body that is not JSON, such as an HTML error page, becomes an IOException that
            // names the status code.
            try{return new JSONObject(raw);}
            catch(JSONException e){throw new IOException("The NOVA server sent an unreadable answer ("+code+"). Try again later.");}
        }
    }

    /** Keeps one token in the app's private preferences under the given name. */
    static final class Vault implements Store {
        final SharedPreferences prefs;
        Vault(Context c,String name){prefs=c.getSharedPreferences(name,Context.MODE_PRIVATE);}
        @Override public String read(){return prefs.getString("token","");}
        /**
         * commit writes synchronously, so the token is stored before write returns.
         */
        @Override public void write(String value){prefs.edit().putString("token",value).commit();}
        @Override public void clear(){prefs.edit().remove("token").commit();}
    }

    /**
     * Cached client for get; it is replaced when a different application context asks.
     */
    static AuthClient instance;
    final Context context;
    final Store account,license;
    // Replaced only by tests.
    Transport transport=new HttpTransport();

    /**
     * The two vaults use separate preference files, so clearing the licence leaves the account
     * token untouched.
     */
    AuthClient(Context c){context=c;account=new Vault(c,"nova-account");license=new Vault(c,"nova-license");}

    /** One client per application; a new application (a new test) gets a new one. */
    static synchronized AuthClient get(Context c){
        Context app=c.getApplicationContext();
        // Compared by identity: only a different application Context object builds a new client,
        // and that client starts with a fresh HttpTransport.
        if(instance==null||instance.context!=app)instance=new AuthClient(app);
        return instance;
    }

    /**
     * Builds the device fields sent with every request. The id is a random UUID made on the first
     * call and kept in its own preferences file, so it stays the same across launches.
     */
    static JSONObject identity(Context c)throws JSONException{
        SharedPreferences p=c.getSharedPreferences("nova-device",Context.MODE_PRIVATE);
        String id=p.getString("id","");
        if(id.isEmpty()){id=UUID.randomUUID().toString();p.edit().putString("id",id).commit();}
        String version;
        // A failed package lookup, or a null versionName, ends up as an empty app_version.
        try{version=c.getPackageManager().getPackageInfo(c.getPackageName(),0).versionName;}catch(Exception e){version="";}
        return new JSONObject().put("device_id",id).put("device_model",Build.MANUFACTURER+" "+Build.MODEL)
                .put("platform","android").put("app_version",version==null?"":version);
    }

    static String error(JSONObject reply){
        // A null reply, or a missing or blank error field, falls back to the generic refusal text.
        String message=reply==null?"":reply.optString("error","").trim();
        return message.isEmpty()?"The NOVA server refused the request. Try again later.":message;
    }

    JSONObject commerce(String action,JSONObject data)throws Exception{
        JSONObject reply=send(action,data);
        // A reply whose ok is false or absent throws with the server's error text. Transport
        // failures pass through unchanged.
        if(!reply.optBoolean("ok"))throw new IOException(error(reply));
        return reply;
    }

    JSONObject send(String action,JSONObject data)throws Exception{
        // The data is copied through its JSON text, so the fields added below never appear in the
        // caller's object.
        JSONObject payload=new JSONObject(data.toString()),id=identity(context);
        // Identity keys overwrite any caller keys of the same name.
        for(Iterator<String> keys=id.keys();keys.hasNext();){String key=keys.next();payload.put(key,id.get(key));}
        String kept=license.read();
        // The licence token goes in the body, while the account token is sent as the bearer
        // header.
        if(!kept.isEmpty())payload.put("license_token",kept);
        // Set last, so the data cannot replace the action name.
        payload.put("action",action);
        return transport.post("/api/commerce.php",payload,account.read());
    }

    void acceptAccountLicense(JSONObject reply){
        String token=reply.optString("license_token","");
        // A reply without a licence token leaves the kept one unchanged.
        if(!token.isEmpty())license.write(token);
    }

    /** Drops the kept licence when the server refuses access; an unreachable server changes nothing. */
    void verifyAccount(){
        try{JSONObject reply=send("status",new JSONObject()),access=reply.optJSONObject("access");
            // send is used rather than commerce, so an ok:false reply is checked here instead of
            // thrown. ok:false, a missing access object or allowed false each clear the licence.
            if(!reply.optBoolean("ok")||access==null||!access.optBoolean("allowed"))license.clear();}
        catch(Exception ignored){}
    }

    /**
     * Only the licence is cleared; the account vault keeps its token.
     */
    void logout(){license.clear();}
}
