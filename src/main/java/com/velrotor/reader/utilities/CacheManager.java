package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility to manage a cache.
 * Pairs of url, timestamp can be stored centrally in a file.
 */
public class CacheManager {

    private static final String TAG = CacheManager.class.toString();
    
    /**
     * One cache entry: a url and the time it was last updated. The unit is whatever the caller
     * passes; the one-argument update uses milliseconds.
     */
    public static class Pair implements Serializable{

        private static final long serialVersionUID = 8234481864057866462L;
        private String url;
        private long timestamp;
        public Pair() {
        }
        public Pair(String url, long timestamp) {
            this.url = url;
            this.timestamp = timestamp;
        }
        public long getTimestamp() {
            return timestamp;
        }
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
        public String getUrl() {
            return url;
        }
        
        /**
         * Fields are written as timestamp then url, and readObject must read them in the same
         * order. Changing either side makes existing cache files unreadable, and the constructor
         * then deletes them.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeLong(timestamp);
            out.writeObject(url);
        }
        
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            timestamp = in.readLong();
            url = (String)in.readObject();
        }

    }
    
    
    private ArrayList<Pair> cache;
    private final String filename;
    private final Context context;

    /**
     * A Cache Manager.
     * The manager restores the cache from a file in the constructor.
     * After updates the store method should be called to persist the changes.
     * 
     * @param context The application context (for file access)
     * @param filename the name of the cache file.
     */
    @SuppressWarnings("unchecked")
    public CacheManager(Context context, String filename) {
        this.filename = filename;
        this.context = context;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(filename));
            cache = (ArrayList<Pair>) in.readObject();
        } catch (FileNotFoundException e) {
            // No cache file yet, so start empty.
            cache = new ArrayList<Pair>();
        } catch (Exception e) {
            // Any other failure, such as a corrupt file or a class mismatch, deletes the file and
            // starts with an empty cache.
            context.deleteFile(filename);
            cache = new ArrayList<Pair>();
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, context.getString(R.string.log_warn_closing_stream), e);
                }
            }
        }
    }
    
    /**
     * Update an entry in the cache.
     * If no such url exists, it will be created.
     * @param url the url to store.
     */
    public void update(String url){
        update(url, System.currentTimeMillis());
    }
    
    /**
     * Update an entry in the cache.
     * If no such url exists, it will be created.
     * @param url the url to store.
     * @param timestamp the time to store as current for the url.
     */
    public void update(String url, long timestamp){
        boolean urlFound = false;
        for(Pair p : cache){
            // url must not be null. Every entry with this url is updated, so repeated urls all get
            // the same timestamp.
            if(url.equals(p.getUrl())){
                p.setTimestamp(timestamp);
                urlFound = true;
            }
        }
        if(!urlFound){
            cache.add(new Pair(url, timestamp));
        }
    }
    
    /**
     * Get all the URLs that are older to the given input timestamp.
     * @param minimumTimestamp The minimum time to use.
     * @return the list of URLs with timestamp older than the input timestamp.
     */
    public List<String> getUrlsOlder(long minimumTimestamp){
        List<String> toDelete = new ArrayList<String>();
        for(Pair p : cache){
            // Strictly older. With entries at 100 and 200 and a minimum of 200, only the url
            // stamped 100 is returned.
            if(p.getTimestamp() < minimumTimestamp){
                toDelete.add(p.getUrl());
            }
        }
        return toDelete;
    }
    
    /**
     * Remove an entry from the cache.
     * @param url the url to remove
     */
    public void remove(String url){
        for(int i=0; i<cache.size(); i++){
            if(url.equals(cache.get(i).getUrl())){
                cache.remove(i);
            }
        }
    }
    
    /**
     * Store the cache to a file.
     */
    public void store() {
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the whole file with the current list on each call.
            out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            out.writeObject(cache);
        } catch (IOException e) {
            Log.e(TAG, context.getString(R.string.log_warn_deleting_cache_file), e);
            // Removing the file after a failed write means the next constructor starts empty
            // instead of reading a partial stream.
            context.deleteFile(filename);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, context.getString(R.string.log_warn_closing_stream), e);
                }
            }
        }
    }

}
