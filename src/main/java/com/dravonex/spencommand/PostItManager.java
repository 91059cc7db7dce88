/*
 * Runs floating note windows drawn over other apps: each PostItManager owns one inflated overlay
 * view added through WindowManager and one PostIt record holding its id, color index, grid
 * options, positions, size and minimized state. Static state ties the windows together: the
 * postIts list kept in stacking order, the current front instance, the disable and warning flags,
 * and two popups shared by every note. A note usually comes from restoreSaved or a constructor,
 * then createWindow inflates and wires its view, PostIt.load reads the stored layout and canvas
 * content, and reshow or addToWindow puts it on screen. After that, minimize, maximize, save and
 * dispose change or tear it down, while saveContent, LayoutXmlStore and deletePostIt manage the
 * files behind it.
 */
package com.dravonex.spencommand;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dravonex.spencommand.util.RelativeLayoutInterceptHoverEvents;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Every constructor builds the PostIt record with this manager as its owner, so data.owner points
 * back here until the record is cleared.
 */
final class PostItManager {

    /**
     * Holds one background and border pair. The fields start as color resource ids from
     * colorPairs, and resolveColors overwrites them in place with resolved color values. Because
     * the pairs live in a static array, every manager reads the same mutated objects.
     */
    static final class PostItColor {
        int backgroundColor;
        int borderColor;

        PostItColor(int backgroundColor,
                           int borderColor) {
            this.backgroundColor = backgroundColor;
            this.borderColor = borderColor;
        }
    }

    /**
     * Wraps the widgets of one inflated note layout. Image widgets sit inside ImageButton wrappers
     * that store a wanted visibility as bit flags, so a listener can record a state first and a
     * later applyFlags call pushes it to the real view. The plain buttons and the toggle are
     * changed directly.
     */
    static final class PostItViews {
        ImageButton undoButton;
        ImageButton redoButton;
        ImageButton eraserButton;
        Button penColorButton;
        Button settingsButton;
        Button addObjectsButton;
        Button removeObjectsButton;
        ToggleButton resizeButton;
        ImageButton minimizeButton;
        ImageButton maximizeButton;
        ImageButton backgroundImage;
        ImageButton backgroundHeader;
        RelativeLayoutInterceptHoverEvents panel;
        BorderResizer touchController;
        CanvasInterface canvas;

        /**
         * Only the canvas comes from the caller; every widget stays null until bindViews runs, so
         * the views must be bound before any of them is used.
         */
        PostItViews(CanvasInterface canvas) {
            undoButton = null;
            redoButton = null;
            eraserButton = null;
            penColorButton = null;
            settingsButton = null;
            addObjectsButton = null;
            removeObjectsButton = null;
            resizeButton = null;
            minimizeButton = null;
            maximizeButton = null;
            backgroundImage = null;
            backgroundHeader = null;
            panel = null;
            touchController = null;

            this.canvas = canvas;
        }

        /**
         * Fills every widget field from the inflated view by resource id, finds the canvas when
         * none was given, hooks the draw-finished callback, and links the record and these views
         * to each other. A null view leaves every field as it was. The record's listener gets
         * onBind last, so it sees fully bound views.
         */
        void bindViews(final View view, final PostIt postIt) {
            if (view == null)
                return;

            undoButton = new ImageButton((ImageView)view.findViewById(R.id.button_PostIT_undo));
            redoButton = new ImageButton((ImageView)view.findViewById(R.id.button_PostIT_redo));
            eraserButton = new ImageButton((ImageView)view.findViewById(R.id.button_PostIT_eraser));
            penColorButton = (Button)view.findViewById(R.id.button_PostIT_penColor);
            backgroundImage = new ImageButton((ImageView)view.findViewById(R.id.imageView_PostIT_background));
            // The header is looked up only when the background image exists; otherwise the field
            // keeps the null set by the constructor.
            if (backgroundImage.hasView())
                backgroundHeader = new ImageButton((ImageView)view.findViewById(R.id.imageView_PostIT_backgroundHeader));
            minimizeButton = new ImageButton((ImageView)view.findViewById(R.id.button_PostIT_minimize));
            maximizeButton = new ImageButton((ImageView)view.findViewById(R.id.button_PostIT_minimize2));
            resizeButton = (ToggleButton)view.findViewById(R.id.button_PostIT_buttonResize);
            panel = (RelativeLayoutInterceptHoverEvents)view.findViewById(R.id.imageView_PostIT_panel);

            // The panel tag is how touchInterceptor gets the PostIt back from the layout it is
            // handed.
            if (panel != null && postIt != null)
                panel.setTag(postIt);

            // Any previous resizer is dropped here; createWindow builds a fresh BorderResizer
            // right after binding.
            touchController = null;

            settingsButton = (Button)view.findViewById(R.id.button_PostIT_settings);
            addObjectsButton = (Button)view.findViewById(R.id.button_PostIT_addObjects);
            removeObjectsButton = (Button)view.findViewById(R.id.button_PostIT_removeObjects);

            // createWindow adds the canvas as the first child of the surface container before
            // binding, so this fallback finds that canvas.
            if (canvas == null) {
                LinearLayout panel = (LinearLayout)view.findViewById(R.id.linearLayout_PostIT_surfaceContainer);

                canvas = panel != null ? (CanvasInterface)panel.getChildAt(0) : null;
            }

            if (canvas != null) {
                // After a successful draw on an expanded note that may still draw, the listener
                // decides whether drawing may go on. defaultListener always answers false, so with
                // it canDraw turns false after the first such draw and stays false until minimize
                // sets it back to true.
                canvas.setOnDrawFinishedListener(
                    new Callbacks.OnDrawFinishedListener() {
                        @Override
                        public void onDrawFinished(boolean result) {
                            if (result && postIt != null && postIt.listener != null
                                    && postIt.canDraw && !postIt.minimized)
                                postIt.canDraw = postIt.listener.isDrawable();
                        }
                    }
                );
            }

            // Tagging the root view and setting postIt.views makes this the record's single set of
            // views.
            if (postIt != null) {
                view.setTag(postIt);
                postIt.views = this;

                if (postIt.listener != null)
                    postIt.listener.onBind(this);
            }
        }

        /**
         * Pushes the stored flags of the six wrapped image widgets to their views. Wrappers
         * without a view are skipped, and so are those whose flags were never set.
         */
        void applyVisibility() {
            if (undoButton != null && undoButton.hasView())
                undoButton.applyFlags();

            if (redoButton != null && redoButton.hasView())
                redoButton.applyFlags();

            if (eraserButton != null && eraserButton.hasView())
                eraserButton.applyFlags();

            if (backgroundImage != null && backgroundImage.hasView())
                backgroundImage.applyFlags();

            if (minimizeButton != null && minimizeButton.hasView())
                minimizeButton.applyFlags();

            if (maximizeButton != null && maximizeButton.hasView())
                maximizeButton.applyFlags();
        }

        /**
         * Narrows the wrapper to ImageView. The constructor only accepts an ImageView, so the cast
         * in getImageView holds. Passing true applies the pending flags before the view is
         * returned.
         */
        static final class ImageButton extends ViewControl {

            ImageButton(final ImageView view) {
                super(view);
            }

            @Override
            public final View getView(boolean applyVisibility) {
                return getImageView(applyVisibility);
            }

            public final ImageView getImageView(boolean applyVisibility) {
                return (ImageView)super.getView(applyVisibility);
            }
        }

        /**
         * Each state is a separate bit, so several can sit in one int. DEFAULT's zero means no
         * flag at all, and applyFlags treats that as nothing to do.
         */
        private static enum ViewState {
            DEFAULT(0),
            VISIBILITY_VISIBLE(1),
            VISIBILITY_INVISIBLE(1 << 1),
            VISIBILITY_GONE(1 << 2),
            STATE_ENABLED(1 << 3),
            STATE_DISABLED(1 << 4);

            int bits;

            ViewState(int bits) {
                this.bits = bits;
            }
        }

        /**
         * Keeps a wanted state as a bit mask next to a view that may be null when findViewById
         * found nothing. hasView guards every use of the view in the callers.
         */
        private static class ViewControl {
            private final View view;
            private int flags;

            ViewControl(final View view) {
                this.view = view;
                this.flags = ViewState.DEFAULT.bits;
            }

            private void addFlag(final ViewState flag) {
                flags |= flag.bits;
            }

            /**
             * The check before the XOR is needed because XOR alone would switch on a bit that was
             * off. For example, with flags 0b010, removing VISIBLE (0b001) without the check would
             * give 0b011.
             */
            private void removeFlag(final ViewState flag) {
                if (hasFlag(flag))
                    flags ^= flag.bits;
            }

            /**
             * Requires every bit of the flag to be set. With DEFAULT's zero bits it would be true
             * for any mask, which is why applyFlags compares DEFAULT with == instead.
             */
            private boolean hasFlag(final ViewState flag) {
                return (flags & flag.bits) == flag.bits;
            }

            public View getView(boolean applyVisibility) {
                if (applyVisibility)
                    applyFlags();

                return view;
            }

            /**
             * Clears the other two visibility bits before setting the chosen one, so at most one
             * visibility bit is ever set. INVISIBLE and GONE map to their own bits; any other
             * value, VISIBLE included, counts as visible. For example, setVisibility(View.GONE) on
             * flags 0b001 leaves 0b100, and the next applyFlags hides the view.
             */
            protected final void setVisibility(int visibility) {
                ViewState newFlag = null;

                switch(visibility) {
                    default:
                        removeFlag(ViewState.VISIBILITY_INVISIBLE);
                        removeFlag(ViewState.VISIBILITY_GONE);
                        newFlag = ViewState.VISIBILITY_VISIBLE;
                        break;
                    case View.INVISIBLE:
                        removeFlag(ViewState.VISIBILITY_GONE);
                        removeFlag(ViewState.VISIBILITY_VISIBLE);
                        newFlag = ViewState.VISIBILITY_INVISIBLE;
                        break;
                    case View.GONE:
                        removeFlag(ViewState.VISIBILITY_INVISIBLE);
                        removeFlag(ViewState.VISIBILITY_VISIBLE);
                        newFlag = ViewState.VISIBILITY_GONE;
                        break;
                }

                if (newFlag != null)
                    addFlag(newFlag);
            }

            protected final boolean hasView() {
                return view != null;
            }

            /**
             * Does nothing without a view or while no flag was ever set, so a wrapper that never
             * got setVisibility leaves the view as the layout inflated it. Enabled is tested
             * before disabled, and the visibility tests run in a fixed order. Since setVisibility
             * keeps a single visibility bit, that order only decides the result when bits were
             * combined some other way.
             */
            protected final void applyFlags() {
                if (view == null || flags == ViewState.DEFAULT.bits)
                    return;

                if (hasFlag(ViewState.STATE_ENABLED))
                    view.setEnabled(true);
                else if (hasFlag(ViewState.STATE_DISABLED))
                    view.setEnabled(false);

                if (hasFlag(ViewState.VISIBILITY_INVISIBLE))
                    view.setVisibility(View.INVISIBLE);
                else if (hasFlag(ViewState.VISIBILITY_VISIBLE))
                    view.setVisibility(View.VISIBLE);
                else if (hasFlag(ViewState.VISIBILITY_GONE))
                    view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The persisted state of one note. position is used while expanded and minimizedPosition while
     * collapsed; size is the expanded size. loaded records that the layout was read from
     * LayoutXmlStore, and saved records that the canvas content came from a file. needsSave forces
     * saveContent to write a picture, and visible false keeps the note out of restoreSaved and the
     * system UI listener choice.
     */
    static final class PostIt {
        String id;
        long lastMoveTime;

        int colorIndex;
        boolean showHorizontalLines;
        boolean showVerticalLines;

        boolean saveAsPicture;
        boolean needsSave;

        Point position;
        Point minimizedPosition;
        Point size;
        boolean minimized;

        PostItManager owner;
        PostItViews views;
        boolean loaded;
        boolean saved;
        boolean visible;
        boolean canDraw;

        PostItListener listener;

        /**
         * Builds a record with no owner, views or listener. load on it reports failure, and
         * saveContent returns false until views and an owner are set.
         */
        PostIt(final String id) {
            this(id, null, null, null);
        }

        /**
         * A new record shows horizontal lines but not vertical ones, is marked as needing a save,
         * starts at 0,0 with zero size, and stamps lastMoveTime with the current time.
         */
        PostIt(final String id,
                     final PostItManager owner,
                     final PostItViews views,
                     final PostItListener listener) {
            this.colorIndex = 0;
            this.showHorizontalLines = true;
            this.showVerticalLines = false;
            this.saveAsPicture = false;
            this.needsSave = true;

            this.position = new Point(0, 0);
            this.minimizedPosition = new Point(0, 0);
            this.size = new Point(0, 0);
            this.minimized = false;

            this.id = id;
            this.owner = owner;
            this.views = views;
            this.lastMoveTime = System.currentTimeMillis();

            this.loaded = false;
            this.saved = false;
            this.visible = true;
            this.canDraw = true;

            this.listener = listener;
        }

        /**
         * Builds the content file name from the id, reads the layout unless it is already loaded,
         * applies color and grid options, then loads the canvas image unless the note is minimized
         * and shown. The early-return paths call the callback directly; the image path calls it
         * from the canvas result listener. Without views or a canvas it reports false at once.
         */
        void load(final PostItActions.LoadCallback callback) {
            if (views == null || views.canvas == null) {
                callback.onLoadFinished(id, false);
                return;
            }

            String postItFilePath = "";
            // The pattern splits only at the last dot, because the lookahead needs dot-free text
            // up to the end. For example, "note.v2.xml" gives "note.v2" and "xml", and "12345"
            // stays whole; either way the fixed extension then replaces or follows the base name.
            final String[] split = id.split("\\.(?=[^\\.]+$)");
            final String ext = "." + ResBaseAPI.V("d3CwO1hiOR");

            if (split.length == 1)
                postItFilePath = id + ext;
            else if (split.length == 2)
                postItFilePath = split[0] + ext;
            else {
                callback.onLoadFinished(id, false);
                return;
            }

            // Reads as (not loaded and the store read succeeds) or already loaded, so a record
            // whose layout is loaded skips the store on later calls.
            if (!loaded && LayoutXmlStore.loadLayout(id, this)
                    || loaded) {
                loaded = true;

                // The canvas is refreshed only when the owner has a window view and the note is
                // visible. This flag goes to the color and canvas option calls below.
                boolean initCanvas = (owner != null && owner.view != null && visible);

                applyColorIndex(views, colorIndex, initCanvas);

                // The two popups are shared by all notes, so they take the colors of whichever
                // note loaded or was shown last.
                if (owner != null)
                    applyColorToPopups(colorPairs[colorIndex].backgroundColor,
                                            colorPairs[colorIndex].borderColor);

                views.canvas.setOptions(showHorizontalLines, initCanvas);
                views.canvas.setStrokeOptions(showVerticalLines, initCanvas);

                // Delay loading layer content until maximized
                if (minimized && initCanvas) {
                    // Clearing saved makes maximize load the content later, because maximize only
                    // calls loadImage while saved is false.
                    saved = false;
                    callback.onLoadFinished(id, true);
                } else {
                    views.canvas.loadImage(
                        postItFilePath,
                        initCanvas,
                        new Callbacks.OnResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                // saved records whether the canvas content came from the file;
                                // maximize reads it to skip a second load.
                                saved = result;

                                if (listener != null)
                                    listener.onLoaded(result);

                                callback.onLoadFinished(id, result);
                            }
                        }
                    );
                }

                return;
            }

            // The layout could not be read, so both the listener and the callback are told false.
            if (listener != null)
                listener.onLoaded(false);

            callback.onLoadFinished(id, false);
        }

        /**
         * Drops every reference the record holds. It is called once the record has left postIts
         * (dispose, deletePostIt, the scrapbook action), after which the record can no longer
         * reach its manager, views or listener.
         */
        public void clear() {
            position = null;
            minimizedPosition = null;
            size = null;
            owner = null;
            views = null;
            id = "";
            listener = null;
        }

        /**
         * Re-reads the store on every call and overwrites loaded with the result. restoreSaved
         * uses it to keep only files that have a stored layout.
         */
        boolean checkStored() {
            loaded = LayoutXmlStore.loadLayout(id, this);
            return loaded;
        }

        /**
         * Returns false only without an owner, views or canvas; otherwise it returns true, even
         * though the picture is written later on a new thread whose outcome is not reported.
         * Pending canvas changes or needsSave trigger the write, and saveAsPicture adds a copy
         * into the pictures folder followed by a media scan.
         */
        boolean saveContent() {
            if (owner == null || views == null)
                return false;

            if (views.canvas == null)
                return false;

            final String imagesFolder = ResBaseAPI.V("1-KOxt)P85a");
            boolean commited = false;

            // When the canvas reports canRedo, the view is reset and the save counts as committed.
            // That forces a picture write even while needsSave is false.
            if (views.canvas.canRedo()) {
                views.canvas.resetView();
                commited = true;

                // An empty file name from the canvas leads to deleting the file with the other
                // suffix in the images folder. The delete happens only when that path names an
                // existing regular file.
                if (views.canvas.toFileName(id).isEmpty()) {
                    final File toDelete = DisplayUtils.getStorageFile(
                            DisplayUtils.replaceLastSegment(id, ResBaseAPI.V("SX?8jIj%#B")),
                            imagesFolder,
                            false, true
                    );

                    if (toDelete != null && toDelete.isFile() && toDelete.exists()) // Delete only if it is a file
                        toDelete.delete();
                }
            }

            if (commited || needsSave) {
                // The bitmap, id and context are taken into final locals before the thread starts,
                // so the thread does not read data.id or owner, which clear may null meanwhile.
                // saveAsPicture, by contrast, is read from the field when the thread runs.
                final Bitmap bmp = views.canvas.exportBitmap(false);
                final String saveId = id;
                final Context context = owner.mContext;

                try {
                    final Thread asyncSave = new Thread() {
                        @Override
                        public void run() {
                            File screenshot = ScreenshotEditorFullscreenActivity.saveBitmap(
                                bmp,
                                DisplayUtils.getStorageFileAuto(
                                    DisplayUtils.replaceLastSegment(saveId, ResBaseAPI.V("I78B%XrnGvV")),
                                    imagesFolder,
                                    true
                                ));

                            if (saveAsPicture) {
                                final String picturesPath = ResBaseAPI.V("faFG4#I8hbo");
                                File outputDir = DisplayUtils.getStorageFile("", picturesPath, false, false);
                                File outputFile = null;

                                // The conditions are tested left to right, and the copy is
                                // attempted only when the output folder and the first picture
                                // exist. outputFile is assigned inside the expression. If any step
                                // yields null or a missing file, the picture is written straight
                                // into the pictures folder by a second saveBitmap call.
                                boolean issueOccurred = (outputDir == null || screenshot == null
                                        || !screenshot.exists()
                                        || (outputFile = DisplayUtils.copyFileToDir(screenshot, outputDir, false)) == null);

                                if (issueOccurred) {
                                    outputFile = ScreenshotEditorFullscreenActivity.saveBitmap(
                                        bmp,
                                        DisplayUtils.getStorageFileAuto(
                                            DisplayUtils.replaceLastSegment(saveId, ResBaseAPI.V("I78B%XrnGvV")),
                                            picturesPath,
                                            true
                                        ));
                                }

                                // The media scan runs only when either the copy or the direct
                                // write produced a file.
                                if (outputFile != null)
                                    DisplayUtils.scanMediaFile(context, outputFile);
                            }
                        }
                    };

                    asyncSave.start();
                } catch (IllegalThreadStateException ex) {
                }

                // needsSave is cleared as soon as the thread is started, before the write
                // finishes.
                needsSave = false;
            }

            return true;
        }
    }

    /**
     * DEFAULT is bit 1, so the flags value is never zero. Turning the disabled state off resets
     * flags to DEFAULT, which also drops the warning bit.
     */
    private enum ManagerState {
        DEFAULT(1),
        TEMPORARILY_DISABLED(1 << 1),
        SHOW_WARNING_MESSAGE(1 << 2);

        int bits;

        ManagerState(int bits) {
            this.bits = bits;
        }
    }

    /**
     * The settings popup is built on the first settings click and then reused by every note; its
     * view stays inflated from the context that built it.
     */
    static PopupWindow settingsPopup;

    @SuppressLint("StaticFieldLeak")
    private static View settingsView;

    @SuppressLint("StaticFieldLeak")
    private static View addObjectsView;

    /**
     * Built on the first add-objects click and reused by every note, like the settings popup.
     */
    private static PopupWindow addObjectsPopup;

    /**
     * Kept in stacking order: bringToFront moves a record to the end, and overlapsOther treats the
     * last element as the top window.
     */
    private static ArrayList<PostIt> postIts = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    private static PostItManager currentPostIt;
    private static int flags = ManagerState.DEFAULT.bits;
    /**
     * Guards every read and write of flags, since the disabled state can be set and read from
     * different threads.
     */
    private static final Object flagLock = new Object();

    /**
     * updateSystemUiListener hangs this on a single note view. When the hide-if-fullscreen
     * preference is on, a visibility change with the fullscreen bit set hides all notes, and one
     * without it shows them again.
     */
    private static View.OnSystemUiVisibilityChangeListener systemUiListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if (!PrefsStore.hideIfFullscreen)
                return;

            boolean uiVisible = ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
            setAllVisible(uiVisible);
        }
    };

    /**
     * Works once per install: it removes itself from the layout before deciding, so later touches
     * pass through until makeCurrent or bringToFront install it again. Layouts without a PostIt
     * tag and the current note are not intercepted. Others are intercepted when they overlap no
     * other note, or when backgroundSpenPoller.handleOverlayTouch returns true for the owner's
     * view.
     */
    private static RelativeLayoutInterceptHoverEvents.TouchInterceptor touchInterceptor = new RelativeLayoutInterceptHoverEvents.TouchInterceptor() {
        @Override
        public boolean intercept(RelativeLayoutInterceptHoverEvents layout, MotionEvent event) {
            layout.setTouchInterceptor(null);

            if (!(layout.getTag() instanceof PostIt))
                return false;

            final PostIt target = (PostIt)layout.getTag();

            if (currentPostIt != null && currentPostIt.data.id.equals(target.id))
                return false;

            return !overlapsOther(target.owner)
                    || backgroundSpenPoller.handleOverlayTouch(target.owner.view);
        }
    };

    /**
     * The listener used for restored notes. It never allows further drawing and ignores load and
     * bind events; minimize and maximize only record flags on the wrappers, and the callers then
     * call applyFlags. The minimize and maximize buttons are switched only when both exist.
     */
    static PostItListener defaultListener = new PostItListener() {
        @Override
        public boolean isDrawable() {
            return false;
        }

        @Override
        public void onLoaded(boolean result) { }

        @Override
        public void onBind(PostItViews views) { }

        @Override
        public void onMinimize(PostItViews views) {
            if (views.undoButton != null && views.undoButton.hasView())
                views.undoButton.setVisibility(View.GONE);

            if (views.redoButton != null && views.redoButton.hasView())
                views.redoButton.setVisibility(View.GONE);

            if (views.eraserButton != null && views.eraserButton.hasView())
                views.eraserButton.setVisibility(View.GONE);

            if (views.minimizeButton != null && views.minimizeButton.hasView()
                    && views.maximizeButton != null && views.maximizeButton.hasView()) {
                views.minimizeButton.setVisibility(View.GONE);
                views.maximizeButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onMaximize(PostItViews views) {
            if (views.undoButton != null && views.undoButton.hasView())
                views.undoButton.setVisibility(View.VISIBLE);

            if (views.redoButton != null && views.redoButton.hasView())
                views.redoButton.setVisibility(View.VISIBLE);

            if (views.eraserButton != null && views.eraserButton.hasView())
                views.eraserButton.setVisibility(View.VISIBLE);

            if (views.minimizeButton != null && views.minimizeButton.hasView()
                    && views.maximizeButton != null && views.maximizeButton.hasView()) {
                if (views.touchController != null)
                    views.touchController.setActionButton(views.minimizeButton.getImageView(true));

                views.minimizeButton.setVisibility(View.VISIBLE);
            }

            if (views.minimizeButton != null && views.minimizeButton.hasView()
                    && views.maximizeButton != null && views.maximizeButton.hasView()) {
                views.maximizeButton.setVisibility(View.GONE);

                final boolean canUndo = views.canvas.canUndo();
                views.minimizeButton.getImageView(true).setImageResource(
                    (canUndo
                        ? R.drawable.ic_minimize_white
                        : R.drawable.ic_minimize));
            }
        }
    };

    /**
     * The seven color pairs, indexed by PostIt.colorIndex. The entries are mutated in place by
     * resolveColors, so once a manager exists they hold resolved color values.
     */
    final static PostItColor[] colorPairs = new PostItColor[] {
        new PostItColor(R.color.postIT_base,R.color.postIT_baseBorder),
        new PostItColor(R.color.postIT_pink,R.color.postIT_pinkBorder),
        new PostItColor(R.color.postIT_blue,R.color.postIT_blueBorder),
        new PostItColor(R.color.postIT_green,R.color.postIT_greenBorder),
        new PostItColor(R.color.postIT_orange,R.color.postIT_orangeBorder),
        new PostItColor(R.color.postIT_white,R.color.postIT_whiteBorder),
        new PostItColor(R.color.postIT_black,R.color.postIT_blackBorder),
    };

    /**
     * The root overlay view. It is null before createWindow and after the window is removed, and
     * createWindow refuses to run while it is set.
     */
    View view;
    /**
     * Created by createWindow and reused by minimize, maximize and reshow, which rewrite its
     * position, size and alpha.
     */
    WindowManager.LayoutParams layoutParams;
    /**
     * 1 marks the manager waiting for a screenshot to import, as set by the take-screenshot
     * option; applyCapturedBitmap finds it by this value and resets it to 0.
     */
    private int captureMode;
    Context mContext;
    final PostIt data;

    /**
     * The id is the current time in milliseconds as text. Records are matched by id everywhere
     * (indexOfSelf, dispose, deletePostIt), so equal ids count as the same note.
     */
    PostItManager(final Context context, final PostItListener listener) {
        this.view = null;
        this.layoutParams = null;
        this.captureMode = 0;
        this.mContext = null;

        mContext = context;
        data = new PostIt(
            String.valueOf(System.currentTimeMillis()),
            this,
            null,
            listener);

        resolveColors();
    }

    /**
     * Throws FileNotFoundException for a null or empty path, a path that is missing or not a
     * regular file, or a name that comes out empty once its last segment is replaced with nothing.
     * The resulting id ties the note to its stored files.
     */
    PostItManager(final Context context, final PostItListener listener, final String imagePath)
            throws FileNotFoundException
    {
        this.view = null;
        this.layoutParams = null;
        this.captureMode = 0;
        this.mContext = null;

        if (imagePath == null || imagePath.isEmpty())
            throw new FileNotFoundException();

        final File image = new File(imagePath);

        if (!image.exists() || !image.isFile())
            throw new FileNotFoundException();

        mContext = context;

        // Strip extension off of filename
        String id = DisplayUtils.replaceLastSegment(image.getName(), "");

        if (id == null || id.isEmpty())
            throw new FileNotFoundException();

        data = new PostIt(id, this, null, listener);

        resolveColors();
    }

    /**
     * A pair whose background is zero gets dark gray. Any other pair has its resource ids swapped
     * for color values. If a lookup throws, that field and the ones after it keep their old
     * values; when only the border lookup fails, the background is already resolved.
     */
    private void resolveColors() {
        for (int i = 0; i < colorPairs.length; i++) {
            final PostItColor pair = colorPairs[i];

            if (pair.backgroundColor == 0) {
                // Black
                pair.backgroundColor = Color.rgb(0, 0, 0);
                // Dark gray
                pair.backgroundColor = Color.DKGRAY;
            } else {
                try {
                    pair.backgroundColor = mContext.getResources().getColor(pair.backgroundColor);
                    pair.borderColor = mContext.getResources().getColor(pair.borderColor);
                } catch (Resources.NotFoundException ex) { }
            }
        }
    }

    /**
     * Deletes the file of each bitmap layer, named from the id plus the layer's index
     * (nameWithIndex("abc", 2) gives "abc_2"), and releases each layer. It then deletes every file
     * in the layer folder whose name starts with the id and refreshes the canvas. The remove
     * button is hidden even when there were no layers.
     */
    private void deleteLayers() {
        if (data.views != null
                && data.views.canvas != null
                && data.views.canvas.getBitmapLayersArrayList() != null
                && data.views.canvas.getBitmapLayersArrayListSize() > 0
                && data.id != null)
        {
            // The folder and extension LayoutXmlStore.saveLayout writes the layer pictures with
            final String imageSuffix = ResBaseAPI.V("!4D6*9QtW6Jx");
            final String layersPath = ResBaseAPI.V("?:%giks-E_");
            int index = 0;

            for (final ImageViewWithSPen.BitmapLayer layer
                : data.views.canvas.getBitmapLayersArrayList())
            {
                final File layerFile = DisplayUtils.getStorageFile(
                    DisplayUtils.replaceLastSegment(
                        nameWithIndex(data.id, index),
                        imageSuffix
                    ),
                    layersPath,
                    false,
                    false
                );

                if (layerFile != null)
                    layerFile.delete();

                layer.release();

                index++;
            }

            final File layerDir = DisplayUtils.getStorageFile("", layersPath, true, false);

            if (layerDir != null)
                for (final File child : layerDir.listFiles())
                    if (child.getName().startsWith(data.id))
                        child.delete();

            data.views.canvas.refresh();
        }

        setRemoveButtonVisible(false);
    }

    /**
     * Only popups that were already inflated are recolored; before the first click on either
     * button both views are null and nothing happens.
     */
    private static void applyColorToPopups(final int bgColor, final int borderColor) {
        if (settingsView != null) {
            View view = settingsView.findViewById(R.id.popup_postIT_linearLayoutMain_Settings);

            if (view != null)
                DisplayUtils.setViewBackgroundWithStroke(view, bgColor, borderColor);
        }

        if (addObjectsView != null) {
            View view = addObjectsView.findViewById(R.id.popup_postIT_linearLayoutMain_AddObjects);

            if (view != null)
                DisplayUtils.setViewBackgroundWithStroke(view, bgColor, borderColor);
        }
    }

    /**
     * Strips the last extension from the id, for example "a.b.c" to "a.b", then deletes the
     * picture, layout and stroke files where each exists as a regular file. The result is the AND
     * of those deletes, and any exception makes it false. Finally it disposes and clears the first
     * live record with that name; the system UI listener is reassigned only when everything
     * succeeded.
     */
    static boolean deletePostIt(final String id) {
        if (id == null || id.isEmpty())
            return false;

        boolean result = true;

        try {
            String name;
            final String[] split = id.split("\\.(?=[^\\.]+$)");

            if (split.length > 1)
                name = split[0];
            else
                name = id;

            // The three files are where their writers put them: the picture (saveContent), the
            // layout (LayoutXmlStore.saveLayout) and the strokes (the canvas's toFileName).
            final String folder = ResBaseAPI.V("1-KOxt)P85a");

            File file = DisplayUtils.getStorageFile(
                 DisplayUtils.replaceLastSegment(name, ResBaseAPI.V("I78B%XrnGvV")),
                 folder,
                 false,
                 false
            );

            if (file != null && file.isFile() && file.exists())
                result &= file.delete();

            file = DisplayUtils.getStorageFile(DisplayUtils.replaceLastSegment(
                    name, ResBaseAPI.V("e4Y_L0Fo44")),
                    ResBaseAPI.V("?:%giks-E_"),
                    false, false);

            if (file != null && file.isFile() && file.exists())
                result &= file.delete();

            file = DisplayUtils.getStorageFile(DisplayUtils.replaceLastSegment(
                    name, ResBaseAPI.V("W*-!zqpI=J5")),
                    ResBaseAPI.V("ZcMlIVJPOz)"),
                    false, false);

            if (file != null && file.isFile() && file.exists())
                result &= file.delete();

            if (postIts.size() > 0) {
                for (int index = 0; index < postIts.size(); index++) {
                    final PostIt postIt = postIts.get(index);

                    // The search stops right after the first match because dispose has just
                    // removed that entry from postIts, which shifts the later indexes.
                    if (postIt.id.equals(name)) {
                        postIt.owner.dispose(true, false);
                        postIt.clear();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            result = false;
        } finally {
            if (result)
                updateSystemUiListener();
        }

        return result;
    }

    /**
     * Shows all windows only when asked to and not disabled; otherwise they are hidden. When
     * hiding while enabled, notes moved within 1500 ms stay as they are; for example, one moved
     * 1000 ms ago keeps its state. While disabled every note is hidden. Views not attached to a
     * window are skipped.
     */
    static void setAllVisible(final boolean visibleExternal) {
        if (postIts == null || postIts.size() <= 0)
            return;

        final boolean isDisabled = isTemporarilyDisabled();
        final int state = visibleExternal && !isDisabled
                            ? View.VISIBLE
                            : View.GONE;

        for (final PostIt postIt : postIts) {
            final boolean recentlyMoved = (System.currentTimeMillis() - postIt.lastMoveTime) <= 1500;

            // Post-its moved within the last 1500 ms are not hidden
            if (!isDisabled && recentlyMoved && !visibleExternal)
                continue;

            final PostItManager instance = postIt.owner;

            if (instance == null
                    || instance.view == null
                    || !instance.view.isAttachedToWindow())
                continue;

            instance.view.setVisibility(state);
        }
    }

    /**
     * Expands the note. Missing view, params, record, views or canvas report false. It clears
     * minimized, lets the listener set flags and applies them, shows the plain buttons, and shows
     * the remove button only when layers exist. It then restores full alpha, position and size,
     * pushes the params and resizes the panel. The callback gets true only when the reload branch
     * runs; otherwise it gets false after the layout update.
     */
    private void maximize(WindowManager.LayoutParams params, final PostItActions.ShowCallback callback) {
        if (view == null
                || params == null
                || data == null
                || data.views == null
                || data.views.canvas == null) {
            if (callback != null)
                callback.onShown(false);

            return;
        }

        data.minimized = false;

        if (data.listener != null)
            data.listener.onMaximize(data.views);

        if (data.views.undoButton != null && data.views.undoButton.hasView())
            data.views.undoButton.applyFlags();

        if (data.views.redoButton != null && data.views.redoButton.hasView())
            data.views.redoButton.applyFlags();

        if (data.views.eraserButton != null && data.views.eraserButton.hasView())
            data.views.eraserButton.applyFlags();

        if (data.views.penColorButton != null)
            data.views.penColorButton.setVisibility(View.VISIBLE);

        if (data.views.resizeButton != null)
            data.views.resizeButton.setVisibility(View.VISIBLE);

        if (data.views.minimizeButton != null && data.views.minimizeButton.hasView()
                && data.views.maximizeButton != null && data.views.maximizeButton.hasView()) {
            if (data.views.touchController != null)
                data.views.touchController.setActionButton(data.views.minimizeButton.getImageView(true));

            data.views.minimizeButton.applyFlags();
        }

        if (data.views.settingsButton != null)
            data.views.settingsButton.setVisibility(View.VISIBLE);

        if (data.views.addObjectsButton != null)
            data.views.addObjectsButton.setVisibility(View.VISIBLE);

        if (data.views.removeObjectsButton != null) {
            final PostItManager owner = data.owner;

            // Show remove objects button only if there are layers
            if (owner.data.views != null
                    && owner.data.views.canvas != null
                    && owner.data.views.canvas.getBitmapLayersArrayList() != null
                    && owner.data.views.canvas.getBitmapLayersArrayListSize() > 0)
                data.views.removeObjectsButton.setVisibility(View.VISIBLE);
        }

        params.alpha = 1.0f;
        params.x = data.position.x;
        params.y = data.position.y;

        // The stored size, capped at the screen size.
        final int width = (data.size.x >= DisplayUtils.displayInfo.size.x
                ? DisplayUtils.displayInfo.size : data.size).x;
        final int height = (data.size.y >= DisplayUtils.displayInfo.size.y
                ? DisplayUtils.displayInfo.size : data.size).y;

        params.width = width;
        params.height = height;

        // Keep the post-it inside the screen
        if (params.x + params.width >= DisplayUtils.displayInfo.size.x)
            params.x = DisplayUtils.displayInfo.size.x - params.width
                    - (int)(DisplayUtils.realDisplayInfo.metrics.density * 10.0f);

        if (params.y + params.height >= DisplayUtils.displayInfo.size.y)
            params.y = DisplayUtils.displayInfo.size.y - params.height
                    - (int)(10.0f * DisplayUtils.realDisplayInfo.metrics.density);

        // Colors are reapplied with initCanvas true so the canvas, which is about to be shown,
        // repaints at once.
        applyColorIndex(data.views, data.colorIndex, true);
        applyColorToPopups(getBackgroundColor(data.colorIndex), getBorderColor(data.colorIndex));

        // Show canvas
        data.views.canvas.prepareShow();
        data.views.canvas.setVisibility(View.VISIBLE);

        // Apply new params
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(view, params);

        if (data.views.minimizeButton != null && data.views.minimizeButton.hasView()
                && data.views.maximizeButton != null && data.views.maximizeButton.hasView()) {
            data.views.maximizeButton.applyFlags();

            final boolean canUndo = data.views.canvas.canUndo();
            data.views.minimizeButton.getImageView(true).setImageResource(
                (canUndo
                    ? R.drawable.ic_minimize_white
                    : R.drawable.ic_minimize));
        }

        final View panelView = view.findViewById(R.id.imageView_PostIT_panel);

        if (panelView != null) {
            ViewGroup.LayoutParams panelLayoutParams = panelView.getLayoutParams();

            panelLayoutParams.width = width;
            panelLayoutParams.height = height;

            panelView.setLayoutParams(panelLayoutParams);
        }

        // Content is reloaded only when the canvas asks for it and holds no paths, so strokes
        // drawn since are not replaced. The file is read only while saved is still false.
        if (data.views.canvas != null
                && data.views.canvas.needsReload()
                && data.views.canvas.getPathArraySize() <= 0) {
            if (!data.saved) {
                data.views.canvas.loadImage(
                    data.id + "." + ResBaseAPI.V("NfokJe9M%quT"),
                    true,
                    new Callbacks.OnResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            data.saved = result;

                            if (!result && callback != null)
                                callback.onShown(false);
                        }
                    }
                );
            }

            if (callback != null)
                callback.onShown(true);

            return;
        }

        if (callback != null)
            callback.onShown(false);
    }

    /**
     * Paints the background and header with the pair and passes the colors to the canvas. The
     * canvas is cast to the class createWindow builds for the same PrefsStore.renderModeConfig:
     * SurfaceViewWithSPen for the surface and texture modes, ImageViewWithSPen otherwise. The
     * resizer handle is redrawn in the border color, and the icon set and the canvas enabled state
     * follow the background.
     */
    private static void applyColorsToView(
            final PostItViews views,
            final int bgColorExternal,
            final int borderColorExternal,
            final boolean initCanvas
    ) {
        if (views == null)
            return;

        if (views.backgroundImage != null) {
            DisplayUtils.setViewBackgroundWithStroke(
                    views.backgroundImage.getImageView(false),
                    bgColorExternal, borderColorExternal
            );

            DisplayUtils.setViewBackgroundWithStroke(
                    views.backgroundHeader.getImageView(false),
                    bgColorExternal, borderColorExternal
            );

            switch (PrefsStore.renderModeConfig) {
                case SURFACEVIEW:
                case TEXTUREVIEW:
                    final SurfaceViewWithSPen surfaceCanvas = (SurfaceViewWithSPen)views.canvas;
                    surfaceCanvas.setColors(bgColorExternal, borderColorExternal);

                    // Refresh canvas
                    if (initCanvas)
                        surfaceCanvas.setZoomEnabled(false);

                    break;
                default:
                        final ImageViewWithSPen imageCanvas = (ImageViewWithSPen)views.canvas;
                        imageCanvas.setHorizontalVerticalLinesColor(borderColorExternal);

                        // Refresh canvas
                        if (initCanvas)
                            imageCanvas.postInvalidate();

                    break;
            }
        }

        if (views.touchController != null) {
            // Update color here so that it immediately applies to view
            views.touchController.styleIndex = borderColorExternal;

            DisplayUtils.setViewBackgroundColor(views.touchController.resizeHandle,
                Color.TRANSPARENT,
                views.touchController.styleIndex,
                views.touchController.borderStrokePx,
                views.touchController.handleSizePx,
                views.touchController.handleInsetPx);
        }

        // Only an exact opaque black background selects the white icons and setEnabledState(true);
        // dark gray and every other color take the dark icons and false.
        if (bgColorExternal == Color.rgb(0, 0, 0)) {
            if (views.resizeButton != null)
                // Follow button colors
                views.resizeButton.setBackgroundResource(R.drawable.postit_move_toggle_white);

            if (views.minimizeButton != null && views.minimizeButton.hasView())
                views.minimizeButton.getImageView(false).setImageResource(R.drawable.ic_minimize_white);

            if (views.maximizeButton != null && views.maximizeButton.hasView())
                views.maximizeButton.getImageView(false).setImageResource(R.drawable.ic_maximize_white);

            if (views.canvas != null)
                views.canvas.setEnabledState(true, initCanvas);
        } else {
            if (views.resizeButton != null)
                views.resizeButton.setBackgroundResource(R.drawable.postit_move_toggle);

            if (views.minimizeButton != null && views.minimizeButton.hasView())
                views.minimizeButton.getImageView(false).setImageResource(R.drawable.ic_minimize);

            if (views.maximizeButton != null && views.maximizeButton.hasView())
                views.maximizeButton.getImageView(false).setImageResource(R.drawable.ic_maximize);

            if (views.canvas != null)
                views.canvas.setEnabledState(false, initCanvas);
        }
    }

    /**
     * Looks up both colors by index, so an index outside 0 to 6 throws IllegalArgumentException
     * from the getters before any view changes.
     */
    static void applyColorIndex(
            final PostItViews views,
            final int colorIndex,
            final boolean initCanvas
    ) {
        applyColorsToView(views,
            getBackgroundColor(colorIndex),
            getBorderColor(colorIndex),
            initCanvas);
    }

    /**
     * Result codes: -99 without a record or an attached view, -3 without a canvas or when
     * minimizing fails, -1 when saveContent fails (a toast is shown too), 0 when an empty note was
     * removed, 1 when the layout was stored and -2 when storing it failed. A minimized note is
     * first loaded and maximized; in that path the callback runs only if both steps succeed.
     */
    private void save(final boolean deleteFile, final PostItActions.ResultCallback commitCallback) {
        if (data == null || view == null || !view.isAttachedToWindow()) {
            if (commitCallback != null)
                commitCallback.onResult(-99);

            return;
        }

        final CanvasInterface canvas = data.views.canvas;

        if (canvas == null) {
            if (commitCallback != null)
                commitCallback.onResult(-3);

            return;
        }

        if (data.minimized) {
            data.load(new PostItActions.LoadCallback() {
                @Override
                public void onLoadFinished(String id, boolean result) {
                    if (result) {
                        maximize(layoutParams, new PostItActions.ShowCallback() {
                            @Override
                            public void onShown(boolean success) {
                                if (success) {
                                    final boolean stored = LayoutXmlStore.saveLayout(data.id, data);

                                    if (data.minimized && data.owner != null)
                                        canvas.setGuideVisible(true);

                                    if (commitCallback != null)
                                        commitCallback.onResult(stored ? 1 : -2);
                                }
                            }
                        });
                    }
                }
            });

            return;
        }

        final int undoRedoIndex = canvas.getUndoRedoIndex();

        // Nothing drawn and no layers: remove the post-it
        if (!(	(undoRedoIndex >= 0 && canvas.canRedo())
                | (canvas.getPathArraySize() > 0)
                | (canvas.getBitmapLayersArrayList() != null
                            && canvas.getBitmapLayersArrayListSize() > 0)
            )) {

            if (deleteFile) {
                // The file deletion and the window removal are posted to backgroundSpenPoller in
                // this order instead of running inline, so they run after this method has already
                // returned 0 through the callback.
                backgroundSpenPoller.post(new Runnable() {
                    @Override
                    public void run() {
                        deletePostIt(data.id);
                    }
                });
            }

            backgroundSpenPoller.post(new Runnable() {
                @Override
                public void run() {
                    // The WindowManager is fetched from the view's context before dispose, because
                    // dispose sets mContext to null.
                    WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);

                    dispose(deleteFile, true);

                    wm.removeView(view);
                    view = null;
                }
            });

            if (commitCallback != null)
                commitCallback.onResult(0);

            return;
        }

        // Content is written before minimizing, and the layout is stored after minimizeCurrent, so
        // the stored layout holds the minimized state and position.
        if (!data.saveContent()) {
            backgroundSpenPoller.showToast(mContext.getString(R.string.postIT_errorSaveFile), Toast.LENGTH_SHORT);

            if (commitCallback != null)
                commitCallback.onResult(-1);

            return;
        }

        if (minimizeCurrent()) {
            final boolean stored = LayoutXmlStore.saveLayout(data.id, data);

            // Just to make sure - if layer didn't actually change,
            // the picture that is in the editor will not be refreshed
            if (data.minimized && data.owner != null)
                canvas.setGuideVisible(true);

            if (commitCallback != null)
                commitCallback.onResult(stored ? 1 : -2);
        } else {
            if (commitCallback != null)
                commitCallback.onResult(-3);
        }
    }

    /**
     * Removes and re-adds the owner's view so the window manager stacks it above the others, moves
     * the record to the end of postIts, makes its owner current, and installs the one-shot
     * interceptor on every other panel. The record must already be in postIts, since remove(-1)
     * would throw, and its view must be attached.
     */
    static boolean bringToFront(Context context, final PostIt data) {
        if (data == null || context == null)
            return false;

        // Bring to front
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        wm.removeView(data.owner.view);
        wm.addView(data.owner.view, data.owner.view.getLayoutParams());
        postIts.remove(data.owner.indexOfSelf());
        postIts.add(data);

        // Update current post-it instance to the one that is in front
        currentPostIt = data.owner;

        if (postIts.size() > 0) {
            for (final PostIt metadata : postIts) {
                if (metadata.id.equals(data.id))
                    continue;

                metadata.views.panel.setTag(metadata);
                metadata.views.panel.setTouchInterceptor(touchInterceptor);
            }
        }

        return true;
    }

    /**
     * Writes the bitmap into the images folder under a name derived from outPath. It returns true
     * only when the resulting path exists as a regular file; a null or empty path or a null bitmap
     * returns false without writing.
     */
    static boolean saveScreenshot(final String outPath, final Bitmap bitmap) {
        if (outPath == null
                || outPath.isEmpty()
                || bitmap == null)
            return false;

        final String imagesFolder = ResBaseAPI.V("1-KOxt)P85a");
        File savedFile = ScreenshotEditorFullscreenActivity.saveBitmap(
                bitmap,
                DisplayUtils.getStorageFileAuto(
                        DisplayUtils.replaceLastSegment(outPath, ResBaseAPI.V("I78B%XrnGvV")),
                        imagesFolder,
                        true)
        );

        return (savedFile != null && savedFile.exists() && savedFile.isFile());
    }

    /**
     * Exports the canvas with the flag set to true, unlike saveContent, and then saves it through
     * saveScreenshot. A null export returns false.
     */
    static boolean saveCanvas(final String outPath, final CanvasInterface canvas) {
        if (outPath == null || outPath.isEmpty() || canvas == null)
            return false;

        Bitmap bitmap = canvas.exportBitmap(true);

        if (bitmap == null)
            return false;

        return saveScreenshot(outPath, bitmap);
    }

    /**
     * Handles expanded notes only: those with redo history get their content written, and the rest
     * are minimized, have their layout stored and their guide shown. Minimized notes are skipped.
     * Every expanded record needs views and a canvas, since canRedo is read before any null check.
     */
    static void saveAll() {
        if (postIts.size() <= 0)
            return;

        for (PostIt postIt : postIts) {
            if (!postIt.minimized) {
                if (postIt.views.canvas.canRedo()) {
                    postIt.saveContent();
                } else {
                    postIt.owner.minimizeCurrent();
                    LayoutXmlStore.saveLayout(postIt.id, postIt);

                    if (postIt.views != null && postIt.views.canvas != null)
                        postIt.views.canvas.setGuideVisible(true);
                }
            }
        }
    }

    /**
     * The remove button is a plain Button, so its visibility is set directly rather than through
     * flags.
     */
    private void setRemoveButtonVisible(boolean visible) {
        if (data.views == null
                || data.views.removeObjectsButton == null)
            return;

        data.views.removeObjectsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses this manager's own params, so it returns false before createWindow has run.
     */
    private boolean minimizeCurrent() {
        return minimize(layoutParams);
    }

    /**
     * Collapses the note into a 43 by 42 dp square at 0.6 alpha, placed at minimizedPosition. It
     * sets canDraw back to true, lets the listener set flags and applies them, makes the maximize
     * button the resizer's action button, hides the plain buttons and the canvas, and picks the
     * white maximize icon when the canvas can undo. At density 2.75 the square is 118 by 115
     * pixels.
     */
    private boolean minimize(WindowManager.LayoutParams params) {
        if (view == null
                || params == null
                || data == null
                || data.views == null
                || data.views.canvas == null)
            return false;

        data.minimized = true;
        data.canDraw = true;

        if (data.listener != null)
            data.listener.onMinimize(data.views);

        if (data.views.undoButton != null && data.views.undoButton.hasView())
            // Hide undo button
            data.views.undoButton.applyFlags();

        if (data.views.redoButton != null && data.views.redoButton.hasView())
            // Hide redo button
            data.views.redoButton.applyFlags();

        if (data.views.eraserButton != null && data.views.eraserButton.hasView())
            // Hide eraser button
            data.views.eraserButton.applyFlags();

        if (data.views.penColorButton != null)
            // Hide pen color button
            data.views.penColorButton.setVisibility(View.GONE);

        if (data.views.minimizeButton != null && data.views.minimizeButton.hasView()
                && data.views.maximizeButton != null && data.views.maximizeButton.hasView()) {
            data.views.minimizeButton.applyFlags();

            // Update resize event receiver
            if (data.views.touchController != null)
                data.views.touchController.setActionButton(data.views.maximizeButton.getImageView(true));

            // Show maximize button
            data.views.maximizeButton.applyFlags();
        }

        if (data.views.resizeButton != null) {
            // Hide resize button
            data.views.resizeButton.setTag(null);
            data.views.resizeButton.setVisibility(View.GONE);
        }

        if (data.views.settingsButton != null)
            // Hide settings button
            data.views.settingsButton.setVisibility(View.GONE);

        if (data.views.addObjectsButton != null)
            // Hide add objects button
            data.views.addObjectsButton.setVisibility(View.GONE);

        if (data.views.removeObjectsButton != null)
            // Hide remove objects button
            data.views.removeObjectsButton.setVisibility(View.GONE);

        params.alpha = 0.6f;
        params.x = data.minimizedPosition.x;
        params.y = data.minimizedPosition.y;
        params.width = (int)(DisplayUtils.realDisplayInfo.metrics.density * 43.0f);
        params.height = (int)(DisplayUtils.realDisplayInfo.metrics.density * 42.0f);

        applyColorIndex(data.views, data.colorIndex, true);

        // Hide canvas
        data.views.canvas.setVisibility(View.GONE);

        // Apply new params
        if (view.isAttachedToWindow()) {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(view, params);
        }

        if (data.views.panel != null) {
            ViewGroup.LayoutParams panelLayoutParams = data.views.panel.getLayoutParams();

            panelLayoutParams.width = (int) (43.0f * DisplayUtils.realDisplayInfo.metrics.density);
            panelLayoutParams.height = (int) (42.0f * DisplayUtils.realDisplayInfo.metrics.density);

            data.views.panel.setLayoutParams(panelLayoutParams);
        }

        if (data.views.minimizeButton != null && data.views.minimizeButton.hasView()
                && data.views.maximizeButton != null && data.views.maximizeButton.hasView()) {
            // Update maximize button image
            final boolean canUndo = data.views.canvas.canUndo();
            data.views.maximizeButton.getImageView(true).setImageResource(
                (canUndo
                    ? R.drawable.ic_maximize_white
                    : R.drawable.ic_maximize));
        }

        return true;
    }

    /**
     * Needs the params from createWindow and a record. It applies the stored state first and then
     * adds the view at the matching position: minimizedPosition when minimized, position
     * otherwise. The result is addToWindow's.
     */
    boolean reshow() {
        if (layoutParams == null)
            return false;

        if (data == null)
            return false;

        boolean result = false;

        if (data.minimized) {
            minimize(layoutParams);
            result = addToWindow(layoutParams, data.minimizedPosition.x, data.minimizedPosition.y, View.VISIBLE);
        } else {
            maximize(layoutParams, null);
            result = addToWindow(layoutParams, data.position.x, data.position.y, View.VISIBLE);
        }

        return result;
    }

    /**
     * Linear search of postIts by id; -1 when the list is empty or holds no record with this id.
     */
    private int indexOfSelf() {
        if (postIts.size() <= 0)
            return -1;

        for (int i = 0; i < postIts.size(); i++) {
            final PostIt postIt = postIts.get(i);

            if (postIt != null && postIt.id.equals(data.id))
                return i;
        }

        return -1;
    }

    /**
     * Like bringToFront but without reordering windows or the list: it installs the interceptor on
     * every other panel and marks this manager current.
     */
    void makeCurrent() {
        if (postIts != null && postIts.size() > 0) {
            for (PostIt postIt : postIts) {
                if (postIt.id.equals(data.id))
                    continue;

                postIt.views.panel.setTag(postIt);
                postIt.views.panel.setTouchInterceptor(touchInterceptor);
            }
        }

        currentPostIt = this;
    }

    /**
     * For example, ("abc", 3) gives "abc_3"; deleteLayers uses this to name each layer file.
     */
    static String nameWithIndex(String newId, int index) {
        return newId + "_" + String.valueOf(index);
    }

    /**
     * For example, ("a", "b") gives "a_b".
     */
    static String joinWithUnderscore(String id1, String id2) {
        return id1 + "_" + id2;
    }

    /**
     * Throws IllegalArgumentException for any index outside 0 to colorPairs.length - 1, which is 0
     * to 6 with the seven pairs.
     */
    static int getBackgroundColor(final int index) {
        if (index < 0 || index >= colorPairs.length)
            throw new IllegalArgumentException();

        return colorPairs[index].backgroundColor;
    }

    static int getBorderColor(final int index) {
        if (index < 0 || index >= colorPairs.length)
            throw new IllegalArgumentException();

        return colorPairs[index].borderColor;
    }

    /**
     * False when at most one note exists or when the sender is already last in the list, which is
     * the top. True when the sender is not in the list at all. Otherwise it checks the sender's
     * expanded rectangle against every other record's. Rect.intersects needs real overlap, so
     * rectangles 0..100 and 100..200 that only share an edge do not count.
     */
    static boolean overlapsOther(final PostItManager sender) {
        if (postIts.size() <= 1)
            return false;

        final Rect self = new Rect(0, 0, 0, 0);

        // Set up rectangle to compare others
        final Rect image = new Rect(sender.data.position.x,
                sender.data.position.y,
                sender.data.position.x + sender.data.size.x,
                sender.data.position.y + sender.data.size.y);

        final int selfIndex = sender.indexOfSelf();

        if (selfIndex < 0)
            return true;

        if (selfIndex == (postIts.size() - 1))
            return false; // Already at the top

        for (int i = 0; i < postIts.size(); i++) {
            if (i == selfIndex)
                continue;

            final PostIt postIt = postIts.get(i);

            if (postIt == null)
                continue;

            // Set up rectangle of other to compare on
            self.set(postIt.position.x,
                    postIt.position.y,
                    postIt.position.x + postIt.size.x,
                    postIt.position.y + postIt.size.y);

            if (Rect.intersects(image, self))
                return true;
        }

        return false;
    }

    /**
     * The first record whose owner waits in capture mode 1 gets both grid options turned off, the
     * bitmap added as a layer, snapping turned off, its capture mode reset to 0 and the remove
     * button shown. The loop stops there, so at most one note takes the bitmap.
     */
    static void applyCapturedBitmap(final Bitmap bitmap) {
        if (postIts.size() <= 0)
            return;

        for (final PostIt postIt : postIts) {
            if (postIt.owner != null
                    && postIt.owner.captureMode == 1) {
                if (postIt.showHorizontalLines)
                    postIt.showHorizontalLines = false;

                if (postIt.showVerticalLines)
                    postIt.showVerticalLines = false;

                postIt.views.canvas.setOptions(false, false);
                postIt.views.canvas.setStrokeOptions(false, false);
                // Add bitmap
                postIt.views.canvas.addBitmap(bitmap);
                postIt.views.canvas.setSnapEnabled(false);
                postIt.owner.captureMode = 0;
                postIt.owner.setRemoveButtonVisible(true);
                break;
            }
        }
    }

    static boolean isTemporarilyDisabled() {
        synchronized (flagLock) {
            return (flags & ManagerState.TEMPORARILY_DISABLED.bits) == ManagerState.TEMPORARILY_DISABLED.bits;
        }
    }

    /**
     * True only when both the disabled bit and the warning bit are set; setTemporarilyDisabled
     * sets the warning bit only together with the disabled bit.
     */
    static private boolean isWarningShown() {
        synchronized (flagLock) {
            return (flags & ManagerState.TEMPORARILY_DISABLED.bits) == ManagerState.TEMPORARILY_DISABLED.bits
                    && (flags & ManagerState.SHOW_WARNING_MESSAGE.bits) == ManagerState.SHOW_WARNING_MESSAGE.bits;
        }
    }

    /**
     * Does nothing unless the application's touchState is set. Display info is refreshed first
     * because createWindow sizes windows from it. Each regular file in the note folder whose name
     * is longer than 4 characters and whose extension matches, ignoring case, becomes a manager.
     * Files with a stored, visible layout get a window, a load and a reshow; the rest are disposed
     * without deleting files. Exceptions are swallowed per file, so one bad file does not stop the
     * others.
     */
    static void restoreSaved(final Context context) {
        if (SpenCommandApplication.getInstance().touchState == null)
            return;

        DisplayUtils.refreshDisplayInfo(context);

        final String postItFolder = ResBaseAPI.V("eeINRXo515R");

        final File[] files = DisplayUtils.listFiles2(
            DisplayUtils.getStorageFileAuto("", postItFolder, true).getAbsolutePath()
            + "/"
        );

        final String extension = ResBaseAPI.V("463ztPu(0");

        for (int i = 0; i < files.length; i++) {
            if (!files[i].isFile() || files[i].getName().length() <= 4)
                continue;

            try {
            // A name without a dot has no second split element, so the index throws, the catch
            // below swallows it and the file is skipped.
            String ext = files[i].getAbsolutePath().trim().split("\\.(?=[^\\.]+$)")[1]; // Get file extension

            if (!ext.equalsIgnoreCase(extension))
                continue;

                final PostItManager child = new PostItManager(context, defaultListener, files[i].getAbsolutePath());

                if (child.data.checkStored() && child.data.visible) {
                    // The stored position goes in as the margins, so the window size derives from
                    // it. For example, on a 1080 by 2280 screen with the orientation other than 2
                    // and a position of 40,100, the width is 1080 - 80 = 1000 and the height is
                    // (int)(2280 / 1.4) - 200 = 1428.
                    if (child.createWindow(child.data.position.x, child.data.position.y)) {
                        child.data.load(new PostItActions.LoadCallback() {
                            @Override
                            public void onLoadFinished(String id, boolean result) {
                                if (result) {
                                    child.reshow();
                                }
                            }
                        });
                    }
                } else {
                    // This record was never added to postIts, so dispose finds nothing to remove
                    // and mainly drops the context; no files are deleted.
                    child.dispose(false, false);
                }
            } catch (Exception ignored) {
            }
        }

        updateSystemUiListener();
    }

    /**
     * Detaches the listener from every note view, then gives it to the first visible record that
     * has a view, so at most one view reports system UI changes. currentPostIt becomes the owner
     * of the last visible record, or null when no record is visible or the list is empty.
     */
    private static void updateSystemUiListener() {
        if (postIts.size() > 0) {
            for (final PostIt postIt : postIts)
                if (postIt.owner != null && postIt.owner.view != null)
                    postIt.owner.view.setOnSystemUiVisibilityChangeListener(null);

            boolean applied = false;
            PostIt newCurrent = null;

            for (final PostIt data : postIts) {
                if (data.visible) {
                    if (!applied && data.owner != null && data.owner.view != null) {
                        data.owner.view.setOnSystemUiVisibilityChangeListener(systemUiListener);
                        applied = true;
                    }

                    newCurrent = data;
                }
            }

            currentPostIt = newCurrent != null ? newCurrent.owner : null;
        } else
            currentPostIt = null;
    }

    /**
     * Enabling adds the disabled bit and, on request, the warning bit, without clearing a warning
     * set earlier. Disabling resets flags to DEFAULT, which removes both bits.
     */
    static void setTemporarilyDisabled(boolean disabled, boolean showWarning) {
        synchronized (flagLock) {
            if (disabled) {
                flags |= ManagerState.TEMPORARILY_DISABLED.bits;

                if (showWarning)
                    flags |= ManagerState.SHOW_WARNING_MESSAGE.bits;
            } else
                flags = ManagerState.DEFAULT.bits;
        }
    }

    /**
     * Returns false after showing the warning while the warning state is set, and also when the
     * window already exists or no record is present. The width is the shorter screen side minus
     * twice marginX. When displayInfo.orientation is 2, the height is the shorter side minus 1.3
     * times marginY; otherwise it is the screen height divided by 1.4 minus twice marginY. For
     * example, 2280 by 1080 with orientation 2 and margins 40 and 100 gives 1000 by 950.
     */
    @SuppressLint("InflateParams")
    boolean createWindow(int marginX, int marginY) {
        // Display warning message
        if (isWarningShown()) {
            backgroundSpenPoller.showDisabledWarning();
            return false;
        }

        if (view != null)
            return false;

        if (data == null)
            return false;

        final int viewSize =
                Math.min(DisplayUtils.displayInfo.size.x, DisplayUtils.displayInfo.size.y)
                        - (marginX * 2);

        int viewHeight;
        if (DisplayUtils.displayInfo.orientation == 2) {
            viewHeight = (int) (
                    Math.min(DisplayUtils.displayInfo.size.y, DisplayUtils.displayInfo.size.x)
                            - marginY * 1.3f);
        } else {
            viewHeight =
                    (int) ((float)DisplayUtils.displayInfo.size.y / (float)1.4)
                            - (marginY * 2);
        }

        // Init layout from resources (XML)
        view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.post_it_view, null);
        final LinearLayout panel = (LinearLayout)view.findViewById(R.id.linearLayout_PostIT_surfaceContainer);

        View canvasView = null;
        LinearLayout.LayoutParams params = null;

        // The canvas class chosen here must match the casts in applyColorsToView, which pick by
        // the same setting. It starts hidden and is made visible near the end of this method.
        switch (PrefsStore.renderModeConfig) {
            case SURFACEVIEW:
            case TEXTUREVIEW:
                final SurfaceViewWithSPen surfaceCanvas = new SurfaceViewWithSPen(view.getContext());
                canvasView = surfaceCanvas;

                surfaceCanvas.setVisibility(View.GONE);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
                break;
            default:
                final ImageViewWithSPen imageCanvas = new ImageViewWithSPen(view.getContext());
                canvasView = imageCanvas;

                imageCanvas.setVisibility(View.GONE);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
                break;
        }

        // The canvas is added before bindViews so that bindViews finds it as the first child of
        // the container.
        panel.addView(canvasView, params);

        // Init layout parameters
        layoutParams = new WindowManager.LayoutParams(
                viewSize, viewHeight,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );

        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.alpha = 1.0f;

        // Initialize views
        if (data.views == null)
            data.views = new PostItViews(null);

        data.views.bindViews(view, data);
        data.views.touchController = new BorderResizer(mContext, view, data.views.panel);

        // isNew is read before any load. Restored notes already had loaded set by checkStored, so
        // they keep their stored colorIndex.
        boolean isNew = !data.loaded;
        // With seven pairs this is nextInt(4), so a new note gets one of the first four pairs,
        // index 0 to 3.
        int randomColor = new Random().nextInt((colorPairs.length - 1) - (2)); // Random color

        // New post-its get a random color
        if (isNew)
            data.colorIndex = randomColor;

        // Update background and border colors
        PostItColor colorsPair = colorPairs[randomColor];
        // The first paint uses the random pair even for a stored note; PostIt.load later applies
        // the stored colorIndex to the views and popups.
        applyColorsToView(data.views, colorsPair.backgroundColor, colorsPair.borderColor, false);

        // Apply to popups
        applyColorToPopups(colorsPair.backgroundColor, colorsPair.borderColor);

        // Get displayed panel
        final RelativeLayout.LayoutParams panelLayoutParams = (RelativeLayout.LayoutParams)data.views.panel.getLayoutParams();

        panelLayoutParams.width = viewSize;
        panelLayoutParams.height = viewHeight;

        // Apply size
        data.views.panel.setLayoutParams(panelLayoutParams);

        // Calculate all dimensions in advance
        view.measure(0, 0);

        // This record is not in postIts yet, so the interceptor is installed only when at least
        // two other notes already exist.
        if (postIts.size() > 1)
            data.views.panel.setTouchInterceptor(touchInterceptor);

        if (data.views.resizeButton != null) {
            // Link the resize toggle to the resizer
            final BorderResizer resizer = data.views.touchController;

            resizer.resizeToggle = data.views.resizeButton;
            resizer.resizeToggle.setEnabled(true);
            resizer.styleIndex = colorsPair.borderColor;
            resizer.resizeToggle.setOnClickListener(new BorderResizer$5(resizer));
            resizer.resizeToggle.setOnLongClickListener(
                    new BorderResizer$6(resizer, view, data.views.panel));
        }

        // Both image buttons are registered in turn; minimize and maximize register the button
        // that is visible again whenever the state changes.
        if (data.views.minimizeButton != null && data.views.minimizeButton.hasView())
            // Register minimize button
            data.views.touchController.setActionButton(data.views.minimizeButton.getImageView(true));

        if (data.views.maximizeButton != null && data.views.maximizeButton.hasView())
            // Register maximize button
            data.views.touchController.setActionButton(data.views.maximizeButton.getImageView(true));

        // Routes resizer events: a long press asks to delete an expanded note, a click saves it
        // (which minimizes it or removes it when empty), size changes are stored, moves go to the
        // point of the current state, and a finished resize stores the layout.
        data.views.touchController.resizeListener = new BorderResizer.ResizeListener() {
            @Override
            @TargetApi(23)
            public boolean onViewLongClick(final View v) {
                if (data.minimized)
                    return false;

                final Context context = v.getContext();

                AlertDialog.Builder builder =
                    new AlertDialog.Builder(
                        new ContextThemeWrapper(
                            context,
                            R.style.AlertDialog_Dark_Window
                        ));

                AlertDialog dialog = builder.setMessage(
                                            context.getString(
                                                    R.string.postIT_menu_sureToDelete,
                                                    context.getString(R.string.postIT_name)
                                            ))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.general_yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The view is captured before deletePostIt, because
                                                    // that call disposes and clears the record so
                                                    // data.owner no longer reaches it.
                                                    final View viewToRemove = data.owner.view;

                                                    if (deletePostIt(data.id)) {
                                                        final WindowManager wm =
                                                               (WindowManager)v.getContext().getSystemService(Context.WINDOW_SERVICE);

                                                        wm.removeView(viewToRemove);
                                                    }
                                                }
                                        })
                                        .setNegativeButton(R.string.general_no,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                        })
                                        .create();

                final Window window = dialog.getWindow();

                // The dialog is shown only when the overlay permission is granted on Android M or
                // later, or on any earlier version; otherwise nothing appears, yet the long press
                // is still reported as handled.
                if (window != null && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(v.getContext()))
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
                    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }

                return true;
            }

            @Override
            public boolean onViewClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Passing true means an empty note also has its files deleted before its window is
                // removed.
                save(true, null);

                return true;
            }

            @Override
            public void onSizeChanged(int width, int height) {
                if (data.minimized)
                    return;

                data.size.set(width, height);

                // The layout is stored on a size change only when the canvas holds strokes.
                if (data.views.canvas.getPathArraySize() > 0)
                    LayoutXmlStore.saveLayout(data.id, data);
            }

            @Override
            public void onPositionChanged(int x, int y) {
                ((data.minimized ? data.minimizedPosition : data.position)).set(x, y);
            }

            @Override
            public void onResizeFinished(final int x, final int y) {
                // While minimized, the note is loaded first and the new minimized position is
                // stored only if loading succeeds; when expanded, onPositionChanged has already
                // updated the position, so the layout is stored at once.
                if (data.minimized) {
                    data.load(new PostItActions.LoadCallback() {
                        @Override
                        public void onLoadFinished(String id, boolean result) {
                            if (result) {
                                data.minimizedPosition.set(x, y);
                                LayoutXmlStore.saveLayout(data.id, data);

                                data.views.canvas.setGuideVisible(true);
                            }
                        }
                    });
                } else
                    LayoutXmlStore.saveLayout(data.id, data);
            }
        };

        if (data.views.settingsButton != null) {
            data.views.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once built, the popup reference is never cleared here, so each later click
                    // dismisses the popup and then falls through to reconfigure and show it again
                    // at the clicked button.
                    if (settingsPopup != null) {
                        settingsPopup.dismiss();
                    } else {
                        settingsView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_postit_settings, null);
                        settingsPopup = new PopupWindow(settingsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        settingsPopup.setOutsideTouchable(true);
                        settingsPopup.setFocusable(true);

                        // Cancel and outside touches close the popup. On release, the raw screen
                        // point is tested against the popup's on-screen bounds: outside closes it
                        // and inside is treated as a click. Other actions return false so child
                        // views handle them.
                        settingsView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch(event.getAction()) {
                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_OUTSIDE:
                                        settingsPopup.dismiss();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        // Record position at the moment release occurred
                                        final Rect self = new Rect();
                                        int[] coords = new int[]{ 0, 0 };

                                        settingsView.getLocationOnScreen(coords);
                                        self.set(
                                                coords[0],
                                                coords[1],
                                                coords[0] + settingsView.getWidth(),
                                                coords[1] + settingsView.getHeight()
                                        );

                                        if (!self.contains((int)event.getRawX(), (int)event.getRawY())) {
                                            settingsPopup.dismiss();
                                            return true;
                                        }

                                        v.performClick();
                                        return true;
                                }

                                return false;
                            }
                        });
                    }

                    // Apply color scheme to page
                    View settingsViewSelectable = settingsView.findViewById(R.id.popup_postIT_linearLayoutMain_Settings);

                    if (settingsViewSelectable != null)
                        DisplayUtils.setViewBackgroundWithStroke(settingsViewSelectable,
                            colorPairs[data.colorIndex].backgroundColor,
                            colorPairs[data.colorIndex].borderColor
                        );

                    final CheckBox nextBackgroundCheckBox =
                        (CheckBox)settingsView.findViewById(R.id.popup_postIT_checkboxNextBackgroundColor);

                    // The option reacts to clicks instead of its checked state, so the old
                    // checked-change listener is detached and the checkbox state itself has no
                    // effect.
                    nextBackgroundCheckBox.setOnCheckedChangeListener(null);
                    nextBackgroundCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Update internal index
                            if (data != null) {
                                // The index wraps when it reaches colorPairs.length - 1. With
                                // seven pairs, index 5 steps to 6, which is at least 6, so it
                                // becomes 0, and cycling goes through indexes 0 to 5.
                                int nextIndex = (data.colorIndex + 1);

                                if (nextIndex >= (colorPairs.length - 1))
                                    nextIndex = 0;

                                data.colorIndex = nextIndex;

                                // Update colors
                                applyColorsToView(
                                    data.views,
                                    colorPairs[nextIndex].backgroundColor,
                                    colorPairs[nextIndex].borderColor,
                                    true
                                );

                                // Apply to popups
                                applyColorToPopups(colorPairs[nextIndex].backgroundColor,
                                    colorPairs[nextIndex].borderColor);

                                if (data.views.canvas != null)
                                    data.views.canvas.setSnapEnabled(false);
                            }

                            // Marks the picture for rewriting so the next saveContent writes it
                            // with the new colors.
                            data.needsSave = true;

                            LayoutXmlStore.saveLayout(data.id, data);
                        }
                    });

                    // Show horizontal lines in canvas
                    CheckBox checkBox = (CheckBox)settingsView.findViewById(R.id.popup_postIT_checkboxShowHorizontalLines);

                    // The listener is detached before setChecked so restoring this note's value
                    // does not fire the save handler; the new handler is attached afterwards.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(data.showHorizontalLines);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            data.showHorizontalLines = isChecked;
                            data.needsSave = isChecked;

                            data.views.canvas.setOptions(isChecked, true);
                            data.views.canvas.setZoomEnabled(false);

                            LayoutXmlStore.saveLayout(data.id, data);
                        }
                    });

                    // Show vertical lines in canvas
                    checkBox = (CheckBox)settingsView.findViewById(R.id.popup_postIT_checkboxShowVerticalLines);

                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(data.showVerticalLines);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            data.showVerticalLines = isChecked;
                            data.needsSave = isChecked;

                            data.views.canvas.setStrokeOptions(isChecked, true);
                            data.views.canvas.setZoomEnabled(false);

                            LayoutXmlStore.saveLayout(data.id, data);
                        }
                    });

                    // Hide if fullscreen detected
                    checkBox = (CheckBox)settingsView.findViewById(R.id.popup_postIT_checkboxHideIfFullscreenDetected);

                    // Unlike the other options, the old listener stays attached during setChecked,
                    // so a listener from an earlier opening may run and store the same preference
                    // value again.
                    checkBox.setChecked(PrefsStore.hideIfFullscreen);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            PrefsStore.hideIfFullscreen = isChecked;
                            PrefsStore.saveAll(buttonView.getContext(), true);
                        }
                    });

                    // Save as picture
                    checkBox = (CheckBox)settingsView.findViewById(R.id.popup_postIT_checkboxSaveAsPicture);

                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(data.saveAsPicture);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            data.saveAsPicture = isChecked;
                            data.needsSave = isChecked;

                            LayoutXmlStore.saveLayout(data.id, data);
                        }
                    });

                    // Send post-it to scrapbook editor
                    checkBox = (CheckBox)settingsView.findViewById(R.id.popup_postIT_checkboxSendToScrapbook);
                    checkBox.setText(
                            settingsView.getContext().getString(
                                R.string.scrapbook_sendTo,
                                settingsView.getContext().getString(R.string.scrapbook_title)
                            ));

                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                            if (data == null
                                    || data.owner == null
                                    || view == null)
                                return;

                            if (!view.isAttachedToWindow())
                                return;

                            // Hide from screen
                            data.visible = false;

                            // visible is cleared before saving, and restoreSaved skips records
                            // whose loaded visible flag is false. save(false) keeps the files. The
                            // callback closes the popup, disposes this manager without deleting
                            // layers, and posts the window removal only for positive results; an
                            // empty note was already removed by save itself.
                            save(false, new PostItActions.ResultCallback() {
                                @Override
                                public void onResult(int result) {
                                    if (settingsPopup != null)
                                        settingsPopup.dismiss();

                                    // Will remove all references now
                                    PostItManager.this.dispose(false, true);

                                    if (result > 0) {
                                        backgroundSpenPoller.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The context comes from the view because dispose
                                                // has already set mContext to null.
                                                WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);

                                                wm.removeView(view);

                                                data.clear();
                                                view = null;
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });

                    // Calculate all dimensions in advance
                    settingsView.measure(0, 0);

                    final int src[] = new int[2];
                    v.getLocationOnScreen(src);

                    // The popup starts half a button to the right of the button's left edge. If it
                    // would run past the right edge, offX becomes a leftward shift. For example,
                    // on a 1080-pixel screen with the button at x 900, width 100 and a popup 300
                    // wide, 900 + 50 + 300 > 1080, so offX = 1080 - 900 - 50 - 300 - 1 = -171.
                    int offX = v.getWidth()/2;
                    int offY = 0;

                    if ((src[0] + offX + settingsView.getMeasuredWidth()) > DisplayUtils.displayInfo.size.x)
                        offX = DisplayUtils.displayInfo.size.x - src[0] - offX - settingsView.getMeasuredWidth() - 1;

                    // When the popup would run past the bottom edge, offY becomes the negative
                    // shift that lifts it above the button, with an extra button height
                    // subtracted.
                    if ((src[1] + v.getHeight()/2 + settingsView.getMeasuredHeight()) > DisplayUtils.displayInfo.size.y) {
                        offY = (
                                DisplayUtils.displayInfo.size.y - src[1] - (v.getHeight()/2)
                                        - settingsView.getMeasuredHeight() - v.getHeight() - 1);
                    }

                    settingsPopup.showAsDropDown(v, offX, offY, Gravity.START | Gravity.BOTTOM);
                }
            });
        }

        if (data.views.addObjectsButton != null) {
            data.views.addObjectsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same toggle pattern as the settings popup: an existing popup is dismissed,
                    // then configured and shown again.
                    if (addObjectsPopup != null) {
                        addObjectsPopup.dismiss();
                    } else {
                        addObjectsView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_postit_addobjects, null);
                        addObjectsPopup = new PopupWindow(addObjectsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        addObjectsPopup.setOutsideTouchable(true);
                        addObjectsPopup.setFocusable(true);

                        addObjectsView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch(event.getAction()) {
                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_OUTSIDE:
                                        addObjectsPopup.dismiss();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        // Record position at the moment release occurred
                                        final Rect self = new Rect();
                                        int[] coords = new int[]{ 0, 0 };

                                        addObjectsView.getLocationOnScreen(coords);
                                        self.set(
                                                coords[0],
                                                coords[1],
                                                coords[0] + addObjectsView.getWidth(),
                                                coords[1] + addObjectsView.getHeight()
                                        );

                                        if (!self.contains((int)event.getRawX(), (int)event.getRawY())) {
                                            addObjectsPopup.dismiss();
                                            return true;
                                        }

                                        v.performClick();
                                        return true;
                                }

                                return false;
                            }
                        });
                    }

                    // Apply color scheme to page
                    View addObjectsViewSelectable = addObjectsView
                            .findViewById(R.id.popup_postIT_linearLayoutMain_AddObjects);

                    if (addObjectsViewSelectable != null)
                        DisplayUtils.setViewBackgroundWithStroke(addObjectsViewSelectable,
                            colorPairs[data.colorIndex].backgroundColor,
                            colorPairs[data.colorIndex].borderColor
                        );

                    // Take a screenshot and add it as layer
                    final CheckBox takeScreenshotBox =
                        (CheckBox)addObjectsView.findViewById(R.id.popup_postIT_checkboxTakeAndImportScreenshot);

                    takeScreenshotBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backgroundSpenPoller.showToast(
                                    v.getResources().getString(R.string.postIT_menu_takeScreenshotAndImportToast),
                                    Toast.LENGTH_SHORT
                                );

                            addObjectsPopup.dismiss();

                            // Capture mode 1 marks this manager for applyCapturedBitmap. All notes
                            // are hidden before the service is started so the screenshot does not
                            // show them. The intent's action is the package name plus a fixed
                            // suffix, and the mode travels as an extra.
                            captureMode = 1;

                            // Hide all post-its before the screenshot
                            setAllVisible(false);

                            Intent intent = new Intent(
                                v.getContext(),
                                backgroundSpenPoller.class
                            );

                            intent.setAction(v.getContext().getPackageName()
                                    + ResBaseAPI.V("Hixcg05)Y)"));

                            intent.putExtra(ResBaseAPI.V("G)j*5QK"), captureMode);
                            v.getContext().startService(intent);
                        }
                    });

                    // Calculate all dimensions in advance
                    addObjectsView.measure(0, 0);
                    // The negative y offset, the popup's height plus half the button's height,
                    // places the popup above the button instead of under it.
                    addObjectsPopup.showAsDropDown(v,
                        v.getWidth()/2,
                        -addObjectsView.getMeasuredHeight() - v.getHeight()/2,
                        Gravity.START | Gravity.BOTTOM);
                }
            });
        }

        if (data.views.removeObjectsButton != null) {
            data.views.removeObjectsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear objects
                    deleteLayers();
                    data.views.canvas.clearCanvas();
                    data.views.canvas.setZoomEnabled(false);
                }
            });
        }

        // Shows and resets the canvas, sets its modes with the border color of the first-paint
        // pair, and binds the editing controls. getImageView(true) applies each wrapper's pending
        // flags before the canvas takes the view.
        if (data.views.canvas != null) {
            data.views.canvas.setVisibility(View.VISIBLE);
            data.views.canvas.clearAll();
            data.views.canvas.applyMode(true, colorsPair.borderColor);
            data.views.canvas.setMode(false, colorsPair.borderColor);

            // Bind the controls
            if (data.views.undoButton != null
                    && data.views.undoButton.hasView())
                data.views.canvas.setUndoButtonControl(data.views.undoButton.getImageView(true));

            if (data.views.redoButton != null
                    && data.views.redoButton.hasView())
                data.views.canvas.setRedoButtonControl(data.views.redoButton.getImageView(true));

            if (data.views.eraserButton != null
                    && data.views.eraserButton.hasView())
                data.views.canvas.setEraserButtonControl(data.views.eraserButton.getImageView(true));

            if (data.views.penColorButton != null)
                data.views.canvas.setPenColorButtonControl(data.views.penColorButton);
        }

        // The record is added last, once everything is wired, so it becomes the top of the stack.
        // The listener pass that follows also makes the last visible record current.
        postIts.add(data);

        updateSystemUiListener();
        return true;
    }

    /**
     * Sets the position on the params. A record that is neither loaded nor saved, that is a new
     * note, also stores this position as both of its positions and the measured view size as its
     * size. While disabled the view is forced to GONE. currentPostIt is set only when none exists
     * and the view will show. The view must not be attached yet, since it is added here.
     */
    boolean addToWindow(WindowManager.LayoutParams layoutParams,
                               int posX, int posY, int visibility) {
        if (view == null || layoutParams == null)
            return false;

        // Apply passed-in position to layout params
        layoutParams.x = posX;
        layoutParams.y = posY;

        if (data != null && !data.loaded && !data.saved) {
            data.position.set(posX, posY);
            data.minimizedPosition.set(posX, posY);
            data.size.set(view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        // Override visibility if temporarily disabled
        if (isTemporarilyDisabled())
            visibility = View.GONE;

        if (currentPostIt == null && visibility != View.GONE)
            currentPostIt = this;

        view.setVisibility(visibility);

        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(view, layoutParams);
        return true;
    }

    /**
     * Optionally deletes the layer files, removes and clears the matching record from postIts,
     * optionally reassigns the system UI listener, strips the resizer's references and drops the
     * context. The window itself is not removed; callers remove the view from WindowManager,
     * fetching it before this call or from the view's own context.
     */
    void dispose(boolean deleteLayerFiles, boolean updateSystemUi) {
        // Layers are deleted first because clearing the record, which is normally this manager's
        // own data, nulls its views and id, and deleteLayers needs both.
        if (deleteLayerFiles)
            deleteLayers();

        if (postIts.size() > 0) {
            for (int i = 0; i < postIts.size(); i++) {
                PostIt postIt = postIts.get(i);

                if (postIt.id.equals(data.id)) {
                    postIt.clear();
                    postIts.remove(i);
                    break;
                }
            }
        }

        if (updateSystemUi)
            updateSystemUiListener();

        if (data != null
                && data.views != null
                && data.views.touchController != null) {
            // Release references held by the resizer
            final BorderResizer resizer = data.views.touchController;

            resizer.mContext = null;
            resizer.selectedHandles.clear();
            resizer.selectedHandles = null;
            resizer.handles.clear();
            resizer.handles = null;
            resizer.targetView = null;
            resizer.contentView = null;
            resizer.windowManager = null;
            resizer.resizeListener = null;
            resizer.resizeToggle = null;
            resizer.actionButton = null;
            resizer.resizeHandle = null;

            data.views.touchController = null;
        }

        mContext = null;
    }
}
