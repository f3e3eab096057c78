/*
 * Ad plan record that Gson fills from the JSON keys named in the SerializedName annotations and
 * that moves through Android as a Parcelable. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so the two must change together. The integer lists pweek and
 * pmoth can also be handled as comma-separated strings through the AsString and FromString
 * helpers, which share one formatter and one lenient parser.
 */
package com.melrimex.junxinshow.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告详情信息
 */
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

    /**
     * Starts all three lists empty rather than null, so a freshly built object has non-null lists.
     */
    public AdPlanInfo() {
        this.gpList = new ArrayList<>();
        this.pweek = new ArrayList<>();
        this.pmoth = new ArrayList<>();
    }

    // Parcelable 实现
    public AdPlanInfo(Parcel in) {
        advrID = in.readInt();
        name = in.readString();
        ctime = in.readString();
        type = in.readInt();
        cuser = in.readString();
        source = in.readString();
        url = in.readString();
        // 读取List<Integer>
        pweek = new ArrayList<>();
        // The Integer class loader lets readList rebuild the boxed elements that writeList stored.
        in.readList(pweek, Integer.class.getClassLoader());
        pmoth = new ArrayList<>();
        in.readList(pmoth, Integer.class.getClassLoader());
        htime = in.readInt();
        // Paired with writeStringList, unlike the two integer lists, which use the generic list
        // pair.
        gpList = in.createStringArrayList();
        thumbnail = in.readString();
        stime = in.readString();
        ptime = in.readString();
        cover = in.readString();
        title = in.readString();
    }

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

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(advrID);
        dest.writeString(name);
        dest.writeString(ctime);
        dest.writeInt(type);
        dest.writeString(cuser);
        dest.writeString(source);
        dest.writeString(url);
        // 写入List<Integer>
        dest.writeList(pweek);
        dest.writeList(pmoth);
        dest.writeInt(htime);
        dest.writeStringList(gpList);
        dest.writeString(thumbnail);
        dest.writeString(stime);
        dest.writeString(ptime);
        dest.writeString(cover);
        dest.writeString(title);
    }

    // Getter和Setter方法
    public int getAdvrID() { return advrID; }
    public void setAdvrID(int advrID) { this.advrID = advrID; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getCtime() { return ctime; }
    public void setCtime(String ctime) { this.ctime = ctime; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public String getCuser() { return cuser; }
    public void setCuser(String cuser) { this.cuser = cuser; }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public List<Integer> getPweek() { return pweek; }
    /**
     * Replaces null with a new empty list. setGpList has no such check and stores null as given.
     */
    public void setPweek(List<Integer> pweek) {
        // 添加null检查
        this.pweek = pweek != null ? pweek : new ArrayList<>();
    }

    public List<Integer> getPmoth() { return pmoth; }
    public void setPmoth(List<Integer> pmoth) {
        // 添加null检查
        this.pmoth = pmoth != null ? pmoth : new ArrayList<>();
    }

    public int getHtime() { return htime; }
    public void setHtime(int htime) { this.htime = htime; }

    public List<String> getGpList() { return gpList; }
    public void setGpList(List<String> gpList) { this.gpList = gpList; }

    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

    public String getStime() { return stime; }
    public void setStime(String stime) { this.stime = stime; }

    public String getPtime() { return ptime; }
    public void setPtime(String ptime) { this.ptime = ptime; }

    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    // 辅助方法：获取pweek和pmoth的字符串表示
    public String getPweekAsString() {
        return convertListToString(pweek);
    }

    public String getPmothAsString() {
        return convertListToString(pmoth);
    }

    // 辅助方法：从字符串设置pweek/pmoth
    public void setPweekFromString(String weekString) {
        // Always stores a new list built by parseIntegerList, which is empty rather than null for
        // null or empty input.
        this.pweek = parseIntegerList(weekString);
    }

    public void setPmothFromString(String mothString) {
        this.pmoth = parseIntegerList(mothString);
    }

    // 将List<Integer>转换为逗号分隔的字符串
    private String convertListToString(List<Integer> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    // 将字符串解析为List<Integer>
    private List<Integer> parseIntegerList(String str) {
        List<Integer> list = new ArrayList<>();
        if (str == null || str.isEmpty()) {
            return list;
        }

        try {
            // 处理可能的 "[4,1,3,2]" 格式
            if (str.startsWith("[") && str.endsWith("]")) {
                String inner = str.substring(1, str.length() - 1);
                if (!inner.isEmpty()) {
                    String[] parts = inner.split(",");
                    for (String part : parts) {
                        try {
                            list.add(Integer.parseInt(part.trim()));
                        } catch (NumberFormatException e) {
                            // 忽略无法解析的部分
                        }
                    }
                }
            } else {
                // 处理简单的 "1,2,3,4" 格式
                String[] parts = str.split(",");
                for (String part : parts) {
                    try {
                        list.add(Integer.parseInt(part.trim()));
                    } catch (NumberFormatException e) {
                        // 忽略无法解析的部分
                    }
                }
            }
        } catch (Exception e) {
            // 解析失败，返回已解析的部分
        }

        return list;
    }
}
