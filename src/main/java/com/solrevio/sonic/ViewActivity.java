/*
 * Shows album rows full screen, one at a time, from a cursor whose rows carry an _id and a
 * pht_path. Still pictures are drawn in two zoomable image views inside a ViewFlipper, and mp4
 * rows play in a VideoView. Every move (next, prev, move, simpleMove) keeps the cursor row and
 * mPosition equal. adjustView then loads the new path into robjPost and the row being left into
 * robjCur, render splits their bitmaps across the two image views, and the flipper switches to the
 * other child. A slideshow thread posts ticks to handler, which calls next() until the start row
 * comes round again. Leaving goes through move(Class), which calls clean() to stop the slideshow,
 * dispose bitmaps, close the cursor and null the view fields.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.solrevio.data.SaveData;
import com.solrevio.imagezoom.ImageViewTouch;
import com.solrevio.imagezoom.ImageViewTouchBase;
import com.solrevio.imagezoom.RenderObject;
import com.solrevio.util.Utils;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.MenuButton;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.TitleBar;
import com.solrevio.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;

public class ViewActivity extends Activity
{
    /**
     * Render modes kept in mRenderMode by setRenderMode. STILL shows both image views with the
     * video hidden. CINE shows only the video and removes the image views from layout. SEMI_CINE
     * is a movie row waiting for a tap, with its still showing and the video hidden.
     */
    private final static int STILL_RENDER_MODE = 0;
    private final static int CINE_RENDER_MODE = 1;
    private final static int SEMI_CINE_RENDER_MODE = 2;

    /**
     * Stays -1 until onCreate sets STILL_RENDER_MODE. After that it changes only through
     * setRenderMode, which leaves it alone when any view field is null.
     */
    private int mRenderMode = -1;
    /**
     * Font size in pixels from the application, scaled by 0.93 for the menu and by 1.25 for the
     * title bar.
     */
    float mFont = 0;

    ViewGroup.LayoutParams tmpLp = null;
    MenuButtonGroup menu = null;

    CustomDialog dialog = null;

    /**
     * ivHead and ivTail hold the pictures. render re-picks ivShow and ivHide from them on every
     * call, according to the flipper's displayed child.
     */
    ImageViewTouch ivHead = null;
    ImageViewTouch ivTail = null;
    ViewFlipper mFlipper = null;
    ImageViewTouch ivShow = null;
    ImageViewTouch ivHide = null;

    VideoView videoView = null;
    MediaController mediaController = null;
    GestureDetector videoGestureDetector = null;
    VideoViewGestureListener videoViewGestureListener = null;

    TitleBar titlebar = null;
    MenuButton btnPrev = null;
    MenuButton btnNext = null;

    BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * robjPost holds the row being moved to and robjCur the row being left. adjustView sets both
     * sources before each render, with a null source for robjCur when no row is being left.
     */
    RenderObject robjPost = new RenderObject(); 
    RenderObject robjCur = new RenderObject();

    Cursor cursor = null;
    /**
     * Index of the shown row, kept equal to the cursor position by every move. It also indexes
     * photoIdList and feeds the "n / total" title.
     */
    int mPosition = -1;
    /**
     * Screen id from the "screen_id" extra, used by onBackPressed to choose where to return.
     */
    int mPreScrId = -1;
    /**
     * Row count cached for the title and for the wrap target in prev(). It is refreshed in
     * onCreate and after a delete.
     */
    int mCursorSize = 0;

    /**
     * Delay in milliseconds between slideshow ticks.
     */
    public static final int SLIDESHOW_TIMEOUT = 2000;
    /**
     * Milliseconds the media controller stays up after a seek.
     */
    private static final int sDefaultTimeout = 3000;
    /**
     * Row where the slideshow started; the handler ends the slideshow when next() comes back to
     * it.
     */
    int mAutoMoveStartIdx = 0;
    boolean isSlideMode = false;
    /**
     * Set by clean(). Once it is true, play() starts no video and the share action does nothing.
     */
    boolean isFinishing = false;

    int mOrientation = -1;
    /**
     * Set by play() and by a tap that resumes a paused video. It is cleared by stop(), by the
     * completion listener and by the share action. The edit button reads it to choose between
     * stop() and play().
     */
    boolean mIsMoviePlaying = false;


    /**
     * Built in onCreate as 300 ms slides. next() and forward moves use in-from-right with
     * out-to-left; prev() and backward moves use in-from-left with out-to-right.
     */
    Animation aniInFromRight = null;
    Animation aniInFromLeft = null;
    Animation aniOuttoRight = null;
    Animation aniOuttoLeft = null;

    /**
     * Ids for the legacy showDialog/onCreateDialog calls. DLG_LOADING is removed after each use,
     * so it is built anew every time.
     */
    static final int DLG_LOADING = 1;
    static final int DLG_DO_DELETE = 2;
    static final int DLG_QUIT = 0;
    ProgressDialog progressDialog = null;

    /**
     * Handles taps and horizontal flings on the VideoView through videoGestureDetector, which the
     * touch listener set in onCreate feeds.
     */
    public class VideoViewGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A fling counts only when it covers more than 120 px across, strays no more than 250 px
         * vertically and moves faster than 200 px/s horizontally.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        // 생성자
        public VideoViewGestureListener() {
        }

        // 싱글 탭 이벤트
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // While a video plays, a tap only brings up the controls. When stopped, position 0
            // means nothing was started or playback was stopped, so play() prepares the video
            // anew. Any other position resumes a paused video where it was.
            if (videoView.isPlaying()) {
                mediaController.show();
            } else {
                if (videoView.getCurrentPosition() == 0) {
                    play();
                } else {
                    mIsMoviePlaying = true;
                    videoView.start();
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        // 플릭 이벤트
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            // e1을 가지고 있고, e1이 멀티터치가 아니고, 커서정보이상이 아닐때
            if (e1 != null && e1.getPointerCount() == 1 && cursor != null
                    && cursor.getCount() >= 2) {
                // Example: a drag from x 600 to x 400 at -1500 px/s passes both tests and calls
                // next(); the reverse drag calls prev(). Any exception from a move is swallowed.
                try {
                    // 세로로 너무 많이 벗어난 이벤트는 동작하지 않음
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                        return false;
                    }

                    // 오른쪽에서 왼쪽으로 일정거리, 일정 속도 이상으로 슈팅한 이벤트일때
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                        // 다음으로
                        next();

                        // 왼쪽에서 오른쪽으로 일정 거리, 일정 속도 이상으로 슈팅한 이벤트일 때
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                        // 이전으로
                        prev();

                    }
                } catch (Exception e) {
                    // nothing
                }
            }
            // Returning false reports the fling as not handled, whatever it did.
            return false;
        }
    }

    /**
     * Filled from resources in onCreate, for the delete dialog and the loading dialog.
     */
    String mStrDelete = "";
    String mStrLoading = "";

    /**
     * Builds the screen in this order: window flags, layout, menu and title, animations, image and
     * video listeners, then the cursor and the first picture. The first render here lands in the
     * hidden child, and onResume, which runs next, renders again and flips it on screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this step comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.view);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        isSlideMode = false;
        application = (Applications)getApplication();
        mFont = application.getFontPx();

        Intent intent = getIntent();
        // -1 when the caller gave no row; that case is resolved further down.
        position = intent.getIntExtra("photo_position", -1);
        mPreScrId = intent.getIntExtra("screen_id", -1);

        menu = (MenuButtonGroup)findViewById(R.id.menugroup_vw);
        // Item 2 of this menu layout is the toggle that later reads Edit, Play or Stop.
        menu.changeLayout(R.layout.menu_vw_norm, (int)(mFont * 0.93));
        menu.setActionListenable(false);

        // Landscape starts with the menu hidden, the same rule onConfigurationChanged applies
        // later.
        if (application.scrOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMenuContainerVisible(false);
        }

        tbEditPlayStop = (ToggleButton)menu.getItemAt(2);

        mRenderMode = STILL_RENDER_MODE;

        // Offsets are fractions of the parent width: 1.0 starts one full width to the right, -1.0
        // one width to the left, and 0 is in place.
        aniInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                             Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        aniInFromRight.setDuration(300);
        aniInFromRight.setInterpolator(new AccelerateInterpolator());

        aniOuttoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                                             Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        aniOuttoLeft.setDuration(300);
        aniOuttoLeft.setInterpolator(new AccelerateInterpolator());

        aniInFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                             Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        aniInFromLeft.setDuration(300);
        aniInFromLeft.setInterpolator(new AccelerateInterpolator());

        aniOuttoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                                             Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        aniOuttoRight.setDuration(300);
        aniOuttoRight.setInterpolator(new AccelerateInterpolator());

        titlebar = (TitleBar)findViewById(R.id.titlebar_vw);
        titlebar.changeLayout(R.layout.title_vw_norm, (int)(mFont * 1.25));

        btnPrev = (MenuButton)titlebar.findViewById(R.id.title_vw_prev);
        btnNext = (MenuButton)titlebar.findViewById(R.id.title_vw_next);

        // Needs at least two rows. Both render objects are disposed before prev() gives them new
        // sources. The whole move is skipped once clean() has nulled videoView.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (cursor == null || cursor.getCount() < 2) return;
                stopAutoMove();
                if (videoView != null) {
                    if (robjPost != null) robjPost.dispose();
                    if (robjCur != null) robjCur.dispose();
                    prev();
                    Message msg = mMovieHandler.obtainMessage(0);
                    msg.arg1 = 0;
                    msg.arg2 = 0;
                    mMovieHandler.sendMessage(msg);
                }
            }
        });

        // Same steps as the previous button, moving forward through next().
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (cursor == null || cursor.getCount() < 2) return;
                stopAutoMove();
                if (videoView != null) {

                    if (robjPost != null) robjPost.dispose();
                    if (robjCur != null) robjCur.dispose();
                    next();
                    Message msg = mMovieHandler.obtainMessage(0);
                    msg.arg1 = 0;
                    msg.arg2 = 0;
                    mMovieHandler.sendMessage(msg);
                }
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                (int) (application.scrHeight * 0.1));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

        mStrDelete = getResources().getString(R.string.cm_delete_msg);

        // Full-size decoding with purgeable pixels; clean() drops these options.
        options.inSampleSize = 1;
        options.inDither = false;
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;

        mStrLoading = getResources().getString(R.string.cm_waitingdlg_msg);

        // 10: stop, 0: next, 1: previous
        final ImageViewTouchBase.OnFlingActionListener thumbActionFling = new ImageViewTouchBase.OnFlingActionListener() {
            // Called by either image view after it has interpreted a gesture.
            public void onUpdated(int eventNum) {

                if (eventNum == 10) {
                    stopAutoMove();
                } else if (eventNum == 0) {
                    next();
                } else if (eventNum == 1) {
                    prev();
                }
            }
        };

        // A tap on a picture ends any slideshow and, on a movie row, starts playback.
        final ImageViewTouchBase.SingleTapAction thumbActionSingleTap = new ImageViewTouchBase.SingleTapAction() {
            public void run() {

                stopAutoMove();

                if (robjPost.isCine) {
                    play();
                }
            }
        };

        // Both image views get the same listeners, so gestures act the same on whichever one is on
        // screen.
        ivHead = (ImageViewTouch)findViewById(R.id.imageView1);
        ivHead.setOnFlingActionListener(thumbActionFling);
        ivHead.setSingleTapAction(thumbActionSingleTap);
        ivTail = (ImageViewTouch)findViewById(R.id.imageView2);
        ivTail.setOnFlingActionListener(thumbActionFling);
        ivTail.setSingleTapAction(thumbActionSingleTap);
        mFlipper = (ViewFlipper)findViewById(R.id.flipper);
        videoView = (VideoView)findViewById(R.id.cineView1);
        // Anchored to the video view so its controls appear over it.
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        videoView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        videoView.setZOrderOnTop(false);
        videoView.setZOrderMediaOverlay(false);
        videoView.setMediaController(mediaController);

        // At the end of a video, playback is released and the toggle goes back to Play. The render
        // mode stays CINE until the next adjustView.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {

                videoView.stopPlayback();
                mIsMoviePlaying = false;
                changeEditPlayStop(R.drawable.vw_play, R.drawable.vw_play_s);
                tbEditPlayStop.setText(getString(R.string.vw_tap_play));
            }
        });

        MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
            
            public void onPrepared(MediaPlayer player) {

                // 동영상 화면 크기가 재설정될때 동작
                player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                            // Scales the view to the screen while keeping the video's aspect
                            // ratio. On a portrait 1080x1920 screen a 1280x720 video gets
                            // 1080x607. On a landscape 1920x1080 screen the same video gets
                            // 1920x1080.
                            public void onVideoSizeChanged(MediaPlayer player, int width, int height) {

                                /* If Size of Video is Changed */
                                int videoWidth = width;
                                int videoHeight = height;

                                Log.d("dd", "video :" + videoWidth + "/" + videoHeight);

                                DisplayMetrics disp = getApplicationContext().getResources().getDisplayMetrics();

                                int screenWidth = disp.widthPixels;
                                int screenHeight = disp.heightPixels;

                                Log.d("dd", "screen : " + screenWidth + "/" + screenHeight);

                                ViewGroup.LayoutParams lp = videoView.getLayoutParams();

                                if (screenWidth < screenHeight) {

                                    lp.width = screenWidth;
                                    lp.height = (int) (((float) videoHeight / (float) videoWidth) * screenWidth);

                                } else {

                                    lp.width = (int) (((float) videoWidth / (float) videoHeight) * screenHeight);

                                    lp.height = screenHeight;

                                }

                                Log.d("dd", lp.width + "/" + lp.height);
                                videoView.setLayoutParams(lp);
                            }
                        });
            }
        };

        videoView.setOnPreparedListener(preparedListener);

        ShapeDrawable thumb = new ShapeDrawable(new RectShape());//드로어블 thumb
        thumb.getPaint().setColor(0x00FF00);//드로어블의 색을 초록으로
        thumb.setIntrinsicHeight(80);
        thumb.setIntrinsicWidth(30);

        videoViewGestureListener = new VideoViewGestureListener();

        // 제스처버튼초기화
        videoGestureDetector = new GestureDetector(videoViewGestureListener);

        // 화면을 제스처로 터치하면 실행됨
        videoView.setOnTouchListener(new View.OnTouchListener() {

            // The detector's result is inverted: an event the detector does not report as handled
            // is consumed here. Returning true keeps that event from the VideoView's own touch
            // handling.
            public boolean onTouch(View v, MotionEvent event) {

                return !videoGestureDetector.onTouchEvent(event);
            }
        });

        Log.d("1111", "photo_position:~" + position);

        // mPosition comes from the extra. Without it, the row shown comes from the position
        // saved in the application.
        if (position != -1) {
            mPosition = position;

        } else {
            position = application.getPhotoViewPosition();
            mPosition = position;
        }

        // The cursor comes back unpositioned. It is walked once below and then placed on the
        // starting row.
        cursor = application.updateSafeAlbumPhoto();
        // Collects every _id in cursor order, so index mPosition gives the id of the shown row for
        // the set-home action. An empty cursor leaves the list empty.
        photoIdList = new ArrayList<Integer>();
        photoIdList.clear();

        // cursor 의 photo id 값 다 모아둠
        int count = cursor.getCount();
        cursor.moveToFirst();

        for (int i = 0; i < count; i++) {
            int photoId = cursor.getInt(cursor
                    .getColumnIndex("_id"));
            photoIdList.add(Integer.valueOf(photoId));
            String demoImgPath = cursor.getString(cursor
                    .getColumnIndex("pht_path"));
            Log.d("target", "cursor: " + demoImgPath);
            cursor.moveToNext();
        }

        // The title is 1-based: row 2 of 5 reads "3 / 5".
        cursor.moveToPosition(mPosition);
        mCursorSize = cursor.getCount();
        titlebar.setTitle((mPosition + 1) + " / " + mCursorSize);

        boolean ret = cursor.moveToPosition(position);

        Log.d("1111", "photo_position:+ret:" + ret);

        // A saved row past the end makes getString throw; that exception is caught and nothing is
        // drawn. adjustView gets null as the left row because none exists yet.
        if (cursor.getCount() > 0) {
            try {
                String path = cursor.getString(cursor
                        .getColumnIndex("pht_path"));
                adjustView(path, null);

            } catch (CursorIndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * Closes the old cursor and marks the album dirty before fetching a new one. The new cursor is
     * unpositioned, so callers must move it themselves.
     */
    private void requery() {

        if (cursor != null)
            cursor.close();

        application.dataManager.setAlbumDirty(true);
        cursor = application.updateSafeAlbumPhoto();
    }

    @Override
    public void onBackPressed()
    {
        // A back press during a slideshow only stops the slideshow.
        if (stopAutoMove()) return;

        // Returns to the screen that opened this one; history is the fallback for an unknown id.
        if (mPreScrId == Applications.ID_SCR_MAIN) move(SonicActivity.class);
        else if (mPreScrId == Applications.ID_SCR_HIST) move(HistoryActivity.class);
        else if (mPreScrId == Applications.ID_SCR_EDIT) move(EditActivity.class);
        else move(HistoryActivity.class);

        // Runs after move() has called clean(). clean() resets position but not mPosition, so the
        // shown row is still saved here, and onCreate reads it back when no row is passed in.
        application.setPhotoViewPosition(mPosition);
    }

    @Override
    protected void onPause()
    {
        Log.d("1111", "onPause()");

        // Pauses the video while the screen is hidden; onResume resumes it.
        if (videoView != null) videoView.pause();

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.d("1111", "onResume()");

        // Bitmaps from before the pause are released and the current row is decoded again. With
        // the cursor on no row (an empty album), nothing is decoded.
        if (robjPost != null) robjPost.dispose();
        if (robjCur != null) robjCur.dispose();
        if (ivHead != null) ivHead.dispose();
        if (ivTail != null) ivTail.dispose();

        try {
            String path = cursor.getString(cursor.getColumnIndex("pht_path"));
            if (path != null) {
                adjustView(path, null);
            }
        } catch (CursorIndexOutOfBoundsException e) {
        }

        // render() wrote into the child that is not on screen, so the flipper switches to that
        // child without animation.
        mFlipper.setInAnimation(null);
        mFlipper.setOutAnimation(null);
        mFlipper.showNext();

        if (videoView != null) videoView.resume();
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Walks the view tree, detaching each background drawable from its view and emptying every
     * group once its children are done. clean() runs it on the root view.
     */
    @SuppressWarnings("deprecation")
    private void unbindDrawables(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Shows the menu in portrait and hides it in landscape. It drops any zoom on both pictures and
     * ends a running slideshow before recording the new orientation.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d("1111", "Application onConfigurationChanged !!! View");

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setMenuContainerVisible(true);
        }
        else if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
            setMenuContainerVisible(false);
        }

        if(ivHead != null) ivHead.releaseZoom();
        if(ivTail != null) ivTail.releaseZoom();

        stopAutoMove();
        mOrientation = newConfig.orientation;

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows or removes the menu container; GONE also frees its space in the layout.
     */
    private void setMenuContainerVisible(boolean value)
    {
        if (value) {
            LinearLayout linear = (LinearLayout)findViewById(R.id.menu_group_container);
            linear.setVisibility(View.VISIBLE);
        } else {
            LinearLayout linear = (LinearLayout)findViewById(R.id.menu_group_container);
            linear.setVisibility(View.GONE);
        }
    }

    /**
     * Moves one row forward, wrapping from the last row to the first through move(0, 0), and stops
     * any playing video first. Example with 5 rows at row 2: row 2's path becomes the left
     * picture, mPosition and the cursor go to 3, and the title reads "4 / 5". Returns true only
     * for a plain one-row step.
     */
    private synchronized boolean next() {
        
        boolean result = false;

        if ((cursor == null) || cursor.getCount() < 2)
            return result;

        if (mediaController != null)
            mediaController.hide();

        if (videoView != null)
            stop();

        System.gc();
        Log.d("1111", cursor.getPosition() + " " + cursor.getCount());

        if (cursor.getPosition() >= (cursor.getCount() - 1)) {

            move(0, 0);
        } else {

            String cur = cursor.getString(cursor.getColumnIndex("pht_path"));
            mPosition++;
            // If the cursor cannot reach the new row, mPosition steps back so the cursor and
            // mPosition stay equal.
            if (!cursor.moveToPosition(mPosition)) { // 다시 idx 를 맞춤
                cursor.moveToPosition(mPosition - 1);
                mPosition--;
            } else {

                String post = cursor.getString(
                        cursor.getColumnIndex("pht_path"));

                adjustView(post, cur);
                titlebar.setTitle((mPosition + 1) + " / " + mCursorSize);
                mFlipper.setInAnimation(aniInFromRight);
                mFlipper.setOutAnimation(aniOuttoLeft);
                mFlipper.showNext();

                result = true;
            }
        }

        return result;
    }

    /**
     * Mirror of next(): moves one row back, wrapping from row 0 to row mCursorSize - 1 through a
     * backward move(). Returns true only for a plain one-row step.
     */
    private synchronized boolean prev() {

        boolean result = false;

        if ((cursor == null) || cursor.getCount() < 2)
            return result;

        if (mediaController != null)
            mediaController.hide();
        if (videoView != null) {

            stop();
        }
        System.gc();

        if (cursor.getPosition() <= 0) {
            move(-1, mCursorSize - 1);
        } else {

            String cur = cursor.getString(cursor.getColumnIndex("pht_path"));
            mPosition--;

            if (!cursor.moveToPosition(mPosition)) {
                cursor.moveToPosition(mPosition + 1);
                mPosition++;

            } else {

                String post = cursor.getString(cursor
                        .getColumnIndex("pht_path"));

                adjustView(post, cur);
                titlebar.setTitle((mPosition + 1) + " / " + mCursorSize);
                mFlipper.setInAnimation(aniInFromLeft);
                mFlipper.setOutAnimation(aniOuttoRight);
                mFlipper.showPrevious();

                result = true;
            }
        }

        return result;
    }

    /**
     * post is the path to show and cur the path being left, null on a first display. A playing
     * video is hidden first, then render() draws the pictures. A movie row gets SEMI_CINE with a
     * Play toggle; anything else gets STILL with an Edit toggle. Returns at once after clean() has
     * nulled the render objects.
     */
    private void adjustView(String post, String cur) {
        
        if (robjPost == null || robjCur == null) return;
        robjPost.setSrc(post);
        robjCur.setSrc(cur);

        Log.d("1111", "11. adjustView : mRenderMode : " + mRenderMode);
        if (mRenderMode == CINE_RENDER_MODE && videoView != null) {

            videoView.setVisibility(View.INVISIBLE);
        }

        render(robjPost, robjCur);

        if (robjPost.isCine) {
            setRenderMode(SEMI_CINE_RENDER_MODE);
            changeEditPlayStop(R.drawable.vw_play, R.drawable.vw_play_s);
            tbEditPlayStop.setText(getString(R.string.vw_tap_play));

        } else {

            setRenderMode(STILL_RENDER_MODE);
            changeEditPlayStop(R.drawable.vw_edit, R.drawable.vw_edit_s);
            tbEditPlayStop.setText(getString(R.string.vw_tap_edit));
        }
    }

    /**
     * Sets the toggle's normal and pressed drawables from two resource ids.
     */
    private void changeEditPlayStop(int normalId, int selectId) {

        Resources resources = getResources();
        tbEditPlayStop
                .setBackground(resources.getDrawable(normalId), resources.getDrawable(selectId));
    }

    /**
     * The new picture goes to ivTail when the flipper shows child 0, and to ivHead otherwise; the
     * left picture goes to the other view, so the two never share a view. A render object that is
     * not renderable, such as one with a null source, leaves its view unchanged.
     */
    private void render(RenderObject post, RenderObject cur) {
        
        if (post == null || cur == null) {
            return;
        }

        if (mFlipper.getDisplayedChild() == 0) {
            ivShow = ivTail;
            ivHide = ivHead;

        } else {

            ivShow = ivHead;
            ivHide = ivTail;
        }
        if (post.isRenderable && ivShow != null) {
            ivShow.setImageBitmapReset(post.getBitmap(), 0, true);
        }
        if (cur.isRenderable && ivHide != null) {
            ivHide.setImageBitmapReset(cur.getBitmap(), 0, true);
        }
    }

    /**
     * INVISIBLE keeps a view's space in the layout, while GONE removes it. After clean(), any null
     * view makes this return without touching mRenderMode.
     */
    private void setRenderMode(int renderMode) {
        
        if (ivHead == null || ivTail == null || videoView == null || menu == null) return;

        if (renderMode == STILL_RENDER_MODE) {

            ivHead.setVisibility(View.VISIBLE);
            ivTail.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);

        } else if (renderMode == CINE_RENDER_MODE) {

            videoView.setVisibility(View.VISIBLE);
            ivHead.setVisibility(View.GONE);
            ivTail.setVisibility(View.GONE);

        } else if (renderMode == SEMI_CINE_RENDER_MODE) {

            videoView.setVisibility(View.INVISIBLE);
            ivHead.setVisibility(View.VISIBLE);
            ivTail.setVisibility(View.VISIBLE);
        }
        mRenderMode = renderMode;
    }

    /**
     * Redraws the row at mPosition with no left picture, after clearing both image views. Returns
     * false and draws nothing when mPosition is not a row of the cursor, as after the last row is
     * deleted.
     */
    private synchronized boolean simpleMove(int pos)
    {
        if (videoView != null) videoView.setVisibility(View.INVISIBLE);
        if (!cursor.moveToPosition(mPosition)) { // 다시 idx 를 맞춤

            return false;

        } else {
            
            ivHead.clear();
            ivTail.clear();

            String path = cursor.getString(cursor.getColumnIndex("pht_path"));
            if (path != null) {
                adjustView(path, null);        
                // render() put the row into the hidden child: flip it on screen, as onResume does.
                mFlipper.setInAnimation(null);
                mFlipper.setOutAnimation(null);
                mFlipper.showNext();
            }
        }

        return true;
    }

    // dir 0: flip forward, otherwise flip backward
    private synchronized boolean move(int dir, int to) {
        
        // The current path is read first; with the cursor on no row, getString throws and the
        // method returns false with nothing changed. A target outside the cursor also returns
        // false, and mPosition is then not updated. This is distinct from move(Class), which
        // leaves the screen.
        boolean result = false;

        if (videoView != null) videoView.setVisibility(View.INVISIBLE);
        Log.d("1111", cursor.getPosition() + " " + cursor.getCount());

        String cur = null;
        try {
            cur = cursor.getString(cursor.getColumnIndex("pht_path"));
        } catch (CursorIndexOutOfBoundsException e) {
            return false;
        }

        if (cursor.moveToPosition(to)) {
            mPosition = to;

            String post = cursor.getString(cursor.getColumnIndex("pht_path"));
            adjustView(post, cur);
            titlebar.setTitle((mPosition + 1) + " / " + mCursorSize);

            if (dir == 0) {
                mFlipper.setInAnimation(aniInFromRight);
                mFlipper.setOutAnimation(aniOuttoLeft);
                mFlipper.showNext();
            } else {
                mFlipper.setInAnimation(aniInFromLeft);
                mFlipper.setOutAnimation(aniOuttoRight);
                mFlipper.showPrevious();
            }
            Log.d("1111", mFlipper.toString() + " " + mFlipper.getDisplayedChild());

            result = true;
        }

        return result;
    }

    /**
     * Click handler for the menu buttons, dispatched by view id.
     */
    public void mOnClick(View v) {

        switch (v.getId()) {
            case R.id.menu_vw_norm_slide: {

                // Stopping first lets startAutoMove run, since it starts only when no slideshow is
                // running, and it resets the start row to the current one.
                videoView.setVisibility(View.INVISIBLE);
                stopAutoMove();
                startAutoMove();
                break;
            }
            case R.id.menu_vw_norm_share: {

                stopAutoMove();
                // On a movie row, the playing flag is cleared and the toggle shows Play before
                // sharing begins.
                if (mRenderMode != STILL_RENDER_MODE) {
                    if (mIsMoviePlaying) {
                        mIsMoviePlaying = false;
                        changeEditPlayStop(R.drawable.vw_play, R.drawable.vw_play_s);
                    }
                }

                // Nothing is shared once clean() has run.
                if (!isFinishing) {

                    new ShareBitmap().execute(new SaveData[0]);
                }
                break;
            }
            case R.id.menu_vw_norm_edit: {

                // On a still, the button opens the editor with the row's _id and position, then
                // this screen cleans up and finishes. On a movie row it toggles between stop() and
                // play().
                if (mRenderMode == STILL_RENDER_MODE) {
                    stopAutoMove();
                    Intent intent = new Intent(this, EditActivity.class);
                    // Only a cursor on a row in 0..mCursorSize-1 has an _id to pass.
                    if ((cursor == null) || ((cursor.getPosition() < 0)
                            || cursor.getPosition() >= mCursorSize)) {
                        return;
                    }
                    intent.putExtra("photo_autoId", cursor.getLong(cursor.getColumnIndex("_id")));
                    intent.putExtra("photo_position", mPosition);

                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    clean();
                    finish();
                    System.gc();

                } else {
                    stopAutoMove();
                    if (mIsMoviePlaying) {
                        stop();
                    } else {
                        play();
                    }
                }
                break;
            }
            case R.id.menu_vw_norm_set_home: {

                stopAutoMove();
                // Does nothing when no row is shown, as in an empty album.
                if (mPosition >= 0 && mPosition < photoIdList.size())
                    application.setMainPhotoId(photoIdList.get(mPosition));
                break;
            }
            // The delete itself runs in the dialog's dismiss listener, when OK was pressed.
            case R.id.menu_vw_norm_delete: {

                stopAutoMove();
                showDialog(DLG_DO_DELETE);
                break;
            }
        }
    }

    /**
     * With the legacy dialog API, a dialog built here is kept and reused for its id until
     * removeDialog is called. The delete dialog and its listener are therefore built once, while
     * DLG_LOADING is removed after each task and rebuilt.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        if (id == DLG_QUIT) {

            // OK leaves the app through exit(); any other button returns menu focus to the
            // application's saved menu index.
            dialog = this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialogInterface) {

                    if (ViewActivity.this.dialog != null) {
                        if (((CustomDialog) dialogInterface).buttonState == CustomDialog.BUTTON_OK) {
                            if (menu != null)
                                menu.setUniqueFocus(0);
                            exit();
                        } else {
                            if (menu != null) {
                                menu.setUniqueFocus(application.menuIndex);
                            }
                        }
                    }
                }
            });
        } else if (id == DLG_LOADING) {

            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setTitle("");
            progress.setMessage(mStrLoading);
        } else if (id == DLG_DO_DELETE) {

            dialog = this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
            this.dialog.setText(mStrDelete);
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialogInterface) {

                    if ((ViewActivity.this.dialog != null) && (((CustomDialog) dialogInterface).buttonState == CustomDialog.BUTTON_OK)) {

                        // Makes play() do nothing until the delete finishes.
                        isDeleting = true;

                        long id = 0;
                        try {
                            // With no current row there is nothing to delete.
                            id = cursor.getLong(cursor.getColumnIndex("_id"));
                        } catch (CursorIndexOutOfBoundsException e) {

                            isDeleting = false;
                            return;
                        }

                        application.dataManager.removePhotoById((int) id);
                        // The Integer argument selects remove(Object), so the id is removed by
                        // value, not by index.
                        photoIdList.remove(Integer.valueOf((int) id));

                        // Steps back one row, so deleting row 3 of 5 shows row 2 of the 4 left.
                        // Deleting row 0 keeps 0, which is then the photo that followed the
                        // deleted one.
                        if (mPosition > 0)
                            mPosition--;

                        // requery and simpleMove draw the row at the new mPosition from a fresh
                        // cursor.
                        requery();

                        simpleMove(mPosition);

                        // Fetches the cursor again and places it on mPosition to refresh the count
                        // and the title.
                        cursor = application.updateSafeAlbumPhoto();
                        cursor.moveToPosition(mPosition);
                        mCursorSize = cursor.getCount();
                        titlebar.setTitle((mPosition + 1) + " / " + mCursorSize);

                        boolean ret = cursor.moveToPosition(mPosition);
                        Log.d("1111", "photo_position:+ret:" + ret);

                        try {

                            // After the last row is deleted this throws, and the screen is left
                            // through onBackPressed.
                            cursor.getString(cursor.getColumnIndex("pht_path"));
                        } catch (CursorIndexOutOfBoundsException e) {
                            onBackPressed();
                            return;
                        }

                        isDeleting = false;
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Menu item 2, which reads Edit on stills and Play or Stop on movies.
     */
    private ToggleButton tbEditPlayStop = null;

    private ImageButton mFfwdButton;
    private ImageButton mRewButton;
    private View.OnClickListener mNextListener;
    private View.OnClickListener mPrevListener;

    // 5초 앞으로 이동
    private final View.OnClickListener mFfwdListener = new View.OnClickListener() {

        public void onClick(View v) {

            // Positions are in milliseconds: a video at 12000 seeks to 17000, and the controls
            // stay up for sDefaultTimeout.
            int pos = videoView.getCurrentPosition();
            pos += 5000;
            videoView.seekTo(pos);
            mediaController.show(sDefaultTimeout);
        }
    };

    // 5초 뒤로 이동
    private final View.OnClickListener mRewListener = new View.OnClickListener() {

        public void onClick(View v) {

            // Seeks 5000 ms back from the current position and keeps the controls up the same way.
            int pos = videoView.getCurrentPosition();
            pos -= 5000;
            videoView.seekTo(pos);
            mediaController.show(sDefaultTimeout);
        }
    };

    /**
     * True while a confirmed delete is in progress; play() does nothing while it is set.
     */
    private boolean isDeleting = false;
    boolean isPlay = false;

    /**
     * Row from the "photo_position" extra or from the application; clean() resets it to -1.
     */
    int position = -1;
    private ArrayList<Integer> photoIdList = null;

    /**
     * Shows the loading dialog and does no background work. onPostExecute then switches to CINE
     * mode on the main thread and starts the video from robjPost's multi source.
     */
    private class PrepareCine extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            showDialog(DLG_LOADING);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                setRenderMode(CINE_RENDER_MODE);
                try {

                    // An IllegalStateException from setting the path or starting playback is
                    // logged, and the loading dialog is still removed.
                    Log.d("1111", "video file : " + robjPost.getMultiSrc());
                    videoView.setVideoPath(robjPost.getMultiSrc());
                    videoView.requestFocus();
                    videoView.start();
                    videoView.invalidate();

                } catch (IllegalStateException e) {
                    Log.d("1111", "setSource exception : " + e.toString());
                }
                try {
                    // Waits 250 ms before the loading dialog is removed.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            removeDialog(DLG_LOADING);
        }
    }


    /**
     * Does nothing while a delete runs. Otherwise it starts PrepareCine unless the screen is
     * finishing, and shows Stop at once, before the video has started. The image views' bitmaps
     * are disposed, and the next adjustView redraws them.
     */
    private void play() {

        if (!isDeleting) {
            if (!isFinishing) {
                new PrepareCine().execute();
                mIsMoviePlaying = true;
                changeEditPlayStop(R.drawable.vw_stop, R.drawable.vw_stop_s);
                tbEditPlayStop.setText(getString(R.string.vw_tap_stop));
            }
            ivHead.dispose();
            ivTail.dispose();
        }
    }

    /**
     * Releases the video and shows Play but leaves the render mode unchanged. next() and prev()
     * call it before moving to another row.
     */
    private void stop() {

        videoView.stopPlayback();
        mIsMoviePlaying = false;
        Log.d("1111", "stop()");

        changeEditPlayStop(R.drawable.vw_play, R.drawable.vw_play_s);
        tbEditPlayStop.setText(getString(R.string.vw_tap_play));
    }

    // 슬라이드쇼: SLIDESHOW_TIMEOUT 마다 handler 로 메시지 전송
    private Runnable mRunnable = new Runnable() {

        // Value the next message carries: 0 on the first pass, 1 on every later pass.
        int what = 0;

        // The first pass runs on mThread with what 0, which the handler ignores, so the first
        // slide change comes SLIDESHOW_TIMEOUT (2000 ms) after the start. postDelayed queues later
        // passes on the handler's thread. There, setting msg.what after sendMessage still takes
        // effect, because the message is handled only after run() returns. When stopped, the
        // message just sent keeps what 0 and is removed at once.
        public void run() {

            Message msg = handler.obtainMessage();
            handler.sendMessage(msg);

            if (!mHandlerStopped) {
                msg.what = what;
                handler.postDelayed(this, SLIDESHOW_TIMEOUT);
            } else {
                handler.removeMessages(0);
            }
            what = 1;
        }
    };

    Handler mMovieHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Starts only when no slideshow runs: it records the start row, runs mRunnable on a new thread
     * and hides the menu.
     */
    private void startAutoMove() {

        mAutoMoveStartIdx = mPosition;

        if (mHandlerStopped) {
            mHandlerStopped = false;

            mThread = new Thread(mRunnable);
            mThread.start();

            isSlideMode = true;
            menu.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever no slideshow runs. startAutoMove is the only code that sets it false;
     * stopAutoMove and the handler set it true.
     */
    private boolean mHandlerStopped = true;
    Thread mThread = new Thread(mRunnable);

    /**
     * Returns true only when a running slideshow was stopped, which lets onBackPressed consume the
     * press. Message -1 makes the handler drop queued what-0 messages and pending runnable passes.
     * The menu is shown either way.
     */
    private boolean stopAutoMove() {

        boolean result = true;

        if (!mHandlerStopped) {

            handler.sendEmptyMessage(-1);
            mThread.interrupt();
            mHandlerStopped = true;
            isSlideMode = false;
            menu.setVisibility(View.VISIBLE);
        } else {

            menu.setVisibility(View.VISIBLE);
            result = false;
        }

        return result;
    }

    /**
     * Leaves the screen: ends any slideshow, opens klass with no transition when it is not null,
     * then cleans up and finishes.
     */
    private void move(Class<?> klass) {

        stopAutoMove();

        if (klass != null) {

            Intent intent = new Intent(ViewActivity.this, klass);
            ViewActivity.this.startActivity(intent);
            ViewActivity.this.overridePendingTransition(0, 0);
        }

        clean();
        ViewActivity.this.finish();

        System.gc();

    }

    boolean tog = false;

    // what -1: stop slideshow, what != 0: move to next
    private Handler handler = new Handler() {
        // After each tick's next(), reaching the start row again ends the slideshow: from row 2 of
        // 4, the ticks show rows 3, 0, 1 and 2, then stop. With fewer than two rows next() does
        // not move, so the first tick ends the slideshow.
        public void handleMessage(Message msg) {

            if (msg.what == -1) {
                removeMessages(0);
                removeCallbacks(mRunnable);
                if (mThread != null)
                    mThread.interrupt();
                mHandlerStopped = true;
            } else {

                if (msg.what != 0) {
                    next();

                    if (mAutoMoveStartIdx == mPosition) {
                        if (mThread != null)
                            mThread.interrupt();
                        mHandlerStopped = true;
                        menu.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    /**
     * Stops the slideshow first, since stopAutoMove uses menu, which is nulled next. Bitmaps are
     * disposed and view fields nulled, so later calls to adjustView or setRenderMode return early,
     * and the cursor is closed. mPosition is kept for onBackPressed.
     */
    protected void clean() {

        stopAutoMove();
        isFinishing = true;

        menu = null;
        if (robjPost != null) {
            robjPost.dispose();
            robjPost = null;
        }
        if (robjCur != null) {
            robjCur.dispose();
            robjCur = null;
        }
        if (ivHead != null) {
            ivHead.dispose();
            ivHead = null;
        }
        if (ivTail != null) {
            ivTail.dispose();
            ivTail = null;
        }
        mFlipper = null;
        videoView = null;
        videoGestureDetector = null;
        videoViewGestureListener = null;
        btnPrev = null;
        btnNext = null;

        options = null;

        aniInFromRight = null;
        aniInFromLeft = null;
        aniOuttoRight = null;
        aniOuttoLeft = null;

        mRunnable = null;

        unbindDrawables(findViewById(R.id.rootView));

        dialog = null;
        mThread = null;
        if (cursor != null) {
            if (!cursor.isClosed())
                cursor.close();
            cursor = null;
        }
        position = -1;

        System.gc();
    }

    public Applications application;

    /**
     * Shows the loading dialog and builds an ACTION_SEND intent in the background from the current
     * row's path. On the main thread it opens a chooser if an intent was built.
     */
    public class ShareBitmap extends AsyncTask<SaveData, Void, Void> {
        Intent shareIntent = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DLG_LOADING);
        }

        /**
         * Copies the picture to a fixed file and shares that copy. From API 24 a FileProvider
         * content URI is used, since file URIs may not be handed to other apps there. The
         * read-permission flag lets the receiver open that URI.
         */
        private void sharePhoto(String path) {

            Log.d("1111", "initial photo path: " + path);

            Utils.copyfile(path, "/sdcard/share_image.jpg");

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.mn_share_title));
            shareIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(
                    R.string.mn_share_text));
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 24) {
                if (isStorage(true)) {
                    uri = FileProvider.getUriForFile(getApplicationContext(),
                            "com.solrevio.sonic.fileprovider", new File("/sdcard/share_image.jpg"));

                }
                else {
                    uri = FileProvider.getUriForFile(getApplicationContext(),
                            "com.solrevio.sonic.fileprovider", new File("/sdcard/share_image.jpg"));

                }
            } else {
                uri = Uri.fromFile(new File("/sdcard/share_image.jpg"));
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
        }

        private void shareMovie(String path) {

            Log.d("1111", "initial movie path: " + path);

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
                    .getString(R.string.mn_share_title));
            shareIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(
                    R.string.mn_share_text));
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 24) {
                if (isStorage(true)) {
                    uri = FileProvider
                            .getUriForFile(getApplicationContext(),
                                    "com.solrevio.sonic.fileprovider",
                                    new File(path));

                }
                else {
                    uri = FileProvider
                            .getUriForFile(getApplicationContext(),
                                    "com.solrevio.sonic.fileprovider",
                                    new File(path));

                }
            } else {
                uri = Uri.fromFile(new File(path));
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("video/*");
        }

        /**
         * Only names ending in jpg or mp4, matched case-insensitively, build an intent. Any other
         * name, a null path or a cursor on no row leaves shareIntent null, so no chooser opens. A
         * movie is shared from the file of the same name under Applications.PATH_RAW_DATA.
         */
        @Override
        protected Void doInBackground(SaveData... params) {
            System.gc();

            if (cursor != null) {

                String path = null;

                try {
                    path = cursor.getString(cursor.getColumnIndex("pht_path"));
                    if (path == null)
                        return null;
                } catch (CursorIndexOutOfBoundsException e) {
                    return null;
                }

                if (path.toLowerCase().endsWith("jpg")) {
                    sharePhoto(path);
                } else if (path.toLowerCase().endsWith("mp4")) {

                    File movieFile = new File(path);
                    shareMovie(Applications.PATH_RAW_DATA
                            + movieFile.getName());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            removeDialog(DLG_LOADING);

            if (shareIntent != null) {
                startActivity(Intent.createChooser(shareIntent, getResources()
                        .getText(R.string.file_share)));
            }
        }
    }

    /**
     * Checks whether external storage is mounted.
     * 
     * @param requireWriteAccess pass true here if the calling code requires
     *            write access; otherwise a read-only mount also counts
     * @return true if storage is usable as requested, else false.
     */
    private boolean isStorage(boolean requireWriteAccess) {
        boolean bSuccess = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            bSuccess = true;
        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            bSuccess = true;
        }

        return bSuccess;
    }

    /**
     * Leaves through move(null), which cleans and finishes without opening another screen, then
     * releases the application. It sets an RTC alarm to open SplashActivity with
     * "request-background" after Applications.INTERVAL_RESTART ms, then kills its own process.
     * FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
     */
    private void exit() {
        move(null);
        application.release();
        Log.d("1111", "View");
        Intent prepareIntent = new Intent(this, SplashActivity.class);
        prepareIntent.putExtra("request-background", true);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                prepareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
