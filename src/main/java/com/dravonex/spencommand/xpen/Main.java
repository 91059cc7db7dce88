package com.dravonex.spencommand.xpen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main implements IXposedHookLoadPackage {
  /**
   * Passing null to replaceExtras() drops all extras, so keys from an earlier send of a reused
   * intent do not carry over.
   */
  private final Bundle mBundleNULLED = null;
  //
  // [SYSTEM WIDE CONST]:
  //
  public static final int XPEN_CURSORTYPE_DEFAULT=0;
  public static final int XPEN_CURSORTYPE_ACTIVE=1;
  public static final int XPEN_CURSORTYPE_SCROLLUP=2;
  public static final int XPEN_CURSORTYPE_SCROLLDOWN=3;
  public static final int XPEN_CURSORTYPE_EDITTEXT=4;
  //
  // [CONST FOR XPOSED MODULE]
  //
  private static final String className_Activity="android.app.Activity";
  //
  // [INTERNAL CONST]
  //
  public static final int XPEN_SUPERCLASS_TEXTVIEW=0;
  public static final int XPEN_SUPERCLASS_IMAGEVIEW=1;
  public static final int XPEN_SUPERCLASS_BUTTON=2;
  public static final int XPEN_SUPERCLASS_EDITTEXT=3;
  public static final int XPEN_SUPERCLASS_UNKNOWN=-1;

  private static final int CONST_HINT_TEXT_SIZE_LIMIT=8192;
  private static final int CONST_HINT_DELAYtoSHOW=1000;
  private static final int CONST_AUTOSCROLL_NONE=0;
  private static final int CONST_AUTOSCROLL_UP=1;
  private static final int CONST_AUTOSCROLL_DOWN=2;
  private static final int CONST_AUTOSCROLL_DELAYofSTART=700;
  /**
   * Interval in ms between scroll steps. It is also the ListView scroll duration.
   */
  private static final int CONST_AUTOSCROLL_MAXFREQUENCY=33;
  private static final int CONST_AUTOSCROLL_INTERACTIVEAREA=40;

  private static final AppInfo mAppInformations=new AppInfo();

  public static final int TEXT_ArrayIndex_TEXT=0;
  public static final int TEXT_ArrayIndex_HINT=1;
  public static final int TEXT_ArrayIndex_CONTENTDESCRIPTION=2;
  public static final int TEXT_ArrayIndex_TAG=3;
  /**
   * Template of four null slots, one per TEXT_ArrayIndex_* constant. Callers copy it into a new
   * ArrayList, so the shared list is never written.
   */
  public final static List<String> TEXT_ArrayInitItems=Arrays.asList(null, null, null, null);

  private int mHover_LastHashView=0;
  private long mHint_ShowAfterDelay=0;
  private long mHint_LastMoveEvent=0;
  private long mHint_LastChangeCursorShape=0;
  private long mHint_LastHideEvent=SystemClock.uptimeMillis();
  private final RectF mHint_StartedPoint=new RectF(0f,0f,0f,0f);

  private long mAutoScroll_DiscardScrollEventsUntil=0;
  private int mAutoScroll_Status=CONST_AUTOSCROLL_NONE;
  private boolean mAutoScroll_IsScrolling=false;
  private long mAutoScroll_StartAfterDelay=0;
  private int mAutoScroll_AreaInPixels=0;
  private int mAutoScroll_BlacklistedHash=0;

  private final ScrollArea mScrollableViewArea=new ScrollArea();
  private final Rect mCurrentViewRect=new Rect();

  /**
   * -2 matches no Configuration orientation, so the first check always differs.
   */
  private int mHintLastScreenOrientation=-2;
  private DisplayInfo mDisplayInfos=null;
  private int mLastScreenOrientation=-2;

  private PointF mLastTextSelectionMoveDownEvent=new PointF(0f,0f);

  private boolean mStylusButtonPressed=false;
  private boolean mStylusTextSelecting=false;
  private Spannable mSpannableTextView=null;
  private final Point mSpannableSelection=new Point(0,0);
  private final RectF mSpannableCharRectFromCoords=new RectF();
  private TextViewState mTextViewState=null;

  private final Intent mIntentHoverSetCursorShape;
  private final Intent mIntentHoverEnter;
  private final Intent mIntentHoverExit;
  private final Intent mIntentAutoScrollStart;
  private final Intent mIntentAutoScrollEnd;
  private final Intent mIntentTranslateText;

  /**
   * Every intent names the command app's receiver explicitly, so these broadcasts reach only that
   * component.
   */
  public Main() {
    //
    // INIT [static & main intents]:
    //
    mIntentHoverSetCursorShape=new Intent("com.dravonex.spencommand.XPEN_SETCURSORSHAPE");
    mIntentHoverSetCursorShape.setPackage("com.dravonex.spencommand");
    mIntentHoverSetCursorShape.setComponent(new ComponentName("com.dravonex.spencommand", "com.dravonex.spencommand.broadcastsReceiver"));
    mIntentHoverEnter=new Intent("com.dravonex.spencommand.XPEN_SHOW_HINT");
    mIntentHoverEnter.setPackage("com.dravonex.spencommand");
    mIntentHoverEnter.setComponent(new ComponentName("com.dravonex.spencommand", "com.dravonex.spencommand.broadcastsReceiver"));
    mIntentHoverExit=new Intent("com.dravonex.spencommand.XPEN_HIDE_HINT");
    mIntentHoverExit.setPackage("com.dravonex.spencommand");
    mIntentHoverExit.setComponent(new ComponentName("com.dravonex.spencommand", "com.dravonex.spencommand.broadcastsReceiver"));
    mIntentAutoScrollStart=new Intent("com.dravonex.spencommand.XPEN_AUTOSCROLL_START");
    mIntentAutoScrollStart.setPackage("com.dravonex.spencommand");
    mIntentAutoScrollStart.setComponent(new ComponentName("com.dravonex.spencommand", "com.dravonex.spencommand.broadcastsReceiver"));
    mIntentAutoScrollEnd=new Intent("com.dravonex.spencommand.XPEN_AUTOSCROLL_END");
    mIntentAutoScrollEnd.setPackage("com.dravonex.spencommand");
    mIntentAutoScrollEnd.setComponent(new ComponentName("com.dravonex.spencommand", "com.dravonex.spencommand.broadcastsReceiver"));
    mIntentTranslateText=new Intent("com.dravonex.spencommand.XPEN_TRANSLATE_TEXT");
    mIntentTranslateText.setPackage("com.dravonex.spencommand");
    mIntentTranslateText.setComponent(new ComponentName("com.dravonex.spencommand", "com.dravonex.spencommand.broadcastsReceiver"));

  }

  private boolean createScrollAreas(ScrollArea sA) {
    if(sA.view==null) return false;
    sA.view.getGlobalVisibleRect(sA.visibleRect);
    // Each band is 40dp tall, e.g. 120 px at density 3. If the visible rect is too short for two
    // separate bands they overlap, and the view is dropped. At density 3 a 200 px view has bands
    // 0–120 and 80–200, so it gets no autoscroll. A height of exactly 240 only makes the bands
    // touch, which Rect.intersects does not count.
    sA.topArea.set(sA.visibleRect.left,sA.visibleRect.top,sA.visibleRect.right,sA.visibleRect.top+Math.round(CONST_AUTOSCROLL_INTERACTIVEAREA*mDisplayInfos.density));
    sA.bottomArea.set(sA.visibleRect.left,sA.visibleRect.bottom-Math.round(CONST_AUTOSCROLL_INTERACTIVEAREA*mDisplayInfos.density),sA.visibleRect.right,sA.visibleRect.bottom);
    if(Rect.intersects(sA.topArea,sA.bottomArea)) {
      sA.view=null;
    }
    // Returns true even when the view was dropped for overlapping bands. Only a missing view gives
    // false.
    return true;
  }

  private void fillIntentHoverEnterExtra(Intent intent,MotionEvent motionEvent,View targetView,final ArrayList<String> stringsFromTextView,int cursorTypeIndex) {
    intent.putExtra("cursorTypeIndex", cursorTypeIndex);
    intent.putExtra("xy", new int[]{Math.round(motionEvent.getRawX()), Math.round(motionEvent.getRawY())});
    // The hash code identifies the view to the receiver across broadcasts.
    intent.putExtra("hashC", targetView.hashCode());
    intent.putExtra("classN", targetView.getClass().getSimpleName());
    intent.putExtra("enabled", targetView.isEnabled());
    int superClass;
    // Order matters: Button and EditText both extend TextView, so they are tested before TextView.
    // ImageView subclasses such as ImageButton are reported as image views.
    if (targetView instanceof ImageView) {
      superClass=XPEN_SUPERCLASS_IMAGEVIEW;
    } else if (targetView instanceof Button) {
      superClass=XPEN_SUPERCLASS_BUTTON;
    } else if (targetView instanceof EditText) {
      superClass=XPEN_SUPERCLASS_EDITTEXT;
    } else if (targetView instanceof TextView) {
      superClass=XPEN_SUPERCLASS_TEXTVIEW;
    } else {
      superClass=XPEN_SUPERCLASS_UNKNOWN;
    }
    intent.putExtra("Sclass", superClass);
    intent.putExtra("vId", targetView.getId());
    targetView.getGlobalVisibleRect(mCurrentViewRect);
    intent.putExtra("vRect", mCurrentViewRect);
    intent.putExtra("clickListener", targetView.hasOnClickListeners());
    intent.putStringArrayListExtra("texts", stringsFromTextView);
    final ViewParent parentSrc=targetView.getParent();
    if(parentSrc!=null && parentSrc instanceof View) {
      intent.putExtra("srcVId", ((View)parentSrc).getId());
    }
    intent.putExtra("srcPkg", mAppInformations.packageName);
    intent.putExtra("srcPkgVersion", mAppInformations.versionCode);
  }

  /**
   * Returns whether a hint may be armed: always false for EditText, always true for other
   * TextViews and unknown views, and the caller's flag for ImageView and its subclasses.
   */
  private boolean fillIntentHoverSetCursorShapeExtra(Intent intent,View targetView,boolean hasStringsInner, boolean isTextSelectionAllowed) {
    int superClass;
    intent.putExtra("enabled", targetView.isEnabled());
    intent.putExtra("hasAvailableText", hasStringsInner);
    intent.putExtra("isTextSelection", isTextSelectionAllowed);
    // EditText extends TextView, so it must be tested first or it would be reported as a plain
    // TextView.
    if (targetView instanceof EditText) {
      superClass=XPEN_SUPERCLASS_EDITTEXT;
      EditText textView=(EditText)targetView;
      int rawHeight=textView.getHeight();
      int padding=textView.getTotalPaddingTop()+textView.getTotalPaddingBottom();
      // Falls back to 10% when there is no padding, e.g. height 100 with padding 0 gives 90.
      rawHeight-=(padding>0?padding:Math.round(rawHeight*0.1f));
      intent.putExtra("height",rawHeight);
      hasStringsInner=false; // no hint for edit texts
    } else if (targetView instanceof TextView) {
      superClass=XPEN_SUPERCLASS_TEXTVIEW;
      int textViewAskedHeight;
      Layout txtLayout=getTextViewLayout((TextView)targetView);
      if(txtLayout!=null) {
        final int lineIndex=txtLayout.getLineForOffset(0);
        final int tTop=txtLayout.getLineTop(lineIndex);
        final int rawHeight=txtLayout.getLineBaseline(lineIndex);
        // First line from top to baseline, e.g. top 0 and baseline 38 give 38 px.
        textViewAskedHeight=rawHeight-tTop;
      } else {
        // no layout yet, use 20dp:
        textViewAskedHeight=Math.round(20f*mDisplayInfos.metrics.density);
      }
      intent.putExtra("height",textViewAskedHeight);
      hasStringsInner=true;
    } else if (targetView instanceof ImageView) {
      superClass=XPEN_SUPERCLASS_IMAGEVIEW;
    } else {
      superClass=XPEN_SUPERCLASS_UNKNOWN;
      hasStringsInner=true;
    }
    intent.putExtra("Sclass", superClass);
    return hasStringsInner;
  }

  private CharIndexResult getCharIndexAtCoords(TextView textView,final float eventX,final float eventY,boolean isBoundAreaRequested) {
    final CharIndexResult result=new CharIndexResult();
    if(mSpannableTextView!=null) {
      // Converts view coordinates to layout coordinates: subtract padding, add scroll. For example
      // x 50 with padding 16 and scrollX 0 gives 34.
      final Point viewPadding=new Point(textView.getTotalPaddingStart(),textView.getTotalPaddingTop());
      float pX=eventX-viewPadding.x;
      float pY=eventY-viewPadding.y;
      pX+=textView.getScrollX();
      pY+=textView.getScrollY();
      Layout textViewLayout=getTextViewLayout(textView);
      if(textViewLayout!=null) {
        // Scans every character on each call. Each character box spans ascent to baseline, and
        // from its x to the next character's x. The last character extends to the end of its line.
        for(int charIndex=0;charIndex<mSpannableTextView.length();charIndex++) {
          final int tLine=textViewLayout.getLineForOffset(charIndex);
          final int tBaseLine=textViewLayout.getLineBaseline(tLine);
          final int tAscent=textViewLayout.getLineAscent(tLine);
          final int lineLineEnd=textViewLayout.getLineEnd(tLine);
          final float startPos=textViewLayout.getPrimaryHorizontal(charIndex);
          float endPos;
          if(charIndex+1<mSpannableTextView.length()) {
            endPos=textViewLayout.getPrimaryHorizontal(charIndex+1)-startPos;
            mSpannableCharRectFromCoords.set(startPos,(float)(tBaseLine+tAscent),startPos + endPos,(float) tBaseLine);
          } else {
            endPos=textViewLayout.getPrimaryHorizontal(lineLineEnd);
            mSpannableCharRectFromCoords.set(startPos,(float)(tBaseLine+tAscent),endPos,(float) tBaseLine);
          }
          if(mSpannableCharRectFromCoords.contains(pX,pY)) {
            if(result.charIndex==CharIndexStatus.NOTFOUND.code) {
              result.charIndex=charIndex;
              // Without a bounds request the scan stops at the first hit. With one it keeps going
              // so every line adds to the bounds.
              if(!isBoundAreaRequested) {
                break;
              }
            }
          }
          if(isBoundAreaRequested && -1!=tLine) {
            final int startIndex=textViewLayout.getLineStart(tLine);
            // Bounds are in view coordinates (padding added back, scroll not), matching hover
            // event x/y.
            result.bounds.left=Math.min(result.bounds.left,viewPadding.x+textViewLayout.getPrimaryHorizontal(startIndex));
            result.bounds.top=Math.min(result.bounds.top,viewPadding.y+tBaseLine+tAscent);
            result.bounds.right=Math.max(result.bounds.right,viewPadding.x+textViewLayout.getPrimaryHorizontal(lineLineEnd));
            result.bounds.bottom=Math.max(result.bounds.bottom,viewPadding.y+tBaseLine);
          }
        }
        return result;
      }
    }
    result.charIndex=CharIndexStatus.ERROR.code;
    return result;
  }

  private ArrayList<String> getStringsFromTextView(TextView textView) {
    final ArrayList<String> strings=new ArrayList<>(TEXT_ArrayInitItems);
    CharSequence checkedText=textView.getText();
    String tString;
    if(null!=checkedText && checkedText.length()>0) {
      // Caps the text sent to the receiver, e.g. a 10000-char text is cut to its first 8192 chars.
      if(checkedText.length()>CONST_HINT_TEXT_SIZE_LIMIT) checkedText=checkedText.subSequence(0, CONST_HINT_TEXT_SIZE_LIMIT);
      tString=String.valueOf(checkedText);
      if(null!=tString && !tString.isEmpty())
        strings.set(TEXT_ArrayIndex_TEXT, String.valueOf(checkedText));
    }
    checkedText=textView.getHint();
    if(null!=checkedText && checkedText.length()>0){
      tString=String.valueOf(checkedText);
      if(null!=tString && !tString.isEmpty())
        strings.set(TEXT_ArrayIndex_HINT,String.valueOf(checkedText));
    }
    return getStringsFromView(textView,strings);
  }

  private ArrayList<String> getStringsFromView(View view) {
    return getStringsFromView(view,null);
  }

  private ArrayList<String> getStringsFromView(View view,final ArrayList<String> fillerStrings) {
    final ArrayList<String> strings=(fillerStrings!=null)?fillerStrings:(new ArrayList<>(TEXT_ArrayInitItems));
    CharSequence checkedText=view.getContentDescription();
    String tString;
    if(null!=checkedText && checkedText.length()>0){
      tString=String.valueOf(checkedText);
      if(null!=tString && !tString.isEmpty())
        strings.set(TEXT_ArrayIndex_CONTENTDESCRIPTION, tString);
    }
    Object checkTagAsParent=view.getTag();
    if(null!=checkTagAsParent && (checkTagAsParent instanceof String || checkTagAsParent instanceof CharSequence)){
      tString=String.valueOf(checkTagAsParent);
      // The literal string "null" is not stored as a tag.
      if(null!=tString && !tString.isEmpty() && !tString.equals("null"))
        strings.set(TEXT_ArrayIndex_TAG,tString);
    }
    return strings;
  }

  private Layout getTextViewLayout(TextView textView) {
    Layout textViewLayout=null;
    if(textView!=null) {
      // getLayout() is not read during a layout pass. Callers get null and fall back.
      if (!textView.isInLayout()) {
        textViewLayout=textView.getLayout();
      }
    }
    return textViewLayout;
  }

  private boolean hasAvailableText(ArrayList<String> strings,int fromIndex) {
    for(int sIndex=fromIndex; sIndex<strings.size(); sIndex++) {
      final String findStringNotNull=strings.get(sIndex);
      if(findStringNotNull!=null && !findStringNotNull.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private ViewParent isContainedInScrollView(ViewParent targetView) {
    while(targetView!=null) {
      if((targetView instanceof View) && ((View)targetView).isScrollContainer() && ((View)targetView).isEnabled() &&
              (((View)targetView).canScrollVertically(-1) || ((View)targetView).canScrollVertically(1)) &&
              ((View)targetView).getMeasuredWidth()<=mDisplayInfos.screenSize.x && ((View)targetView).getMeasuredHeight()<=mDisplayInfos.screenSize.y) {
        return targetView;
      }
      targetView=targetView.getParent();
    }
    return null;
  }

  private boolean isHoverScrollableArea(final ScrollArea sA,MotionEvent hoverEvent) {
    final int[] rawCoordinates=new int[]{Math.round(hoverEvent.getRawX()), Math.round(hoverEvent.getRawY())};
    return ((sA.view!=null && sA.topArea.contains(rawCoordinates[0], rawCoordinates[1])) ||
            sA.bottomArea.contains(rawCoordinates[0], rawCoordinates[1]));
  }

  /**
   * Any pressed button counts, not only the stylus primary button.
   */
  private boolean isStylusButtonStatePresent(MotionEvent hoverEvent) {
    return hoverEvent.getButtonState()!=0;
  }

  private void performTextViewLongClick(TextView textView) {
    if(textView!=null) {
      if (!textView.isAttachedToWindow()) return;
      try{
        // Reflection path: find TextView's field of type android.widget.Editor and call its
        // performLongClick(false). Then set mDiscardNextActionUp so the stylus lift does not
        // cancel the selection.
        final Class<?> classTextView=Class.forName("android.widget.TextView");
        final Object recastView=classTextView.cast(textView);
        final Class<?> classObject=recastView.getClass();
        boolean checkField = false;
        if(classObject!=null) {
          for (final Field f : classTextView.getDeclaredFields()) {
            f.setAccessible(true);
            final String fName = f.getType().getName();
            if (fName.equals("android.widget.Editor")) {
              // call the editor's long click method:
              Class<?> editor = Class.forName(fName);
              final Method performLongClick = editor.getDeclaredMethod("performLongClick", boolean.class);
              final Object editorObject = f.get(recastView);
              if(editorObject!=null) {
                performLongClick.setAccessible(true);
                performLongClick.invoke(editorObject, false);
                // make the editor ignore the next ACTION_UP:
                final Field[] subfieldList = editor.getDeclaredFields();
                for (final Field f1 : subfieldList) {
                  final String f1Name = f1.getName();
                  if (f1Name.equals("mDiscardNextActionUp")) {
                    f1.setAccessible(true);
                    f1.setBoolean(editorObject, true);
                    checkField = true;
                    break;
                  }
                }
              }
              break;
            }
          }
        }
        // Thrown on purpose to reach the public performLongClick() fallback whenever the Editor
        // field or its flag was not found.
        if(!checkField) throw new RuntimeException();
        textView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      } catch (final RuntimeException | InvocationTargetException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException ignored) {
        textView.performLongClick();
      }
    }
  }

  private void processHint_HOVER_ENTER(View targetView,MotionEvent hoverEvent,final ArrayList<String> stringsFromTextView,boolean sendScaryMarker) {
    if (stringsFromTextView != null) {
      mIntentHoverEnter.replaceExtras(mBundleNULLED);
      fillIntentHoverEnterExtra(mIntentHoverEnter,hoverEvent,targetView,stringsFromTextView,-1);
      targetView.getContext().sendBroadcast(mIntentHoverEnter);
      if(!sendScaryMarker) mHint_LastHideEvent=SystemClock.uptimeMillis();
      mHint_LastMoveEvent = SystemClock.uptimeMillis()+150;
    }
  }

  private void processHint_HOVER_EXIT(View targetView) {
    targetView.getContext().sendBroadcast(mIntentHoverExit);
    mHint_LastHideEvent=SystemClock.uptimeMillis();
    // The cursor shape is held off for 200 ms after a hide.
    mHint_LastChangeCursorShape=SystemClock.uptimeMillis()+200;
  }

  private void processHoverImageView(ImageView imageView,MotionEvent hoverEvent) {
    if(mAutoScroll_IsScrolling) return;
    if(imageView.isInLayout()) {
      return;
    }
    final int hC=imageView.hashCode();
    // Scroll bands are rebuilt once per orientation change. The field starts at -2, which matches
    // no Configuration orientation, so the first hover always builds them.
    if(mHintLastScreenOrientation!=mDisplayInfos.orientation) {
      if(mScrollableViewArea.view==null) {
        final ViewParent checkParent = isContainedInScrollView(imageView.getParent());
        if(checkParent!=null) mScrollableViewArea.view=(View)checkParent;
      }
      createScrollAreas(mScrollableViewArea);
      mHintLastScreenOrientation=mDisplayInfos.orientation;
    }
    if(mHover_LastHashView!=hC) {
      final ViewParent scrollParent=isContainedInScrollView(imageView.getParent());
      if(scrollParent!=null) {
        mScrollableViewArea.view=(View)scrollParent;
        createScrollAreas(mScrollableViewArea);
        if(isHoverScrollableArea(mScrollableViewArea,hoverEvent)) {
          mHover_LastHashView=hC;
          mHint_ShowAfterDelay=0;
          mHint_LastMoveEvent=SystemClock.uptimeMillis();
          mHint_LastChangeCursorShape=SystemClock.uptimeMillis();
          mHint_LastHideEvent=SystemClock.uptimeMillis();
          // Left true on purpose so the next hover event stops at the autoscroll gate. It is
          // cleared when the autoscroll check sees the pen outside both bands.
          mAutoScroll_IsScrolling=true; // disable event proc for current cycle.
          return;
        }
      }
    }
    mHover_LastHashView=hC;
    switch (hoverEvent.getAction()) {
      case MotionEvent.ACTION_HOVER_MOVE:
        // mHint_LastMoveEvent is a deadline pushed forward on every move. A gap between hover
        // moves longer than that window restarts the hint cycle at 0, so a hint can show again
        // after a pause.
        if (SystemClock.uptimeMillis() > mHint_LastMoveEvent) mHint_ShowAfterDelay = 0;
        // mHint_ShowAfterDelay holds 0 (send the cursor shape and arm), a future uptime (show the
        // hint after it), or MAX_VALUE (the hint was shown or there is nothing to show).
        if (mHint_ShowAfterDelay == Long.MAX_VALUE) {
          mHint_LastMoveEvent=SystemClock.uptimeMillis()+100;
          return;
        } else if (mHint_ShowAfterDelay == 0) {
          if (SystemClock.uptimeMillis() > mHint_LastChangeCursorShape) {
            mIntentHoverSetCursorShape.replaceExtras(mBundleNULLED);
            // Counting from index 1 skips the visible text slot. Only hint, content description or
            // tag make an image view show a hint.
            if (fillIntentHoverSetCursorShapeExtra(mIntentHoverSetCursorShape, imageView, hasAvailableText(getStringsFromView(imageView), 1),false)) {
              mHint_ShowAfterDelay = SystemClock.uptimeMillis() + CONST_HINT_DELAYtoSHOW; // wait for show the popup
            } else {
              mHint_ShowAfterDelay=Long.MAX_VALUE;
            }
            imageView.getContext().sendBroadcast(mIntentHoverSetCursorShape);
            mHint_LastChangeCursorShape = SystemClock.uptimeMillis() + 300;
          }
        } else if (SystemClock.uptimeMillis() > mHint_ShowAfterDelay && (SystemClock.uptimeMillis()-mHint_LastHideEvent)>150) {
          processHint_HOVER_ENTER(imageView,hoverEvent,getStringsFromView(imageView),true);
          mHint_ShowAfterDelay=Long.MAX_VALUE;
        }
        mHint_LastMoveEvent = SystemClock.uptimeMillis()+200;
        return;
      case MotionEvent.ACTION_HOVER_ENTER:
        mHint_ShowAfterDelay=0;
        if(mHint_ShowAfterDelay>0) processHint_HOVER_EXIT(imageView);
        mHint_ShowAfterDelay=0;
        return;
      case MotionEvent.ACTION_HOVER_EXIT:
        if(mHint_ShowAfterDelay>0) processHint_HOVER_EXIT(imageView);
        // reset/hide/suppress hint window:
        mHint_ShowAfterDelay=0;
        return;
    }
  }

  private void processHoverTextView(TextView textView,MotionEvent hoverEvent) {
    if(mAutoScroll_IsScrolling) return;
    if(textView.isInLayout()) {
      return;
    }
    final int hC=textView.hashCode();
    if(mHintLastScreenOrientation!=mDisplayInfos.orientation) {
      if(mScrollableViewArea.view==null) {
        final ViewParent checkParent = isContainedInScrollView(textView.getParent());
        if(checkParent!=null) mScrollableViewArea.view=(View)checkParent;
      }
      createScrollAreas(mScrollableViewArea);
      mHintLastScreenOrientation=mDisplayInfos.orientation;
    }
    if(mHover_LastHashView!=hC) {
      final ViewParent scrollParent=isContainedInScrollView(textView.getParent());
      if(scrollParent!=null) {
        mStylusButtonPressed=false;
        mScrollableViewArea.view=(View)scrollParent;
        createScrollAreas(mScrollableViewArea);
        if(isHoverScrollableArea(mScrollableViewArea,hoverEvent)) {
          mHover_LastHashView=hC;
          mHint_ShowAfterDelay=0;
          mHint_LastMoveEvent=SystemClock.uptimeMillis();
          mHint_LastChangeCursorShape=SystemClock.uptimeMillis();
          mHint_LastHideEvent=SystemClock.uptimeMillis();
          mAutoScroll_IsScrolling=true; // disable event proc for current cycle.
          return;
        }
      }
    }
    mHover_LastHashView=hC;
    switch (hoverEvent.getAction()) {
      case MotionEvent.ACTION_HOVER_MOVE:
        // The button edge toggles selection mode. A press snapshots and prepares the view. A
        // release with no selection made restores it on a later pass.
        if (hoverEvent.getToolType(0)==MotionEvent.TOOL_TYPE_STYLUS) {
          final boolean checkButtonState=isStylusButtonStatePresent(hoverEvent);
          if (checkButtonState != mStylusButtonPressed) {
            if (checkButtonState) {
              mTextViewState=new TextViewState(textView);
              // force remove selection:
              if (mSpannableTextView != null) Selection.removeSelection(mSpannableTextView);
              mSpannableSelection.set(0, 0);
              mStylusTextSelecting = false;
            } else {
              if(textView.isTextSelectable() && mTextViewState!=null && mSpannableSelection.x<=0 && mSpannableSelection.y<=0 &&
                      !mStylusTextSelecting) {
                TextViewState savedState=null;
                try {
                  savedState=(TextViewState)mTextViewState.clone();
                } catch (CloneNotSupportedException ignored) {
                }
                mTextViewState=null;
                final TextViewState finalSavedState = savedState;
                textView.post(new Runnable() {
                  @Override
                  public void run() {
                    selectionFinished(textView, finalSavedState);
                  }
                });
              }
              if((mSpannableSelection.x<=0 && mSpannableSelection.y<=0) || mStylusTextSelecting) mStylusTextSelecting=false;
              mIntentHoverSetCursorShape.replaceExtras(mBundleNULLED);
              fillIntentHoverSetCursorShapeExtra(mIntentHoverSetCursorShape, textView, hasAvailableText(getStringsFromTextView(textView), 1),false);
              mHint_ShowAfterDelay=0;
              textView.getContext().sendBroadcast(mIntentHoverSetCursorShape);
              mHint_LastChangeCursorShape = SystemClock.uptimeMillis() + 300;
            }
            mStylusButtonPressed = checkButtonState;
          } // else no button change ...
        }
        final float hintSize=20f*mDisplayInfos.metrics.density;

        // While a stylus selection is running or a TextViewState snapshot exists, hint timing is
        // frozen.
        if(!mStylusTextSelecting && mTextViewState==null) {
          // An all-zero mHint_StartedPoint means no anchor is set; hover enter and exit reset it
          // to zeros. A sum of edges other than 0 is the "anchor set" test. After a hint cycle,
          // moving more than hintSize away from the anchor re-sends the cursor shape.
          if (mHint_ShowAfterDelay == Long.MAX_VALUE && mHint_StartedPoint.left+mHint_StartedPoint.top+mHint_StartedPoint.right+mHint_StartedPoint.bottom!=0f && !mHint_StartedPoint.contains(hoverEvent.getX(),hoverEvent.getY())) {
            if (SystemClock.uptimeMillis() > mHint_LastChangeCursorShape) {
              mIntentHoverSetCursorShape.replaceExtras(mBundleNULLED);
              fillIntentHoverSetCursorShapeExtra(mIntentHoverSetCursorShape, textView, hasAvailableText(getStringsFromTextView(textView), 1),false);
              textView.getContext().sendBroadcast(mIntentHoverSetCursorShape);
              mHint_LastChangeCursorShape = SystemClock.uptimeMillis() + 300;
            }
            // MAX_VALUE-1 is a separate marker from MAX_VALUE. It means the pen left the anchor
            // box after a hint cycle. The check in the no-selection branch excludes it, so the
            // next move re-arms the hint the same way 0 does.
            mHint_ShowAfterDelay = Long.MAX_VALUE-1;
            mHint_LastMoveEvent=SystemClock.uptimeMillis()+100;
            mHint_LastHideEvent=SystemClock.uptimeMillis();
            mAutoScroll_IsScrolling=false;
            mHint_StartedPoint.set(hoverEvent.getX() - hintSize, hoverEvent.getY() - hintSize, hoverEvent.getX() + hintSize, hoverEvent.getY() + hintSize);
            return;
          } else if (SystemClock.uptimeMillis() > mHint_LastMoveEvent) {
            mHint_ShowAfterDelay = 0;
          }
        }

        // Selection feedback applies only to the view whose id was snapshotted.
        if (mStylusButtonPressed && mSpannableTextView!=null && mTextViewState!=null && mTextViewState.viewId==textView.getId()) { // no effect if not enabled & started.
          if (SystemClock.uptimeMillis() > mHint_LastChangeCursorShape) {
            if(mTextViewState.selectionBounds.contains(hoverEvent.getX(),hoverEvent.getY())) {
              mIntentHoverSetCursorShape.replaceExtras(mBundleNULLED);
              fillIntentHoverSetCursorShapeExtra(mIntentHoverSetCursorShape, textView, hasAvailableText(getStringsFromTextView(textView), 1),true);
              textView.getContext().sendBroadcast(mIntentHoverSetCursorShape);
              mHint_LastChangeCursorShape = SystemClock.uptimeMillis() + 300;
            }
          }
          mHint_ShowAfterDelay = 0;
          return;
        } else {
          if(!mStylusButtonPressed && mSpannableSelection.x<=0 && mSpannableSelection.y<=0) {
            // no selection, hint check ...
            if(mHint_ShowAfterDelay!=0 && mHint_ShowAfterDelay!=Long.MAX_VALUE-1) {
              if (SystemClock.uptimeMillis() > mHint_ShowAfterDelay && (SystemClock.uptimeMillis()-mHint_LastHideEvent)>150) {
                processHint_HOVER_ENTER(textView,hoverEvent,getStringsFromTextView(textView),true);
                mHint_ShowAfterDelay = Long.MAX_VALUE;
              }
            } else {
              mHint_StartedPoint.set(hoverEvent.getX() - hintSize, hoverEvent.getY() - hintSize, hoverEvent.getX() + hintSize, hoverEvent.getY() + hintSize);
              if (SystemClock.uptimeMillis() > mHint_LastChangeCursorShape) {
                mIntentHoverSetCursorShape.replaceExtras(mBundleNULLED);
                if (fillIntentHoverSetCursorShapeExtra(mIntentHoverSetCursorShape, textView, hasAvailableText(getStringsFromTextView(textView), 1),false)) {
                  mHint_ShowAfterDelay = SystemClock.uptimeMillis() + CONST_HINT_DELAYtoSHOW; // wait for show the popup
                } else {
                  mHint_ShowAfterDelay=Long.MAX_VALUE;
                }
                textView.getContext().sendBroadcast(mIntentHoverSetCursorShape);
                mHint_LastChangeCursorShape = SystemClock.uptimeMillis() + 300;
              }
            }
            mHint_LastMoveEvent = SystemClock.uptimeMillis()+200;
            return;
          } else {
            // background interact, reset & suppress:
            mHint_ShowAfterDelay = 0;
            mHint_LastMoveEvent = SystemClock.uptimeMillis();
            mHint_LastChangeCursorShape = SystemClock.uptimeMillis();
            mHint_LastHideEvent = SystemClock.uptimeMillis();
            mAutoScroll_IsScrolling=false;
            return;
          }
        }

      case MotionEvent.ACTION_HOVER_ENTER:
        mHint_ShowAfterDelay=0;
        mHint_StartedPoint.set(0f,0f,0f,0f);
        return;
      case MotionEvent.ACTION_HOVER_EXIT:
        if(hoverEvent.getToolType(0)==MotionEvent.TOOL_TYPE_STYLUS) {
          final boolean checkButtonState=isStylusButtonStatePresent(hoverEvent);
          mStylusButtonPressed = checkButtonState;
          mStylusTextSelecting=false;
        }
        mHint_StartedPoint.set(0f,0f,0f,0f);
        if(mHint_ShowAfterDelay>0) processHint_HOVER_EXIT(textView);
        // reset/hide/suppress hint window:
        mHint_ShowAfterDelay=0;
        return;
    }
  }

  private void selectionFinished(final TextView targetView,final TextViewState savedState) {
    if(targetView.isAttachedToWindow() && savedState!=null) savedState.restore(targetView);
    // reset all selection states ...
    mStylusTextSelecting = false;
    mStylusButtonPressed = false;
    mSpannableTextView = null;
    mSpannableSelection.set(0, 0);
  }

  @Override
  public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam) {
    // on the command app: announce the module and its configuration
    final String classNameToHitCommand="com.dravonex.spencommand.XPen";
    if(lpparam.packageName.equals("com.dravonex.spencommand")) {
      XposedHelpers.findAndHookMethod(classNameToHitCommand, lpparam.classLoader, "stopSendStartedIntent", Context.class, new XC_MethodHook() {
        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
          final Context ctx=(Context)param.args[0];
          final Intent startedIntent=new Intent("com.dravonex.spencommand.XPEN_STARTED");
          startedIntent.setPackage("com.dravonex.spencommand");
          startedIntent.setComponent(new ComponentName("com.dravonex.spencommand", "com.dravonex.spencommand.broadcastsReceiver"));
          // Order is read by the receiver: text size limit, hint delay, autoscroll start delay,
          // band height in px. If no Activity has been created in this process yet, the band
          // height is the raw 40.
          startedIntent.putExtra("cfgHint",new int[]{
              CONST_HINT_TEXT_SIZE_LIMIT,
              CONST_HINT_DELAYtoSHOW,
              CONST_AUTOSCROLL_DELAYofSTART,
              (mAutoScroll_AreaInPixels!=0?mAutoScroll_AreaInPixels:CONST_AUTOSCROLL_INTERACTIVEAREA)
          });
          ctx.sendBroadcast(startedIntent);
        }
      });
    }
    // Hooked in every package, the command app and system UI included, because this comes before
    // the early return below.
    XposedHelpers.findAndHookMethod(className_Activity, lpparam.classLoader, "onCreate", Bundle.class, new XC_MethodHook() {
          @Override
          protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
            //
            // SET MAIN WINDOW STATES:
            //
            final Activity self = (Activity) param.thisObject;
            if(self!=null) {
              final PackageInfo pInfo = self.getPackageManager().getPackageInfo(self.getPackageName(), 0);
              mAppInformations.versionCode = pInfo.versionCode;
              mAppInformations.packageName = self.getApplicationContext().getPackageName();
              // Created once per process. Later activities only refresh the band height from the
              // stored density.
              if (mDisplayInfos == null) {
                mDisplayInfos = new DisplayInfo(self);
                mLastScreenOrientation = -2;
              }
              mAutoScroll_AreaInPixels = Math.round(CONST_AUTOSCROLL_INTERACTIVEAREA * mDisplayInfos.density);
              // Gives hint and cursor-shape handling a 250 ms grace period after each activity is
              // created.
              mHint_LastChangeCursorShape=SystemClock.uptimeMillis()+250;
              mHint_ShowAfterDelay=0;
              mHint_LastMoveEvent=SystemClock.uptimeMillis()+250;
            }
          }
        }
    );
    if(lpparam.packageName.equals("com.dravonex.spencommand") || lpparam.packageName.equals("com.android.systemui")) {
      // leave the command app and the system UI untouched.
      return;
    }
    // Replaces onTouchEvent: the original still runs unless a stylus selection branch consumes the
    // event. Surface and texture views always pass straight through.
    XposedHelpers.findAndHookMethod(View.class, "onTouchEvent", MotionEvent.class, new XC_MethodReplacement() {

          private Object invokeOriginal(MethodHookParam param) throws Throwable {
            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
          }

          @Override
          protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
            if(param.thisObject instanceof SurfaceView || param.thisObject instanceof TextureView) return invokeOriginal(param);
            final MotionEvent motionEvent=(MotionEvent)param.args[0];
            final View targetView =(View)param.thisObject;
            // Masked so the pointer index bits of multi-touch actions do not hide DOWN/MOVE/UP.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
              case MotionEvent.ACTION_DOWN:
                if(motionEvent.getToolType(0)==MotionEvent.TOOL_TYPE_STYLUS) {
                  if(targetView instanceof TextView && mSpannableTextView!=null && mStylusButtonPressed) {
                    mStylusTextSelecting=true;
                    // Keeps parent scroll containers from taking over the drag. It is released
                    // again on ACTION_UP.
                    targetView.getParent().requestDisallowInterceptTouchEvent(true);
                    final TextView textView=(TextView)targetView;
                    // before the long click, add the translate item to the selection menu:
                    textView.setCustomSelectionActionModeCallback(new TranslateCallback(textView, new DestroyListener() {
                      @Override
                      public void onDestroy() {
                        textView.post(new Runnable() {
                          @Override
                          public void run() {
                            // update state when all done, only restore.
                            if(mTextViewState!=null) mTextViewState.restore(textView);
                          }
                        });
                      }
                    }));
                    performTextViewLongClick(textView);
                    final CharIndexResult xyCheckIndex=getCharIndexAtCoords((TextView)targetView,motionEvent.getX(),motionEvent.getY(),false);
                    // Anchor (start) character under the pen. A miss or an error (-2/-1) anchors
                    // at 0.
                    mSpannableSelection.x=xyCheckIndex.charIndex>=0?xyCheckIndex.charIndex:0; // fetch current char at init coordinates
                    return true; // CONSUME EVENT
                  }
                }
                break;
              case MotionEvent.ACTION_MOVE:
                if(motionEvent.getToolType(0)==MotionEvent.TOOL_TYPE_STYLUS && targetView instanceof TextView) {
                  final TextView textView=(TextView)targetView;
                  // only moves of at least 1.5dp update the selection:
                  if(mStylusTextSelecting && (Math.abs(mLastTextSelectionMoveDownEvent.x-motionEvent.getX())>=mDisplayInfos.metrics.density*1.5f
                          || Math.abs(mLastTextSelectionMoveDownEvent.y-motionEvent.getY())>=1.5f*mDisplayInfos.metrics.density)) {
                    final boolean checkButtonState=isStylusButtonStatePresent(motionEvent);
                    // The button was released mid-drag: send the selection cursor shape again
                    // once.
                    if(mStylusButtonPressed!=checkButtonState && !checkButtonState) {
                      mIntentHoverSetCursorShape.replaceExtras(mBundleNULLED);
                      fillIntentHoverSetCursorShapeExtra(mIntentHoverSetCursorShape, textView, hasAvailableText(getStringsFromTextView(textView), 1),true);
                      mHint_ShowAfterDelay=0;
                      textView.getContext().sendBroadcast(mIntentHoverSetCursorShape);
                      mHint_LastChangeCursorShape=SystemClock.uptimeMillis()+300;
                    }
                    mStylusButtonPressed=checkButtonState;
                    if(checkButtonState && mSpannableTextView!=null) {
                      // Inside the view the selection end follows the pen. Outside it, the whole
                      // text is selected.
                      if(motionEvent.getX()>=0f && motionEvent.getY()>=0f && motionEvent.getX()<=targetView.getMeasuredWidth() && motionEvent.getY()<=targetView.getMeasuredHeight()) {
                        final CharIndexResult xyCheckIndex=getCharIndexAtCoords(textView,motionEvent.getX(),motionEvent.getY(),false);
                        if(xyCheckIndex.charIndex>=0) mSpannableSelection.y=xyCheckIndex.charIndex;
                        // Only forward ranges (start < end, end <= length) are applied. Dragging
                        // back before the anchor leaves the selection unchanged.
                        if(mSpannableSelection.x>=0 && mSpannableSelection.y>0 && mSpannableSelection.x<mSpannableSelection.y && mSpannableSelection.y<=mSpannableTextView.length()) {
                          // Applied on a later UI loop pass, and skipped if the selection state
                          // was cleared in between.
                          textView.post(new Runnable() {
                            @Override
                            public void run() {
                              if(mSpannableTextView!=null) Selection.setSelection(mSpannableTextView, mSpannableSelection.x, mSpannableSelection.y);
                            }
                          });
                        }
                      } else {
                        // outside of the view: select the whole text
                        mSpannableSelection.x=0;
                        mSpannableSelection.y=mSpannableTextView.length();
                        if(mSpannableSelection.y>0 && mSpannableSelection.x<mSpannableSelection.y) {
                          textView.post(new Runnable() {
                            @Override
                            public void run() {
                              if(mSpannableTextView!=null) Selection.setSelection(mSpannableTextView, mSpannableSelection.x, mSpannableSelection.y);
                            }
                          });
                        }
                      }
                    }
                    mLastTextSelectionMoveDownEvent.set(motionEvent.getX(),motionEvent.getY());
                    return true;
                  }
                }
                break;
              case MotionEvent.ACTION_UP:
                mHint_ShowAfterDelay=0;
                if(param.thisObject instanceof EditText) {
                  // For EditText the timestamps are set in the past so the cursor shape and hint
                  // can resume at once. Other views are held off for 500 ms.
                  mHint_LastChangeCursorShape=SystemClock.uptimeMillis()-500;
                  mHint_LastMoveEvent=SystemClock.uptimeMillis()-250;
                } else {
                  mHint_LastChangeCursorShape=SystemClock.uptimeMillis()+500;
                  mHint_LastMoveEvent=SystemClock.uptimeMillis()+500;
                }
                if(motionEvent.getToolType(0)==MotionEvent.TOOL_TYPE_STYLUS) {
                  if(targetView instanceof TextView && mStylusTextSelecting) {
                    if(mTextViewState!=null && targetView.getId()==mTextViewState.viewId) {
                      mStylusButtonPressed=isStylusButtonStatePresent(motionEvent);
                      targetView.getParent().requestDisallowInterceptTouchEvent(false);
                      final TextView textView = (TextView) targetView;
                      // The final range is read back from the spannable, since the platform
                      // selection handles may have moved it.
                      mSpannableSelection.set(Selection.getSelectionStart(mSpannableTextView), Selection.getSelectionEnd(mSpannableTextView));
                      if (!mStylusButtonPressed) {
                        if (mSpannableTextView != null && mSpannableSelection.x >= 0 && mSpannableSelection.y>0 && mSpannableSelection.x<mSpannableSelection.y && mSpannableSelection.y < mSpannableTextView.length()) {
                          textView.post(new Runnable() {
                            @Override
                            public void run() {
                              if (mSpannableTextView != null) {
                                textView.post(new Runnable() {
                                  @Override
                                  public void run() {
                                    textView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                  }
                                });
                              }
                            }
                          });
                        }
                        return true; // STOP EVENT, DOUBLE SELECTION HANDLER POP
                      } else {
                        targetView.post(new Runnable() {
                          @Override
                          public void run() {
                            textView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                          }
                        });
                      }
                    }
                  }
                }
                break;
            }
            return invokeOriginal(param);
          }
        }
    );
    XposedHelpers.findAndHookMethod(TextView.class, "onSelectionChanged", int.class, int.class, new XC_MethodHook() {
      @Override
      protected void beforeHookedMethod(MethodHookParam param) {
        // Runs only after a stylus selection has ended (button up, no drag). A collapsed selection
        // (start == end) ends selection mode and restores the view on a later pass. A non-empty
        // range becomes the range sent for translation.
        if(mTextViewState!=null && mSpannableSelection.x>=0 && mSpannableSelection.y>0 && !mStylusButtonPressed && !mStylusTextSelecting) {
          final int selStart=(int)param.args[0];
          final int selEnd=(int)param.args[1];
          final TextView textView = (TextView) param.thisObject;
          if (textView.getId() == mTextViewState.viewId) {
            if(selStart==selEnd) {
              TextViewState savedState=null;
              // suppress last settled value & state.
              if(mTextViewState!=null) {
                try {
                  savedState=(TextViewState)mTextViewState.clone();
                } catch (CloneNotSupportedException ignored) {
                }
                mTextViewState=null;
              }
              final TextViewState finalSavedState = savedState;
              textView.post(new Runnable() {
                @Override
                public void run() {
                  selectionFinished(textView, finalSavedState);
                }
              });
            } else if(selEnd>selStart) {
              mSpannableSelection.set(selStart,selEnd);
            }
          }
        }
      }
    });
    XposedHelpers.findAndHookMethod(View.class, "onHoverEvent", MotionEvent.class, new XC_MethodHook() {
          @Override
          protected void beforeHookedMethod(MethodHookParam param) {
            if(param.thisObject instanceof SurfaceView || param.thisObject instanceof TextureView) {
              mAutoScroll_BlacklistedHash=0;
              return;
            } else if(param.thisObject instanceof View) {
              final View targetView = (View) param.thisObject;
              if (mDisplayInfos == null) {
                mDisplayInfos = new DisplayInfo(targetView.getContext());
                mLastScreenOrientation = -2;
              }
              // Orientation is polled at most every 500 ms. orientationCheckTime starts at 0, so
              // the first hover polls. Metrics are re-read only when the orientation changed.
              if(SystemClock.uptimeMillis() > mDisplayInfos.orientationCheckTime) {
                // re-check the orientation at most every 500ms:
                mDisplayInfos.orientation=targetView.getContext().getResources().getConfiguration().orientation;
                if (mLastScreenOrientation != mDisplayInfos.orientation) {
                  mDisplayInfos.updateMetrics(targetView.getContext()); // re-bounds metrics
                  mLastScreenOrientation = mDisplayInfos.orientation; // update internal storage.
                } // still ok, recheck in 500ms
                mDisplayInfos.orientationCheckTime=SystemClock.uptimeMillis()+500;
              }
              final MotionEvent motionEvent = (MotionEvent) param.args[0];
              // While selecting, autoscroll is fully reset and held off for 250 ms.
              if(mStylusTextSelecting) {
                mAutoScroll_BlacklistedHash=0;
                mAutoScroll_StartAfterDelay=0;
                mAutoScroll_IsScrolling=false;
                mScrollableViewArea.view=null;
                mAutoScroll_DiscardScrollEventsUntil=SystemClock.uptimeMillis()+250;
              } else {
                if (SystemClock.uptimeMillis() > mAutoScroll_DiscardScrollEventsUntil && !mStylusTextSelecting) {
                  final int[] rawCoordinates = new int[]{Math.round(motionEvent.getRawX()), Math.round(motionEvent.getRawY())};
                  if (motionEvent.getAction() == MotionEvent.ACTION_HOVER_MOVE && mScrollableViewArea.view != null) {
                    if(mAutoScroll_BlacklistedHash != mScrollableViewArea.view.hashCode()) {
                      createScrollAreas(mScrollableViewArea);
                      int scrollTo;
                      if (mScrollableViewArea.topArea.contains(rawCoordinates[0], rawCoordinates[1]))
                        scrollTo = CONST_AUTOSCROLL_UP;
                      else if (mScrollableViewArea.bottomArea.contains(rawCoordinates[0], rawCoordinates[1]))
                        scrollTo = CONST_AUTOSCROLL_DOWN;
                      else {
                        scrollTo = CONST_AUTOSCROLL_NONE;
                        mAutoScroll_StartAfterDelay = 0;
                        if (mAutoScroll_Status != CONST_AUTOSCROLL_NONE) {
                          mAutoScroll_Status = CONST_AUTOSCROLL_NONE;
                          mScrollableViewArea.view.getContext().sendBroadcast(mIntentAutoScrollEnd);
                        }
                      }
                      if (scrollTo != CONST_AUTOSCROLL_NONE) {
                        if (mAutoScroll_Status != scrollTo) {
                          // The first event inside a band only starts the 700 ms dwell timer. A
                          // later event after the timer expires starts scrolling. Once
                          // mAutoScroll_Status equals the band, this block is skipped.
                          if (mAutoScroll_StartAfterDelay == 0) {
                            // hit start auto-scroll timeout:
                            mAutoScroll_IsScrolling = false;
                            mAutoScroll_Status = CONST_AUTOSCROLL_NONE;
                            mAutoScroll_StartAfterDelay = SystemClock.uptimeMillis() + CONST_AUTOSCROLL_DELAYofSTART;
                          } else if (SystemClock.uptimeMillis() > mAutoScroll_StartAfterDelay) {
                            // fire auto-scroll up/down
                            if (scrollTo == CONST_AUTOSCROLL_DOWN) {
                              if(mScrollableViewArea.view.canScrollVertically(1)) {
                                // true if view can scroll to bottom
                                mAutoScroll_IsScrolling = true;
                                mAutoScroll_Status = CONST_AUTOSCROLL_DOWN;
                                mIntentAutoScrollStart.replaceExtras(mBundleNULLED);
                                mIntentAutoScrollStart.putExtra("scrollUp",false);
                                mScrollableViewArea.view.getContext().sendBroadcast(mIntentAutoScrollStart);
                              } else {
                                mScrollableViewArea.view.getContext().sendBroadcast(mIntentAutoScrollEnd);
                                // Nothing left to scroll this way: the target is dropped.
                                // Autoscroll then stays off until a hover handler finds a scroll
                                // parent again.
                                mScrollableViewArea.view = null;
                                mAutoScroll_Status = CONST_AUTOSCROLL_NONE;
                                mAutoScroll_IsScrolling = false;
                              }
                            } else if(scrollTo == CONST_AUTOSCROLL_UP) {
                              if(mScrollableViewArea.view.canScrollVertically(-1)) {
                                // true if view can scroll to top
                                mAutoScroll_IsScrolling = true;
                                mAutoScroll_Status = CONST_AUTOSCROLL_UP;
                                mIntentAutoScrollStart.replaceExtras(mBundleNULLED);
                                mIntentAutoScrollStart.putExtra("scrollUp",true);
                                mScrollableViewArea.view.getContext().sendBroadcast(mIntentAutoScrollStart);
                              } else {
                                mScrollableViewArea.view.getContext().sendBroadcast(mIntentAutoScrollEnd);
                                mScrollableViewArea.view = null;
                                mAutoScroll_Status = CONST_AUTOSCROLL_NONE;
                                mAutoScroll_IsScrolling = false;
                              }
                            }
                          }
                        } // else // already scrolling, was requested a time ago.
                      } else {
                        // end scrolling: current area.
                        mAutoScroll_IsScrolling = false;
                      }
                      int scrollDelta=0;
                      if (mAutoScroll_IsScrolling) {
                        switch (scrollTo) {
                          case CONST_AUTOSCROLL_NONE: {
                            mAutoScroll_BlacklistedHash=0;
                            break;
                          }
                          case CONST_AUTOSCROLL_UP: {
                            // the nearer to the edge, the faster the scroll
                            scrollDelta=(mAutoScroll_AreaInPixels-(rawCoordinates[1]-mScrollableViewArea.topArea.top))/2;
                            try {
                              if(mScrollableViewArea.view instanceof ListView) {
                                ((ListView)mScrollableViewArea.view).smoothScrollBy(-scrollDelta,CONST_AUTOSCROLL_MAXFREQUENCY);
                              } else if(mScrollableViewArea.view instanceof ScrollView) {
                                ((ScrollView)mScrollableViewArea.view).smoothScrollBy(0,-scrollDelta);
                              } else if(mScrollableViewArea.view instanceof View) {
                                mScrollableViewArea.view.scrollBy(0,-scrollDelta);
                              }
                              mAutoScroll_BlacklistedHash=0;
                            } catch (Exception ignored) {
                              // A scroll call that throws blacklists this view by hash, and the
                              // check above skips it from then on. The blacklist is cleared after
                              // a successful step, on a non-move event or on a Surface/TextureView
                              // hover.
                              mAutoScroll_BlacklistedHash=mScrollableViewArea.view.hashCode();
                            }
                            break;
                          }
                          case CONST_AUTOSCROLL_DOWN: {
                            // the nearer to the edge, the faster the scroll
                            scrollDelta=(mAutoScroll_AreaInPixels-Math.round(mScrollableViewArea.bottomArea.bottom-rawCoordinates[1]))/2;
                            try {
                              if(mScrollableViewArea.view instanceof ListView) {
                                ((ListView)mScrollableViewArea.view).smoothScrollBy(scrollDelta,CONST_AUTOSCROLL_MAXFREQUENCY);
                              } else if(mScrollableViewArea.view instanceof ScrollView) {
                                ((ScrollView)mScrollableViewArea.view).smoothScrollBy(0,scrollDelta);
                              } else if(mScrollableViewArea.view instanceof View) {
                                mScrollableViewArea.view.scrollBy(0,scrollDelta);
                              }
                              mAutoScroll_BlacklistedHash=0;
                            } catch (Exception ignored) {
                              mAutoScroll_BlacklistedHash=mScrollableViewArea.view.hashCode();
                            }
                            break;
                          }
                        }
                      }
                      if(scrollDelta!=0) {
                        // skip hover events until the next scroll step:
                        mAutoScroll_DiscardScrollEventsUntil = SystemClock.uptimeMillis() + CONST_AUTOSCROLL_MAXFREQUENCY - 2;
                      }
                    } else {
                      // blacklisted view: stop auto-scroll
                      mAutoScroll_StartAfterDelay=0;
                      mAutoScroll_IsScrolling=false;
                      mScrollableViewArea.view=null;
                      mAutoScroll_DiscardScrollEventsUntil=SystemClock.uptimeMillis()+250;
                    }
                  } else {
                    mAutoScroll_BlacklistedHash=0;
                    mAutoScroll_StartAfterDelay=0;
                  }
                } else if(SystemClock.uptimeMillis() > mAutoScroll_StartAfterDelay) mAutoScroll_StartAfterDelay=0;
              }
              // While autoscrolling or waiting for the dwell timer, hint processing is skipped.
              if(mAutoScroll_IsScrolling || mAutoScroll_StartAfterDelay>0) return; // disable interactivity on hint enabled if user scrolling, must wait
              if (!(param.thisObject instanceof TextView) && !(param.thisObject instanceof ImageView)) return;
              if (motionEvent == null) return;

              if(param.thisObject instanceof ImageView) {
                final ImageView imageView=(ImageView)param.thisObject;
                processHoverImageView(imageView,motionEvent);
                return;
              } else if(param.thisObject instanceof TextView) {
                final TextView textView=(TextView)param.thisObject;
                processHoverTextView(textView,motionEvent);
                return;
              }
            }

          }
        }
    );
  }

  /**
   * getRealMetrics() covers the whole display, while getSize() covers only the app area.
   * screenSize therefore excludes system decorations.
   */
  private static final class DisplayInfo {
    final Point screenSize=new Point();
    float density=1.0f;
    int orientation=-1;
    long orientationCheckTime=0;
    final DisplayMetrics metrics=new DisplayMetrics();

    public DisplayInfo(final Context context) {
      updateMetrics(context);
    }

    final void updateMetrics(final Context context) {
      final WindowManager windowManager=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display currentDisplay=windowManager.getDefaultDisplay();
      currentDisplay.getRealMetrics(metrics);
      currentDisplay.getSize(screenSize);
      density=metrics.density;
    }
  }

  @SuppressWarnings({"unused"})
  private enum CharIndexStatus {
    // ERROR: no spannable or no layout. NOTFOUND: the point hit no character.
    ERROR        (-1),
    NOTFOUND     (-2);
    //
    int code; CharIndexStatus(int code) {this.code=code;}
  }

  /**
   * Snapshot of a TextView's interaction flags taken when the stylus button is pressed. Building
   * it also forces the view into selectable mode and sets Main's mSpannableTextView as a side
   * effect.
   */
  final private class TextViewState implements Cloneable {
    private int viewId;
    private RectF selectionBounds;
    //
    private boolean wasEnabled;
    private final boolean cursorVisible;
    private boolean clickable,longClickable;
    private boolean focusable,focusableInTouchMode;

    TextViewState(final TextView textView) {
      viewId=textView.getId();
      this.wasEnabled =textView.isEnabled();
      this.cursorVisible=textView.isCursorVisible();
      this.clickable=textView.isClickable();
      this.longClickable=textView.isLongClickable();
      this.focusable=textView.isFocusable();
      this.focusableInTouchMode=textView.isFocusableInTouchMode();
      //
      // set-up view for text selection:
      //
      textView.setEnabled(true);
      textView.setCursorVisible(false);
      textView.setTextIsSelectable(true);

      // text selection needs a spannable text:
      final CharSequence srcCharSequence=textView.getText();
      // Without a spannable there is nothing to select: the view is restored at once and
      // mSpannableTextView stays null, which disables every selection branch.
      if(!(srcCharSequence instanceof Spannable)) {
        this.restore(textView);
        mSpannableTextView=null;
      } else {
        mSpannableTextView=(Spannable)srcCharSequence;
        // The union of all laid-out lines in view coordinates. Over this area the selection cursor
        // shape is sent.
        selectionBounds=getCharIndexAtCoords(textView, 0,0, true).bounds;
      }
    }

    /**
     * Also used to undo the setup when the text is not spannable.
     */
    final void restore(TextView textView) {
      if(null == textView) return;
      if(mSpannableTextView!=null) Selection.removeSelection(mSpannableTextView);
      try {
        textView.setTextIsSelectable(false);
      } catch (Exception ignored) {
      }
      //
      // reset states:
      //
      textView.setEnabled(wasEnabled);
      textView.setCursorVisible(cursorVisible);
      textView.setClickable(clickable);
      textView.setLongClickable(longClickable);
      textView.setFocusable(focusable);
      textView.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
      return copyState();
    }

    final protected TextViewState copyState() throws CloneNotSupportedException {
      final TextViewState mClonedState=(TextViewState)super.clone();
      mClonedState.viewId=this.viewId;
      mClonedState.clickable=this.clickable;
      mClonedState.wasEnabled =this.wasEnabled;
      mClonedState.focusable=this.focusable;
      mClonedState.focusableInTouchMode=this.focusableInTouchMode;
      mClonedState.longClickable=this.longClickable;
      // RectF is mutable, so the clone gets its own copy of the bounds.
      mClonedState.selectionBounds=new RectF(this.selectionBounds);
      return mClonedState;
    }
  }

  final private class TranslateCallback implements ActionMode.Callback {
    final TextView textView;
    final String text;
    final DestroyListener destroyListener;
    int translateItemId=-1;
    TranslateCallback(TextView textView,DestroyListener destroyListener) {
      this.textView=textView;
      this.text=textView.getText().toString();
      this.destroyListener=destroyListener;
    }

    /**
     * Returns null when the package or activity is not found. The menu item then has no icon.
     */
    private Drawable getActivityIcon(Context ctx,String packageName, String maybeActivityName) {
      PackageManager packageManager = ctx.getPackageManager();
      PackageInfo packageInfo;
      try {
        packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        if(packageInfo != null && null != packageInfo.activities) {
          for(ActivityInfo act: packageInfo.activities) {
            if(maybeActivityName.equals(act.name)) {
              return act.loadIcon(packageManager);
            }
          }
        }
      } catch (Exception ignored) {
        // ignored
      }
      return null;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      if (item.getItemId() == translateItemId) {
        mIntentTranslateText.replaceExtras(mBundleNULLED);
        // x and y must form a valid range inside the text captured when this callback was built;
        // substring throws otherwise.
        mIntentTranslateText.putExtra(Intent.EXTRA_TEXT,this.text.substring(mSpannableSelection.x,mSpannableSelection.y));
        textView.getContext().sendBroadcast(mIntentTranslateText);
        textView.post(new Runnable() {
          @Override
          public void run() {
            if (mTextViewState==null) return;
            TextViewState mState=null;
            try {
              mState=(TextViewState)mTextViewState.clone();
            } catch (CloneNotSupportedException ignored) {
            }
            mTextViewState=null;
            selectionFinished(textView,mState);
          }
        });
        return true;
      }
      return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // add translate menuItem to standard list,...
      MenuItem translateItem = menu.add("Translate");
      translateItemId=translateItem.getItemId();
      translateItem.setIcon(getActivityIcon(textView.getContext(),"com.dravonex.spencommand","com.dravonex.spencommand.TranslatorActivity"));
      translateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // ignored
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // The listener is called even when the view is already detached. The later restore pass is
      // posted only while it is still attached.
      if(destroyListener!=null) {
        destroyListener.onDestroy();
      }
      if(!textView.isAttachedToWindow()) return;
      // full destroy
      textView.post(new Runnable() {
        @Override
        public void run() {
          // update state when all done, only restore.
          TextViewState savedState=null;
          if(mTextViewState==null) return;
          try {
            savedState=(TextViewState)mTextViewState.clone();
          } catch (CloneNotSupportedException ignored) {
          }
          mTextViewState=null;
          selectionFinished(textView,savedState);
        }
      });
    }

  }

  private interface DestroyListener {
    void onDestroy();
  }

  /**
   * A null view means there is no autoscroll target. The rects come from getGlobalVisibleRect()
   * and are compared with raw event coordinates.
   */
  private static final class ScrollArea {
    View view = null;
    Rect visibleRect = new Rect();
    Rect topArea = new Rect();
    Rect bottomArea = new Rect();
  }

  final private class CharIndexResult {
    /**
     * Stays NOTFOUND (-2) when the point hits no character. getCharIndexAtCoords sets ERROR (-1)
     * when there is no spannable text or no layout. Callers treat only values >= 0 as a hit.
     */
    int charIndex=CharIndexStatus.NOTFOUND.code;
    /**
     * Bounds start inverted (left and top 99999, right and bottom 0) so the first line measured
     * replaces them through Math.min/Math.max. If no line is measured they stay inverted, and
     * RectF.contains() then returns false for every point, so the selection cursor shape is never
     * sent.
     */
    RectF bounds=new RectF(99999f,99999f,0f,0f);
  }

  /**
   * Static, so it is shared and overwritten on every Activity.onCreate in the process.
   */
  private static final class AppInfo {
    String packageName=null;
    int versionCode=0;
  }

}
