/*
 * Stores families and scanned documents in SQLite. Each document has a unique uuid and a synced
 * flag: updateDocument resets the flag to 0, unsynced() lists those rows, and the markSynced
 * methods set it to 1. restore() merges a document by uuid while keeping its local id.
 */
package com.wellador.superscan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 2;

    public DatabaseHelper(Context c){ super(c,"superscan.db",null,DATABASE_VERSION); }

    @Override public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE familles(nom TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE documents(id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT UNIQUE,designation TEXT NOT NULL,famille TEXT NOT NULL,image_path TEXT NOT NULL,date_modification TEXT NOT NULL,synced INTEGER DEFAULT 0)");
        db.execSQL("INSERT INTO familles(nom) VALUES('Général')");
    }

    /**
     * Coming from version 1, every document is flagged unsynced so unsynced() returns all of them
     * again.
     */
    @Override public void onUpgrade(SQLiteDatabase d,int old,int n){
        if(old<2) d.execSQL("UPDATE documents SET synced=0");
    }

    /**
     * Names are trimmed, and a duplicate is silently skipped because nom is the primary key.
     * deleteFamily does not trim, never removes Général, and leaves the documents of a deleted
     * family unchanged.
     */
    public void addFamily(String n){ ContentValues v=new ContentValues(); v.put("nom",n.trim()); getWritableDatabase().insertWithOnConflict("familles",null,v,SQLiteDatabase.CONFLICT_IGNORE); }
    public void deleteFamily(String n){ if(!"Général".equals(n)) getWritableDatabase().delete("familles","nom=?",new String[]{n}); }
    public List<String> families(){
        // ORDER BY uses SQLite's default binary collation, so uppercase sorts before lowercase and
        // accented letters sort after plain ones.
        List<String>r=new ArrayList<String>(); Cursor c=getReadableDatabase().rawQuery("SELECT nom FROM familles ORDER BY nom",null);
        while(c.moveToNext()) r.add(c.getString(0)); c.close(); return r;
    }

    /**
     * CONFLICT_REPLACE removes any row with the same uuid and inserts a new one, so the document
     * gets a fresh id. The method returns that id, or -1 on failure.
     */
    public long add(Document d){ ContentValues v=values(d); return getWritableDatabase().insertWithOnConflict("documents",null,v,SQLiteDatabase.CONFLICT_REPLACE); }
    /**
     * Unlike add(), an existing uuid is updated in place and keeps its id. Returns that id, the
     * new row id when the uuid is absent, or -1 if the update changed nothing.
     */
    public long restore(Document d){
        Document ex=getByUuid(d.uuid); ContentValues v=values(d);
        if(ex==null) return getWritableDatabase().insert("documents",null,v);
        return getWritableDatabase().update("documents",v,"uuid=?",new String[]{d.uuid})>0?ex.id:-1;
    }
    public void updateDocument(long id,String t,String f,String date){ ContentValues v=new ContentValues(); v.put("designation",t); v.put("famille",f); v.put("date_modification",date); v.put("synced",0); getWritableDatabase().update("documents",v,"id=?",new String[]{String.valueOf(id)}); }
    public void updateDocument(long id,String t,String f,String paths,String date){ ContentValues v=new ContentValues(); v.put("designation",t); v.put("famille",f); v.put("image_path",paths); v.put("date_modification",date); v.put("synced",0); getWritableDatabase().update("documents",v,"id=?",new String[]{String.valueOf(id)}); }
    public Document get(long id){ Cursor c=getReadableDatabase().rawQuery("SELECT id,uuid,designation,famille,image_path,date_modification,synced FROM documents WHERE id=?",new String[]{String.valueOf(id)}); Document d=c.moveToFirst()?from(c):null; c.close(); return d; }
    public Document getByUuid(String u){ Cursor c=getReadableDatabase().rawQuery("SELECT id,uuid,designation,famille,image_path,date_modification,synced FROM documents WHERE uuid=?",new String[]{u}); Document d=c.moveToFirst()?from(c):null; c.close(); return d; }
    public void markSynced(String uuid){ ContentValues v=new ContentValues(); v.put("synced",1); getWritableDatabase().update("documents",v,"uuid=?",new String[]{uuid}); }
    /**
     * Sets synced only if date_modification still equals the string read before syncing. An edit
     * made meanwhile changes the date, so the row stays unsynced and false is returned.
     */
    public boolean markSyncedIfUnchanged(String uuid,String dateModification){ ContentValues v=new ContentValues(); v.put("synced",1); return getWritableDatabase().update("documents",v,"uuid=? AND date_modification=?",new String[]{uuid,dateModification})>0; }
    public void markAllUnsynced(){ ContentValues v=new ContentValues(); v.put("synced",0); getWritableDatabase().update("documents",v,null,null); }
    public void delete(long id){ getWritableDatabase().delete("documents","id=?",new String[]{String.valueOf(id)}); }

    public List<Document> search(String search,String family){
        // search is wrapped in % on both sides, so an empty string matches every row, since both
        // columns are NOT NULL. A % or _ typed by the user acts as a wildcard.
        List<Document> r=new ArrayList<Document>(); String sql="SELECT id,uuid,designation,famille,image_path,date_modification,synced FROM documents WHERE (designation LIKE ? OR famille LIKE ?)";
        List<String> p=new ArrayList<String>(); p.add("%"+search+"%"); p.add("%"+search+"%");
        // Null or the all-families label means no family filter.
        if(family!=null && !family.equals("Toutes les familles")){ sql+=" AND famille=?"; p.add(family); }
        Cursor c=getReadableDatabase().rawQuery(sql+" ORDER BY date_modification DESC",p.toArray(new String[0]));
        while(c.moveToNext()) r.add(from(c)); c.close(); return r;
    }
    public List<Document> all(){ return search("",null); }
    public List<Document> unsynced(){ List<Document>r=new ArrayList<Document>(); Cursor c=getReadableDatabase().rawQuery("SELECT id,uuid,designation,famille,image_path,date_modification,synced FROM documents WHERE synced=0 ORDER BY date_modification",null); while(c.moveToNext()) r.add(from(c)); c.close(); return r; }

    private ContentValues values(Document d){
        ContentValues v=new ContentValues(); v.put("uuid",d.uuid); v.put("designation",d.designation); v.put("famille",d.famille); v.put("image_path",d.imagePath); v.put("date_modification",d.dateModification); v.put("synced",d.synced); return v;
    }
    /**
     * Column indexes follow the SELECT lists above, so changing a list's order needs the same
     * change here.
     */
    private Document from(Cursor c){ return new Document(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getInt(6)); }
}
