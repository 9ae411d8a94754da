/*
 * Abstract base whose subclasses implement onTimer, receiving a color, an int line and a float
 * delta.
 */
package com.welnebex.transportmapsandroid16;

public abstract class AnimationCallBack {
	
	abstract void onTimer(int color,int line,float delta);
}
