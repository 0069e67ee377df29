/*
 * Answers number lookups from the contacts map; register empties it first.
 */
package com.md.soundid.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

/**
 * STAND-IN for the phone's contacts provider: answers the PhoneLookup filter query from a small
 * table of numbers and names that a run fills.
 */
public class ContactsStandIn extends ContentProvider {
	/** Number to display name. */
	public static final Map<String, String> contacts = new ConcurrentHashMap<String, String>();

	public static void register()
	{
		contacts.clear();
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(projection);
		String number = uri.getLastPathSegment();
		// Exact match on the last path segment, unlike the real provider, which matches numbers
		// across formats.
		String name = contacts.get(number);
		if (uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString()) && name != null) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (projection[i].equals(PhoneLookup._ID))
					row[i] = 1;
				else if (projection[i].equals(PhoneLookup.NUMBER))
					row[i] = number;
				else if (projection[i].equals(PhoneLookup.DISPLAY_NAME))
					row[i] = name;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
