/*
 * Keeps process-wide static caches for decoded bitmaps, drawables, contact photo bytes, pending
 * file writes, delete-after-read messages and public keys, along with the signed-in user's
 * credential fields. cacheImage has to run first. It stores the Context that getDefaultPhoto
 * needs, creates the bitmap and drawable maps, and loads every contact photo from ContactDataBase.
 * Image files are decoded by image2Bitmap or decodeThumbBitmapForFile, both bounded by MAX_WIDTH
 * by MAX_HEIGHT, and the results are stored in cache_bitmap keyed by path. loadImage does its
 * decoding on a single worker thread and delivers the result through a Handler. Byte arrays queued
 * with addCacheBytes are written to disk by cacheBytes2SDCard through bytesToFile.
 */
package org.lanremex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 系统缓存操作类
 */
public class CacheUtils
{
    /**
     * Keys are absolute file paths (getBitmap, loadImage), the fixed names "bitmap_file" and
     * "bitmap_lock", and emoji characters, all in one map. A key may map to null, which getBitmap
     * returns as a hit.
     */
    public static Map<String,Bitmap> cache_bitmap;
    public static Map<String,Drawable> cache_drawable;
    public static Map<String,Drawable> cache_small_drawable;
    public static Map<String,byte[]> cache_bytes;

    /**
     * Set only by cacheImage. getDefaultPhoto dereferences it, so cacheImage must have run before
     * any default photo is requested.
     */
    private static Context context;

    // User's info, seems they should be put into database
  public static String unLock;
    public static String username;
    public static String password;//用户登陆密码
    public static byte[] random;
    public static String secretKeyPwd;

    public static String getSecretKeyPwd() {
        return secretKeyPwd;
    }

    public static void setSecretKeyPwd(String secretKeyPwd) {
        CacheUtils.secretKeyPwd = secretKeyPwd;
    }

    public static byte[] getRandom() {
        return random;
    }

    public static void setRandom(byte[] random) {
        CacheUtils.random = random;
    }

    public static String getUnLock() {
        return unLock;
    }

    public static void setUnLock(String unLock) {
        CacheUtils.unLock = unLock;
    }

    public static String getUsername() {
        return username;
    }

    public static void setUsername(String username) {
        CacheUtils.username = username;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        CacheUtils.password = password;
    }

    /**
     * Resets all five credential fields to null. clearCache calls this too.
     */
    public static void clearUserInfo()
    {
      secretKeyPwd = null;
      random = null;
      unLock = null;
      username = null;
      password = null;
    }

    private static Bitmap default_photo;
    public static Bitmap getDefaultPhoto()
    {
        // Decodes again when the cached default has been recycled, so callers never get a recycled
        // bitmap back from here.
        if (default_photo == null || default_photo.isRecycled())
        {
           default_photo = BitmapFactory.decodeResource(context.getResources(),
            R.drawable.gh_contact_photo_man_default);
        }
        return default_photo;
    }

    /**
     * Replaces the three image maps, which drops their old entries. cache_bytes, the public key
     * map and the timing message map are left as they are.
     */
    public static void cacheImage(Context c)
    {
        context = c;
        cache_bitmap = new HashMap<String, Bitmap>();
        cache_drawable = new HashMap<String,Drawable>();
        cache_small_drawable = new HashMap<String,Drawable>();

        Bitmap bmp_file = BitmapFactory.decodeResource(context.getResources(),R.drawable.gh_file);
        Bitmap bmp_lock = BitmapFactory.decodeResource(context.getResources(),R.drawable.gh_lock);
       
        cache_bitmap.put("bitmap_file",bmp_file);
        cache_bitmap.put("bitmap_lock",bmp_lock);
        cacheContactPhotoFromDataBase();
    }
    /**
     * Maps a contact id to its encoded image bytes. It is null until it is loaded or first added
     * to, and the lookups below treat null as an empty map.
     */
    private static Map<Integer,byte[]> contactPhotos;
    public static void cacheContactPhotoFromDataBase()
    {
        // Swaps in the whole database snapshot, so entries added earlier through addContactPhoto
        // are discarded.
        contactPhotos = ContactDataBase.getInstance().getAllContactPhoto();
    }
    public static byte[] getPhotoByContactId(int id)
    {
        if(contactPhotos == null) {
            return null;
        }
        return contactPhotos.get(id);
    }
    public static void addContactPhoto(int id, byte[] photo)
    {
        // Created lazily so a photo can be added even when the database load never ran.
        if (contactPhotos == null) {
            contactPhotos = new HashMap<Integer, byte[]>();
        }
        contactPhotos.put(id,photo);
    }
    public static void deleteContactPhoto(int id)
    {
        if (contactPhotos != null) {
            contactPhotos.remove(id);
        }
    }
    public static void deleteContactPhotos(List<Integer> ids)
    {
        // Does nothing when either the id list or the photo map is null or empty.
        if (ids != null && !ids.isEmpty() && contactPhotos != null && !contactPhotos.isEmpty()) {
            for(int id :ids)
            contactPhotos.remove(id);
        }
    }

     public static byte[] bitmapToBytes(Bitmap bm)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes as lossless PNG. The quality argument of 100 has no effect for this format.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
    public static Bitmap imageBytesToBitmap(final byte[] img)
    {
        // BitmapFactory returns null when the bytes are not a decodable image, so callers can get
        // null back.
        return BitmapFactory.decodeByteArray(img, 0, img.length);
    }
    public static Map<String,byte[]> cache_public_key;

    //clear cache Bitmap.Tips: don not cache any image at the Bitmap at the same time
    public static void clearCache()
    {
        // The map is cleared before the reference is dropped, so anyone still holding the old map
        // also sees it empty.
        if (cache_bitmap != null)
        {
            cache_bitmap.clear();
        }
        cache_bitmap = null;
        if (contactPhotos != null)
        {
            contactPhotos.clear();
        }
        contactPhotos = null;

        clearUserInfo();
        System.gc();
    }
    
    private static void cacheAllImage(final String parentdir)
    {
        File dir = new File(parentdir);
        if (dir.exists())
        {
            final File[] images = dir.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read.
            if (images == null || images.length == 0) return;
            for(File img : images)
            {
                final String path = img.getAbsolutePath();
                cache_bitmap.put(path,image2Bitmap(path));
            }
        }
    }
    //compress bitmap to size(MAX_WIDTH,MAX_HEIGHT)
    public final static int MAX_WIDTH = 300;
    public final static int MAX_HEIGHT = 300;
    /**
     * Decodes the full image, then scales it down so the longer side fits. For example, 1200x900
     * gives a ratio of 4.0 and a height of floor(900/4) = 225, so the result is 300x225. For
     * 800x1200 the ratio is 4.0 and the width is 200, giving 200x300.
     */
    public static Bitmap image2Bitmap(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        Bitmap bmp = BitmapFactory.decodeFile(path,options);
        // Not a decodable image
        if (bmp == null) return null;
        
        int outWidth = bmp.getWidth();
        int outHeight = bmp.getHeight();
        // Images that already fit inside 300x300 are returned without scaling.
        if (outWidth <= MAX_WIDTH && outHeight <= MAX_HEIGHT) return bmp;
        
        if (outWidth >= outHeight && outWidth > MAX_WIDTH)
        {
            final int width = MAX_WIDTH;
            final double ratio = outWidth * 1.0 / width;
            final int height = (int)Math.floor(outHeight / ratio);
            // With filter set to false the scaling uses nearest-neighbour sampling.
            bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
        }
        else if (outWidth <= outHeight && outHeight > MAX_HEIGHT)
        {
            final int height = MAX_HEIGHT;
            final double ratio = outHeight * 1.0 / height;
            final int width = (int)Math.floor(outWidth / ratio);
            bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
        }
        else
        {
            bmp = null;
        }
        return bmp;
    }
    
    /**
     * get bitmap object by image path
     * @param imagepath
     * absolutely path
     * @return
     */
    public static Bitmap getBitmap(String imagepath)
    {
        // A key that is present returns its stored value even when that value is null, so a file
        // that failed to decode is not decoded again. A missing file is not cached, so it is
        // checked again on every call.
        if (cache_bitmap == null) cache_bitmap = new HashMap<String,Bitmap>();
        if (cache_bitmap.containsKey(imagepath))
        {
            return cache_bitmap.get(imagepath);
        }
        File image = new File(imagepath);
        if (!image.exists()) return null;
        final Bitmap bmp = image2Bitmap(imagepath);
        cache_bitmap.put(imagepath,bmp);
        return bmp;
    }

    /**
     * Only reads the cache; nothing is decoded here. The map is created if it is missing.
     */
    public static Bitmap getEmojiBitmapFromCache(String emojiCharacter)
    {
        if (cache_bitmap == null) cache_bitmap = new HashMap<String, Bitmap>();
        if (cache_bitmap.containsKey(emojiCharacter))
        {
            return cache_bitmap.get(emojiCharacter);
        }
        return null;
    }

    public static Drawable getDrawableFromCache(String character,boolean isSmall)
    {
        if (isSmall)
        {
            // When the map for the requested size does not exist yet, it is created and null is
            // returned without a lookup.
            if (cache_small_drawable == null)
            {
                cache_small_drawable = new HashMap<String,Drawable>();
            }
            else
            {
               return cache_small_drawable.get(character);
            }
        }
        else
        {
             if (cache_drawable == null)
            {
                cache_drawable = new HashMap<String,Drawable>();
            }
            else
            {
               return cache_drawable.get(character);
            }
        }
        return null;
    }

    /**
     * delete image file by image absolutely path
     * @param imagepath
     */
    public static void removeImage(String imagepath)
    {
        if (imagepath == null) return;
        // Drops the cached bitmap before the file itself is deleted. The result of delete is
        // ignored.
        if (cache_bitmap.containsKey(imagepath)) cache_bitmap.remove(imagepath);
        File image = new File(imagepath);
        if (image.exists())
        {
            image.delete();
        }
    }
    public static void clearCacheBytes()
    {
        if (cache_bytes != null)
        {
            cache_bytes.clear();
            cache_bytes = null;
            // The collection hint is only issued when there was a buffer map to release.
            System.gc();
        }
    }
    public static void addCacheBytes(String path , byte[] bytes)
    {
        // A second call with the same path replaces the earlier bytes. Because this is a HashMap,
        // cacheBytes2SDCard writes the entries in no defined order.
        if (cache_bytes == null) cache_bytes = new HashMap<String,byte[]>();
        cache_bytes.put(path,bytes);
    }

    /**
     * cache byte[] to path and clear the cache
     * **warning**
     * it must excute [addCacheBytes]before
     * call
     * **warning**
     */
    public static void cacheBytes2SDCard()
    {
        // Writes each queued entry to its path. At the first failed write it stops and keeps the
        // whole map, including entries already written, so a later call rewrites them as well.
        if (cache_bytes == null || cache_bytes.isEmpty()) return;
        final Set<Map.Entry<String,byte[]>> entrySet = cache_bytes.entrySet();
        final Iterator<Map.Entry<String,byte[]>> entryItr = entrySet.iterator();
        while (entryItr.hasNext())
        {
            final Map.Entry<String,byte[]> me = entryItr.next();
            final String path = me.getKey();
            final byte[] bytes = me.getValue();
            // On a failed write the cache is kept, so no bytes are lost
            if (!bytesToFile(path, bytes)) return;
        }
        clearCacheBytes();
    }

     /**
     * convert bytes to file // maybe take a lot of time ,THINK about performance(mem or time)
      * @param path : (dir/filename)
      * @param bytes
     */
    public static boolean bytesToFile(String path, byte[] bytes)
    {
        FileOutputStream fos = null;
        try
        {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
            {
                parent.mkdirs();
            }
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            return true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

     /** convert File to bytes []
     * @param filePath
     */
    public static byte[] fileToBytes(String filePath)
    {
        byte[] buffer = null;
        File file = new File(filePath);
        // File.length is 0 for a missing file. FileInputStream then throws, and the method returns
        // null.
        long fileSize = file.length();


        // A Java array is indexed by int, so a file larger than Integer.MAX_VALUE bytes cannot fit
        // in one buffer.
        if (fileSize>Integer.MAX_VALUE) {
            // the file too big
            System.out.println("file too big...");
            return null;
        }
        FileInputStream fi=null;
        // get file buffer
        try
        {
            fi = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
        buffer = new byte[(int)fileSize];
        int offset = 0;
        int numRead = 0;
        try
        {
            // read may return fewer bytes than requested, so the loop keeps reading until the
            // buffer is full or read returns -1 at end of stream.
            while (offset < buffer.length && (numRead=fi.read(buffer, offset, buffer.length-offset)) >= 0) {
                offset += numRead;
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // 确保所有数据均被读取
        try
        {
            // The exception is caught just below, so a short read is only logged, and the buffer
            // is returned with its unread tail left as zeros.
            if (offset != buffer.length) {
                throw new IOException("Could not completely read file "+file.getName());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            fi.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return buffer;
    }


    /**
     * Created on the thread of the first loadImage call. That thread needs a Looper, and every
     * callback is posted to it.
     */
    private static Handler mHandler;
    /**
     * A single worker, so thumbnails are decoded one at a time in the order they were requested.
     */
    private static ExecutorService mImageThreadPool = Executors.newFixedThreadPool(1);
    public interface NativeImageCallBack
    {
        public  void onImageLoader(Bitmap bitmap, String path);
    }


    /**
     * Returns the cached bitmap at once. On a miss it returns null and the callback later receives
     * the decoded thumbnail on the handler's thread. A path cached with a null value counts as a
     * miss and is decoded again.
     */
    public static Bitmap loadImage(final String path, final NativeImageCallBack callBack)
    {
        final Bitmap bitmap = cache_bitmap.get(path);

        if (mHandler == null)
        {
            mHandler = new Handler();
        }
        if (bitmap == null)
        {
            // The Thread object is used only as a Runnable for the pool; it is never started
            // itself.
            mImageThreadPool.execute(new Thread()
            {
                @Override
                public void run()
                {
                    final Bitmap thumb = decodeThumbBitmapForFile(path);
                    // The decoded thumbnail is cached before the result is posted, so a repeat
                    // request finds it and does not decode again.
                    cache_bitmap.put(path,thumb);
                    // Each request gets its own result, with its own path and callback.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callBack.onImageLoader(thumb, path);
                        }
                    });

                }
            });
        }
        return bitmap;

    }
    /**
     * according image path get small image
     * 
     * @param path
     * @return
     */
    public static Bitmap decodeThumbBitmapForFile(String path)
    {

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, this call allocates no pixels; it only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = computeScale(options, MAX_WIDTH, MAX_HEIGHT);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);

    }

    /**
     * get compressed size according image path
     * 
     * @param options
     * @param viewWidth
     * @param viewHeight
     * @return
     */

    public static int computeScale(BitmapFactory.Options options, int viewWidth, int viewHeight)
    {

        int inSampleSize = 1;

        int reqWidth = viewWidth;
        int reqHeight = viewHeight;

        int width = options.outWidth;
        int height = options.outHeight;

        int widthScale = 0;

        int heightScale = 0;

        if (width > reqWidth || height > reqHeight)
        {

            widthScale = Math.round((float) width / (float) reqWidth);

            heightScale = Math.round((float) height / (float) reqHeight);

            inSampleSize = widthScale > heightScale ? widthScale : heightScale;

        }

        return inSampleSize;

    }


    /**
     * Maps message ids to delete-after-read messages. It is created lazily by the methods below.
     */
    public static Map<Integer, TimingMessage> cache_delete_after_read_msg;

    /**
     * On the first call the map is created and null is returned without a lookup.
     */
    public static TimingMessage getTimingMsg(int msgId)
    {
        TimingMessage ret = null;
        if(cache_delete_after_read_msg == null)
        {
            cache_delete_after_read_msg = new HashMap<Integer, TimingMessage>();
        }
        else
        {
            ret = cache_delete_after_read_msg.get(msgId);
        }
        return ret;
    }

    public static void addToTimingMsgCache(int msgId,TimingMessage msg)
    {
        if(cache_delete_after_read_msg == null)
        {
            cache_delete_after_read_msg = new HashMap<Integer, TimingMessage>();
        }
        cache_delete_after_read_msg.put(msgId, msg);
    }

   public static void removeFromTimingMsgCache(int msgId)
    {
        // Does nothing when the map is missing or the id is absent.
        if(cache_delete_after_read_msg != null && cache_delete_after_read_msg.containsKey(msgId))
        {
            cache_delete_after_read_msg.remove(msgId);
        }
    }

    //============================================public_key==============================================================
    public static byte[] getPublicKey(String phoneNumber)
    {
        byte[] ret = null;
       if(cache_public_key == null)
       {
          cache_public_key = new HashMap<String, byte[]>();
       }
       else
       {
           ret = cache_public_key.get(phoneNumber);
       }
        return ret;
    }

    public static void addToPublicKeyCache(String phoneNumber,byte[] publicKey)
    {
        if(cache_public_key == null)
        {
           cache_public_key = new HashMap<String, byte[]>();
        }
        // A second key for the same number replaces the earlier one.
        cache_public_key.put(phoneNumber, publicKey);
    }
}
