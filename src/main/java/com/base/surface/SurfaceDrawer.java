/*
 * Renders static screens onto a SurfaceView: a cover-cropped background with a centred logo, one
 * or two centred lines of white text, or a plain black fill. setScreenBitmaps stores the bitmaps
 * and screen size in static fields shared by every later call, so it has to run first; until both
 * bitmaps are set drawBackground draws nothing, and the text methods pick their font size from the
 * stored size. Each draw method locks the holder's canvas, paints a whole frame, and releases it
 * in a finally block so the surface is posted even when drawing throws.
 */
package com.base.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

/**
 * 在SurfaceView上绘制图片文本的工具类
 */
public class SurfaceDrawer {
    
    /**
     * 显示的背景图图片
     */
    static private Bitmap backgroundBitmap = null;

    /**
     * 显示的logo图片
     */
    static private Bitmap logoBitmap = null;
    
    /**
     * 屏幕的宽度
     */
    static private int screenWidth = 0;
    
    /**
     * 屏幕的高度
     */
    static private int screenHeight = 0;
    
    /**
     * 根据屏幕分辨率不同来选择合适的字体的大小
     * @return 返回不同屏幕的字体尺寸
     */
    private static int fontSizeForScreen() {
        // 720 in either dimension gives 35, 1080 gives 42, and any other size, including the 0
        // defaults before setScreenBitmaps, gives 28. The 720 test runs first, so a 1080x720
        // screen gets 35.
        int sFontSize = 28;
        if (screenWidth == 720 || screenHeight == 720) {
            sFontSize = 35;
        } else if (screenHeight == 1080 || screenWidth == 1080) {
            sFontSize = 42;
        }
        
        return sFontSize;
    }
    
    /**
     * 将背景图像进行缩放并裁剪到view的宽高比显示
     * @param bitmap 原始的图片
     * @param view 要显示的平面
     * @return 返回根据view缩放后的图像
     */
    private static Bitmap scaleBitmapToView(Bitmap bitmap, SurfaceView view) {
        if (bitmap == null || view == null) {
            return null;
        }
        
        Bitmap scaledBitmap = null;
        float scaleX = 0.0f;
        float scaleY = 0.0f;
        int scaledX = 0;
        int scaledY = 0;
        int cropWidth = 0;
        int cropHeight = 0;
        
        // View sizes are rounded up to a multiple of 4, e.g. 1366 becomes (1369 / 4) * 4 = 1368;
        // drawBackground caps the logo against the same rounded width.
        int viewWidth = (view.getWidth() + 3) / 4 * 4;
        int viewHeigth = (view.getHeight() + 3) / 4 * 4;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int originalWidth = bitmapWidth;
        int originalHeight = bitmapHeight;

        scaleX = Float.valueOf(Integer.valueOf(viewWidth).floatValue() / Integer.valueOf(bitmapWidth).floatValue());
        scaleY = Float.valueOf(Integer.valueOf(viewHeigth).floatValue() / Integer.valueOf(bitmapHeight).floatValue());

        Matrix scaleMatrix = new Matrix();

        // Scale by the larger ratio so the bitmap covers the view, cropping the overflow around the center
        if (scaleY > scaleX) {
            scaleMatrix.setScale(scaleY, scaleY);
            // Example: a 1000x500 bitmap in an 800x600 view gives scaleX 0.8 and scaleY 1.2, so
            // 800 / 1.2 = 666 columns are kept starting at (1000 - 666.7) / 2 = 166, and the
            // result is about 800x600. The offset is never negative because viewWidth / scaleY is
            // at most bitmapWidth in this branch.
            cropWidth = Float.valueOf((originalWidth - viewWidth / scaleY) / 2).intValue();
            scaledX = cropWidth;
            originalWidth = Float.valueOf(viewWidth / scaleY).intValue();
        } else {
            scaleMatrix.setScale(scaleX, scaleX);
            // Mirror case: the full width is kept and equal numbers of rows are trimmed from top
            // and bottom.
            cropHeight = Float.valueOf((originalHeight - viewHeigth / scaleX) / 2).intValue();
            scaledY = cropHeight;
            originalHeight = Float.valueOf(viewHeigth / scaleX).intValue();
        }
        // createBitmap applies the matrix to the chosen source rectangle and builds a new bitmap
        // on each call; the filter flag smooths the scaling.
        scaledBitmap = Bitmap.createBitmap(bitmap, scaledX, scaledY, originalWidth, originalHeight, scaleMatrix, true);

        return scaledBitmap;
    }
    
    /**
     * 创建一个绘制字符串的画笔
     * @param fontSizeForScreen 字体尺寸
     * @return 画笔
     */
    private static Paint createTextPaint(int fontSizeForScreen) {
        // Text is white, antialiased and centred on the x passed to drawText, so callers pass the
        // view's horizontal midpoint.
        Paint scorePaint = new Paint();
        if (scorePaint != null) {
            scorePaint.setTextSize(fontSizeForScreen);// 设置提示字号    
            scorePaint.setColor(Color.WHITE); // 设置提示字体颜色    
            scorePaint.setTextAlign(Align.CENTER); // 设置字体对齐方式   
            scorePaint.setDither(false);
            scorePaint.setAntiAlias(true);
        } else {
            scorePaint = null;
        }
        return scorePaint;
    }
    
    /**
     * 设置背景图和LOGO图，在后续的绘制时使用这些资源图片
     * @param bitmapBackground 背景图资源
     * @param bitmapLogo logo图片资源
     * @param width  屏幕宽度
     * @param height 屏幕高度
     */
    public static void setScreenBitmaps(Bitmap bitmapBackground, Bitmap bitmapLogo, int width, int height) {
        // These static references are shared by every view drawn afterwards; a different width or
        // height changes the font size on the next text draw.
        backgroundBitmap = bitmapBackground;
        logoBitmap = bitmapLogo;
        screenWidth = width;
        screenHeight = height;
    }
    
    /**
     * 绘制一个图片，将背景图像缩放到view的宽高比显示，并居中显示logo图像（宽度不超过view宽度的30%）
     * @param view 要显示的平面
     */
    public static void drawBackground(SurfaceView view) {
        try {            
            // A hidden view or a missing bitmap returns without drawing, leaving whatever the
            // surface showed before.
            if (view.getVisibility() != View.VISIBLE) {
                Log.e("drawSurfaceviewBackgroud", "view is not visible");
                return ;
            }

            if (backgroundBitmap == null || logoBitmap == null || view == null || view.getHolder() == null)
                return;

           
            // lockCanvas yields null when the surface is not ready, and then nothing is drawn; a
            // non-null canvas must go back through unlockCanvasAndPost, which the finally block
            // does.
            Canvas canvas = view.getHolder().lockCanvas();
            if (null != canvas)
            {
                try
                {
                    // The cropped background covers the rounded view size from the origin, so no
                    // separate clear is needed.
                    canvas.drawBitmap(scaleBitmapToView(backgroundBitmap, view), 0, 0, null);
                    int logoWidth = logoBitmap.getWidth();
                    // The logo width is capped at 30% of the rounded view width: a 1280 wide view
                    // gives a cap of 384, so a 500 wide logo is scaled by 0.768 while a 200 wide
                    // logo is drawn unscaled.
                    int maxLogoWidth = (view.getWidth() + 3) / 4 * 4;
                    logoWidth = Float.valueOf(maxLogoWidth * 0.3f).intValue() >= logoWidth ? logoWidth : Float
                            .valueOf(maxLogoWidth * 0.3f).intValue();
                    if (logoBitmap.getWidth() != logoWidth)
                    {
                        // One factor for both axes keeps the logo's aspect ratio, so its height
                        // shrinks by the same amount.
                        float _scale = Float.valueOf(logoWidth) / Float.valueOf(logoBitmap.getWidth());
                        Matrix _matrix = new Matrix();
                        _matrix.setScale(_scale, _scale);

                        Bitmap scaledLogo = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(),
                                logoBitmap.getHeight(), _matrix, true);
                        // Centring uses the unrounded view size with integer division.
                        canvas.drawBitmap(scaledLogo, (view.getWidth() - scaledLogo.getWidth()) / 2,
                                (view.getHeight() - scaledLogo.getHeight()) / 2, null);
                    }
                    else
                    {
                        canvas.drawBitmap(logoBitmap, (view.getWidth() - logoBitmap.getWidth()) / 2,
                                (view.getHeight() - logoBitmap.getHeight()) / 2, null);
                    }
                }
                catch (Exception e)
                {
                    // drawing failed; the canvas is still released below
                }
                finally
                {
                	if (canvas != null)
                        view.getHolder().unlockCanvasAndPost(canvas);
                }
            }            
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * 根据view的大小绘制自适应分辨率的文本显示
     * @param text 需要绘制的文本
     * @param view 要显示的平面
     */
    public static void drawText(String text, SurfaceView view) {
        if (view.getVisibility() != View.VISIBLE) {
            return ;
        }
        
        // Null or empty text returns without touching the surface, so the previous frame stays
        // visible.
        if (text == null || text.isEmpty()) {
            return ;
        }
        
        // create paint
        Paint scorePaint = createTextPaint(fontSizeForScreen());
        FontMetrics fm = scorePaint.getFontMetrics(); 
        // textHeight spans the font's full extent from top to bottom, and both depend only on the
        // stored screen size.
        float textHeight = fm.bottom - fm.top;
        
        if (view == null || view.getHolder() == null) {
            return;
        }

        try {
            float x = view.getWidth() / 2;
            // This baseline centres the text box vertically: with height 720, top -30 and bottom 8
            // (textHeight 38), y = 720 - 341 - 8 = 371, so the glyphs span 341 to 379 around 360.
            float y = view.getHeight() - (view.getHeight() - textHeight) / 2 - fm.bottom;
            
            Canvas viewCanvas = view.getHolder().lockCanvas();
            if (null != viewCanvas)
            {
                try
                {
                    // When the surface buffer is larger than the view, coordinates and text size
                    // in view units are stretched to it: a 640x360 view on a 1280x720 buffer gets
                    // a 2x scale on both axes.
                    if (view.getWidth() < viewCanvas.getWidth() || view.getHeight() < viewCanvas.getHeight()) {
                        Matrix mat = new Matrix();
                        float scaleX = Float.valueOf(Float.valueOf(viewCanvas.getWidth()) / Float.valueOf(view.getWidth()));
                        float scaleY = Float.valueOf(Float.valueOf(viewCanvas.getHeight()) / Float.valueOf(view.getHeight()));
                        mat.setScale(scaleX > 0 ? scaleX:1.0f, scaleY > 0 ? scaleY:1.0f);
                        viewCanvas.setMatrix(mat);
                    }
                    // The black fill erases the previous frame before the text is drawn.
                    viewCanvas.drawColor(Color.BLACK);
                    viewCanvas.drawText(text, x, y, scorePaint);
                }
                catch(Exception e)
                {
                    // drawing failed; the canvas is still released below
                }
                finally
                {
                	if (viewCanvas != null)
                        view.getHolder().unlockCanvasAndPost(viewCanvas);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 根据view的大小绘制自适应分辨率的文本显示
     * @param text1 需要绘制的文本字符串1
     * @param text2 需要绘制的文本字符串2 
     * @param view 要显示的平面
     */
    public static void drawTextLines(String text1, String text2, SurfaceView view) {
        if (view.getVisibility() != View.VISIBLE) {
            return ;
        }
        
        // Only two nulls return early; with one null the frame is still cleared to black and the
        // other text drawn if non-empty.
        if (text1 == null && text2 == null) {
            return ;
        }
        
        // create paint
        Paint scorePaint = createTextPaint(fontSizeForScreen());
        FontMetrics fm = scorePaint.getFontMetrics(); 
        float textHeight = fm.bottom - fm.top;
        
        if (view == null || view.getHolder() == null) {
            return;
        }

        try {
            float x = view.getWidth() / 2;
            float y = view.getHeight() - (view.getHeight() - textHeight) / 2 - fm.bottom;
            
            Canvas viewCanvas = view.getHolder().lockCanvas();
            if (null != viewCanvas)
            {
                try
                {
                    if (view.getWidth() < viewCanvas.getWidth() || view.getHeight() < viewCanvas.getHeight()) {
                        Matrix mat = new Matrix();
                        float scaleX = Float.valueOf(Float.valueOf(viewCanvas.getWidth()) / Float.valueOf(view.getWidth()));
                        float scaleY = Float.valueOf(Float.valueOf(viewCanvas.getHeight()) / Float.valueOf(view.getHeight()));
                        mat.setScale(scaleX > 0 ? scaleX:1.0f, scaleY > 0 ? scaleY:1.0f);
                        viewCanvas.setMatrix(mat);
                    }
                    viewCanvas.drawColor(Color.BLACK);
                    // With two non-empty lines the baselines sit one textHeight above and below
                    // the single-line baseline, so the pair stays centred; one non-empty line
                    // takes the centre position, and two empty strings leave only the black fill.
                    if (text1 != null && text2 != null) {
                        if (!text1.isEmpty() && !text2.isEmpty()) {
                            viewCanvas.drawText(text1, x, y - textHeight, scorePaint);
                            viewCanvas.drawText(text2, x, y + textHeight, scorePaint);
                        } else if (!text1.isEmpty()) {
                            viewCanvas.drawText(text1, x, y, scorePaint);
                        } else if (!text2.isEmpty()) {
                            viewCanvas.drawText(text2, x, y, scorePaint);
                        }
                    } else if (text1 != null) {
                        if (!text1.isEmpty()) {
                            viewCanvas.drawText(text1, x, y, scorePaint);
                        } 
                    } else if (text2 != null) {
                        if (!text2.isEmpty()) {
                            viewCanvas.drawText(text2, x, y, scorePaint);
                        }
                    }
                }
                catch(Exception e)
                {
                    // drawing failed; the canvas is still released below
                }
                finally
                {
                    if (viewCanvas != null)
                        view.getHolder().unlockCanvasAndPost(viewCanvas);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 清空SurfaceView显示的内容，与drawBackground不同，不展示背景图和logo图
     * @param view 需要绘制的目标view
     */
    public static void clearSurface(SurfaceView view) {
        try {
            if (view.getVisibility() != View.VISIBLE) {
                return ;
            }

            if (view == null || view.getHolder() == null)
                return;

            // No catch wraps the fill: an exception still releases the canvas in finally and then
            // reaches the outer handler.
            Canvas canvas = view.getHolder().lockCanvas();
            if (null != canvas)
            {
                try
                {
                    // Plain black, without the stored background or logo, so it works even before
                    // setScreenBitmaps.
                    canvas.drawColor(Color.BLACK);
                }
                finally
                {
                    if (canvas != null)
                        view.getHolder().unlockCanvasAndPost(canvas);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
