/*
 * Keeps string settings in an RMS record store, each record holding storeName:key:value, and
 * mirrors them in a static Hashtable that serves every read. open must run first: it opens or
 * creates the store and loads every record into the table. put updates the table and then rewrites
 * the matching record or adds a new one, and close closes the store and drops the table.
 */
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage
{
    private RecordStore recordStore;
    private String storeName;
    private boolean opened = false;
    /**
     * Static and replaced on every construction, so all instances share the table made by the
     * latest one.
     */
    private static Hashtable cache;
	
    public RecordStorage()
    {
	cache = new Hashtable(); //初始化哈希表
    }
	
    private void saveNewRecord( String key, String value ) 
    throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
    {
	// The key must not contain a colon, since loading splits each record at its first two colons.
	String record = storeName + ":" + key + ":" + value;
	recordStore.addRecord( record.getBytes(), 0, record.getBytes().length );
	cache.put( key, value );
    }
	
    //关闭记录存储文件和哈希表
    public final void close()
    {
	if(opened)
        {
            try {
                recordStore.closeRecordStore();
                recordStore = null;
                opened = false;
                if (cache != null) cache.clear();
                cache = null;
                System.gc();
            } catch(Exception exception) { exception.printStackTrace(); }
	}
    }
	
    private static String parseKey( String record ) throws RecordStoreNotFoundException
    {
	int posi, posj;
	String value;
	// indexOf gives -1 when a colon is missing, so this rejects records with no colon, a colon at
	// position 0, or no second colon.
	if( (posi = record.indexOf(":")) <= 0
            || (posj = record.indexOf(":", posi + 1)) <= posi )
	    throw new RecordStoreNotFoundException( "Error record item:" +
                                                     record.getClass() );
			  
	value = record.substring( posi+1, posj );  
	return value;
    }
	
    //读取哈希表中键对应的数据
    public static String get( String key ) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException 
    {
        try { return (String) cache.get( key ); }
        catch(Exception e) { e.printStackTrace(); return null;}
    }
	
    public static int getInt( String key, int defValue ) 
    {
	int result = 0;
	try
        {
            String s;
            // A missing key and a value that is not a valid integer both give defValue.
            if( (s = (String)cache.get( key )) == null) result = defValue;
            else result = Integer.parseInt( s );
        }
	catch( Exception e ) { result = defValue; }
	return result;
    }
	
    private String loadRecord( String record ) throws RecordStoreNotFoundException 
    {
	int posi, posj;
	String key, value;
	if( (posi = record.indexOf(":")) <= 0
            || (posj = record.indexOf(":", posi+1)) <= posi )
            throw new RecordStoreNotFoundException( "Error record item:" + record.getClass() );
	// For "save:level:3" the key is "level" and the value is "3"; the value may contain colons,
	// and the store-name prefix is ignored.
	key = record.substring( posi + 1, posj );
	value = record.substring( posj+1, record.length() );
	cache.put( key, value );
	return key;
    }
	
    //打开记录存储文件，将文件中所有记录加入哈希表
    public final void open( String name ) 
    throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException
    {
	// A second open is ignored, even with another name, until close clears opened.
	if(opened) return;
	this.storeName = name;
	recordStore = RecordStore.openRecordStore(storeName, true);
	opened = true;
	RecordEnumeration recordEnum = recordStore.enumerateRecords( null, null, true );
	while( recordEnum.hasNextElement() ) 
        {
            int id = recordEnum.nextRecordId();
            String record = new String( recordStore.getRecord( id ) );
            loadRecord( record );
        }
	recordEnum.destroy();
    }
	
    //将指定的数据保存到哈希表和记录存储文件中
    public final void put( String key, String value ) 
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreFullException, RecordStoreException
    {
	// The table alone decides whether a record exists, so put relies on open having loaded every
	// record; the scan rewrites only the first record whose key matches.
	if( cache.containsKey( key ) )
        {
            cache.put( key, value );
            // save local
            RecordEnumeration recordEnum = recordStore.enumerateRecords( null, null, true );
            while( recordEnum.hasNextElement() ) 
            {
                int id = recordEnum.nextRecordId();
                String record = new String( recordStore.getRecord( id ) );
                if( !key.equals( parseKey( record ) ) ) continue;
                record = storeName + ":" + key + ":" + value;
                byte[] rec = record.getBytes();
                recordStore.setRecord(id, rec, 0, rec.length);
                break;
            }	
            recordEnum.destroy();
	}
	else saveNewRecord( key, value );
    }
}
