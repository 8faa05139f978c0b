/*
 * Holds all settings of one editing project as public fields, plus a list of caption cues with
 * their words. json and from turn the public fields into JSON and back by reflection, so a new
 * public String, long, int, boolean or float field is saved and restored with no other change;
 * cues are written as nested arrays by hand. save writes the JSON atomically to
 * files/projects/<id>.json, load and list read it back through from, and snapshot makes a deep
 * copy by the same round trip. width, height and outputDuration derive export figures from the
 * settings, and validate clamps and checks them before use.
 */
package com.ralledor.studio;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Project {
    /**
     * The random UUID matches the id pattern that from and load enforce, so a new project can be
     * saved and loaded back.
     */
    public String id = UUID.randomUUID().toString(), name = "New clip", uri = "";
    public String intro = "", outro = "", music = "", logo = "", hook = "", endTitle = "Follow for more", endSub = "Made with NOVA", handle = "@yourhandle", language = "auto";
    /**
     * Source lengths used by validate to clamp introMs and outroMs; 0 leaves them unclamped.
     */
    public long introSourceMs = 0, outroSourceMs = 0;
    /**
     * Times are in milliseconds; start and end mark the trimmed range within the source duration.
     */
    public long duration = 0, start = 0, end = 0, introMs = 3000, outroMs = 3000, hookMs = 3000, endMs = 3000;
    public boolean captions = true, endCard = false, fill = true, mute = false, balanced = true;
    /**
     * format (0 to 3) and quality (720 or 1080) choose the output size in width and height; speed
     * is limited to 0.5 to 2 by validate.
     */
    public int format = 0, quality = 720, captionStyle = 0; public float speed = 1f, musicVolume = .18f, captionY = .78f, zoom = 1f, panX = 0, panY = 0; public List<ClipLogic.Cue> cues = new ArrayList<>();
    // Effects, caption styling and watermark placement.
    public String sequence = "";
    public String filter = "none"; public float brightness = 0, contrast = 0; public int exportFps = 30;
    public String captionPreset = "Aurora", captionFont = "sans-serif-black", captionColor = "#FFFFFF", highlightColor = "#C8FF6B", glowColor = "#FFFFFF", captionAnimation = "none", keywords = "";
    public int wordsPerLine = 4, captionSize = 42; public float captionWidth = .88f, captionX = .5f, captionOutline = 2.0f, captionGlow = 0f, wordScale = 1.3f; public boolean wordHighlight = true, captionUpper = false, captionBox = false, captionShadow = true, multiColor = false, autoEmoji = false;
    public float logoX = .895f, logoY = .08f, logoSize = .15f, logoRotation = 0f, logoOpacity = 1f, captionRotation = 0f, hookX = .5f, hookY = .1f, hookSize = 42f; public boolean logoLocked = false, captionLocked = false, hookLocked = false;
    // Face tracking keyframes.
    public boolean faceFollow = false; public String faceTrack = "";
    public boolean channelMode = false, channelHeader = true, channelFree = false; public String channelPicture = "", channelCanvasColor = "#101B14"; public float channelLeft = .08f, channelTop = .25f, channelWidth = .84f, channelHeight = .30f, channelNameSize = 1.0f, channelHeadlineSize = 1.0f, channelBorder = 0f; public String channelName = "NOVA", channelHeadline = "", channelHandle = "@nova", channelBackground = "#101B14", channelText = "#FFFFFF", channelBorderColor = "#FFFFFF";
    public String speechModel = "tiny";
    public String sourceLink = "", importFolder = "";
    /**
     * Only builds the path; save creates the projects directory.
     */
    public File file(Context c){return new File(new File(c.getFilesDir(),"projects"),id+".json");}
    /**
     * Every public field is stored under its own name; cues is skipped here and written after as
     * an array of start, end and text, each with a words array.
     */
    public JSONObject json()throws JSONException{JSONObject o=new JSONObject();for(Field f:getClass().getFields()){if(f.getName().equals("cues"))continue;try{o.put(f.getName(),f.get(this));}catch(IllegalAccessException e){throw new IllegalStateException(e);}}JSONArray arr=new JSONArray();for(ClipLogic.Cue c:cues){JSONObject jc=new JSONObject().put("start",c.start).put("end",c.end).put("text",c.text);JSONArray ja=new JSONArray();for(ClipLogic.Word w:c.words)ja.put(new JSONObject().put("start",w.start).put("end",w.end).put("text",w.text));jc.put("words",ja);arr.put(jc);}o.put("cues",arr);return o;}
    /**
     * Keys missing from the JSON keep the field defaults, while a present key of the wrong type
     * makes the get call throw. The id check after filling fields limits ids to letters, digits
     * and hyphens, so file(c) stays a plain name inside the projects folder. Cues are sorted by
     * start whatever order the JSON held.
     */
    public static Project from(JSONObject o)throws Exception{Project p=new Project();for(Field f:Project.class.getFields()){if(f.getName().equals("cues")||!o.has(f.getName()))continue;if(f.getType()==String.class)f.set(p,o.getString(f.getName()));else if(f.getType()==long.class)f.setLong(p,o.getLong(f.getName()));else if(f.getType()==int.class)f.setInt(p,o.getInt(f.getName()));else if(f.getType()==boolean.class)f.setBoolean(p,o.getBoolean(f.getName()));else if(f.getType()==float.class)f.setFloat(p,(float)o.getDouble(f.getName()));}if(!p.id.matches("[a-zA-Z0-9-]+"))throw new IOException("Invalid project ID");JSONArray arr=o.optJSONArray("cues");if(arr!=null)for(int i=0;i<arr.length();i++){JSONObject jc=arr.getJSONObject(i);ClipLogic.Cue c=new ClipLogic.Cue(jc.getLong("start"),jc.getLong("end"),jc.getString("text"));JSONArray ja=jc.optJSONArray("words");if(ja!=null)for(int j=0;j<ja.length();j++){JSONObject jw=ja.getJSONObject(j);c.words.add(new ClipLogic.Word(jw.getLong("start"),jw.getLong("end"),jw.getString("text")));}p.cues.add(c);}p.cues.sort(Comparator.comparingLong(c->c.start));return p;}
    /**
     * Synchronized per instance so two saves of one object don't interleave. AtomicFile writes a
     * side file and swaps it in on finishWrite, and failWrite drops a partial write, so the
     * previous save stays readable after an error.
     */
    public synchronized void save(Context c) throws Exception { File target=file(c);
        target.getParentFile().mkdirs(); AtomicFile atomic=new AtomicFile(target); FileOutputStream stream=null; try { stream=atomic.startWrite(); stream.write(json().toString().getBytes(StandardCharsets.UTF_8)); atomic.finishWrite(stream);} catch(Exception error){ if(stream!=null) atomic.failWrite(stream); throw error; }}
    /**
     * load checks the id before building the path and passes 8<<20 (8,388,608 bytes) as the read
     * limit; list loads the newest-modified files first and silently skips any that fail to load.
     */
    public static Project load(Context c,String id)throws Exception{if(!id.matches("[a-zA-Z0-9-]+"))throw new IOException("Invalid project ID"); try(InputStream in=new FileInputStream(new File(new File(c.getFilesDir(),"projects"),id+".json"))){return from(new JSONObject(new String(MainActivity.readLimited(in,8<<20),StandardCharsets.UTF_8)));}}public static List<Project> list(Context c){List<Project> out=new ArrayList<>();File d=new File(c.getFilesDir(),"projects");File[] files=d.listFiles();if(files!=null){Arrays.sort(files,(first,second)->Long.compare(second.lastModified(),first.lastModified()));for(File f:files)if(f.getName().endsWith(".json")){try{out.add(load(c,f.getName().replace(".json","")));}catch(Exception ignored){}}}return out;}
    /**
     * The long side is quality*16/9 (5/4 for format 3) rounded down to even by /2*2: format 0 at
     * 1080 gives 1080x1920, format 3 at 720 gives 720x900, format 2 at 720 gives 1280x720, and
     * format 1 is square.
     */
    public int width(){return format==0||format==1||format==3?quality:(quality*16/9/2*2);} public int height(){return format==0?(quality*16/9/2*2):format==3?(quality*5/4/2*2):quality;}
    /**
     * Sequence total is divided by speed, then each intro, outro and end card in use adds its
     * length; e.g. 10000 ms at 2× plus a 3000 ms intro gives 8000 ms.
     */
    public long outputDuration(){return Math.round(Sequence.total(this)/speed)+(intro.isEmpty()?0:introMs)+(outro.isEmpty()?0:outroMs)+(endCard?endMs:0);} public Project snapshot()throws Exception{return Project.from(json());}
    /**
     * Mutates before checking: the intro and outro lengths are clamped first, then the first
     * failed rule throws IllegalArgumentException with a message meant for the user.
     */
    public void validate(){
        // Clamp intro and outro to their source length.
        if(!intro.isEmpty() && introSourceMs>0) introMs=Math.min(introMs,introSourceMs);
        if(!outro.isEmpty() && outroSourceMs>0) outroMs=Math.min(outroMs,outroSourceMs);
        if(uri.isEmpty()||duration<=0)throw new IllegalArgumentException("Import a video first");
        if(start<0||end>duration||end-start<500)throw new IllegalArgumentException("Choose at least half a second inside the source video");
        if(quality!=720&&quality!=1080)throw new IllegalArgumentException("Choose 720p or 1080p");
        // Comparisons with NaN are always false, so a NaN speed passes the range test and is
        // caught by isFinite.
        if(speed<.5f||speed>2f||!Float.isFinite(speed))throw new IllegalArgumentException("Speed must be 0.5–2×"); Sequence.validate(this);
        if(!Float.isFinite(brightness)||Math.abs(brightness)>1||!Float.isFinite(contrast)||Math.abs(contrast)>1)throw new IllegalArgumentException("Invalid effect values");
        if(exportFps!=24&&exportFps!=30&&exportFps!=60)throw new IllegalArgumentException("Invalid frame rate");
        // endMs must lie in 1000–15000 even when the end card is off.
        if(format<0||format>3||endMs<1000||endMs>15000)throw new IllegalArgumentException("Invalid output settings");
    }
}
