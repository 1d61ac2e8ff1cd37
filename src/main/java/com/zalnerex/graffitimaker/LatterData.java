/*
 * Saved layout record that is stored in one SQLite table holding an autoincrement id, a PNG
 * thumbnail blob and JSON text. setLayout captures a layout's JSON and a one-third-scale
 * thumbnail. setLatterData then upserts by mId: it tries an update and inserts when no row
 * matched, storing the new row id. getLatterData loads only id and JSON, so thumbnails and their
 * sizes are read per record later by id. Each method opens its own DatabaseHelper and closes the
 * database before returning.
 */
package com.zalnerex.graffitimaker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LatterData
{
  static final String TABLE_NAME = "latterdata";
  
  static class FIELD
  {
    public static final String ID = "id";
    public static final String JSON = "json";
    public static final String THUMBNAIL = "thumbnail";
  }
  
  public JSONObject json = null;
  private Bitmap thumbnail = null;
  /**
   * -1 means not yet stored: an update for id -1 matches no row, so the first save inserts.
   */
  private long mId = -1;
  
  public void setLayout (LatterLayout latter_layout)
  {
    json = latter_layout.getJSON ();
    
    Bitmap bmp = latter_layout.getBitmap ();
    // Integer division shrinks each side to a third, for example 900x600 becomes 300x200, with
    // filtering on.
    thumbnail = Bitmap.createScaledBitmap (bmp, bmp.getWidth () / 3, bmp.getHeight () / 3, true);
  }
  
  public Bitmap getThumbnail (Context context)
  {
    Bitmap image = null;
    
    SQLiteOpenHelper helper = new DatabaseHelper (context);
    SQLiteDatabase database = helper.getReadableDatabase ();
    
    // With mId at -1 or no matching row, moveToFirst fails and null is returned.
    Cursor cursor = database.query (TABLE_NAME, new String[] { FIELD.THUMBNAIL }, String.format ("%s = ?", FIELD.ID), new String[] { "" + mId }, null, null, null);
    try {
      if (cursor.moveToFirst ()) {
        byte[] blob = cursor.getBlob (cursor.getColumnIndex (FIELD.THUMBNAIL));
        
        BitmapFactory.Options options = new BitmapFactory.Options ();
        // RGB_565 uses two bytes per pixel instead of four and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        image = BitmapFactory.decodeByteArray (blob, 0, blob.length, options);
      }
    } finally {
      cursor.close ();
      database.close ();
    }
    
    return image;
  }
  public BitmapFactory.Options getThumbnailSize (Context context)
  {
    BitmapFactory.Options options = null;
    
    SQLiteOpenHelper helper = new DatabaseHelper (context);
    SQLiteDatabase database = helper.getReadableDatabase ();
    
    Cursor cursor = database.query (TABLE_NAME, new String[] { FIELD.THUMBNAIL }, String.format ("%s = ?", FIELD.ID), new String[] { "" + mId }, null, null, null);
    try {
      if (cursor.moveToFirst ()) {
        byte[] blob = cursor.getBlob (cursor.getColumnIndex (FIELD.THUMBNAIL));
        
        options = new BitmapFactory.Options ();
        // Only outWidth and outHeight are filled; no pixels are allocated. The method returns null
        // when the row is missing.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray (blob, 0, blob.length, options);
      }
    } finally {
      cursor.close ();
      database.close ();
    }
    
    return options;
  }
  
  public static void setLatterData (Context context, LatterData data)
  {
    ContentValues values = new ContentValues ();
    values.put (FIELD.JSON, data.json.toString ());
    
    // Without a thumbnail the column is omitted: an update keeps the stored blob and an insert
    // leaves it null.
    if (data.thumbnail != null) {
      ByteArrayOutputStream os = new ByteArrayOutputStream ();
      data.thumbnail.compress (Bitmap.CompressFormat.PNG, 100, os);
      byte[] blob = os.toByteArray ();
      
      values.put (FIELD.THUMBNAIL, blob);
    }
    
    SQLiteOpenHelper helper = new DatabaseHelper (context);
    SQLiteDatabase database = helper.getWritableDatabase ();
    
    String where = String.format ("(%s = ?)", FIELD.ID);
    int row = database.update (TABLE_NAME, values, where, new String[] { "" + data.mId });
    if (row == 0) {
      // insert returns the new row id, or -1 on failure, and that value becomes mId for later
      // saves.
      data.mId = database.insert (TABLE_NAME, null, values);
    }
    
    database.close ();
  }  

  public static LatterData[] getLatterData (Context context)
  {
    LatterData[] ret = null;
    
    SQLiteOpenHelper helper = new DatabaseHelper (context);
    SQLiteDatabase database = helper.getReadableDatabase ();
    
    String[] columns = null;
    columns = new String[] { FIELD.ID, FIELD.JSON };
    
    Cursor cursor = database.query (TABLE_NAME, columns, null, null, null, null, null);
    int cnt = cursor.getCount ();
    // The array is filled from the end, so cursor rows A, B, C come back as [C, B, A].
    ret = new LatterData[cnt];

    if (cursor.moveToFirst ()) {
      for (int i = 0; i < cnt; i++) {
        ret[cnt - i - 1] = new LatterData (cursor);
        
        cursor.moveToNext ();
      }
    }
    cursor.close ();
    database.close ();
    
    return ret;
  }
  public static boolean isExistLatterData (Context context)
  {
    boolean ret = false;
    
    SQLiteOpenHelper helper = new DatabaseHelper (context);
    SQLiteDatabase database = helper.getReadableDatabase ();
    
    // A single row is enough to prove the table is not empty.
    String limit = "1";
    Cursor cursor = database.query (TABLE_NAME, null, null, null, null, null, null, limit);
    if (cursor.moveToFirst ()) {
      ret = true;
    }
    
    cursor.close ();
    database.close ();
    
    return ret;
  }
  
  public static void deleteLatterData (Context context, LatterData[] datas)
  {
    SQLiteOpenHelper helper = new DatabaseHelper (context);
    SQLiteDatabase database = helper.getWritableDatabase ();
    
    // Builds one placeholder per record, for example three records give "id in (?,?,?)", with ids
    // bound as strings.
    String where = FIELD.ID + " in (";
    String[] ids = new String[datas.length];
    int cnt = datas.length;
    
    for (int i = 0; i < cnt; i++) {
      LatterData data = datas[i];
      ids[i] = String.valueOf (data.mId);
      where += "?";
      if (i < cnt - 1) {
        where += ",";
      }
    }
    where += ")";
    
    database.delete (TABLE_NAME, where, ids);
    database.close ();
  }
  
  public LatterData ()
  {
  }
  
  public LatterData (Cursor cursor)
  {
    int index = cursor.getColumnIndex (FIELD.ID);
    mId = cursor.getInt (index);
    
    index = cursor.getColumnIndex (FIELD.JSON);
    // Malformed JSON prints a stack trace and leaves json null while mId is still set.
    try {
      String json_string = cursor.getString (index);
      json = new JSONObject (json_string);
      
    } catch (JSONException ex) {
      ex.printStackTrace ();
    }
  }
  
  static void createTable (SQLiteDatabase database)
  {
    // IF NOT EXISTS makes repeated calls harmless.
    String CreateSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (";
    CreateSQL += (FIELD.ID + " integer primary key autoincrement,");
    CreateSQL += (FIELD.THUMBNAIL + " blob,");
    CreateSQL += (FIELD.JSON + " text)");
    
    database.execSQL (CreateSQL);
  }
}
