/*
 * Keeps the pages of drawings in a SQLite table named page, one row per page with its drawing id,
 * page number, display order, active flag, background colour and background type. Reads and writes
 * go through the content resolver at DatabaseContentProvider.CONTENT_URI_PAGES, and onCreate and
 * onUpgrade work on the raw SQLiteDatabase. Most methods address a page by the pair of drawing id
 * and page number rather than by the autoincrement _id, and update, getPage and generatePageNumber
 * all rely on that pair. makeContentValues and convert map between Page and a row and must stay
 * aligned with Columns and CREATE_TABLE.
 */
package com.zalrorex.liveboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zalrorex.liveboard.data.Page;
import com.zalrorex.liveboard.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class PageTable {

	public static String TABLE_NAME = "page";

	/**
	 * SQLite assigns the autoincrement _id, and makeContentValues never writes it. Nothing in the
	 * schema stops two rows from sharing the same drawing id and page number.
	 */
	private static String CREATE_TABLE = String.format(
			"CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT );", 
			TABLE_NAME, Columns._ID, Columns.DRAWING_ID, Columns.NUMBER, Columns.ORDER, Columns.ACTIVE, Columns.BACKGROUND_COLOR, Columns.BACKGROUND_TYPE);

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Databases created before version 7 lack the two background columns. ALTER TABLE adds
		// them with no default, so pages that already exist hold NULL there.
		if (oldVersion < 7) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
					Columns.BACKGROUND_COLOR + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
					Columns.BACKGROUND_TYPE + " TEXT");
		}

	}

	public static void insert(Context context, Page page) {
		ContentValues values = makeContentValues(page);
		context.getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_PAGES, values);
	}

	/**
	 * Matches on drawing id and page number, not on _id, so every row with that pair is
	 * overwritten. The number written comes from the same page as the number matched, so this call
	 * can never renumber a page.
	 */
	public static void update(Context context, Page page) {
		ContentValues values = makeContentValues(page);
		String where = Columns.DRAWING_ID + " = ? AND " +
				Columns.NUMBER + " = ?";
		String[] whereArgs = {
				String.valueOf(page.getDrawingId()),
				String.valueOf(page.getNumber())};
		context.getContentResolver().update(DatabaseContentProvider.CONTENT_URI_PAGES, values, where, whereArgs);
	}

	/**
	 * Removes every page of the drawing in one call.
	 */
	public static void delete(Context context, int drawingId) {
		String where = Columns.DRAWING_ID + " = ?";
		String[] whereArgs = {String.valueOf(drawingId)};
		context.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_PAGES, where, whereArgs);
	}

	/**
	 * Returns the drawing's pages sorted by order, or a new, mutable empty list when it has none.
	 */
	public static List<Page> getPages(Context context, int drawingId) {
		Cursor cursor = null;
		List<Page> list;
		try{
			String selection = Columns.DRAWING_ID + " = ?";
			String[] selectionArgs = {String.valueOf(drawingId)};
			cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_PAGES, null, selection, selectionArgs, Columns.ORDER);
			if(CursorUtils.isEmpty(cursor)){
				return new ArrayList<Page>();
			}

			list = new ArrayList<Page>();
			// The loop assumes the cursor still sits before its first row after the isEmpty check.
			// If it had already moved, the first page would be skipped.
			while (cursor.moveToNext()) {
				list.add(convert(cursor));
			}
		}finally{
			IOUtils.close(cursor);
		}
		return list;
	}

	/**
	 * Lists the pages of all drawings in _id order, which for an autoincrement key is the order
	 * they were inserted.
	 */
	public static List<Page> getAllPages(Context context) {
		Cursor cursor = null;
		List<Page> list;
		try{
			cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_PAGES, null, null, null, Columns._ID);
			if(CursorUtils.isEmpty(cursor)){
				return new ArrayList<Page>();
			}

			list = new ArrayList<Page>();
			while (cursor.moveToNext()) {
				list.add(convert(cursor));
			}
		}finally{
			IOUtils.close(cursor);
		}
		return list;
	}

	/**
	 * Unlike getPages, returns null rather than an empty array when the drawing has no pages.
	 */
	public static int[] getPageNumbers(Context context, int drawingId) {
		Cursor cursor = null;
		int[] list;
		try{
			String selection = Columns.DRAWING_ID + " = ?";
			String[] selectionArgs = {String.valueOf(drawingId)};
			String[] columns = {Columns.NUMBER};
			cursor = context.getContentResolver().query(
					DatabaseContentProvider.CONTENT_URI_PAGES, 
					columns, 
					selection, 
					selectionArgs, 
					Columns.ORDER);

			if(CursorUtils.isEmpty(cursor)){
				return null;
			}

			// Each number is stored at its cursor row position, so the array follows the order
			// column. For example, pages numbered 4, 0 and 2 with orders 0, 1 and 2 give {4, 0,
			// 2}.
			list = new int[cursor.getCount()];
			while (cursor.moveToNext()) {
				list[cursor.getPosition()] = CursorUtils.getInt(cursor, Columns.NUMBER);
			}
		}finally{
			IOUtils.close(cursor);
		}
		return list;
	}

	/**
	 * Returns the number of the drawing's page whose active flag is 1, or -1 when no page is
	 * active. If several pages are active, the one with the lowest order wins.
	 */
	public static int getActivePageNumber(Context context, int drawingId) {
		Cursor cursor = null;
		int pageNumber;
		try{
			String selection = Columns.DRAWING_ID + " = ? " + " AND " + Columns.ACTIVE + " = 1";
			String[] selectionArgs = {String.valueOf(drawingId)};
			String[] columns = {Columns.NUMBER};
			cursor = context.getContentResolver().query(
					DatabaseContentProvider.CONTENT_URI_PAGES, 
					columns, 
					selection, 
					selectionArgs, 
					Columns.ORDER);
			if(CursorUtils.isEmpty(cursor)){
				return -1;
			}

			// Steps from before the first row onto the first row.
			cursor.moveToNext();
			pageNumber = CursorUtils.getInt(cursor, Columns.NUMBER);
		}finally{
			IOUtils.close(cursor);
		}
		return pageNumber;
	}

	/**
	 * Gives one more than the drawing's highest page number, or 0 for a drawing with no pages. For
	 * example, numbers 0, 1 and 4 give 5, so gaps left by deleted pages are not reused.
	 */
	public static int generatePageNumber(Context context, int drawingId){
		Cursor cursor = null;
		int pageNumber = 0;
		try{
			String selection = Columns.DRAWING_ID + " = ?";
			String[] selectionArgs = {String.valueOf(drawingId)};
			// Sorting on the INTEGER number column means the last row holds the maximum.
			cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_PAGES, null, selection, selectionArgs, Columns.NUMBER);
			if(!CursorUtils.isEmpty(cursor)){
				cursor.moveToLast();
				pageNumber = CursorUtils.getInt(cursor, Columns.NUMBER) + 1;
			}
		}finally{
			IOUtils.close(cursor);
		}
		return pageNumber;
	}

	/**
	 * Returns null when no row matches. If several rows share the pair, the one with the highest
	 * order is returned.
	 */
	public static Page getPage(Context context, int drawingId, int pageNumber) {
		Cursor cursor = null;
		try{
			String selection = Columns.DRAWING_ID + " = ? AND " + Columns.NUMBER + " = ?";
			String[] selectionArgs = {String.valueOf(drawingId), String.valueOf(pageNumber)};
			cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_PAGES, null, selection, selectionArgs, Columns.ORDER);
			if(CursorUtils.isEmpty(cursor)){
				return null;
			}

			cursor.moveToLast();
			return convert(cursor);
		}finally{
			IOUtils.close(cursor);
		}
	}

	private static ContentValues makeContentValues(Page page) {
		ContentValues values = new ContentValues();
		values.put(Columns.DRAWING_ID, page.getDrawingId());
		values.put(Columns.NUMBER, page.getNumber());
		values.put(Columns.ORDER, page.getOrder());
		// The boolean flag is stored in the INTEGER active column, and getActivePageNumber selects
		// active rows with = 1.
		values.put(Columns.ACTIVE, page.isActive());
		values.put(Columns.BACKGROUND_COLOR, page.getBackgroundColor());
		values.put(Columns.BACKGROUND_TYPE, page.getBackgroundType());
		return values;
	}

	private static Page convert(Cursor cursor) {
		Page page = new Page();
		page.setId(CursorUtils.getInt(cursor, Columns._ID));
		page.setDrawingId(CursorUtils.getInt(cursor, Columns.DRAWING_ID));
		page.setNumber(CursorUtils.getInt(cursor, Columns.NUMBER));
		page.setOrder(CursorUtils.getInt(cursor, Columns.ORDER));
		page.setActive(CursorUtils.getBoolean(cursor, Columns.ACTIVE));
		page.setBackgroundColor(CursorUtils.getInt(cursor, Columns.BACKGROUND_COLOR));
		page.setBackgroundType(CursorUtils.getString(cursor, Columns.BACKGROUND_TYPE));
		return page;
	}

	public static class Columns implements BaseColumns{
		public static final String DRAWING_ID = "_drawing_id";
		public static final String NUMBER = "_number";
		public static final String ORDER = "_order";
		public static final String ACTIVE = "_active";
		public static final String BACKGROUND_COLOR = "_background_color";
		public static final String BACKGROUND_TYPE = "_background_type";
	}

}
