/*
 * Video record built from rows of a database cursor, plus getters and setters. READ_FROM_CURSOR
 * walks a cursor row by row and builds one PWVideo per row using the cursor constructor. That
 * constructor fixes the column layout the query must return. The class does not run the query
 * itself; whoever calls READ_FROM_CURSOR supplies the cursor and gives up ownership of it.
 */
package com.fendavan.data;

import android.database.Cursor;

import java.sql.Date;
import java.util.ArrayList;

public class PWVideo
{
	/**
	 * Returns an empty list when the cursor has no rows. The cursor is closed in both the empty
	 * and non-empty cases, so callers must not use it afterward.
	 */
	public static ArrayList<PWVideo> READ_FROM_CURSOR(Cursor videoCursor)
	{
		ArrayList<PWVideo> videos = new ArrayList<PWVideo>();
		if (videoCursor.moveToFirst())
		{
			while (!videoCursor.isAfterLast())
			{
				PWVideo video = new PWVideo(videoCursor);
				videos.add(video);
				videoCursor.move(1);
			}
		}
		videoCursor.close();
		return videos;
	}

	private int		id;

	private String	title;

	private String	description;

	private Date	pubDate;

	private long	length;

	private String	thumbPath;

	private String	videoStillUrl;

	private String	videoFullLengthPath;

	public PWVideo()
	{

	}

	/**
	 * Reads columns by position, not by name: 0 id, 1 thumbPath, 2 videoStillUrl, 3
	 * videoFullLengthPath, 4 title, 5 description, 6 length, 7 pubDate as epoch milliseconds. A
	 * query with a different column order fills the wrong fields.
	 */
	public PWVideo(Cursor videoCursor){
		this.setTitle(videoCursor.getString(4));
		this.setDescription(videoCursor.getString(5));
		this.setId(videoCursor.getInt(0));
		this.setLength(videoCursor.getLong(6));
		this.setThumbPath(videoCursor.getString(1));
		this.setVideoStillUrl(videoCursor.getString(2));
		this.setVideoFullLengthPath(videoCursor.getString(3));
		this.setPubDate(new Date(videoCursor.getLong(7)));
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getLength()
	{
		return this.length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public Date getPubDate()
	{
		return pubDate;
	}

	public void setPubDate(Date pubDate)
	{
		this.pubDate = pubDate;
	}

	public String getThumbPath()
	{
		return thumbPath;
	}

	public void setThumbPath(String thumbPath)
	{
		this.thumbPath = thumbPath;
	}

	public String getVideoStillUrl()
	{
		return videoStillUrl;
	}

	public void setVideoStillUrl(String videoStillUrl)
	{
		this.videoStillUrl = videoStillUrl;
	}

	public String getVideoFullLengthPath()
	{
		return videoFullLengthPath;
	}

	public void setVideoFullLengthPath(String videoFullLengthPath)
	{
		this.videoFullLengthPath = videoFullLengthPath;
	}

}
