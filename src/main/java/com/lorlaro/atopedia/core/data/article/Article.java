/*
 * Holds a news article built from a JSON object, with an id, publish date, texts, image link and
 * ArticleType. equals and hashCode use the article id. compareTo casts any object to Article and
 * hands it to compareArticles, which orders by publish date. getEmpty returns one shared
 * placeholder whose id each call overwrites.
 */
package com.lorlaro.atopedia.core.data.article;

import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Article implements Comparable, java.io.Serializable {
    private int artId;
    private Date publishDate;
    private String title;
    private String subTitle;
    private String text;
    private String imageUrl;
    private ArticleType type;

    /* empty article singleton */
    private static Article instance;

    /**
     * Returns the same lazily created instance on every call, with only artId reset.
     */
    public static Article getEmpty(int artId) {
        if (instance == null) {
            instance = new Article();
        }
        instance.setArtId(artId);
        return instance;
    }

    public Article() {
    }

    public Article(JSONObject artJSON) {
        // Missing text fields become empty strings, since optString without a default returns ""
        // for an absent key.
        title = artJSON.optString("title");
        subTitle = artJSON.optString("sub_title");
        text = artJSON.optString("text");
        // art_id defaults to -1. A negative or missing id is replaced by the title's hash when a
        // title is present, so the same title always yields the same id.
        artId = artJSON.optInt("art_id", -1);
        if (artId < 0 && ValidationUtils.isNotEmpty(title)) {
            artId = title.hashCode();
        }
        imageUrl = artJSON.optString("image_url");
        // publish_date counts seconds since the epoch in UTC, and zero or a missing value leaves
        // publishDate null. Example: 86400 gives 2 January 1970 00:00 UTC.
        long publish_date = artJSON.optLong("publish_date", 0);
        if (publish_date > 0) {
            Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dateTime.set(Calendar.YEAR, 1970);
            dateTime.set(Calendar.MONTH, Calendar.JANUARY);
            dateTime.set(Calendar.DAY_OF_MONTH, 1);
            dateTime.set(Calendar.HOUR_OF_DAY, 0);
            dateTime.set(Calendar.MINUTE, 0);
            dateTime.set(Calendar.SECOND, 0);
            dateTime.set(Calendar.MILLISECOND, 0);
            dateTime.add(Calendar.SECOND, (int) artJSON.optLong("publish_date"));
            AppUtils.logDebug("Article date : " + dateTime.getTime().toString());
            publishDate = dateTime.getTime();
        }
        // A missing type falls back to NONE. The value is upper-cased before lookup, so "photo"
        // maps to PHOTO, and a name not in ArticleType makes valueOf throw
        // IllegalArgumentException.
        type = ArticleType.valueOf(artJSON.optString("type", ArticleType.NONE.toString()).toUpperCase());
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Article && this.artId == ((Article) o).getArtId();
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash, matching equals.
        return artId;
    }

    /**
     * Equal ids give 0 before dates are looked at. Otherwise articles order by publish date,
     * undated ones first, then earlier first, with the title deciding ties. A null other gives
     * 1.
     */
    public int compareArticles(Article o) {
        int ret = 1;
        if (o != null) {
            if(o.getArtId() == artId) {
                ret = 0;
            } else if(o.getPublishDate() == null && getPublishDate() == null) {
                ret = 0;
            } else if(o.getPublishDate() != null) {
                if(publishDate == null) {
                    ret = -1;
                } else if(publishDate.compareTo(o.getPublishDate()) == 0) {
                    if(title.compareTo(o.getTitle()) == 0) {
                        ret = 0;
                    } else if (title.compareTo(o.getTitle()) < 0) {
                        ret = 1;
                    } else {
                        ret = -1;
                    }
                } else {
                    ret = publishDate.compareTo(o.getPublishDate());
                }
            }
        }
        return ret;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not an Article makes this cast throw ClassCastException.
        return compareArticles((Article)o);
    }

    @Override
    public String toString() {
        StringBuilder strArticle = new StringBuilder();
        strArticle.append("Article (").append(artId).append(") ").append(type).append("\n");
        strArticle.append("[date] ").append(publishDate).append("\n");
        strArticle.append("[content] ").append(title).append("\n");
        strArticle.append("[content] ").append(subTitle).append("\n");
        strArticle.append("[content] ").append(text).append("\n");
        strArticle.append("[image] ").append(imageUrl);
        return strArticle.toString();
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

    public int getArtId() {
        return artId;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
