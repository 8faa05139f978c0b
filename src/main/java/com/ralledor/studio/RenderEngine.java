package com.ralledor.studio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.audio.SpeedChangingAudioProcessor;
import androidx.media3.common.audio.SpeedProvider;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.Brightness;
import androidx.media3.effect.Contrast;
import androidx.media3.effect.MatrixTransformation;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.RgbFilter;
import androidx.media3.effect.SpeedChangeEffect;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RenderEngine {
    static final int LIME=Color.rgb(185,247,106);

    public static List<Effect> visual(Context c,Project p,boolean main) throws Exception{
        if(main&&p.channelMode)return ChannelStudio.effects(c,p);
        List<Effect> list=new ArrayList<>();
        if(p.brightness!=0)list.add(new Brightness(p.brightness));
        if(p.contrast!=0)list.add(new Contrast(p.contrast));
        if(p.filter.equals("mono"))list.add(RgbFilter.createGrayscaleFilter());
        if(main&&p.faceFollow&&!p.faceTrack.isEmpty()){
            FaceFollow.Track track=new FaceFollow.Track(p.faceTrack);
            list.add(new MatrixTransformation(){@Override public Matrix getMatrix(long t){
                return track.matrix(p,p.start+t/1000);}}); }
        else if(main&&(p.zoom!=1||p.panX!=0||p.panY!=0)) list.add(new MatrixTransformation(){
            @Override public Matrix getMatrix(long t){Matrix m=new Matrix();
                m.setScale(p.zoom,p.zoom);m.postTranslate(p.panX,p.panY);return m;}
        });
        list.add(Presentation.createForWidthAndHeight(p.width(),p.height(),
                p.fill?Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP:Presentation.LAYOUT_SCALE_TO_FIT));
        if(main){
            list.add(new OverlayEffect(Collections.singletonList(new Captions(c,p))));
            if(p.speed!=1) list.add(new SpeedChangeEffect(p.speed));
        }
        return list;
    }

    public static EditedMediaItem main(Context c,Project p)throws Exception{
        MediaItem item=new MediaItem.Builder().setUri(p.uri).setClippingConfiguration(
                new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(p.start)
                        .setEndPositionMs(p.end).build()).build();
        List<AudioProcessor> audio=new ArrayList<>();
        if(p.speed!=1)audio.add(new SpeedChangingAudioProcessor(new SpeedProvider(){
            public float getSpeed(long t){return p.speed;}
            public long getNextSpeedChangeTimeUs(long t){return C.TIME_UNSET;}
        }));
        return new EditedMediaItem.Builder(item)
                .setRemoveAudio(p.mute).setFrameRate(30)
                .setEffects(new Effects(audio, visual(c,p,true))).build();
    }

    static EditedMediaItem extra(Context c,Project p,String uri,long duration)throws Exception{
        MediaItem item=new MediaItem.Builder().setUri(uri).setClippingConfiguration(
                new MediaItem.ClippingConfiguration.Builder().setEndPositionMs(duration).build()).build();
        return new EditedMediaItem.Builder(item).setFrameRate(30)
                .setEffects(new Effects(Collections.emptyList(),visual(c,p,false))).build();
    }

    public static Composition composition(Context c,Project p)throws Exception{
        p.validate(); List<EditedMediaItem> video=new ArrayList<>();
        if(!p.intro.isEmpty())video.add(extra(c,p,p.intro,p.introMs));
        for(long[] r:Sequence.ranges(p)){Project copy=p.snapshot();copy.sequence="";
            copy.start=r[0];copy.end=r[1];video.add(main(c,copy));}
        if(!p.outro.isEmpty())video.add(extra(c,p,p.outro,p.outroMs));
        if(p.endCard){
            File png=new File(c.getCacheDir(),"end-"+p.id+".png");Bitmap b=endCard(p);
            try(OutputStream o=new FileOutputStream(png)){b.compress(Bitmap.CompressFormat.PNG,100,o);}finally{b.recycle();}
            MediaItem item=new MediaItem.Builder().setUri(Uri.fromFile(png)).setImageDurationMs(p.endMs).build();
            video.add(new EditedMediaItem.Builder(item).setFrameRate(30)
                    .setEffects(new Effects(Collections.emptyList(),visual(c,p,false))).build());
        }
        List<EditedMediaItemSequence> sequences=new ArrayList<>();
        sequences.add(new EditedMediaItemSequence.Builder(video).build());
        if(!p.music.isEmpty()){
            EditedMediaItem music=new EditedMediaItem.Builder(MediaItem.fromUri(p.music))
                    .setRemoveVideo(true).setEffects(new Effects(
                            Collections.singletonList(new Gain(p.musicVolume)),Collections.emptyList())).build();
            sequences.add(new EditedMediaItemSequence.Builder(music).setIsLooping(true).build());
        }
        return new Composition.Builder(sequences).experimentalSetForceAudioTrack(true)
                // Tone-map HDR sources to SDR.
                .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL).build();
    }

    public static Transformer transformer(Context c,Project p,Transformer.Listener l){
        return new Transformer.Builder(c).setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(new DefaultEncoderFactory.Builder(c).setEnableFallback(true)
                        .setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder()
                                .setBitrate(p.quality==1080?8_000_000:4_000_000).build()).build())
                .addListener(l).build();
    }

    public static Bitmap endCard(Project p){
        Bitmap b=Bitmap.createBitmap(p.width(),p.height(),Bitmap.Config.ARGB_8888);
        Canvas c=new Canvas(b); Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        // Opaque gradient background.
        paint.setShader(new LinearGradient(0,0,b.getWidth(),b.getHeight(),
                new int[]{0xFF111824,0xFF241B3C,0xFF102B26},null,Shader.TileMode.CLAMP));
        c.drawRect(0,0,b.getWidth(),b.getHeight(),paint); paint.setShader(null);
        paint.setColor(0x224ccaa1);c.drawCircle(b.getWidth()*.85f,b.getHeight()*.2f,b.getWidth()*.7f,paint);
        drawText(c,"NOVA / STUDIO",b.getWidth(),b.getHeight()*.23f,b.getWidth()*.025f,LIME,false);
        drawText(c,p.endTitle,b.getWidth(),b.getHeight()*.39f,b.getWidth()*.075f,Color.WHITE,false);
        drawText(c,p.endSub,b.getWidth(),b.getHeight()*.55f,b.getWidth()*.035f,0xffc9c8da,false);
        paint.setColor(LIME);c.drawRoundRect(b.getWidth()*.18f,b.getHeight()*.7f,b.getWidth()*.82f,
                b.getHeight()*.7f+b.getWidth()*.14f,24,24,paint);
        drawText(c,p.handle,b.getWidth(),b.getHeight()*.7f+b.getWidth()*.035f,b.getWidth()*.043f,0xff142015,false);
        return b;
    }

    static void drawText(Canvas c,String s,int width,float y,float size,int color,boolean box){
        if(s.isEmpty())return;TextPaint tp=new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        tp.setColor(color);tp.setTextSize(size);tp.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));
        int text=(int)(width*.86f);StaticLayout l=StaticLayout.Builder.obtain(s,0,s.length(),tp,text)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).setMaxLines(4)
                .setEllipsize(TextUtils.TruncateAt.END).build();float left=(width-text)/2f;
        float top=Math.max(0,Math.min(c.getHeight()-l.getHeight()-12,y));
        if(box){Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);p.setColor(0xcc101217);
            c.drawRoundRect(left-10,top-9,left+text+10,top+l.getHeight()+9,14,14,p);}
        else tp.setShadowLayer(3,0,2,0xaa000000);c.save();c.translate(left,top);l.draw(c);c.restore();
    }

    static RectF logoBounds(Project p,Bitmap logo){
        float width=p.width()*p.logoSize,height=width*logo.getHeight()/logo.getWidth();
        float cx=p.width()*p.logoX,cy=p.height()*p.logoY;
        return new RectF(cx-width/2,cy-height/2,cx+width/2,cy+height/2);
    }

    static void drawLogo(Canvas c,Project p,Bitmap logo){
        RectF r=logoBounds(p,logo);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(Math.max(0,Math.min(1,p.logoOpacity))*255));
        c.save();c.rotate(p.logoRotation,r.centerX(),r.centerY());
        c.drawBitmap(logo,null,r,paint);c.restore();
    }

    static void drawHook(Canvas c,Project p,String text){
        c.save();c.translate((p.hookX-.5f)*p.width(),0);
        drawText(c,text,p.width(),p.height()*p.hookY,p.hookSize*p.width()/720f,LIME,true);c.restore();
    }

    static final class Captions extends BitmapOverlay{
        final Project p;final Bitmap b,logo;String key=null;
        Captions(Context c,Project project)throws Exception{p=project;
            b=Bitmap.createBitmap(project.width(),project.height(),Bitmap.Config.ARGB_8888);
            if(!project.logo.isEmpty()){BitmapFactory.Options o=new BitmapFactory.Options();
                o.inJustDecodeBounds=true;try(InputStream in=c.getContentResolver().openInputStream(Uri.parse(project.logo))){
                    BitmapFactory.decodeStream(in,null,o);}BitmapFactory.Options r=new BitmapFactory.Options();
                r.inSampleSize=Math.max(1,Math.max(o.outWidth,o.outHeight)/256);
                try(InputStream in=c.getContentResolver().openInputStream(Uri.parse(project.logo))){
                    logo=BitmapFactory.decodeStream(in,null,r);}
                if(logo==null)throw new IOException("Logo cannot be read; select it again");}else logo=null;}
        @Override public Bitmap getBitmap(long usec){
            long ms=usec/1000;String hook=ms<p.hookMs?p.hook:"";
            String cue=p.captions?ClipLogic.at(p.cues,p.start+ms):"";
            String key=hook+"\u0000"+cue+(p.captions&&!cue.isEmpty()?Long.toString(ms/33):"");
            if(!key.equals(this.key)){this.key=key;b.eraseColor(Color.TRANSPARENT);Canvas c=new Canvas(b);
                drawHook(c,p,hook);
                if(p.captions)CaptionPainter.draw(c,p,p.start+ms);
                if(logo!=null)drawLogo(c,p,logo);}
            return b;
        }
        @Override public void release()throws VideoFrameProcessingException{super.release();b.recycle();if(logo!=null)logo.recycle();}
    }

    static final class Gain extends BaseAudioProcessor {
        final float gain;Gain(float v){gain=Math.max(0,Math.min(1,v));}
        @Override protected AudioFormat onConfigure(AudioFormat format)throws UnhandledAudioFormatException{
            if(format.encoding!=C.ENCODING_PCM_16BIT)throw new UnhandledAudioFormatException(format);
            return format;}
        @Override public void queueInput(ByteBuffer input){ByteBuffer out=replaceOutputBuffer(input.remaining());
            while(input.remaining()>=2){int value=Math.round(input.getShort()*gain);
                out.putShort((short)Math.max(Short.MIN_VALUE,Math.min(Short.MAX_VALUE,value)));}
            out.flip();}
    }
}
