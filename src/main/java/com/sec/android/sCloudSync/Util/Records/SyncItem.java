/*
 * Plain holder for one sync entry's row id, deleted flag, value, timestamp and size, with no JSON
 * handling.
 */
package com.sec.android.sCloudSync.Util.Records;

public class SyncItem {
	private long mId;
	private boolean mDeleted;
	private String mValue;
	private long mTimeStamp;
	private long mSize;
	/**
	 * The default form uses -1 for id and size and leaves the timestamp at 0.
	 */
	public SyncItem() {
		mId = -1;
		mDeleted = false;
		mValue = null;
		mSize = -1;
	}
	
	/**
	 * The deleted flag and size have no setters, so they stay as set here.
	 */
	public SyncItem(long id, boolean bDeleted, long timeStamp, String value, long size) {
		this.mId = id;
		this.mDeleted = bDeleted;
		this.mTimeStamp = timeStamp;
		this.mValue = value;
		this.mSize = size;
	}
	
	public long getID() {
		return mId;
	}

	public void setID(long id) {
		this.mId = id;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}
	
	public void setTimeStamp(long timeStamp){
		this.mTimeStamp = timeStamp;
	}

	public String getValue() {
		return mValue;
	}
	
	public void setValue(String value){
		this.mValue = value;
	}

	public long getSize() {
		return mSize;
	}

}
