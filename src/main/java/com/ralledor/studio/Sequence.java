/*
 * Every helper re-parses the JSON from p.sequence, so no state is cached between calls. save
 * writes a list back and moves start/end to the selected clip. total and offset sum clip lengths,
 * split cuts one clip in two, and validate checks limits.
 */
package com.ralledor.studio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

// Manual timeline: Project.sequence stores ordered start/end millisecond pairs as a JSON array.
// An empty sequence is an ordinary single-range project (start/end).
final class Sequence {
    static List<long[]> ranges(Project p){
        List<long[]> r=new ArrayList<>();
        try{
            JSONArray a=new JSONArray(p.sequence);
            for(int i=0;i<a.length();i++){JSONArray x=a.getJSONArray(i);
                r.add(new long[]{x.getLong(0),x.getLong(1)});}
        }catch(Exception ignored){}
        if(r.isEmpty())r.add(new long[]{p.start,p.end});
        return r;
    }

    static void save(Project p,List<long[]> value,int selected){
        JSONArray a=new JSONArray();
        for(long[] x:value)a.put(new JSONArray().put(x[0]).put(x[1]));
        p.sequence=a.toString();
        // The index is clamped, so with 3 clips selected=5 picks clip 2 and -1 picks clip 0; an
        // empty list throws.
        long[] active=value.get(Math.max(0,Math.min(selected,value.size()-1)));
        p.start=active[0];p.end=active[1];
    }

    static long total(Project p){
        long sum=0;for(long[] x:ranges(p))sum+=x[1]-x[0];return sum;
    }

    static long offset(Project p,int selected){
        long sum=0;List<long[] > value=ranges(p);
        // For [[0,2000],[5000,6000]] and selected=1 the offset is 2000.
        for(int i=0;i<Math.min(selected,value.size());i++)sum+=value.get(i)[1]-value.get(i)[0];
        return sum;
    }

    static void split(Project p,int index,long at){
        List<long[] > value=ranges(p);long[] r=value.get(index);
        // Both sides of the split need at least 500 ms.
        if(at-r[0]<500||r[1]-at<500)throw new IllegalArgumentException("Keep at least 0.5 seconds on both sides");
        // For r=[1000,5000], at=3000 gives [1000,3000] and [3000,5000]; at=1200 was rejected
        // above.
        value.set(index,new long[]{r[0],at});value.add(index+1,new long[]{at,r[1]});
        // Keeping index selects the first half, so start/end become its bounds.
        save(p,value,index);
    }

    static void validate(Project p){
        List<long[] > value=ranges(p);if(value.size()>100)throw new IllegalArgumentException("Maximum 100 clips");
        for(long[] x:value)if(x[0]<0||x[1]>p.duration||x[1]-x[0]<500)
            throw new IllegalArgumentException("Each clip needs 0.5 seconds inside the source");
    }
}
