/*
 * Holds one ad plan entry, with the Gson JSON keys fixed by @SerializedName, and can pass between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor handle the same
 * sixteen fields in the same order, and the two must stay matched. The integer lists pweek and
 * pmoth can also be set from comma-separated text and read back as text through a private parse
 * and join pair, and entries that are not integers are dropped.
 */
package com.zalberio.nfghddfg.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdPlanInfo implements Parcelable {
    
    @SerializedName("advrID")
    private int advrID;
    
    @SerializedName("name")
    private String name;
    
    @SerializedName("ctime")
    private String ctime;
    
    @SerializedName("type")
    private int type;
    
    @SerializedName("cuser")
    private String cuser;
    
    @SerializedName("source")
    private String source;
    
    @SerializedName("url")
    private String url;
    
    @SerializedName("pweek")
    private List<Integer> pweek;
    
    @SerializedName("pmoth")
    private List<Integer> pmoth;
    
    @SerializedName("htime")
    private int htime;
    
    @SerializedName("gpList")
    private List<String> gpList;
    
    @SerializedName("thumbnail")
    private String thumbnail;
    
    @SerializedName("stime")
    private String stime;
    
    @SerializedName("ptime")
    private String ptime;
    
    @SerializedName("cover")
    private String cover;
    
    @SerializedName("title")
    private String title;
    
    // Default constructor
    public AdPlanInfo() {
        // All three lists start empty instead of null. When Gson builds the object through this
        // no-argument constructor, any list missing from the JSON stays empty.
        this.gpList = new ArrayList<>();
        this.pweek = new ArrayList<>();
        this.pmoth = new ArrayList<>();
    }
    
    // Parcelable constructor
    protected AdPlanInfo(Parcel in) {
        // Reads must follow writeToParcel's order and types exactly; one shifted read would give
        // every later field the wrong value.
        this.advrID = in.readInt();
        this.name = in.readString();
        this.ctime = in.readString();
        this.type = in.readInt();
        this.cuser = in.readString();
        this.source = in.readString();
        this.url = in.readString();
        // readList fills a list that already exists, so each target list is created first. The
        // Integer class loader is passed for rebuilding the boxed values.
        this.pweek = new ArrayList<>();
        in.readList(this.pweek, Integer.class.getClassLoader());
        this.pmoth = new ArrayList<>();
        in.readList(this.pmoth, Integer.class.getClassLoader());
        this.htime = in.readInt();
        // createStringArrayList pairs with writeStringList. A null gpList written there comes back
        // as null, while pweek and pmoth always come back as lists.
        this.gpList = in.createStringArrayList();
        this.thumbnail = in.readString();
        this.stime = in.readString();
        this.ptime = in.readString();
        this.cover = in.readString();
        this.title = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here sets the Parcel layout that the Parcel constructor reads back.
        dest.writeInt(this.advrID);
        dest.writeString(this.name);
        dest.writeString(this.ctime);
        dest.writeInt(this.type);
        dest.writeString(this.cuser);
        dest.writeString(this.source);
        dest.writeString(this.url);
        dest.writeList(this.pweek);
        dest.writeList(this.pmoth);
        dest.writeInt(this.htime);
        dest.writeStringList(this.gpList);
        dest.writeString(this.thumbnail);
        dest.writeString(this.stime);
        dest.writeString(this.ptime);
        dest.writeString(this.cover);
        dest.writeString(this.title);
    }
    
    @Override
    public int describeContents() {
        // 0 means the Parcel holds no file descriptors.
        return 0;
    }
    
    /**
     * AdPlanResponse uses this creator to rebuild each entry of its typed list.
     */
    public static final Creator<AdPlanInfo> CREATOR = new Creator<AdPlanInfo>() {
        @Override
        public AdPlanInfo createFromParcel(Parcel in) {
            return new AdPlanInfo(in);
        }
        
        @Override
        public AdPlanInfo[] newArray(int size) {
            return new AdPlanInfo[size];
        }
    };
    
    // Getters and setters
    public int getAdvrID() {
        return advrID;
    }
    
    public void setAdvrID(int advrID) {
        this.advrID = advrID;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getCtime() {
        return ctime;
    }
    
    public void setCtime(String ctime) {
        this.ctime = ctime;
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    public String getCuser() {
        return cuser;
    }
    
    public void setCuser(String cuser) {
        this.cuser = cuser;
    }
    
    public String getSource() {
        return source;
    }
    
    public void setSource(String source) {
        this.source = source;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public List<Integer> getPweek() {
        return pweek;
    }
    
    public void setPweek(List<Integer> pweek) {
        // A null argument becomes an empty list. Any other list is stored as given, not copied.
        this.pweek = pweek != null ? pweek : new ArrayList<>();
    }
    
    public List<Integer> getPmoth() {
        return pmoth;
    }
    
    public void setPmoth(List<Integer> pmoth) {
        this.pmoth = pmoth != null ? pmoth : new ArrayList<>();
    }
    
    /**
     * Set pweek from string representation
     */
    public void setPweekFromString(String pweekStr) {
        // Replaces the list with the parse result, which is never null; for example "[1, 3,5]"
        // gives [1, 3, 5].
        this.pweek = parseIntegerList(pweekStr);
    }
    
    /**
     * Set pmoth from string representation
     */
    public void setPmothFromString(String pmothStr) {
        this.pmoth = parseIntegerList(pmothStr);
    }
    
    /**
     * Get pweek as string
     */
    public String getPweekAsString() {
        // The output has no brackets, so [1, 2] becomes "1,2", and setPweekFromString parses that
        // back to the same list.
        return convertListToString(this.pweek);
    }
    
    /**
     * Get pmoth as string
     */
    public String getPmothAsString() {
        return convertListToString(this.pmoth);
    }
    
    /**
     * Helper method to parse string to Integer list
     */
    private List<Integer> parseIntegerList(String str) {
        List<Integer> result = new ArrayList<>();
        // Null or empty input gives a new empty list.
        if (str == null || str.isEmpty()) {
            return result;
        }
        
        try {
            // Handle different formats: "[1,2,3]" or "1,2,3"
            if (str.startsWith("[") && str.endsWith("]")) {
                String content = str.substring(1, str.length() - 1);
                if (!content.isEmpty()) {
                    // Each piece is trimmed, then parsed. A piece that is not an int is skipped:
                    // "" from ",,", "x", or a value past int range such as 99999999999. So
                    // "[1,,x,2]" gives [1, 2].
                    String[] parts = content.split(",");
                    for (String part : parts) {
                        try {
                            result.add(Integer.parseInt(part.trim()));
                        } catch (NumberFormatException e) {
                            // Skip invalid numbers
                        }
                    }
                }
            } else {
                // Same per-piece rules without brackets; "7" gives [7] and "a,b" gives an empty
                // list.
                String[] parts = str.split(",");
                for (String part : parts) {
                    try {
                        result.add(Integer.parseInt(part.trim()));
                    } catch (NumberFormatException e) {
                        // Skip invalid numbers
                    }
                }
            }
        } catch (Exception e) {
            // Return what was parsed so far
        }
        
        return result;
    }
    
    /**
     * Helper method to convert Integer list to string representation
     */
    private String convertListToString(List<Integer> list) {
        // Null and empty lists both map to "", which parseIntegerList turns back into an empty
        // list.
        if (list == null || list.isEmpty()) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // Puts a comma before every element except the first, with no spaces, so [4, 5, 6]
            // gives "4,5,6".
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
    
    public int getHtime() {
        return htime;
    }
    
    public void setHtime(int htime) {
        this.htime = htime;
    }
    
    public List<String> getGpList() {
        return gpList;
    }
    
    public void setGpList(List<String> gpList) {
        // Unlike setPweek and setPmoth, this setter stores null as given.
        this.gpList = gpList;
    }
    
    public String getThumbnail() {
        return thumbnail;
    }
    
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
    
    public String getStime() {
        return stime;
    }
    
    public void setStime(String stime) {
        this.stime = stime;
    }
    
    public String getPtime() {
        return ptime;
    }
    
    public void setPtime(String ptime) {
        this.ptime = ptime;
    }
    
    public String getCover() {
        return cover;
    }
    
    public void setCover(String cover) {
        this.cover = cover;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
}
