/*
 * Holds one pen session: a CursorController, the loaded native profile and a table mapping event
 * indices to XML event codes, and forwards cursor settings to the remote cursor. setProfile
 * installs the profile, builds the event-code table and feeds its axis ranges into the controller.
 * After that, moveX and moveY filter raw samples by threshold before getX and getY map them to
 * pixels. Two monitors guard the state: synchronized methods lock the session object, while the
 * Safe and Locked variants take only the separate lock object and so do not wait on the session
 * monitor. Where both are held, the session monitor is taken first.
 */
package com.dravonex.spencommand;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;

final class CursorSession
{
  /**
   * Nulled by reset. No method of this class re-creates it, so after reset every hasCursor-guarded
   * method does nothing.
   */
  CursorController cursor = null;
  private NDKClass.NdkHandle profile = null;
  private EventCodeTable eventCodes = null;
  private boolean busy = false;
  private boolean paused = false;
  private boolean ready = true;
  final Object lock = new Object();
  /**
   * Mirrors ready and is written under lock by setReady and reset, so isReadyCopy can read it
   * without the session monitor.
   */
  private boolean readyCopy = true;
  /**
   * Last raw values accepted by moveX and moveY, kept apart from the controller's lastX and lastY;
   * both start at -1.
   */
  private int lastXValue = -1;
  private int lastYValue = -1;
  
  CursorSession(Context context)
  {
    // cursor is always null here because its field initializer has just run, so every session
    // creates a controller and with it starts a bind.
    if (cursor == null)
    {
      cursor = new CursorController(context);
      return;
    }
  }
  /**
   * Each constant's code equals its position, 0 to 26, and is matched against XMLCode.index.
   */
  static enum EventType {
    SYNC(0),
    SCREEN_HOVER_IN (1),
    SCREEN_HOVER_OUT(2),
    SCREEN_TOUCHED_YES(3),
    SCREEN_TOUCHED_NO(4),
    BUTTON_PRESSED_YES(5),
    BUTTON_PRESSED_NO(6),
    MOVE_X(7),
    MOVE_Y(8),
    MOVE_PRESSURE(9),
    MOVE_DISTANCE(10),
    MOVE_TILT_X(11),
    MOVE_TILT_Y(12),
    INSERTED(13),
    REMOVED(14),
    UNKNOWN_240(15),
    UNKNOWN_321(16),
    UNKNOWN_560(17),
    BUTTON_KEYMENU(18),
    BUTTON_KEYBACK(19),
    UNKNOWN_254(20),
    BUTTON_KEYWAKEUP(21),
    UNKNOWN_753(22),
    UNKNOWN_754(23),
    UNKNOWN_755(24),
    UNKNOWN_756(25),
    UNKNOWN_757(26);

    private int code;
    private EventType(int code) { this.code = code; }

    /**
     * Scans all 27 constants and returns null for any index without one, which EventCodeTable uses
     * to skip unknown codes.
     */
    public static EventType fromCode(int val) {
      for (EventType e : EventType.values()) {
        if (e.code==val) {
          return e;
        }
      }
      return null;
    }
  }

  /**
   * Null when no profile config was loaded or the profile defined no code for that type;
   * getEventCodeSafe returns the same slots under lock instead of the session monitor.
   */
  final synchronized xmlReader.XMLCode getEventCode(EventType type)
  {
    if (eventCodes == null)
      return null;
    switch (type)
    {
      case SYNC:
    	  return eventCodes.syncCode;
      case SCREEN_HOVER_IN:
    	  return eventCodes.hoverInCode;
      case SCREEN_HOVER_OUT:
    	  return eventCodes.hoverOutCode;
      case SCREEN_TOUCHED_YES:
    	  return eventCodes.touchedYesCode;
      case SCREEN_TOUCHED_NO:
    	  return eventCodes.touchedNoCode;
      case BUTTON_PRESSED_YES:
    	  return eventCodes.pressedYesCode;
      case BUTTON_PRESSED_NO:
    	  return eventCodes.pressedNoCode;
      case MOVE_X:
    	  return eventCodes.moveXCode;
      case MOVE_Y:
    	  return eventCodes.moveYCode;
      case MOVE_PRESSURE:
    	  return eventCodes.movePressureCode;
      case MOVE_DISTANCE:
    	  return eventCodes.moveDistanceCode;
      case MOVE_TILT_X:
    	  return eventCodes.moveTiltXCode;
      case MOVE_TILT_Y:
    	  return eventCodes.moveTiltYCode;
      case INSERTED:
    	  return eventCodes.insertedCode;
      case REMOVED:
    	  return eventCodes.removedCode;
      case UNKNOWN_240:
    	  return eventCodes.unknown240Code;
	  case UNKNOWN_321:
	      return eventCodes.unknown321Code;
      case UNKNOWN_560:
          return eventCodes.unknown560Code;
      case BUTTON_KEYMENU:
    	  return eventCodes.keyMenuCode;
      case BUTTON_KEYBACK:
    	  return eventCodes.keyBackCode;
      case UNKNOWN_254:
		  return eventCodes.unknown254Code;
      case BUTTON_KEYWAKEUP:
		  return eventCodes.keyWakeupCode;
      case UNKNOWN_753:
		  return eventCodes.unknown753Code;
	  case UNKNOWN_754:
		  return eventCodes.unknown754Code;
	  case UNKNOWN_755:
		  return eventCodes.unknown755Code;
      case UNKNOWN_756:
    	  return eventCodes.unknown756Code;
	  case UNKNOWN_757:
		  return eventCodes.unknown757Code;
    }
    return null;
  }



  /**
   * Non-static inner class built from a profile config; each field holds the code whose index
   * matches that EventType, or null.
   */
  final class EventCodeTable
  {
    xmlReader.XMLCode syncCode;
    xmlReader.XMLCode hoverInCode;
    xmlReader.XMLCode hoverOutCode;
    xmlReader.XMLCode touchedYesCode;
    xmlReader.XMLCode touchedNoCode;
    xmlReader.XMLCode pressedYesCode;
    xmlReader.XMLCode pressedNoCode;
    xmlReader.XMLCode moveXCode;
    xmlReader.XMLCode moveYCode;
    xmlReader.XMLCode movePressureCode;
    xmlReader.XMLCode moveDistanceCode;
    xmlReader.XMLCode moveTiltXCode;
    xmlReader.XMLCode moveTiltYCode;
    xmlReader.XMLCode insertedCode;
    xmlReader.XMLCode removedCode;
    xmlReader.XMLCode unknown240Code;
    xmlReader.XMLCode unknown321Code;
    xmlReader.XMLCode unknown560Code;
    xmlReader.XMLCode keyMenuCode;
    xmlReader.XMLCode keyBackCode;
    xmlReader.XMLCode unknown254Code;
    xmlReader.XMLCode keyWakeupCode;
    xmlReader.XMLCode unknown753Code;
    xmlReader.XMLCode unknown754Code;
    xmlReader.XMLCode unknown755Code;
    xmlReader.XMLCode unknown756Code;
    xmlReader.XMLCode unknown757Code;

    EventCodeTable(NDKClass.ProfileConfig config) {
      syncCode = null;
      hoverInCode = null;
      hoverOutCode = null;
      touchedYesCode = null;
      touchedNoCode = null;
      pressedYesCode = null;
      pressedNoCode = null;
      moveXCode = null;
      moveYCode = null;
      movePressureCode = null;
      moveDistanceCode = null;
      moveTiltXCode = null;
      moveTiltYCode = null;
      insertedCode = null;
      removedCode = null;
      unknown240Code = null;
      unknown321Code = null;
      unknown560Code = null;
      keyMenuCode = null;
      keyBackCode = null;
      unknown254Code = null;
      keyWakeupCode = null;
      unknown753Code = null;
      unknown754Code = null;
      unknown755Code = null;
      unknown756Code = null;
      unknown757Code = null;

      // When two codes share an index, the later one in the list wins; indices without an
      // EventType are skipped.
      for (xmlReader.XMLCode curCode : config.definition.codes)
      {
        if (EventType.fromCode(curCode.index) == null)
          continue;
        switch (EventType.fromCode(curCode.index))
        {
          case SYNC:
            syncCode = curCode;
            break;
          case SCREEN_HOVER_IN:
            hoverInCode = curCode;
            break;
          case SCREEN_HOVER_OUT:
            hoverOutCode = curCode;
            break;
          case SCREEN_TOUCHED_YES:
            touchedYesCode = curCode;
            break;
          case SCREEN_TOUCHED_NO:
            touchedNoCode = curCode;
            break;
          case BUTTON_PRESSED_YES:
            pressedYesCode = curCode;
            break;
          case BUTTON_PRESSED_NO:
            pressedNoCode = curCode;
            break;
          case MOVE_X:
            moveXCode = curCode;
            break;
          case MOVE_Y:
            moveYCode = curCode;
            break;
          case MOVE_PRESSURE:
            movePressureCode = curCode;
            break;
          case MOVE_DISTANCE:
            moveDistanceCode = curCode;
            break;
          case MOVE_TILT_X:
            moveTiltXCode = curCode;
            break;
          case MOVE_TILT_Y:
            moveTiltYCode = curCode;
            break;
          case INSERTED:
            insertedCode = curCode;
            break;
          case REMOVED:
            removedCode = curCode;
            break;
          case UNKNOWN_240:
            unknown240Code = curCode;
            break;
          case UNKNOWN_321:
            unknown321Code = curCode;
            break;
          case UNKNOWN_560:
            unknown560Code = curCode;
            break;
          case BUTTON_KEYMENU:
            keyMenuCode = curCode;
            break;
          case BUTTON_KEYBACK:
            keyBackCode = curCode;
            break;
          case UNKNOWN_254:
            unknown254Code = curCode;
            break;
          case BUTTON_KEYWAKEUP:
            keyWakeupCode = curCode;
            break;
          case UNKNOWN_753:
            unknown753Code = curCode;
            break;
          case UNKNOWN_754:
            unknown754Code = curCode;
            break;
          case UNKNOWN_755:
            unknown755Code = curCode;
            break;
          case UNKNOWN_756:
            unknown756Code = curCode;
            break;
          case UNKNOWN_757:
            unknown757Code = curCode;
            break;
          }
        }
        // The inserted/removed codes are copies of the wake-up key code; the removed one carries the inverted value.
        if (keyWakeupCode != null) {
          boolean cloned = false;
          
          try
          {
        	// Replaces any inserted code read from the XML above; the removed code is replaced
        	// next.
        	insertedCode = (xmlReader.XMLCode)keyWakeupCode.clone();
        	cloned = true;
          }
          catch (Exception e)
          {
            insertedCode = null;
            removedCode = null;
            // A failed clone also disables wake-up handling: both derived codes become null and
            // the wake-up code's value is set to -1, which changes the same object held in
            // config.definition.codes.
            keyWakeupCode.value = -1;
            return;
          }

          if (cloned == true) {
            try
            {
          	  removedCode = (xmlReader.XMLCode)keyWakeupCode.clone();
              // Example: wake-up value 1 gives inserted 1 and removed 0, and value 0 gives
              // inserted 0 and removed 1. Any other value, such as 2, yields -1 and clears all
              // three as below.
              removedCode.value = (insertedCode.value == 1 ? 0 : insertedCode.value == 0 ? 1 : -1);
              	
              if (removedCode.value == -1) {
              	insertedCode = null;
              	removedCode = null;
              	keyWakeupCode.value = -1;
              	return;
              }
            }
            catch (Exception e)
            {
              insertedCode = null;
              removedCode = null;
              keyWakeupCode.value = -1;
              return;
            }
          }
        }
    }
  }

  /**
   * Returns the profile's own list, not a copy.
   */
  private synchronized ArrayList<NDKClass.AxisRange> getPoints()
  {
    if (hasProfile())
      return profile.axisRanges;
    return null;
  }

  private boolean hasProfileLocked()
  {
    synchronized (lock)
    {
      boolean bool = this.profile != null;
      return bool;
    }
  }

  synchronized void setThreshold(int threshold)
  {
    if (!hasCursor())
      return;
    // A negative argument restores each axis's threshold from its range, discarding a
    // PrefsStore.posA override; it needs xBounds and yBounds already set by configure.
    cursor.xThreshold = (threshold < 0 ? cursor.xBounds.threshold : threshold);
    cursor.yThreshold = (threshold < 0 ? cursor.yBounds.threshold : threshold);
  }

  synchronized void setImageAlpha(int alpha)
  {
    if (!hasCursor())
      return;
    CursorController.setImageTransparency(alpha);
  }
  /**
   * A null handle is ignored and the previous profile stays in place.
   */
  synchronized void setProfile(NDKClass.NdkHandle handle) {
    if (handle == null)
      return;
    profile = handle;
    SpenCommandApplication app = SpenCommandApplication.getInstance();
    
    // The application's touch state is replaced each time a profile is installed.
    app.touchState = app.new TouchState();

    if (profile.config != null)
      eventCodes = new EventCodeTable(profile.config); 
    else {
      eventCodes = null;
    }
    ArrayList<NDKClass.AxisRange> pointList;
    if ((pointList = getPoints()) != null) {
      // Each range goes through configure, so ranges of type 0 and 1 set the axis bounds that getX
      // and getY need; a controller must exist when the profile has ranges.
      for (NDKClass.AxisRange point : pointList)
        cursor.configure(point.type, point.min, point.max, point.threshold);
    }
    if ((eventCodes != null) && (eventCodes.moveDistanceCode != null))
    {
      int min = 0;
      int max = 0;
      // Only a range with min below max is passed on, with threshold 0. For example, 0..255 calls
      // configure(kind, 0, 255, 0), while 0..0 is skipped.
      if ((min = eventCodes.moveDistanceCode.getMin()) < (max = eventCodes.moveDistanceCode.getMax()))
      {
        cursor.configure(eventCodes.moveDistanceCode.kind, min, max, 0);
      }
    }
  }
  synchronized void setTouchState(int touchState) {
    if (!hasCursor())
      return;
    cursor.touchState = touchState;
  }
  synchronized void setRotationAngle(int angle) {
    if (!hasCursor())
      return;
    cursor.rotationAngle = angle;
  }
  synchronized void setLastX(int x) {
    if (!hasCursor())
      return;
    cursor.lastX = x;
  }
  synchronized void setLastY(int y) {
    if (!hasCursor())
      return;
    cursor.lastY = y;
  }
  /**
   * The index goes to the static NDKClass.getTable; the profile only decides whether the call is
   * made.
   */
  synchronized int[][] getTable(int index) {
    if (hasProfile()) {
      return NDKClass.getTable(index);
    }
    return null;
  }
  synchronized int getMinValue(int index) {
    if (hasProfile()) {
      return profile.getMinValue(index);
    }
    return 0;
  }
  /**
   * Same result as getMinValue, but it locks lock instead of the session and returns 0 without a
   * profile.
   */
  int getMinValueSafe(int index) {
    synchronized (lock) {
      if (hasProfileLocked()) {
        return profile.getMinValue(index);
      }
    }
    return 0;
  }
  synchronized int getMaxValue(int index) {
    if (hasProfile()) {
      return profile.getMaxValue(index);
    }
    return 0;
  }
  int getMaxValueSafe(int index) {
    synchronized (lock) {
      if (hasProfileLocked()) {
        return profile.getMaxValue(index);
      }
    }
    return 0;
  }
  synchronized int getFallbackValue(int index) {
    if (hasProfile()) {
      return profile.getFallbackValue(index);
    }
    // Without a profile this returns -8, not the 0 that the min and max getters return.
    return -8;
  }
  /**
   * A sample is accepted only when it differs from the last accepted one by more than xThreshold.
   * Example: with threshold 4 and last value 100, 103 is rejected (3 is not greater than 4) and
   * returns false, while 105 is stored. With threshold -1 every sample, even a repeat, is
   * accepted.
   */
  synchronized boolean moveX(int x) {
    if (!hasCursor()) {
      return false;
    }
    if (Math.abs(lastXValue - x) > cursor.xThreshold) {
      cursor.cursorPoint.x = x;
      lastXValue = x;
      return true;
    }
    return false;
  }
  /**
   * Same filter on the y axis, using yThreshold and lastYValue.
   */
  synchronized boolean moveY(int y) {
    if (!hasCursor()) {
      return false;
    }
    if (Math.abs(lastYValue - y) > cursor.yThreshold) {
      cursor.cursorPoint.y = y;
      lastYValue = y;
      return true;
    }
    return false;
  }
  synchronized void applyColor(int color) {
    if (!hasCursor())
      return;
    CursorController.setColor(color);
  }
  /**
   * Locks only lock, so it can run while another thread holds the session monitor.
   */
  xmlReader.XMLCode getEventCodeSafe(EventType type) {
    synchronized (lock) {
      if (eventCodes == null) {
        return null;
      }
      switch (type) {
        case SYNC:
          return eventCodes.syncCode;
        case SCREEN_HOVER_IN:
          return eventCodes.hoverInCode;
        case SCREEN_HOVER_OUT:
          return eventCodes.hoverOutCode;
        case SCREEN_TOUCHED_YES:
          return eventCodes.touchedYesCode;
        case SCREEN_TOUCHED_NO:
          return eventCodes.touchedNoCode;
        case BUTTON_PRESSED_YES:
          return eventCodes.pressedYesCode;
        case BUTTON_PRESSED_NO:
          return eventCodes.pressedNoCode;
        case MOVE_X:
          return eventCodes.moveXCode;
        case MOVE_Y:
          return eventCodes.moveYCode;
        case MOVE_PRESSURE:
          return eventCodes.movePressureCode;
        case MOVE_DISTANCE:
          return eventCodes.moveDistanceCode;
        case MOVE_TILT_X:
          return eventCodes.moveTiltXCode;
        case MOVE_TILT_Y:
          return eventCodes.moveTiltYCode;
        case INSERTED:
          return eventCodes.insertedCode;
        case REMOVED:
          return eventCodes.removedCode;
        case UNKNOWN_240:
          return eventCodes.unknown240Code;
        case UNKNOWN_321:
          return eventCodes.unknown321Code;
        case UNKNOWN_560:
          return eventCodes.unknown560Code;
        case BUTTON_KEYMENU:
          return eventCodes.keyMenuCode;
        case BUTTON_KEYBACK:
          return eventCodes.keyBackCode;
        case UNKNOWN_254:
          return eventCodes.unknown254Code;
        case BUTTON_KEYWAKEUP:
          return eventCodes.keyWakeupCode;
        case UNKNOWN_753:
          return eventCodes.unknown753Code;
        case UNKNOWN_754:
          return eventCodes.unknown754Code;
        case UNKNOWN_755:
          return eventCodes.unknown755Code;
        case UNKNOWN_756:
          return eventCodes.unknown756Code;
        case UNKNOWN_757:
          return eventCodes.unknown757Code;
        }
      }
    return null;
  }
  synchronized boolean hasProfile() {
    return profile != null;
  }
  synchronized boolean isFlagSet() {
    return (hasProfile()) && (profile.flag);
  }
  synchronized String getProfileName() {
    if (hasProfile()) {
      return profile.name;
    }
    return null;
  }
  synchronized void reset() {
    // startCursorService checks cursor, so the hide must be sent before cursor is cleared below.
    startCursorService();
    if (cursor != null) {
      cursor.xBounds = null;
      cursor.yBounds = null;
    }
    synchronized (lock) {
      cursor = null;
      if (profile != null) {
        // Release and clearing happen in one lock block, so a reader holding lock sees either the
        // live profile or null.
        profile.release();
      }
      profile = null;
      eventCodes = null;
      readyCopy = true;
    }
    ready = true;
    busy = false;
    paused = false;
  }
  boolean hasCodes() {
    synchronized (lock) {
      return eventCodes != null;
    }
  }
  synchronized boolean isBusy() {
    return busy;
  }
  synchronized boolean isReady() {
    return ready;
  }
  boolean isReadyCopy() {
    synchronized (lock) {
      return readyCopy;
    }
  }
  synchronized boolean isPaused() {
    return paused;
  }
  /**
   * Re-reads the display size and sends show; it returns false when no controller exists.
   */
  synchronized boolean refreshDisplay() {
    if (cursor == null) {
      return false;
    }
    cursor.refreshMetrics();
    CursorController.refreshCursor();
    return true;
  }
  /**
   * Same as refreshDisplay, but under lock instead of the session monitor.
   */
  boolean refreshDisplayLocked() {
    synchronized (lock) {
      if (cursor == null) {
        return false;
      }
      cursor.refreshMetrics();
      CursorController.refreshCursor();
      return true;
    }
  }
  synchronized int getLastX() {
    if (!hasCursor()) {
      // -99999 matches the controller's initial no-position value.
      return -99999;
    }
    return cursor.lastX;
  }
  synchronized int getLastY() {
    if (!hasCursor()) {
      return -99999;
    }
    return cursor.lastY;
  }
  synchronized Point getGridMin() {
    if (!hasCursor()) {
      return null;
    }
    // Returns the controller's live Point, so changes made by the caller alter the stored grid
    // corner.
    return cursor.gridMin;
  }
  synchronized Point getGridMax() {
    if (!hasCursor()) {
      return null;
    }
    return cursor.gridMax;
  }
  synchronized int getToolType() {
    if (!hasCursor()) {
      return -1;
    }
    return cursor.toolType;
  }
  synchronized int getTouchState() {
    if (!hasCursor()) {
      return -1;
    }
    return cursor.touchState;
  }

  synchronized boolean isConnected() {
    if (hasCursor()) {
      // service is static, so this reads the shared binder, while connected is this controller's
      // own flag.
      return cursor.service != null && cursor.connected;
    }
    return false;
  }

  synchronized boolean isServiceReady() {
    // True only when a controller exists and the remote isShowDistance call returns true.
    return (hasCursor()) && (CursorController.isInitialized());
  }

  synchronized boolean isInsideGrid() {
    if (!hasCursor())
      return false;
    return cursor.isInside();
  }

  synchronized void invalidateCursor() {
    if (!hasCursor())
      return;
    CursorController.postInvalidate();
  }
  synchronized boolean isInRange() {
    if (!hasCursor())
      return false;
    return cursor.isInRange();
  }
  synchronized int getRotationAngle() {
    if (!hasCursor())
      return -1;
    return cursor.rotationAngle;
  }
  synchronized void startCursorService() {
    if (cursor == null) {
      return;
    }
    // Sends hide to the remote cursor; reset depends on this running while cursor is still set.
    CursorController.startCursor();
  }
  synchronized boolean hasCursor() {
    return cursor != null;
  }
  boolean hasCursorSafe() {
    synchronized (lock) {
      return cursor != null;
    }
  }
  synchronized boolean hasCodesFlag() {
    return eventCodes != null;
  }
  synchronized int getX() {
    if (!hasCursor()) {
      return -1;
    }
    // Otherwise the value is pixels from the controller's rotation-aware mapping.
    return cursor.getX();
  }
  synchronized int getY() {
    if (!hasCursor()) {
      return -1;
    }
    return cursor.getY();
  }
  synchronized void setImageScale(float scale) {
    if (!hasCursor()) {
      return;
    }
    CursorController.setImageScale(scale);
  }
  synchronized void setImage(String image) {
    if (!hasCursor()) {
      return;
    }
    CursorController.setImage(image);
  }
  synchronized void setDimension(float dimension) {
    if (!hasCursor()) {
      return;
    }
    CursorController.setDimension(dimension);
  }
  synchronized void setCursorVisible(boolean visible) {
    if (!hasCursor()) {
      return;
    }
    // Show requests can still be dropped by CursorController.setVisible when PrefsStore.allowTilt
    // is false.
    CursorController.setVisible(visible);
  }
  synchronized void setRange(int x, int y) {
    if (!hasCursor())
      return;
    CursorController.setRange(x, y);
  }
  synchronized void setAutoHide(boolean enabled) {
    if (!hasCursor())
      return;
    CursorController.setAutoHide(enabled);
  }
  synchronized void setOffset(int x, int y) {
    if (!hasCursor())
      return;
    CursorController.setOffset(x, y);
  }
  synchronized void setShowDistance(boolean showDistance) {
    if (!hasCursor())
      return;
    CursorController.setShowDistance(showDistance);
  }
  synchronized void setBusy(boolean busy) {
    this.busy = busy;
  }
  synchronized void setReady(boolean ready) {
    this.ready = ready;
    // Updates both copies, taking the session monitor first and then lock, the same order reset
    // uses.
    synchronized (lock) {
      readyCopy = ready;
    }
  }
  synchronized void setPaused(boolean paused) {
    this.paused = paused;
  }
}
