/*
 * Plain holder for one gesture's coordinates. Callers read and write the public fields directly,
 * and nothing here checks or resets them, so fields that a gesture does not use keep whatever was
 * stored last.
 */
package com.base.config;

/**
 * One gesture: a one-finger move uses the first pair of points, a pinch (isPinch) both pairs, and
 * a tap (isTouch) only startX0/startY0.
 */
public class TouchState {
    public float startX0;
    public float startY0;
    public float endX0;
    public float endY0;
    public float startX1;
    public float startY1;
    public float endX1;
    public float endY1;
    public boolean isPinch;
    public boolean isTouch;
}
