/*
 * An article record mapped by ORMLite to the "PWArticles" table, which can also be built from a
 * raw cursor row or passed between components as a Parcel. READ_FROM_CURSOR walks a cursor and
 * builds one article per row, reading columns 0 to 17 by position; the article type is not in the
 * row and must be supplied by the caller. writeToParcel and readFromParcel must handle fields in
 * the same order and with matching types, so a new field has to be added at the same position in
 * both. id, cloudId, saved and version are inherited from PWDomainObject and travel through the
 * parcel too.
 */
package com.fendavan.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;

@DatabaseTable(tableName = "PWArticles")
public class PWArticle extends PWDomainObject implements Parcelable {
    @DatabaseField
    String articleType;
    @DatabaseField
    String articlePath;
    @DatabaseField
    String contentUrl;
    @DatabaseField
    String contentId;
    @DatabaseField
    String primaryTag;
    @DatabaseField
    String secondaryTag;
    @DatabaseField
    String synopsis;
    /**
     * Boxed, but writeToParcel writes it with writeInt, so it must be set before an article is
     * parceled; publicationDate and saved carry the same requirement.
     */
    @DatabaseField
    Integer rowSortKey;

    @DatabaseField
    String title;
    @DatabaseField
    Date publicationDate;
    @DatabaseField
    String body;
    /**
     * Not filled by the cursor constructor, so it stays null for cursor-built articles; it is
     * still carried through parcels.
     */
    @DatabaseField
    String url;

    @DatabaseField
    String section;
    /**
     * The adapter treats a value without "http" as a file name under
     * files/articles/<articleType>/, which is why articleType must be set.
     */
    @DatabaseField
    String imageUrl;
    @DatabaseField
    String imageUrl2;
    @DatabaseField
    String imageUrl3;

    /**
     * The remote variants sit beside the local image fields and are carried the same way through
     * cursor and parcel.
     */
    @DatabaseField
    String imageUrlRemote;
    @DatabaseField
    String imageUrl2Remote;
    @DatabaseField
    String imageUrl3Remote;


    /**
     * An empty cursor yields an empty list; the cursor is closed in both cases, so callers must
     * not use it afterwards.
     */
    public static ArrayList<PWArticle> READ_FROM_CURSOR(Cursor cursor, String articleType) {
        ArrayList<PWArticle> articles = new ArrayList<PWArticle>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                PWArticle article = new PWArticle(cursor, articleType);
                articles.add(article);
                cursor.move(1);
            }
        }
        cursor.close();
        return articles;

    }

    /**
     * Column positions are fixed: 0 cloud id, 1 content id, 2 path, 3 title, 4 date, 5 body, 6
     * section, 7 content URL, 8 to 13 images, 14 to 16 tags and synopsis, 17 sort key.
     */
    public PWArticle(Cursor cursor, String articleType) {

        // article type is needed to construct the path to the article files and images
        this.setArticleType(articleType);
        this.setCloudId(cursor.getString(0)); // articleId
        this.setContentId(cursor.getString(1)); // contentId
        this.setArticlePath(cursor.getString(2)); // articlePath
        this.setTitle(cursor.getString(3)); // title
        // Column 4 is read as milliseconds since the epoch, so 0 becomes 1 January 1970 UTC.
        this.setPublicationDate(new Date(cursor.getLong(4))); // publicationDate
        this.setBody(cursor.getString(5)); // body
        this.setSection(cursor.getString(6)); // section
        this.setContentUrl(cursor.getString(7)); // contentUrl
        this.setImageUrl(cursor.getString(8)); // imageUrl
        this.setImageUrl2(cursor.getString(9)); // imageUrl2
        this.setImageUrl3(cursor.getString(10)); // imageUrl3
        this.setImageUrlRemote(cursor.getString(11)); // imageUrlRemote
        this.setImageUrl2Remote(cursor.getString(12)); // imageUrl2Remote
        this.setImageUrl3Remote(cursor.getString(13)); // imageUrl3Remote

        this.setPrimaryTag(cursor.getString(14)); // primaryTag
        this.setSecondaryTag(cursor.getString(15)); // secondaryTag
        this.setSynopsis(cursor.getString(16)); // synopsis
        this.setRowSortKey(cursor.getInt(17)); // rowSortKey
        // Articles built from a cursor always start unsaved.
        this.setSaved(false);
    }

    public String getArticleType() {
        return articleType;
    }

    public void setArticleType(String articleType) {
        this.articleType = articleType;
    }

    /**
     * ORMLite builds the rows it reads through this no-argument constructor.
     */
    public PWArticle() {
        super();
        this.saved = false;
    }

    /**
     * Used by CREATOR when a parcel is turned back into an article.
     */
    public PWArticle(Parcel data) {
        super();
        this.saved = false;
        readFromParcel(data);
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getArticlePath() {
        return articlePath;
    }

    public void setArticlePath(String articlePath) {
        this.articlePath = articlePath;
    }

    public String getImageUrlRemote() {
        return imageUrlRemote;
    }

    public void setImageUrlRemote(String imageUrlRemote) {
        this.imageUrlRemote = imageUrlRemote;
    }

    public String getImageUrl2Remote() {
        return imageUrl2Remote;
    }

    public void setImageUrl2Remote(String imageUrl2Remote) {
        this.imageUrl2Remote = imageUrl2Remote;
    }

    public String getImageUrl3Remote() {
        return imageUrl3Remote;
    }

    public void setImageUrl3Remote(String imageUrl3Remote) {
        this.imageUrl3Remote = imageUrl3Remote;
    }

    public void setPublicationDate(Date publicationDate) {
        this.publicationDate = publicationDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Overrides the base setter; the argument is stored as given, with no conversion.
     */
    @Override
    public void setCloudId(String articleInt) {
        this.cloudId = articleInt;
    }

    public void setSecondaryTag(String secondaryTag) {
        this.secondaryTag = secondaryTag;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageUrl2(String imageUrl2) {
        this.imageUrl2 = imageUrl2;
    }

    public void setImageUrl3(String imageUrl3) {
        this.imageUrl3 = imageUrl3;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setPrimaryTag(String primaryTag) {
        this.primaryTag = primaryTag;
    }

    public void setRowSortKey(Integer rowSortKey) {
        this.rowSortKey = rowSortKey;
    }

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getSection() {
        return section;
    }

    public String getSynopsis() {
        return synopsis;
    }

    @Override
    public String getCloudId() {
        return this.cloudId;
    }

    public String getSecondaryTag() {
        return secondaryTag;
    }

    public String getImageUrl2() {
        return imageUrl2;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public String getTitle() {
        return title;
    }

    public String getContentId() {
        return contentId;
    }

    public String getPrimaryTag() {
        return primaryTag;
    }

    public String getImageUrl3() {
        return imageUrl3;
    }

    public Integer getRowSortKey() {
        return rowSortKey;
    }

    /**
     * Parcelable requires this public static CREATOR field for the platform to rebuild articles
     * from parcels.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public PWArticle createFromParcel(Parcel in) {
            return new PWArticle(in);
        }

        @Override
        public PWArticle[] newArray(int size) {
            return new PWArticle[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order here must match readFromParcel exactly, since parcels are read back by
        // position.
        parcel.writeInt(id);
        parcel.writeString(cloudId);
        // saved is written as "true" or "false" and parsed back with parseBoolean, so any other
        // text would read as false.
        parcel.writeString(saved.toString());
        parcel.writeString(version);
        // The date is sent as milliseconds and rebuilt with new Date(long) on the other side.
        parcel.writeLong(publicationDate.getTime());
        parcel.writeString(title);
        parcel.writeString(synopsis);
        parcel.writeString(body);
        parcel.writeString(section);
        parcel.writeString(secondaryTag);
        parcel.writeString(url);
        parcel.writeString(imageUrl);
        parcel.writeString(imageUrl2);
        parcel.writeString(imageUrl3);
        parcel.writeString(imageUrlRemote);
        parcel.writeString(imageUrl2Remote);
        parcel.writeString(imageUrl3Remote);
        parcel.writeString(contentId);
        parcel.writeString(primaryTag);
        parcel.writeInt(rowSortKey);
        parcel.writeString(articleType);
        parcel.writeString(articlePath);
        parcel.writeString(contentUrl);

    }

    /**
     * Reads in the same order writeToParcel writes; a mismatch would shift every following field.
     */
    private void readFromParcel(Parcel parcel) {
        id = parcel.readInt();
        cloudId = parcel.readString();
        // Mirrors the string form of saved written by writeToParcel.
        saved = Boolean.parseBoolean(parcel.readString());
        version = parcel.readString();
        publicationDate = new Date(parcel.readLong());
        title = parcel.readString();
        synopsis = parcel.readString();
        body = parcel.readString();
        section = parcel.readString();
        secondaryTag = parcel.readString();
        url = parcel.readString();
        imageUrl = parcel.readString();
        imageUrl2 = parcel.readString();
        imageUrl3 = parcel.readString();
        imageUrlRemote = parcel.readString();
        imageUrl2Remote = parcel.readString();
        imageUrl3Remote = parcel.readString();
        contentId = parcel.readString();
        primaryTag = parcel.readString();
        rowSortKey = parcel.readInt();
        articleType = parcel.readString();
        articlePath = parcel.readString();
        contentUrl = parcel.readString();

    }
}
