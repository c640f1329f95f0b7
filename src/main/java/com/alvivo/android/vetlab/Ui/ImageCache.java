/*
 * Keeps up to 50 bitmaps as PNG files in app-private storage and evicts the least recently used
 * one. A HashMap from url to node gives lookup, and a doubly linked list of the same nodes, most
 * recently used first, gives the eviction order. getImage moves a hit to the front, and addImage
 * saves the file and inserts it at the front. Adds and clear rewrite a JSON index file, which the
 * constructor reads back so entries outlast the process; reordering by getImage is only written at
 * the next add or clear.
 */
package com.alvivo.android.vetlab.Ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageCache{

    /**
     * List node that ties a url to the name of the file holding its bitmap; next points toward the
     * least recently used end.
     */
    private class ImageNode{
        ImageNode next;
        ImageNode previous;
        String url;
        String fileName;
        public ImageNode(String pUrl, String pFileName){
            url = pUrl;
            fileName = pFileName;
        }
    }

    public ImageCache(Context pContext){

        context = pContext;
        first = null;
        last = null;
        index = new HashMap<>();

        // Loading must come after the fields are set, because loadCache goes through addNode,
        // which uses first, last and index.
        this.loadCache();

    }

    /**
     * Deletes every stored bitmap file, empties both the list and the index, then writes an empty
     * index file.
     */
    public void clear(){
        for( ImageNode node : index.values() ){
            deleteBitmap(node.fileName);
        }
        index.clear();
        first = null;
        last = null;
        this.saveCache();
    }

    public boolean hasImage( String pUrl ){
        return index.containsKey(pUrl);
    }

    public Bitmap getImage(String pUrl){
        if(index.containsKey(pUrl)){
            ImageNode node = index.get(pUrl);
            // A node other than first always has a previous node, so node.previous is non-null
            // here.
            if(first != node){
                node.previous.next = node.next;
                if(node.next != null) {
                    node.next.previous = node.previous;
                }else{
                    // The moved node was the tail, so its predecessor becomes the new tail.
                    last = node.previous;
                }
                // first is non-null, because the index holds at least this node.
                first.previous = node;
                node.next = first;
                node.previous = null;
                first = node;
            }
            // Gives null if the file can't be read or decoded, and the entry stays indexed.
            return getSavedBitmap(node.fileName);
        }else{
            return null;
        }
    }

    /**
     * A url that is already cached is ignored: its bitmap is not replaced and it is not moved to
     * the front. A bitmap that cannot be saved is not indexed.
     */
    public void addImage( Bitmap bitmap, String pUrl ){
        if(!index.containsKey(pUrl)){
            // The file name is a random number from 1 to 9999999 followed by .png, for example
            // 4821.png.
            ImageNode newImage = new ImageNode(pUrl, createName());
            if(saveBitmap(bitmap, newImage.fileName)) {
                addNode(newImage);
                this.saveCache();
            }
        }
    }

    /**
     * Inserts at the front of the list and into the index. Once the index exceeds 50 entries, the
     * tail's file and index entry are removed and its predecessor becomes the tail.
     */
    private void addNode( ImageNode image ){

        if( first != null ){
            image.next = first;
            first.previous = image;
        }
        first = image;

        if(last == null) {
            last = image;
        }

        index.put(image.url, image);

        // Evict the least recently used image once the cache is over capacity
        if(index.size() > MAX_CAPACITY){

            // With a MAX_CAPACITY of 50, adding a 51st url evicts the tail; the tail's previous
            // node exists because more than one node is in the list.
            deleteBitmap(last.fileName);
            index.remove(last.url);

            ImageNode newLast = last.previous;
            last = newLast;
            last.next = null;
        }

    }

    /**
     * Writes the bitmap as a PNG to a private file of that name and replaces any existing file;
     * PNG is lossless, so the quality of 100 is ignored. Returns false when compress fails or any
     * exception occurs.
     */
    public boolean saveBitmap(Bitmap bitmap, String name){
        try (FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void deleteBitmap( String name ){
        context.deleteFile(name);
    }

    /**
     * Reads the file into a buffer sized by available(), filled by a single read, then decodes it.
     * Any exception gives null.
     */
    public Bitmap getSavedBitmap(String name){
        Bitmap bitmap = null;
        try {
            FileInputStream fis = context.openFileInput(name);
            int avail = fis.available();
            byte[] byteArray = new byte[avail];
            fis.read(byteArray);
            fis.close();
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, avail);
        }catch (Exception e){
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    private String createName(){
        int num = new Random().nextInt(MAX_ID);
        num = num + 1;
        return num + ".png";
    }

    /**
     * Writes the list from first to last as {CACHE_INDEX: [{URL, FILE_NAME}, ...]}, overwriting
     * the index file; any exception is swallowed.
     */
    private void saveCache(){

        JSONArray items = new JSONArray();

        ImageNode node = first;

        try {
            while (node != null) {
                JSONObject item = new JSONObject();
                item.put(URL_KEY, node.url);
                item.put(NAME_KEY, node.fileName);
                items.put(item);
                node = node.next;
            }

            JSONObject json = new JSONObject();
            json.put(INDEX_KEY, items);

            try (FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
                fos.write(json.toString().getBytes());
            }

        }catch (Exception e){

        }

    }

    /**
     * addNode puts each entry at the front, so entries are added from the last saved to the first
     * and the saved order is kept. If the file is missing or any entry is malformed, loading stops
     * with whatever was added so far.
     */
    private void loadCache(){

        try {

            FileInputStream fis = context.openFileInput(FILE_NAME);
            int avail = fis.available();
            byte[] cacheBytes = new byte[avail];
            fis.read(cacheBytes);
            fis.close();
            String cacheString = new String(cacheBytes, "UTF-8");

            JSONObject json = new JSONObject(cacheString);
            JSONArray items = json.getJSONArray(INDEX_KEY);

            for( int i = items.length() - 1; i >= 0; i-- ){
                JSONObject item = items.getJSONObject(i);
                String url = item.getString(URL_KEY);
                String fileName = item.getString(NAME_KEY);
                ImageNode node = new ImageNode(url, fileName);
                // Through addNode, a saved index with more than 50 entries drops the oldest extras
                // and deletes their files.
                addNode(node);
            }

        }catch (Exception e){

        }

    }

    private Context context;
    /**
     * Most recently used node, or null when the cache is empty.
     */
    private ImageNode first;
    /**
     * Least recently used node, the next one to be evicted.
     */
    private ImageNode last;
    /**
     * Its size is the entry count that addNode compares against MAX_CAPACITY.
     */
    private Map<String, ImageNode> index;
    
    private final int MAX_CAPACITY = 50;
    /**
     * Upper bound, exclusive, passed to Random.nextInt when naming files.
     */
    private final int MAX_ID = 9999999;
    private final String FILE_NAME = "imageCache";
    private final String INDEX_KEY = "CACHE_INDEX";
    private final String URL_KEY = "URL";
    private final String NAME_KEY = "FILE_NAME";

}
