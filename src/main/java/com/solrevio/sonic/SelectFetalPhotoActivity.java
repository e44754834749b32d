/*
 * Shows the album's photos in a grid and lets the user tick photos, either to return their ids to
 * the caller or to delete them. onCreate reads the "operation" extra and wires the OK and Cancel
 * buttons. Each onResume posts updatePhotoList, which reloads the cursor from Applications and
 * binds it through VIEW_BINDER, whose date-header logic assumes three cells per grid row.
 * VIEW_BINDER and the checkbox listeners keep listItem, the ids of the ticked photos, in step with
 * the count on the OK button. Back, Cancel and a confirmed delete all run clean(), which nulls
 * shared state, so finish() must follow it.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.solrevio.util.BigDataCopyer;
import com.solrevio.util.ImageManager;
import com.solrevio.util.Utils;
import com.solrevio.widget.ContextGridView;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.FlatButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SelectFetalPhotoActivity extends Activity {


    /**
     * Written only by setMode, which onResume always calls with MODE_DELETE.
     */
    protected int mMode = MODE_VIEW;

    public final static int MODE_VIEW = 0;
    public final static int MODE_DELETE = 1;

    public final static int OPERATION_SELECT = 0;
    public final static int OPERATION_DELETE = 1;


    private static final boolean COPY_PROGRESS_SPINNER = false;

    /**
     * view
     */
    TextView tvTitle = null;
    ContextGridView gridview = null;


    /**
     * adapter
     */
    SimpleCursorAdapter adapter = null;
    Context mContext = null;
    Cursor mCursor = null;

    /**
     * Bitmap
     */
    Bitmap mBitmap = null;

    /**
     * prev imageview
     */
    ImageView mImageView = null;


    /**
     * taking picture img Uri
     */
    static Uri mImageCaptureUri = null;

    /**
     * Ids of the ticked photos, read from each row's "_id" column. The checkbox listeners, the
     * binder, the OK handlers and the delete dialog all share this list, and clean() sets it to
     * null.
     */
    ArrayList<Integer> listItem = new ArrayList<Integer>();


    /**
     * Data structure for cache list
     */
    public HashMap<Integer, ImageView> views;

    Drawable playDw = null;
    RelativeLayout.LayoutParams layoutPlay = null;
    RelativeLayout.LayoutParams rparam = null;

    /**
     * progress dialog
     */
    ProgressDialog progressDialog = null;
    ProgressDialog copyProgressDialog = null;
    Handler copyProgressHandler = null;
    FlatButton btnOK = null;
    FlatButton btnCancel = null;

    CustomDialog dialog = null;

    /**
     * Supplies font size, screen size, the album cursor, the per-day counts in mHisto and the
     * dataManager used for deletes.
     */
    Applications application;

    /**
     * Set by clean() so that a later onResume does not post a reload into a torn-down activity.
     */
    boolean isFinishing = false;

    String mStrDelMode = "";
    String mStrDelOk = "";
    ImageManager imageMgr = new ImageManager();
    /**
     * inSampleSize is set to 1 in onCreate, so thumbnails are decoded at full resolution.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    int mCount = 0;
    float mFont = 0;
    int mPhotoCount = 0;
    int mFirstVisibleItem = 0;

    String msgLoading = "";
    String msgConfirm = "";
    String msgSelectImage = "";
    String msgDelete = "";


    /**
     * Dialog
     */
    final static int DLG_PROGRESS = 1;
    final static int DLG_DELETE = 2;
    final static int DLG_ADD_FAILED = 4;
    final static int DLG_COPY_PROGRESS = 5;
    final static int DLG_NO_SRC_FILE = 10;
    final static int DLG_NO_DEVICE_SPACE = 11;
    final static int DLG_FILE_COPY_ERROR = 12;
    final static int DLG_COPY_CANCELED = 13;

    /**
     * CONSTANT values
     */
    private static final int DATE_HEADER_RELATIVE = 43;

    /**
     * Big File copy class
     */
    BigDataCopyer bigDataCopyer = null;

    /**
     * OPERATION_SELECT or OPERATION_DELETE, taken from the launching intent.
     */
    int mOperation = 0;
    /**
     * Base label of the OK button. The listeners append "(n)" while n photos are ticked and show
     * the bare label at zero.
     */
    String mOKText = null;

    String dstFilePath = null;

    Boolean copyVideoFileToInternalStorageReturn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        application = (Applications)getApplication();
        mFont = application.getFontPx();

        setContentView(R.layout.select_fetal_photo);

        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // If the bundle has no "operation" key, getInt returns 0, which is
                // OPERATION_SELECT.
                mOperation = intent.getExtras().getInt("operation");

                // Out-of-range values fall back to selection, so a caller passing 7 gets select
                // mode.
                if (mOperation < OPERATION_SELECT || mOperation > OPERATION_DELETE) {
                    mOperation = OPERATION_SELECT;
                }
            }
        }

        tvTitle = (TextView)findViewById(R.id.title_select_fetal_photo);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);

        options.inSampleSize = 1;


        gridview = (ContextGridView)findViewById(R.id.gv_select_fetal_photo);
        gridview.setClickable(true);
        gridview.setBackgroundColor(Color.TRANSPARENT);
        gridview.setScrollingCacheEnabled(false);
        gridview.setScrollbarFadingEnabled(false);
        gridview.setLongClickable(false);

        btnOK = (FlatButton)findViewById(R.id.select_fetal_photo_ok);
        btnCancel = (FlatButton)findViewById(R.id.select_fetal_photo_cancel);
        btnOK.setFontPx(mFont);
        btnCancel.setFontPx(mFont);

        mStrDelMode = getResources().getString(R.string.dr_deletemode);
        mStrDelOk = getResources().getString(R.string.dr_delete);

        btnCancel.setValue(getResources().getString(R.string.cm_cancel));

        mOKText = getResources().getString(R.string.hs_menu_add);

        // In both modes the title set here is replaced by setPhotoCount whenever updatePhotoList
        // runs.
        if (mOperation == OPERATION_SELECT) {
            setPhotoCount(0);

            mOKText = getResources().getString(R.string.hs_menu_add);

            if (listItem.size() == 0) {
                btnOK.setValue(mOKText);
            } else {
                btnOK.setValue(String.format("%s(%d)", mOKText, listItem.size()));
            }

            btnOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With nothing ticked the click does nothing and the activity stays open.
                    if (listItem.size() != 0) {
                        Intent in = getIntent();
                        // The ticked ids go back on the launching intent itself under
                        // "selectedFetalPhotos". The ids are "_id" values, not grid positions.
                        in.putIntegerArrayListExtra("selectedFetalPhotos", listItem);

                        setResult(RESULT_OK, in);

                        finish();
                    }
                }
            });
        } else if (mOperation == OPERATION_DELETE) {
            tvTitle.setText(getResources().getString(R.string.dr_delete));

            mOKText = getResources().getString(R.string.dr_delete);

            if (listItem.size() == 0) {
                btnOK.setValue(mOKText);
            } else {
                btnOK.setValue(String.format("%s(%d)", mOKText, listItem.size()));
            }

            btnOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listItem.size() != 0) {
                        // Deletion happens only in the dialog's dismiss listener, once the user
                        // has confirmed.
                        showDialog(DLG_DELETE);
                    }
                }
            });
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });


        msgLoading = getResources().getString(R.string.cm_waitingdlg_msg);
        msgConfirm = getResources().getString(R.string.al_confirm);
        msgSelectImage = getResources().getString(R.string.cm_duplicate_msg);
        msgDelete = getResources().getString(R.string.cm_delete_msg);



        // Integer division: a 1080-pixel-wide screen gives 1080 / 3 / 3 = 120 pixels per side.
        rparam = new RelativeLayout.LayoutParams(application.scrWidth / 3 / 3, application.scrWidth / 3 / 3);
        rparam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        polishUi();

        // Expects messages whose data bundle carries an int "current" percentage.
        // copyProgressDialog must already exist when the first message arrives, or setProgress
        // throws.
        copyProgressHandler = new Handler() {

            String sMessage = null;

            @Override
            public void handleMessage(Message msg) {
                int current = msg.getData().getInt("current");

                copyProgressDialog.setProgress(current);

                Log.d("selectPhoto", "copyVideoFileToInternalStorage : onCopy : " + current + "%");
            }
        };


    }

    @Override
    protected void onResume() {
        if (!isFinishing) {
            // The reload is posted to the main looper, so it runs after onResume returns rather
            // than inside it.
            new Handler().post(updatePhotoList);
        }

        // On the first resume the adapter is still null because updatePhotoList has not run yet,
        // so only the grid is invalidated.
        setMode(MODE_DELETE);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        // Confirming a selection, or a recreate, finishes without clean(): the cursor is closed
        // here.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        super.onDestroy();
    }

    private void polishUi() {
    }


    /**
     * The title becomes the hs_title string followed by the count in parentheses, e.g. "…(12)".
     */
    private void setPhotoCount(int pPhotoCount) {
        mCount = pPhotoCount;
        tvTitle.setText(String.format("%s(%d)", getResources().getString(R.string.hs_title), mCount));
    }

    /**
     * These are managed dialogs: each id is built once and reused until removeDialog, so the
     * delete dialog's dismiss listener is installed only once per activity instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;
        if (id == DLG_PROGRESS) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setMessage(msgLoading);
            result = progressDialog;
        } else if (id == DLG_DELETE) {
            dialog = new CustomDialog(this, R.style.MyDialogTheme);
            dialog.setText(getResources().getString(R.string.cm_delete_msg));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (SelectFetalPhotoActivity.this.dialog == null) {

                    } else {
                        // buttonState 0: deletion confirmed
                        if (SelectFetalPhotoActivity.this.dialog.buttonState == CustomDialog.BUTTON_OK) {
                            Log.d("selectPhoto", "listItem:" + listItem.toString());

                            // Each ticked id is removed through the application's dataManager. The
                            // list is cleared before clean(), which then sets it to null.
                            for (Integer photoId : listItem) {
                                application.dataManager.removePhotoById(photoId);
                            }

                            listItem.clear();

                            // clean() closes the cursor and nulls shared fields before finish(),
                            // so no rebind may happen after this point.
                            clean();
                            Intent in = getIntent();
                            setResult(RESULT_OK, in);
                            finish();
                        }
                    }


                }
            });
            result = dialog;
        } else {
            result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Reloads the album photos and rebinds the grid.
     */
    private Runnable updatePhotoList = new Runnable() {

        public void run() {

            // removeDialog also discards the cached instance, so the showDialog below builds a
            // fresh ProgressDialog.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    removeDialog(DLG_PROGRESS);
                }
            }
            showDialog(DLG_PROGRESS);

            // mPhotoCount is read after updateAlbumPhoto so the title reflects this reload. The
            // previous resume's cursor is closed first.
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = application.updateAlbumPhoto();
            mPhotoCount = application.lastUpdateCount;


            setPhotoCount(mPhotoCount);


            // Maps pht_path to the image, pht_date to the date header, pht_etc to the checkbox and
            // daily_photo_count to its text view, in the same order as the id array below.
            String[] from = new String[] {
                "pht_path", "pht_date", "pht_etc", "daily_photo_count"
            };

            // A 1080-pixel-wide screen gives (int)(1080 × 0.33 × 0.3) = 106 pixels per side.
            layoutPlay = new RelativeLayout.LayoutParams((int)(application.scrWidth * 0.33 * 0.3), (int)(application.scrWidth * 0.33 * 0.3));
            layoutPlay.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            adapter = new SimpleCursorAdapter(SelectFetalPhotoActivity.this, R.layout.album_item, mCursor, from, new int[] {
                R.id.imagePath, R.id.textPath, R.id.checkPath, R.id.daily_photo_count
            });

            adapter.setViewBinder(VIEW_BINDER);


            if (gridview != null) {
                // Replacing the adapter re-binds every visible cell, so check states are rebuilt
                // from listItem.
                gridview.setAdapter(adapter);
                gridview.invalidate();
            }

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    removeDialog(DLG_PROGRESS);
                }
            }

        }

    };

    AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d("selectPhoto", "AdapterView.OnItemLongClickListener");
            return false;
        }
    };


    /**
     * These sizes are computed once per activity instance from Applications.getInstance(), which
     * must be ready before onCreate runs. One layoutText and one layoutImage object are shared by
     * every cell. On a 1080×1920 screen: dimension 359, padding 8, image 359×269, text height 108,
     * horizontalPadding 10, bottomPadding 25, dailyLastLinePadding 55.
     */
    public SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {

        final int dimension = (int)(Applications.getInstance().scrWidth * 0.333);
        final int padding = (int)(dimension * 0.025);
        RelativeLayout.LayoutParams layoutText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(Applications.getInstance().scrHeight * 43 / 760f));
        RelativeLayout.LayoutParams layoutImage = new RelativeLayout.LayoutParams(dimension, dimension * 3 / 4);

        final int horizontalPadding = (int)(Applications.getInstance().scrWidth * 4.5f / 480);
        final int bottomPadding = (int)(Applications.getInstance().scrHeight * 10 / 760f);
        final int dailyFirstLinePadding = (int)(Applications.getInstance().scrHeight * 10 / 760f);
        final int dailyLastLinePadding = (int)(Applications.getInstance().scrHeight * 22 / 760f);

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            // Returning false hands the view back to SimpleCursorAdapter's default binding. That
            // default binding also covers the daily_photo_count column, which reaches the final
            // else branch.
            if (view == null || cursor == null) {
                return false;
            }
            boolean ret;

            int checkBoxPosition = cursor.getPosition();
            Log.d("selectPhoto", "setViewValue > checkBoxPosition : " + checkBoxPosition);
            Log.d("selectPhoto", "setViewValue > columnIndex : " + columnIndex);

            int id = cursor.getInt(cursor.getColumnIndex("_id"));

            // A non-null pht_etc marks a filler cell, so the checkbox is hidden and only real
            // photos can be ticked.
            if (cursor.getColumnIndex("pht_etc") == columnIndex) {
                if (cursor.getString(cursor.getColumnIndex("pht_etc")) != null) {
                    Log.d("selectPhoto", "setViewValue > on Filler");
                    view.setVisibility(View.GONE);
                    ret = false;
                } else { // checkbox view
                    Log.d("selectPhoto", "setViewValue > on real photo");
                    Log.d("1111", "id:" + id);

                    final int itemID = id;
                    CheckBox cb = ((CheckBox)view);
                    // The id is stored on the view because recycled checkboxes keep their old
                    // listener until the new one is set below.
                    cb.setTag(itemID); // view hold

                    boolean isChecked = listItem.contains(itemID);

                    // This runs before the new listener is attached, so a recycled box's old
                    // listener fires with the new tag. Because the checked state equals listItem
                    // membership, that old listener leaves the list unchanged and only refreshes
                    // the button label.
                    cb.setChecked(isChecked);

                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            int itemID = (Integer)buttonView.getTag();

                            if (isChecked) {
                                if (!listItem.contains(itemID)) {
                                    listItem.add(itemID);
                                }

                                btnOK.setValue(String.format("%s(%d)", mOKText, listItem.size()));
                                btnOK.invalidate();
                            } else {
                                if (listItem.contains(itemID)) {
                                    // The cast selects remove(Object). Without it, remove(int)
                                    // would treat the id as a list index.
                                    listItem.remove((Integer)itemID);
                                }

                                if (listItem.size() == 0) {
                                    btnOK.setValue(mOKText);
                                } else {
                                    btnOK.setValue(String.format("%s(%d)", mOKText, listItem.size()));
                                }
                                btnOK.invalidate();
                            }

                        }
                    });

                    view.setVisibility(View.VISIBLE);
                    ret = true;
                }

            } else if (cursor.getColumnIndex("pht_path") == columnIndex) {
                // From here on the image is loaded from the "pht_shortcut" column, not from the
                // pht_path value this column maps.
                id = cursor.getPosition();
                String imgTempPath = cursor.getString(cursor.getColumnIndex("pht_shortcut"));

                ImageView imgView = (ImageView)view;

                view.setPadding(padding, 1, padding, 1);
                imgView.setBackgroundResource(R.drawable.imageview_rounded);
                layoutImage.setMargins(horizontalPadding, 0, horizontalPadding, bottomPadding);
                imgView.setLayoutParams(layoutImage);

                if (cursor.getString(cursor.getColumnIndex("pht_etc")) != null) {
                    imgView.setImageResource(0);
                    imgView.setBackgroundColor(Color.TRANSPARENT);
                    ret = false;
                } else {
                    // mBitmap is overwritten on every bind, so it refers only to the most recently
                    // decoded bitmap. That is the only one clean() recycles.
                    mBitmap = BitmapFactory.decodeFile(imgTempPath, options);
                    imgView.setImageBitmap(mBitmap);
                    ret = true;
                }
            }
            else if (cursor.getColumnIndex("pht_date") == columnIndex) {
                TextView dateHeader = (TextView)view;
                view.setMinimumHeight(application.getRelativeY(DATE_HEADER_RELATIVE));
                dateHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.15f);

                // rIndex is the cell's position inside its own day group. See relativeIndex.
                int rIndex = relativeIndex(cursor.getPosition());

                RelativeLayout dateRelativeLayout = (RelativeLayout)(dateHeader.getParent());
                LinearLayout llBelowText = (LinearLayout)(dateRelativeLayout.findViewById(R.id.textPath2));
                LinearLayout llBelowImage = (LinearLayout)(dateRelativeLayout.findViewById(R.id.textPath3));


                boolean isFirstLine = rIndex < 3 ? true : false;
                // With a daily count of 6, cells 0–2 form the first line and 3–5 the last. With a
                // count of 3, every cell is both, so its header shows and it gets the extra bottom
                // space.
                boolean isLastLine = rIndex >= (cursor.getInt(cursor.getColumnIndex("daily_photo_count")) - 3) ? true : false;

                if (isFirstLine) {
                    dateHeader.setVisibility(View.VISIBLE);
                    dateHeader.setLayoutParams(layoutText);

                    // Only first-line cells show the header, so the date spans the top of each day
                    // group.
                    llBelowText.setMinimumHeight(dailyFirstLinePadding);

                    if (isLastLine) {
                        llBelowImage.setMinimumHeight(dailyLastLinePadding - bottomPadding);
                    } else {
                        llBelowImage.setMinimumHeight(0);
                    }

                    // Column 0 carries the formatted date. Columns 1 and 2 get blank backgrounds
                    // so the header looks like one bar across the row.
                    int column = rIndex % 3; // 0:2(dateLineForDisplay)
                    if (column == 0) {
                        dateHeader.setBackgroundResource(R.drawable.hs_blank0);

                        String time = cursor.getString(cursor.getColumnIndex("pht_capturedate"));

                        if (time == null) {
                            Log.d("selectPhoto", "!!!! CAPTURE DATE NULL MIGHT NOT HAPPEND !!!!");
                            // Returns with the header visible and its background set but its text
                            // unchanged from whatever the view last showed.
                            return true;
                        }

                        Date date = Utils.timestampToDate(time);

                        dateHeader.setText("   " + application.getDateFormat().format(date));
                        dateHeader.setGravity(Gravity.CENTER_VERTICAL);

                    } else if (column == 1) {
                        dateHeader.setBackgroundResource(R.drawable.hs_blank1);
                        dateHeader.setText("");
                    } else { // column == 2
                        dateHeader.setBackgroundResource(R.drawable.hs_blank2);
                        dateHeader.setText("");
                    }

                    ret = true;
                } else if (isLastLine) {
                    // Last-line cells that are not also first-line cells hide the header but keep
                    // the extra space under the image that separates day groups.
                    dateHeader.setVisibility(View.GONE);

                    llBelowText.setMinimumHeight(0);
                    llBelowImage.setMinimumHeight(dailyLastLinePadding - bottomPadding);

                    dateHeader.setLayoutParams(layoutText);
                    dateHeader.setText("");

                    ret = true;
                } else {
                    dateHeader.setVisibility(View.GONE);


                    llBelowText.setMinimumHeight(0);
                    llBelowImage.setMinimumHeight(0);

                    dateHeader.setLayoutParams(layoutText);
                    dateHeader.setText("");

                    ret = true;
                }

            } else {
                ret = false;
            }

            return ret;
        }
    };


    /**
     * Walks the per-day counts in mHisto, adding them up, and returns the position minus the start
     * of the group that holds it. With mHisto {4, 6}, position 5 misses the first sum of 4, falls
     * under 10 and gives 5 − 4 = 1. The counts must follow the cursor order, and a position past
     * the total returns 0.
     */
    public int relativeIndex(int position) {
        int sum = 0;
        int rIndex = 0;

        int j = 0;
        for (int groupCount : application.mHisto) {
            int presum = sum;
            sum += groupCount;
            if ((j == 0) && (position < sum)) {
                rIndex = position;
                break;
            } else if (position < sum) {
                rIndex = position - presum;
                break;
            }
            j++;
        }
        return rIndex;
    }


    /**
     * gridview must be non-null, so this cannot run after clean().
     */
    private void setMode(int mode) {
        mMode = mode;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        gridview.invalidate();

    }

    /**
     * Marks the activity as finishing, detaches the adapter, closes the cursor and drops bitmaps
     * and views so they can be collected. Because listItem and VIEW_BINDER become null, any later
     * bind or checkbox callback would fail, so finish() must follow.
     */
    private void clean() {
        isFinishing = true;


        if (gridview != null) {
            gridview.setAdapter(null);
        }
        gridview = null;
        adapter = null;
        VIEW_BINDER = null;
        listItem = null;
        playDw = null;
        layoutPlay = null;
        rparam = null;
        btnOK = null;
        btnCancel = null;


        if (mCursor != null) {
            if (!mCursor.isClosed()) {
                mCursor.close();
            }
            mCursor = null;
        }

        if (mImageView != null) {
            if (mImageView.getDrawable() != null) {
                if (((BitmapDrawable)mImageView.getDrawable()).getBitmap() != null) {

                    ((BitmapDrawable)mImageView.getDrawable()).getBitmap().recycle();
                }
            }
            mImageView.setImageBitmap(null);
            mImageView = null;
        }

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;

        }

        // The Uri is static, so without this it would outlive the activity.
        mImageCaptureUri = null;

        System.gc();
    }

    @Override
    public void onBackPressed() {
        clean();

        // Back and Cancel both end here, returning RESULT_CANCELED with no data even when photos
        // were ticked.
        setResult(RESULT_CANCELED, null);
        finish();
    }
}
