/*
 * An abstract ContentProvider base holding a private per-thread Boolean, so each thread sees its
 * own value.
 */
package com.ixlevan.usaclassicrock;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	@SuppressWarnings("unused")
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
