/*
 * Fetches one icon URL in two passes of the same Runnable, and the complete flag tells the passes
 * apart. The first pass downloads and decodes, then reposts this object to the activity's handler.
 * The second hands the bitmap to every ImageView queued for that URL and caches it, or on failure
 * blocks retries for 60 seconds. Nothing runs once the activity is destroyed.
 */
package tv.authenticator.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Decoding in download halves the size until the longer side is 256 or less: a 1000 px image goes
 * to 500, then 250, so inSampleSize is 4. Sides above 8192, or bounds that fail to decode, yield
 * null.
 */
public class IconJob implements Runnable{
 /**
  * A null bitmap after the first pass means the download or decode failed.
  */
 public MainActivity activity; public String url; public Bitmap bitmap; public boolean complete;
 // Downloads at most 4 MiB and decodes the image downsampled to roughly 256 px.
 public static Bitmap download(String u){ HttpURLConnection c=null; try{ c=(HttpURLConnection)new URL(u).openConnection(); c.setConnectTimeout(1500); c.setReadTimeout(2000); if(c.getResponseCode()!=200)return null; InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]b=new byte[4096];int n,sum=0;while((n=in.read(b))>0){sum+=n; if(sum>4194304)return null; out.write(b,0,n);}in.close();c.disconnect();c=null;byte[]data=out.toByteArray();BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,sum,o);int mx=Math.max(o.outWidth,o.outHeight);if(mx>8192||mx<=0)return null;int s=1;while(mx>256){mx/=2;s*=2;}o.inSampleSize=s;o.inJustDecodeBounds=false;return BitmapFactory.decodeByteArray(data,0,sum,o); }catch(Exception ignored){return null;}finally{ if(c!=null)c.disconnect(); } }
 // First run downloads in the background, second run delivers the result on the handler's thread.
 @Override public void run(){ if(activity.isDestroyed())return; if(!complete){ bitmap=download(url); complete=true; activity.handler.postDelayed(this,0); return;} ArrayList<ImageView> l=activity.iconSubscribers.remove(url); if(bitmap!=null){ activity.iconCache.put(url,bitmap); if(l!=null)for(ImageView v:l)v.setImageBitmap(bitmap); } else activity.iconRetryAt.put(url, SystemClock.elapsedRealtime()+60_000L); }
}
