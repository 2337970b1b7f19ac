/*
 * Abstract ContentProvider base that keeps a per-thread flag for an active transaction.
 */
package com.obvavik.mansoursalmi;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

}
