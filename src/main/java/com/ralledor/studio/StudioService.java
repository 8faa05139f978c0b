/*
 * A foreground service that runs one background job at a time and reports its state through static
 * fields and a progress notification. onStartCommand handles cancel requests, refuses new work
 * while busy, creates a fresh cancel flag and starts a thread that calls run. run dispatches on
 * the intent action to export, queue, transcribe, face analysis, model download or link import,
 * and end publishes the outcome on the main thread and stops the service. Export renders with a
 * Media3 Transformer on its own looper thread and then copies the file into MediaStore.
 * Transcription decodes the audio, downmixes and resamples it to 16 kHz, and feeds it to Speech in
 * 30-second chunks with checkpoints.
 */
package com.ralledor.studio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs one long job at a time on a background thread, as a foreground service with a progress notification. */
public final class StudioService extends Service {
    /**
     * Set on the main thread when a job is accepted, and cleared only by the main-thread post in
     * end.
     */
    static volatile boolean busy;
    /**
     * label and percent feed the notification. When a job ends, message holds its outcome text,
     * result holds the project id it made or null, and finished holds its action.
     */
    static volatile String label="",message,result,finished;
    /**
     * Incremented once for each ended job, so a reader can tell a new outcome from the last one.
     */
    static volatile int percent,runs;
    // Static so that a "cancel" start reaches the running job whatever instance receives it.
    static volatile AtomicBoolean job=new AtomicBoolean();
    /**
     * 30 s of 16 kHz mono audio, which is 30*16000 = 480000 samples per chunk.
     */
    static final int CHUNK=30*16000;
    final Handler main=new Handler(Looper.getMainLooper());
    /**
     * shown is the elapsedRealtime of the last notify, or 0 before the first one, and is used to
     * throttle updates.
     */
    NotificationManager nm;long shown;

    @Override public IBinder onBind(Intent i){return null;}

    @Override public void onCreate(){super.onCreate();nm=getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("jobs","Background jobs",NotificationManager.IMPORTANCE_LOW));}

    @Override public int onStartCommand(Intent in,int flags,int id){
        String a=in==null?null:in.getAction();
        // The service is stopped here only when idle; a running job stops it through end.
        if("cancel".equals(a)){cancel();if(!busy)stopSelf(id);return START_NOT_STICKY;}
        // A start while a job runs is refused (callers check busy first); it still owes startForeground.
        if(busy){startForeground(1,note());return START_NOT_STICKY;}
        // The thread keeps its own flag, so replacing job for a later job does not affect the flag
        // an earlier thread is polling.
        busy=true;label="Starting";percent=0;AtomicBoolean flag=job=new AtomicBoolean();
        startForeground(1,note());
        // A start with no action still ends through end, which clears busy and stops the service.
        if(a==null){end(a,"Unknown job",null);return START_NOT_STICKY;}
        // The intent is recorded before the work starts, and run clears the record only after
        // success.
        Recovery.record(this,in);
        new Thread(()->run(in,flag),"studio-job").start();
        return START_NOT_STICKY;
    }

    /**
     * LinkImport and Speech are cancelled directly because they may be blocked in their own work
     * rather than polling the flag.
     */
    static void cancel(){
        job.set(true);
        LinkImport.cancel();
        try{Speech.cancel();}catch(Throwable ignored){} // Speech's class init fails without the native library.
    }

    void run(Intent in,AtomicBoolean flag){
        // made is the project id reported as result, and stop lets the workers poll this job's
        // flag.
        String a=in.getAction(),out,made=null;BooleanSupplier stop=flag::get;boolean ok=false;
        try{
            switch(a){
                case "export":{Project p=Project.load(this,in.getStringExtra("project"));export(p,stop);out="Saved to Movies/NOVA";break;}
                case "queue":out=queue(stop);break;
                // made is set before the work starts, so a failed transcription still names its
                // project.
                case "transcribe":{Project p=Project.load(this,in.getStringExtra("project"));made=p.id;transcribe(p,stop);
                    out="Captions ready · "+p.cues.size()+" lines";break;}
                case "faces":{Project p=Project.load(this,in.getStringExtra("project"));made=p.id;
                    progress("Finding faces",0);FaceFollow.analyze(this,p,stop,this::progress);
                    // Edits made while the job ran stay: only what it found goes into the saved project.
                    Project s=Project.load(this,p.id);s.faceTrack=p.faceTrack;s.faceFollow=p.faceFollow;s.fill=p.fill;s.save(this);
                    out="Face framing ready";break;}
                case "model":{String m=in.getStringExtra("model");progress("Preparing Whisper "+m,0);
                    ModelManager.download(this,m,stop,this::progress);out="Whisper "+m+" is installed";break;}
                case "link":{progress("Importing link",0);Project p=LinkImport.fetch(this,in.getStringExtra("url"),stop,this::progress);made=p.id;
                    if(in.getBooleanExtra("find",true))transcribe(p,stop);out="Imported "+p.name;break;}
                default:throw new IllegalArgumentException("Unknown job: "+a);
            }
            ok=true;
        }catch(Throwable e){out=text(e,flag);}
        // A failed or cancelled job stays recorded for Recovery.
        if(ok)Recovery.clear(this);
        end(a,out,made);
    }

    /**
     * busy is written last, after message, result and finished, so a reader that sees busy as
     * false also sees the outcome. Posting to the main looper keeps all these writes and
     * stopForeground on one thread.
     */
    void end(String a,String out,String made){main.post(()->{
        message=out;result=made;finished=a;label="";percent=0;runs++;busy=false;
        stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();});}

    static String text(Throwable e,AtomicBoolean flag){
        // A set flag wins over the exception type, since cancelling can surface as any kind of
        // failure.
        if(flag.get()||e instanceof CancellationException)return "Cancelled";
        // These carry only a host or file name: say what it means.
        if(e instanceof UnknownHostException)return "Could not reach "+e.getMessage()+". Check the internet connection.";
        if(e instanceof FileNotFoundException)return "File not found: "+e.getMessage();
        // If the exception has no message, its toString is used instead, for example the class
        // name.
        return e.getMessage()!=null?e.getMessage():e.toString();
    }

    Notification note(){return new Notification.Builder(this,"jobs").setSmallIcon(R.drawable.ic_nova)
            .setContentTitle(label).setContentText(percent+"%").setProgress(100,percent,false)
            .setOngoing(true).setOnlyAlertOnce(true).build();}

    void progress(String l,int v){
        label=l;percent=Math.max(0,Math.min(100,v));long now=SystemClock.elapsedRealtime();
        // The first call always notifies, and later calls notify at most every 500 ms. A value of
        // 150 is clamped to 100.
        if(now-shown>=500||shown==0){shown=now;nm.notify(1,note());}
    }

    String queue(BooleanSupplier stop)throws Exception{
        int n=0;
        // The loop runs until next returns null; each successful item is finished with the
        // published address.
        for(JSONObject item;(item=ExportQueue.next(this))!=null;){
            String id=item.getString("id");
            // A failed item is finished as interrupted and the run stops: next would return it again.
            try{ExportQueue.finish(this,id,export(Project.from(item.getJSONObject("project")),stop),null);n++;}
            catch(Throwable e){ExportQueue.finish(this,id,"",text(e,job));throw e;}
        }
        // For example, n=1 gives "Exported 1 queued clip" and n=3 gives "Exported 3 queued clips".
        return n==0?"The export queue is empty":"Exported "+n+" queued clip"+(n==1?"":"s");
    }

    /** Renders to cache/export-*.mp4 on a looper thread, then publishes it to Movies/NOVA. Returns its address. */
    String export(Project p,BooleanSupplier stop)throws Exception{
        progress("Exporting "+p.name,0);
        Composition composition=RenderEngine.composition(this,p);
        File file=new File(getCacheDir(),"export-"+UUID.randomUUID()+".mp4");
        HandlerThread thread=new HandlerThread("export");thread.start();Handler h=new Handler(thread.getLooper());
        // Single-element arrays let the lambdas on the looper thread hand back the transformer and
        // any error.
        CountDownLatch done=new CountDownLatch(1);Exception[] error={null};Transformer[] t={null};
        try{
            // The transformer is built and started on the export thread, so its callbacks and
            // cancel run there too.
            h.post(()->{try{
                t[0]=RenderEngine.transformer(this,p,new Transformer.Listener(){
                    @Override public void onCompleted(Composition c,ExportResult r){done.countDown();}
                    @Override public void onError(Composition c,ExportResult r,ExportException e){error[0]=e;done.countDown();}});
                t[0].start(composition,file.getAbsolutePath());
            }catch(Exception e){error[0]=e;done.countDown();}});
            // halt counts the latch down itself, so the wait ends even if cancel produces no
            // callback.
            Runnable halt=()->h.post(()->{if(t[0]!=null)t[0].cancel();done.countDown();});
            while(!done.await(200,TimeUnit.MILLISECONDS))if(stop.getAsBoolean())halt.run();
            // Cancellation is checked before error, so a cancelled render reports "Cancelled"
            // rather than the transformer's error.
            if(stop.getAsBoolean())throw new CancellationException();
            if(error[0]!=null)throw error[0];
            progress("Saving to Movies",100);
            // publish copies the file before the finally block deletes the cache copy.
            return publish(p,file);
        }finally{thread.quitSafely();file.delete();}
    }

    String publish(Project p,File file)throws Exception{
        ContentResolver r=getContentResolver();ContentValues v=new ContentValues();
        v.put(MediaStore.Video.Media.DISPLAY_NAME,"NOVA-"+System.currentTimeMillis()+".mp4");
        v.put(MediaStore.Video.Media.MIME_TYPE,"video/mp4");
        v.put(MediaStore.Video.Media.RELATIVE_PATH,Environment.DIRECTORY_MOVIES+"/NOVA");
        v.put(MediaStore.Video.Media.IS_PENDING,1);
        Uri uri=r.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,v);
        if(uri==null)throw new IOException("Could not add the video to Movies");
        // Recovery.cleanup deletes the row if the process dies before is_pending is cleared.
        SharedPreferences rec=getSharedPreferences("recovery",MODE_PRIVATE);
        // commit writes synchronously, so the record exists before any bytes are written.
        rec.edit().putString("pending-export",uri.toString()).commit();
        try(InputStream in=new FileInputStream(file);OutputStream o=r.openOutputStream(uri)){
            if(o==null)throw new IOException("Could not write to Movies");FileUtils.copy(in,o);
        }catch(Exception e){r.delete(uri,null,null);rec.edit().remove("pending-export").commit();throw e;}
        v.clear();v.put(MediaStore.Video.Media.IS_PENDING,0);r.update(uri,v,null,null);
        rec.edit().remove("pending-export").commit();
        SharedPreferences s=getSharedPreferences("studio",MODE_PRIVATE);
        // The published video is appended to the JSON list kept under "exports".
        s.edit().putString("exports",new JSONArray(s.getString("exports","[]")).put(new JSONObject()
                .put("name",p.name).put("uri",uri.toString())).toString()).commit();
        return uri.toString();
    }

    /** The source's audio as 16 kHz mono floats, in chunks of 30 s, through Whisper; resumes from Recovery's checkpoint. */
    void transcribe(Project p,BooleanSupplier stop)throws Exception{
        progress("Loading speech model",0);
        long h=Speech.open(Speech.model(this,p.speechModel).getAbsolutePath());
        // A handle of 0 means the model failed to open.
        if(h==0)throw new IOException("The speech model could not be opened");
        MediaExtractor x=new MediaExtractor();MediaCodec codec=null;
        try{
            // This clears any cancel left over from an earlier job.
            Speech.resetCancel();
            List<ClipLogic.Cue> cues=new ArrayList<>();long next=Recovery.load(this,p,cues);
            x.setDataSource(this,Uri.parse(p.uri),null);
            // The loop picks the first track whose MIME type starts with "audio/".
            int track=-1;for(int i=0;i<x.getTrackCount()&&track<0;i++)
                if(String.valueOf(x.getTrackFormat(i).getString(MediaFormat.KEY_MIME)).startsWith("audio/"))track=i;
            if(track<0)throw new IOException("This video has no audio track to transcribe");
            // seekTo takes microseconds. A previous sync point may be before next, and base is
            // then taken from the first decoded timestamp.
            MediaFormat f=x.getTrackFormat(track);x.selectTrack(track);x.seekTo(next*1000,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec=MediaCodec.createDecoderByType(f.getString(MediaFormat.KEY_MIME));codec.configure(f,null,null,0);codec.start();
            int rate=f.getInteger(MediaFormat.KEY_SAMPLE_RATE),channels=f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // n counts the samples in buf, base is the chunk start in ms (-1 until audio is
            // decoded), in is the input frame index, pos is the next output sample measured in
            // input frames, and prev is the previous downmixed frame.
            float[] buf=new float[CHUNK];int n=0;long base=-1,in=0;double pos=0;float prev=0;
            MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();boolean fed=false,drained=false;
            while(!drained){
                if(stop.getAsBoolean())throw new CancellationException();
                // Once end of stream has been queued, no more input buffers are requested.
                int i=fed?-1:codec.dequeueInputBuffer(10_000);
                if(i>=0){int size=x.readSampleData(codec.getInputBuffer(i),0);
                    if(size<0){codec.queueInputBuffer(i,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);fed=true;}
                    else{codec.queueInputBuffer(i,0,size,x.getSampleTime(),0);x.advance();}}
                int o=codec.dequeueOutputBuffer(info,10_000);
                if(o==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){MediaFormat of=codec.getOutputFormat();
                    rate=of.getInteger(MediaFormat.KEY_SAMPLE_RATE);channels=of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);}
                // Negative codes, such as try-again or format-changed, carry no buffer.
                if(o<0)continue;
                if(base<0&&info.size>0)base=info.presentationTimeUs/1000;
                // The output is read as 16-bit PCM in native byte order.
                ShortBuffer s=codec.getOutputBuffer(o).order(ByteOrder.nativeOrder()).asShortBuffer();
                // Downmix each frame, then resample linearly: output sample k sits at input frame k*rate/16000.
                while(s.remaining()>=channels){
                    // The channels are averaged and scaled to the range -1 to 1.
                    float v=0;for(int c=0;c<channels;c++)v+=s.get();v/=channels*32768f;
                    for(;pos<=in;pos+=rate/16000.0){
                        // At 44100 Hz the step is 2.75625. At in=3 the output with pos=2.75625
                        // gets weight 0.75625 between frame 2 (prev) and frame 3. At 48000 Hz the
                        // weight is always 1, so every third frame is taken as is.
                        buf[n++]=(float)(prev+(v-prev)*Math.min(1,pos-in+1));
                        // A full chunk advances base by 480000/16 = 30000 ms.
                        if(n==CHUNK){chunk(h,p,cues,buf,n,stop,base);base+=n/16;n=0;}
                    }
                    prev=v;in++;
                }
                codec.releaseOutputBuffer(o,false);
                drained=(info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0;
            }
            // The final partial chunk is sent too, and base is clamped to 0 if no output carried
            // data.
            if(n>0)chunk(h,p,cues,buf,n,stop,Math.max(0,base));
            // The project is reloaded so that only the cues overwrite edits made while the job
            // ran.
            p.cues=cues;Project s=Project.load(this,p.id);s.cues=cues;s.save(this);
            //noinspection ResultOfMethodCallIgnored
            Recovery.checkpoint(this,p).delete();
        }finally{
            if(codec!=null)codec.release();
            x.release();Speech.close(h);
        }
    }

    void chunk(long h,Project p,List<ClipLogic.Cue> cues,float[] buf,int n,BooleanSupplier stop,long start)throws Exception{
        long end=start+n/16;
        // For example, start=60000 with duration=95000 shows "Transcribing 3/4" at 63%.
        progress("Transcribing "+(Math.round(start/30_000.0)+1)+"/"+Math.max(1,(p.duration+29_999)/30_000),(int)(start*100/Math.max(1,p.duration)));
        String out=Speech.transcribe(h,buf,n,p.language);
        // This check runs after transcribe returns, because Speech.cancel may cut that call short.
        if(stop.getAsBoolean())throw new CancellationException();
        if(out!=null)cues.addAll(ClipLogic.whisper(out,start,end));
        // The checkpoint stores the cues so far and end, which is the resume point for
        // Recovery.load.
        Recovery.save(this,p,cues,end);
    }
}
