/*
 * Holds an add-on's id, title and list of downloadable files, each a url and md5 pair. The bundle
 * is filled either from a loosely typed map or by Gson through the serialized names, and toString
 * renders it back to JSON. Map input flows from parseFields to addDownloadItemFromMap to
 * addDownloadItem, which drops an item whose url and md5 both match a stored one, ignoring case.
 * save hands the bundle to AddonUtils for storage.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import utils.LogUtils;

public class DownloadBundle {
    @SerializedName("id")
    private String itemId;
    @SerializedName("title")
    private String title;

    @SerializedName("download_items")
    private List<DownloadItem> downloadItems;

    DownloadBundle(){

    }
    DownloadBundle(Map item){
        parseFields(item);
    }

    public void addDownloadItem(DownloadItem item){
        ArrayList<DownloadItem> itemList = new ArrayList<>();
        if (downloadItems != null){
            itemList.addAll(this.downloadItems);
            for (DownloadItem dItem: itemList){
                if (dItem.url.equalsIgnoreCase(item.url) && dItem.md5.equalsIgnoreCase(item.md5)){
                    LogUtils.log(LogUtils.getTag(), "Same item exist..");
                    return;
                }
            }
        }
        itemList.add(item);
        this.downloadItems = itemList;
    }

    /**
     * A key missing from the map leaves url or md5 at its empty-string default, and a value of any
     * other type is turned into text with String.valueOf.
     */
    public void addDownloadItemFromMap(Map item){
        if (item == null) return;
        DownloadItem downloadItem = new DownloadItem();
        String title = item.containsKey("title") ? String.valueOf(item.get("title")) : "";
        if (item.containsKey("url")) downloadItem.url = String.valueOf(item.get("url"));
        if (item.containsKey("md5")) downloadItem.md5 = String.valueOf(item.get("md5"));
        double length = item.containsKey("length") ?
                Double.parseDouble(String.valueOf(item.get("length"))) : 0;
        this.addDownloadItem(downloadItem);
    }

    public void save(Context context){
        AddonUtils.saveDownloadBundle(context, this);
    }

    public List<DownloadItem> getDownloadItems() {
        return downloadItems;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only id, title and download_items change a field. The download_items value must be an
     * ArrayList whose elements are Maps, and each element goes through the duplicate check of
     * addDownloadItem.
     */
    public void parseFields(Map item){
        Set<Map.Entry<String, Object>> entries = item.entrySet();
        for (Map.Entry iter: entries){
            String key = String.valueOf(iter.getKey());
            Object value = iter.getValue();
            switch (key){
                case "id":
                    itemId = String.valueOf(value);
                    break;
                case "title":
                    this.title= String.valueOf(value);
                    break;
                case "type":
                    String type = String.valueOf(value);
                    break;
                case "download_items":
                    ArrayList<Object> itemMaps = (ArrayList<Object>) value;
                    for (Object itemMap: itemMaps){
                        LogUtils.log(LogUtils.getTag(), "DOWNLOAD_ITEMS "+itemMap.getClass());
                        addDownloadItemFromMap((Map)itemMap);
                    }
                    break;
                case "updated":
                    double updated =Double.parseDouble(String.valueOf(value));
                    break;
            }
        }
    }

    @Override
    public String toString() {
        Gson gson=new Gson();
        return gson.toJson(this);
    }

    /**
     * One file of the bundle; url and md5 together identify it in the duplicate check.
     */
    public class DownloadItem{
        @SerializedName("url")
        public String url="";
        @SerializedName("md5")
        public String md5="";

        DownloadItem(){

        }
    }
}
