/*
 * A SimpleCursorAdapter binder that returns false for every column, so the adapter's default
 * binding runs; setSelectionMode ignores its argument.
 */
package com.solrevio.widget;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

public class ExtViewBinder implements SimpleCursorAdapter.ViewBinder {
    
    
    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_MULTIPLE = 1;
    

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        
        return false;
    }
    
    public void setSelectionMode(int mode) {
        
    }
}
