/*
 * Binds the native methods of the nova-whisper library and finds the model file to hand to open.
 * The handle from open is passed to transcribe and close. The "tiny" entry comes from the app's
 * assets and is checked against a fixed SHA-256 on first copy; other entries must already be
 * downloaded through ModelManager.
 */
package com.ralledor.studio;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public final class Speech {
    static native long open(String model);
    static native String transcribe(long handle,float[] audio,int frames,String language);
    static native void cancel();
    static native void resetCancel();
    static native void close(long handle);

    static { System.loadLibrary("nova-whisper"); }

    public static File model(Context c,String entry) throws Exception {
        if(entry.equals("tiny"))return model(c);
        if(!ModelManager.available(c,entry))throw new IOException("Download the selected speech model first");
        return ModelManager.file(c,entry);
    }

    public static File model(Context c)throws Exception{
        final String SHA="be07e048e1e599ad46341c8d2a135645097a538221678b7acdd1b1919c6e1b21";
        final long SIZE=77_691_713L;File f=new File(c.getFilesDir(),"ggml-tiny.bin");
        // This fast path checks only the byte length, not the hash.
        if(f.exists()&&f.length()==SIZE)return f;
        // The asset is copied to a temporary name and hashed in the same pass. The final name
        // appears only after the digest matches.
        File t=new File(c.getFilesDir(),"model.part");MessageDigest d=MessageDigest.getInstance("SHA-256");
        try(InputStream in=c.getAssets().open("ggml-tiny.bin");OutputStream out=new FileOutputStream(t)){
            byte[] b=new byte[65536];for(int n;(n=in.read(b))!=-1;){out.write(b,0,n);d.update(b,0,n);}
        }
        StringBuilder h=new StringBuilder();for(byte x:d.digest())h.append(String.format("%02x",x));
        // The temporary copy is deleted on a mismatch, so a bad copy is never reused.
        if(!h.toString().equals(SHA)){t.delete();throw new IOException("Speech model is damaged. Reinstall the original APK.");}
        if(!t.renameTo(f))throw new IOException("Cannot save speech model; check storage");
        return f;
    }
}
