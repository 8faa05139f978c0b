/*
 * Keeps the state needed to recover from an interrupted job in the "recovery" preferences and in
 * per-project speech checkpoint files. The service side calls record when a job starts and clear
 * when it ends; show reads that record back into a card on the main screen. From there the user
 * can restart the service with resume=true or drop the record. cleanup removes a leftover pending
 * export and cached export files, but only while StudioService is not busy. save and load write
 * and read one checkpoint per project: the cues so far plus the next position to continue from.
 */
package com.ralledor.studio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.AtomicFile;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class Recovery {
    static void cleanup(Context c){
        // Skip while the background service is running.
        if(StudioService.busy)return;
        // An empty default means no pending export URI was recorded.
        SharedPreferences p=c.getSharedPreferences("recovery",Context.MODE_PRIVATE);
        String pending=p.getString("pending-export","");
        if(!pending.isEmpty()){
            try(Cursor q=c.getContentResolver().query(Uri.parse(pending),new String[]{
                    "is_pending"},null,null,null)){
                // The row is deleted only if the is_pending column exists and reads exactly 1; a
                // null cursor or an empty result leaves it alone.
                if(q!=null&&q.moveToFirst()&&q.getInt(0)==1){
                    // Delete the export only while it is still pending.
                    c.getContentResolver().delete(Uri.parse(pending),null,null);
                }
            }catch(Exception ignored){}
            // The key is removed even when the query or delete threw, so a broken URI is not
            // retried on every cleanup.
            p.edit().remove("pending-export").commit();
        }
        // listFiles returns null if the cache directory cannot be listed; for example
        // "export-3.mp4" is deleted but "export-3.mov" is not.
        File[] files=c.getCacheDir().listFiles();
        if(files!=null) for(File f:files)
            if(f.getName().startsWith("export-")&&f.getName().endsWith(".mp4"))
                //noinspection ResultOfMethodCallIgnored
                f.delete();
    }

    /**
     * Only one job is kept, and each call overwrites the previous record. "find" falls back to
     * true when the intent lacks the extra.
     */
    static void record(Context c,Intent intent){
        JSONObject o=new JSONObject();
        try{
            o.put("action",intent.getAction()).put("project",intent.getStringExtra("project"))
                    .put("url",intent.getStringExtra("url")).put("model",intent.getStringExtra("model"))
                    .put("find",intent.getBooleanExtra("find",true));
            c.getSharedPreferences("recovery",Context.MODE_PRIVATE).edit()
                    .putString("job",o.toString()).commit();
        }catch(Exception ignored){}
    }

    /**
     * Only the job record is removed; any pending-export entry is left to cleanup.
     */
    static void clear(Context c){
        c.getSharedPreferences("recovery",Context.MODE_PRIVATE).edit().remove("job").commit();
    }

    static void show(MainActivity a){
        SharedPreferences p=a.getSharedPreferences("recovery",Context.MODE_PRIVATE);
        String s=p.getString("job","");
        // A running service hides the card, so a job cannot be resumed twice at once.
        if(s.isEmpty()||StudioService.busy) return;
        try{
            JSONObject o=new JSONObject(s);
            LinearLayout c=a.card(a.body);
            c.addView(a.heading("Pick up where you left off",20));
            c.addView(a.text("Last job: "+o.optString("action")+". Speech resumes from its saved audio chunk. Exports and downloads restart safely; completed queued clips are skipped.",13,0xffadbbb1));
            a.action(c,"Resume / retry",true,()->{
                // Fields missing from the stored JSON come back as empty strings from optString,
                // and find again defaults to true.
                a.startForegroundService(new Intent(a,StudioService.class)
                        .setAction(o.optString("action"))
                        .putExtra("project",o.optString("project"))
                        .putExtra("url",o.optString("url"))
                        .putExtra("model",o.optString("model"))
                        .putExtra("find",o.optBoolean("find",true))
                        .putExtra("resume",true));
                // The screen is redrawn 250 ms later rather than at once.
                a.handler.postDelayed(a::draw,250);
            });
            a.action(c,"Dismiss recovery",false,()->{clear(a);a.draw();});
        }catch(Exception ignored){}
    }

    // ---------- Speech checkpoints (crash/process-death recovery) ----------
    static File checkpoint(Context c,Project p){
        // The file is keyed by project id, so each project has at most one checkpoint.
        return new File(c.getFilesDir(),"speech-checkpoint-"+p.id+".json");
    }

    /**
     * Returns the saved next position and appends the saved cues, or returns 0 without adding cues
     * when the file is missing, unreadable or larger than 8<<20 (8,388,608) bytes.
     */
    static long load(Context c,Project p,List<ClipLogic.Cue> cues){
        try(InputStream in=new FileInputStream(checkpoint(c,p))){
            JSONObject o=new JSONObject(new String(MainActivity.readLimited(in,
                    8<<20),StandardCharsets.UTF_8));
            Project saved=Project.from(o.getJSONObject("project"));
            // Resume only for the same source, language, model and duration.
            if(!saved.uri.equals(p.uri)||!saved.language.equals(p.language)||
                    !saved.speechModel.equals(p.speechModel)||saved.duration!=p.duration)
                return 0;
            cues.addAll(saved.cues);
            return o.getLong("next");
        }catch(Exception ignored){return 0;}
    }

    static void save(Context c,Project p,List<ClipLogic.Cue> cues,long next)
            throws Exception{
        Project saved=p.snapshot();
        // Copying the list keeps the caller's later changes out of the saved object.
        saved.cues=new ArrayList<>(cues);
        JSONObject o=new JSONObject().put("project",saved.json()).put("next",next);
        // AtomicFile avoids leaving a truncated checkpoint behind.
        AtomicFile file=new AtomicFile(checkpoint(c,p));
        FileOutputStream out=null;
        try{
            out=file.startWrite();
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        }catch(Exception e){
            // failWrite discards the partial new file, so the previous checkpoint survives; the
            // error is then rethrown.
            if(out!=null)file.failWrite(out);
            throw e;
        }
    }
}
