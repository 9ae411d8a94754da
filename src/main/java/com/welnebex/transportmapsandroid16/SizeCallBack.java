package com.welnebex.transportmapsandroid16;

public abstract class SizeCallBack {
    // ---------------------------------------------------------------------------
    // Used to set callback for allowing size for the SizeControlLayout
    // ---------------------------------------------------------------------------
    abstract void onSizeChanged(int allowW, int allowH);
}
