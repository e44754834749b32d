/*
 * Bundles a Bitmap with a source type label and a numeric store type, all set at construction.
 */
package com.solrevio.data;

import android.graphics.Bitmap;

public class SaveData {
    public Bitmap bitmap;
    public String sourceType;
    public int storeType = 0;
    
    public SaveData(Bitmap bitmap, String sourceType, int storeType) {
        this.bitmap = bitmap;
        this.sourceType = sourceType;
        this.storeType = storeType;
    }
}
