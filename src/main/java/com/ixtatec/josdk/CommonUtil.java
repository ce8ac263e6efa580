/*
 * Offers static helpers used across the SDK: a phone-number shape check, circular cropping of
 * bitmaps, background image loading with a file cache, JPEG saving, resource decoding, a check for
 * a companion app and channel lookup. loadImage ties several of them together: it reads a cached
 * file or downloads the image, stores a download with saveBitmap, then crops the image with
 * toCircle on the main thread. Nothing is kept between calls except the cache files written under
 * the app's files directory.
 */
package com.ixtatec.josdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.leon.channel.reader.ChannelReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;

public class CommonUtil {
    /**
     * Checks shape only: it returns true for any 11-character string whose first character is '1',
     * whether or not the rest are digits. phone must be non-null.
     */
    public static boolean isPhoneNumber(String phone){
        if(phone.length()==11 && phone.startsWith("1")){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Takes the largest centred square and rounds it with a radius of half its side, which gives a
     * circle. The result keeps the input's full size, with transparent pixels outside the circle.
     * For 200x100 the square runs from left 50 to right 150 and from top 0 to bottom 100, with
     * radius 50.
     */
    public static Bitmap toCircle(Bitmap bitmap){
        if(bitmap == null){
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left=0,top=0,right=width,bottom=height;
        // The integer division happens before widening, so an odd height of 101 gives a radius of
        // 50.0.
        float roundPx=height/2;
        if(width>height){
            left = (width-height)/2;
            top = 0;
            right = left+height;
            bottom = height;
        }else if(height>width){
            left = 0;
            top = (height-width)/2;
            right = width;
            bottom = top+width;
            roundPx = width/2;
        }
        Bitmap clipBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clipBitmap);
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(left,top,right,bottom);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears to transparent so that everything outside the circle stays see-through.
        canvas.drawARGB(0,0,0,0);
        // The mask colour never shows; only its opaque alpha matters for the SRC_IN step.
        paint.setColor(color);
        canvas.drawRoundRect(rectF,roundPx,roundPx,paint);
        // SRC_IN keeps bitmap pixels only where the circle was painted. The source square is drawn
        // onto the same rect and clipped to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap,rect,rect,paint);
        return clipBitmap;
    }

    /**
     * Does the I/O on a new thread and returns at once, and touches the ImageView only from the
     * main looper. A failure at any step is printed and leaves the view unchanged.
     */
    public static void loadImage(final String url, final ImageView imageView){
        new Thread(new Runnable() {
            @Override
            public void run(){
                try {
                    // The cache file is named by the URL's hashCode, so the same URL always hits
                    // the same file, and URLs with equal hash codes share one file.
                    File file = new File(imageView.getContext().getFilesDir(), String.valueOf(url.hashCode()));
                    Bitmap bitmap = null;
                    if (file.exists()) {
                        FileInputStream fileInputStream = new FileInputStream(file);
                        bitmap = BitmapFactory.decodeStream(fileInputStream);
                        fileInputStream.close();
                    } else {
                        bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                        CommonUtil.saveBitmap(bitmap, file.getAbsolutePath());
                    }
                    // A cached file that decodes to null is replaced by one fresh download, and a
                    // download that decodes to null is tried once more.
                    if (null == bitmap) {
                        bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                        CommonUtil.saveBitmap(bitmap, file.getAbsolutePath());
                    }
                    final  Bitmap bm = bitmap;
                    // Views may only be changed on the main thread, hence the post. A bitmap that
                    // is still null reaches toCircle, which returns null and so clears the image.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(CommonUtil.toCircle(bm));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Writes JPEG at quality 100, so any transparency is lost. Returns the result of compress, or
     * false when any exception occurs, such as with a null bitmap.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path){
        File file = null;
        boolean flag = false;
        try{
            file = new File(path);
            FileOutputStream os = new FileOutputStream(file);
            flag = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
        }catch (Exception e){

        }
        return flag;
    }

    /**
     * Returns whatever BitmapFactory gives, which is null when the resource can't be decoded as an
     * image.
     */
    public static Bitmap decodeResource(Context context,int resId){
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * getPackageInfo throws when the package is not installed, and that exception becomes false.
     */
    public static boolean isAssistantInstalled(Context context){
        try {
            context.getPackageManager().getPackageInfo("com.ixtatec.assistant", 0);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Returns the channel that ChannelReader reads from the installed package file. It falls back
     * to the fixed "GG_SDK" when reading throws, returns null or returns an empty string.
     */
    public static String getChannel(Context context) {
        String channel = null;
        try {
            channel = ChannelReader.getChannel(new File(context.getApplicationInfo().sourceDir));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (channel != null && channel.length() > 0) {
            return channel;
        }
        channel = "GG_SDK";
        return channel;
    }
}
