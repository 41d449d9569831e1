/*
 * Holds one saved search: an id, a timestamp, the ids of the from and to stops, and a transfer
 * flag. It can be sent through a Parcel. Stop ids are turned into BusStop objects on every
 * getFromStop or getToStop call through DataProvider.getStopById. getDateStr formats the timestamp
 * as the time followed by the day.
 */
package ru.zendevia.android.Transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryRecord implements Parcelable {
	private final Date m_date;
	private int m_id;
	private int m_stopFrom;
	private int m_stopTo;
	private boolean m_transfer;

	public HistoryRecord(int id, Date date, int stopFrom, int stopTo, boolean transfer) {
		m_id = id;
		m_date = date;
		m_stopFrom = stopFrom;
		m_stopTo = stopTo;
		m_transfer = transfer;
	}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them: timestamp, from id, to id,
	 * then the flag byte.
	 */
	public HistoryRecord(Parcel in) {  
		m_date = new Date(in.readLong());
		m_stopFrom = in.readInt();
		m_stopTo = in.readInt();
		// A byte of 1 gives true; any other value gives false.
		m_transfer = in.readByte() == 1;
    }  

	public String getDateStr() {
		// The pattern gives a 24-hour time with seconds, then day.month.year. A new formatter is
		// made on each call and uses the default locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
		return format.format(m_date);
	}
	
	public boolean hasTransfer() {
		return m_transfer;
	}
	
	public BusStop getFromStop() {
		return DataProvider.getStopById(m_stopFrom);
	}
	
	public BusStop getToStop() {
		return DataProvider.getStopById(m_stopTo);
	}

	
	@Override  
	public void writeToParcel(Parcel dest, int flags) {  
		// The date is stored as epoch milliseconds and rebuilt with new Date(long) when read back.
		dest.writeLong(m_date.getTime());  
		dest.writeInt(m_stopFrom);
		dest.writeInt(m_stopTo);
		dest.writeByte(m_transfer ? (byte)1 : (byte)0);
	}
	
	@Override  
    public int describeContents() {
		return 0;
	}
	
	public static final Creator<HistoryRecord> CREATOR = new Creator<HistoryRecord>() {  
        public HistoryRecord createFromParcel(Parcel in) {  
            return new HistoryRecord(in);  
        }  
  
        public HistoryRecord[] newArray(int size) {  
            return new HistoryRecord[size];  
        }  
    }; 
    
    public int getId() {
    	return m_id;
    }
    
    /**
     * Epoch milliseconds, the same value that is written to the Parcel.
     */
    public long getDateLong() {
    	return m_date.getTime();
    }
    
    public int getFromId() {
    	return m_stopFrom;
    }
    
    public int getToId() {
    	return m_stopTo;
    }
    
    public boolean getTransfer() {
    	return m_transfer;
    }
}
