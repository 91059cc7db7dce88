package com.dravonex.spencommand.cursorProc;

// Binder interface of CursorRemoteService: CursorController drives the cursor overlay through it.
interface CursorAidl {
    boolean isInside(int x, int y);
    boolean isOverlapping(int distance, int maxDistance);
    boolean isShowDistance();
    void hide();
    void show();
    boolean isVisible();
    int getCursorShapeIndex();
    int getX();
    int getY();
    void postInvalidate();
    void setColor(int color);
    void setDimension(float dimension);
    void setImage(String path);
    void setImageScale(float scale);
    void setImageTransparency(int transparency);
    void setShowDistance(boolean show);
    void setVisible(boolean isShown);
    void setOffset(int x, int y);
    void setEnabled(boolean showDetails);
    void translate(int code, int size);
}
