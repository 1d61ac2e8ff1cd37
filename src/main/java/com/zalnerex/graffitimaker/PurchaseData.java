/*
 * Keeps one purchase state per product ID in a SQLite table. Each static method opens the database
 * through DatabaseHelper, does its work and closes it before returning. setData updates the row
 * for an ID and inserts one only when nothing was updated. getData and getDataAll turn cursor rows
 * into instances and return null when no row matches. createTable takes a database that is already
 * open.
 */
package com.zalnerex.graffitimaker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PurchaseData {

	static final String TABLE_NAME = "purchasedata";

	/**
	 * Column names used by the constructor, both queries and createTable.
	 */
	static class FIELD {
	    public static final String PRODUCT_ID = "product_id";
	    public static final String PURCHASE_STATE = "purchase_state";
	}
	
	public String strProductId = null;
	public int nPurchaseState = 0;
	
	/**
	 * Reads the cursor's current row, so the cursor must already be on a row; getColumnIndex
	 * returns -1 if a column is missing from the result.
	 */
	public PurchaseData( Cursor cursor ){
	    strProductId = cursor.getString( cursor.getColumnIndex( FIELD.PRODUCT_ID ) );
	    nPurchaseState = cursor.getInt( cursor.getColumnIndex( FIELD.PURCHASE_STATE ) );
	}

	public static void setData( Context context, String strProductId, int nPurchaseState ){
        ContentValues values = new ContentValues();

        values.put( FIELD.PRODUCT_ID, strProductId );
        values.put( FIELD.PURCHASE_STATE, nPurchaseState );

        DatabaseHelper dbHelp = new DatabaseHelper( context );
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        
        // The number of updated rows decides whether to insert; an ID not stored yet gives 0, so a
        // new row is added.
        int nUpdateCount = db.update( TABLE_NAME, values, 
                String.format( "(%s = ?)", FIELD.PRODUCT_ID ), 
                new String[]{ strProductId } );
        if( nUpdateCount == 0 ){
            db.insert( TABLE_NAME, null, values );
        }
        
        db.close();
	}
	
	/**
	 * Returns only the first matching row, or null if the ID has no row.
	 */
	public static PurchaseData getData( Context context, String strProductId ){
	    PurchaseData data = null;
	    
	    DatabaseHelper dbHelp = new DatabaseHelper( context );
	    SQLiteDatabase db = dbHelp.getReadableDatabase();
	    
	    Cursor cursor = db.query( TABLE_NAME, 
		            null,
	            String.format( "(%s = ?)", FIELD.PRODUCT_ID ),
	            new String[]{ strProductId },
	            null,
	            null,
	            null
	        );
	    
	    if( cursor.moveToFirst() ){
	        data = new PurchaseData( cursor );
	    }
	    
	    cursor.close();
	    db.close();
	    
	    return data;
	}
	
	public static PurchaseData[] getDataAll( Context context ){
	    // Stays null, not an empty array, when the table has no rows.
	    PurchaseData[] data = null;
	    
        DatabaseHelper dbHelp = new DatabaseHelper( context );
        SQLiteDatabase db = dbHelp.getReadableDatabase();
        
        Cursor cursor = db.query( TABLE_NAME, 
                null,
                null,
                null,
                null,
                null,
                null
            );
        
        if( cursor.moveToFirst() ){
            data = new PurchaseData[ cursor.getCount() ];
            
            // The array size comes from getCount, and moveToNext after each read keeps rows and
            // indexes in step.
            for( int i=0; i < data.length; i++ ){
                data[i] = new PurchaseData( cursor );
                cursor.moveToNext();
            }
        }
        
	    cursor.close();
	    db.close();
	    
	    return data;
	}
	
	/**
	 * The table has no key or unique constraint, so one row per product ID depends only on setData
	 * updating before it inserts.
	 */
	static void createTable( SQLiteDatabase db ){
	    String strSql = new StringBuilder( "CREATE TABLE IF NOT EXISTS " ).append( TABLE_NAME )
	        .append( " (" )
	        .append( FIELD.PRODUCT_ID ).append( " text," )
	        .append( FIELD.PURCHASE_STATE ).append( " INTEGER" )
	        .append( ")" ).toString();

	    db.execSQL( strSql );
	}
}
