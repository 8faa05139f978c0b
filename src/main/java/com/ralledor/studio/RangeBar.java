/*
 * Draws a trim track for a clip of the given duration with a handle at start and one at end. A
 * touch drags whichever handle is nearer and clamps it so the range stays at least 500 ms long
 * inside the clip. Each move reports the new start and end through the Change callback and redraws
 * the track.
 */
package com.ralledor.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public final class RangeBar extends View {
    public interface Change { void set(long start,long end); }
    long duration; long start,end; Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Change change; int active=-1; float density;
    RangeBar(Context context,long du,long s,long e,Change c){super(context);duration=du;start=s;end=e;change=c;density=getResources().getDisplayMetrics().density;setFocusable(true);setContentDescription("Trim range. Drag the left handle for start or right handle for end.");}
    /**
     * Maps a time to a pixel x inside 24 dp margins; Math.max(1, duration) avoids dividing by zero
     * when the duration is 0.
     */
    float x(long t){return 24*density+(getWidth()-48*density)*t/Math.max(1,duration);}
    @Override protected void onDraw(Canvas c){float y=getHeight()/2f;p.setColor(0xff303849);c.drawRoundRect(24*density,y-12*density,getWidth()-24*density,y+12*density,8,8,p);p.setColor(0xff899fce);for(int i=0;i<50;i++){float xx=24*density+(getWidth()-48*density)*i/49f;p.setAlpha(90);c.drawLine(xx,y-6*density,xx,y+6*density,p);}p.setAlpha(255);p.setColor(0x6646f0b4);c.drawRect(x(start),y-12*density,x(end),y+12*density,p);p.setColor(0xffb9f76a);for(long t:new long[]{start,end}){float xx=x(t);c.drawRoundRect(xx-7*density,y-22*density,xx+7*density,y+22*density,5*density,5*density,p);}}
    /**
     * On down, the nearer handle becomes active (ties pick end) and the parent is told not to
     * intercept, so a scrolling parent doesn't steal the drag. Start is clamped to [0, end-500]
     * and end to [start+500, duration]. Up or cancel releases the handle and counts as a click for
     * accessibility.
     */
    @Override public boolean onTouchEvent(MotionEvent e){if(e.getAction()==MotionEvent.ACTION_DOWN){active=Math.abs(e.getX()-x(start))<Math.abs(e.getX()-x(end))?0:1;getParent().requestDisallowInterceptTouchEvent(true);}if(active>=0&&(e.getAction()==MotionEvent.ACTION_DOWN||e.getAction()==MotionEvent.ACTION_MOVE)){long t=Math.round((e.getX()-24*density)*duration/Math.max(1,getWidth()-48*density));if(active==0)start=ClipLogic.clamp(t,0,Math.max(0,end-500));else end=ClipLogic.clamp(t,start+500,duration);change.set(start,end);invalidate();}if(e.getAction()==MotionEvent.ACTION_UP||e.getAction()==MotionEvent.ACTION_CANCEL){active=-1;getParent().requestDisallowInterceptTouchEvent(false);performClick();}return true;}
    @Override public boolean performClick(){super.performClick();return true;}
}
