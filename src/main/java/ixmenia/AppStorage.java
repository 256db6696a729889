/*
 * Wraps one MIDP RecordStore behind synchronized methods, so threads sharing an instance run its
 * store calls one at a time. open must come first. It does nothing while a store is already open,
 * and on failure it leaves the reference null. In that case the other methods fail with
 * NullPointerException rather than RecordStoreException. close resets the reference even when
 * closing fails, so the same instance can then open another store.
 */
package ixmenia;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AppStorage 
{
	public static final String HISTORY_STORE="history";
	public static final String APP_STORY_NAME = "story";
	private RecordStore store = null;

	public synchronized void open(String storeName) 
	{
		// A second open, even with a different name, keeps the store already open.
		if (store == null) 
		{
			try 
			{
				store = RecordStore.openRecordStore(storeName, true);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				store = null;
			}
		}
	}

	public synchronized void close() 
	{
		try 
		{
			store.closeRecordStore();
		} 
		catch (Exception e) 
		{	
			e.printStackTrace();
		}
		// Cleared after the catch, so a failed close still lets the next open work.
		store = null;
	}

	public synchronized int getRecordSize(int recID) throws RecordStoreException
	{
		return store.getRecordSize(recID);
	}

	public synchronized int getNextRecordID() throws RecordStoreException
	{
		return store.getNextRecordID(); 
	}

	public synchronized int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException
	{
		return store.addRecord(data,offset,numBytes);
	}

	public synchronized void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException
	{
		store.setRecord(recordId,newData,offset,numBytes); 
	}

	public synchronized int getRecord(int recordId,  byte[] buffer, int offset) throws RecordStoreException
	{
		return store.getRecord(recordId,buffer,offset);
	}

	public synchronized byte[] getRecord(int recordId) throws RecordStoreException
	{
		return store.getRecord(recordId);
	}

	public synchronized void deleteRecord(int recID) throws RecordStoreException
	{
		store.deleteRecord(recID);
	}

	public synchronized int getNumRecords() throws RecordStoreException
	{
		return store.getNumRecords();
	}

	public synchronized RecordEnumeration enumerateRecords(RecordFilter filter,
			RecordComparator comparator, boolean keepUpdated) throws RecordStoreException
	{
		return store.enumerateRecords(filter,comparator,keepUpdated);
	}

}
