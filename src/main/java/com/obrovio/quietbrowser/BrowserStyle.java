/*
 * Holds the browser's colour palette in static fields that configure switches between a dark and a
 * light set. It also builds drawables from those colours: rounded solid shapes, ripple-wrapped
 * versions of them, and stroked Icon glyphs chosen by name. round and ripple take colour ints when
 * they are called, and Icon copies its colour in its constructor. A drawable created before
 * configure therefore keeps the previous palette.
 */
package com.obrovio.quietbrowser;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

final class BrowserStyle {
    /**
     * Starts with the dark values so they are valid before configure runs. configure(true) assigns
     * these same values again.
     */
    static int BG = 0xFF12151C, SURFACE = 0xFF1D222D, FIELD = 0xFF282F3D,
            TEXT = 0xFFE6EAF3, MUTED = 0xFFA2ACBF, ACCENT = 0xFFAECBFA, TEAL = 0xFF72DFC5;
    static boolean DARK = true;
    /**
     * Overwrites all seven colours and DARK in one call, so no field is left from the other
     * palette.
     */
    static void configure(boolean dark) {
        DARK = dark;
        if (dark) {
            BG = 0xFF12151C; SURFACE = 0xFF1D222D; FIELD = 0xFF282F3D;
            TEXT = 0xFFE6EAF3; MUTED = 0xFFA2ACBF; ACCENT = 0xFFAECBFA; TEAL = 0xFF72DFC5;
        } else {
            BG = 0xFFFFFFFF; SURFACE = 0xFFF5F7FB; FIELD = 0xFFE9EEF5;
            TEXT = 0xFF192230; MUTED = 0xFF586579; ACCENT = 0xFF245DC0; TEAL = 0xFF087F67;
        }
    }
    static GradientDrawable round(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }
    /**
     * The ripple tint is a fixed constant and does not change with configure. Only the content
     * layer uses the color argument, and the null mask means the ripple is bounded by that
     * content.
     */
    static Drawable ripple(int color, float radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x33AECBFA), round(color, radius), null);
    }
    /**
     * Draws a line-art glyph picked by the kind string. Unknown kinds fall through to a rounded
     * box with a dash. setAlpha only stores a value, which draw combines with the colour's own
     * alpha.
     */
    static final class Icon extends Drawable {
        /**
         * alpha starts at 255 so a fresh icon draws at the colour's full alpha.
         */
        final String kind; final int color; int alpha = 255; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(String kind, int color) { this.kind = kind; this.color = color; }
        @Override public void draw(Canvas c) {
            // The translate and scale calls change the canvas matrix, and restore at the end
            // undoes them for later drawing.
            c.save();
            Rect b = getBounds();
            // icons are drawn on a 24x24 grid scaled to the bounds
            c.translate(b.left, b.top);
            c.scale(b.width() / 24f, b.height() / 24f);
            // setColor also sets the paint's alpha, so the alpha given by setAlpha is applied after it.
            paint.setColor(color); paint.setAlpha((color >>> 24) * alpha / 255);
            paint.setStrokeWidth(1.8f);
            // Resets the style on every draw because the menu and site cases switch the shared
            // paint to FILL. Without this, the next icon drawn with this paint would be filled.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path p = new Path();
            switch (kind) {
                case "back": p.moveTo(14.5f,5); p.lineTo(7.5f,12); p.lineTo(14.5f,19); c.drawPath(p,paint); break;
                case "forward": p.moveTo(9.5f,5); p.lineTo(16.5f,12); p.lineTo(9.5f,19); c.drawPath(p,paint); break;
                case "home": p.moveTo(3,10); p.lineTo(12,3); p.lineTo(21,10); p.moveTo(5,9); p.lineTo(5,21); p.lineTo(10,21); p.lineTo(10,15); p.lineTo(14,15); p.lineTo(14,21); p.lineTo(19,21); p.lineTo(19,9); c.drawPath(p,paint); break;
                case "plus": c.drawLine(12,5,12,19,paint); c.drawLine(5,12,19,12,paint); break;
                case "close": c.drawLine(6,6,18,18,paint); c.drawLine(18,6,6,18,paint); break;
                case "reload": c.drawArc(4,4,20,20,40,285,false,paint); p.moveTo(20,4); p.lineTo(20,10); p.lineTo(14,10); c.drawPath(p,paint); break;
                case "search": c.drawCircle(10,10,6,paint); c.drawLine(15,15,21,21,paint); break;
                // The loop runs for y = 5, 12 and 19, drawing three dots stacked down the middle
                // column.
                case "menu": paint.setStyle(Paint.Style.FILL); for (int y=5;y<21;y+=7) c.drawCircle(12,y,1.7f,paint); break;
                case "star":
                    // Builds a ten-vertex star that alternates between outer radius 10 and inner
                    // radius 4.5. The angle starts at the top (-π/2) and steps by 36°. For
                    // example, i=0 gives (12, 2) and i=1 gives about (14.65, 8.36).
                    for (int i=0;i<10;i++) {
                        double a=-Math.PI/2+i*Math.PI/5;
                        float r=i%2==0?10f:4.5f, x=12+(float)Math.cos(a)*r, y=12+(float)Math.sin(a)*r;
                        if (i==0) p.moveTo(x,y); else p.lineTo(x,y);
                    }
                    p.close(); c.drawPath(p,paint); break;
                case "tabs": c.drawRoundRect(4,4,20,20,3,3,paint); c.drawLine(8,1,22,1,paint); break;
                case "site": c.drawLine(4,7,20,7,paint); c.drawLine(4,17,20,17,paint); paint.setStyle(Paint.Style.FILL); c.drawCircle(9,7,3,paint); c.drawCircle(15,17,3,paint); break;
                // Resets the path after the outline so the check mark is drawn as a separate open
                // stroke and is not joined to the closed shield.
                case "shield": p.moveTo(12,2); p.lineTo(21,6); p.lineTo(19,15); p.quadTo(17,20,12,22); p.quadTo(7,20,5,15); p.lineTo(3,6); p.close(); c.drawPath(p,paint); p.reset(); p.moveTo(8,12); p.lineTo(11,15); p.lineTo(16,9); c.drawPath(p,paint); break;
                case "text": c.drawRoundRect(3,3,21,21,3,3,paint); c.drawLine(7,8,17,8,paint); c.drawLine(12,8,12,17,paint); c.drawLine(9,17,15,17,paint); break;
                case "history": c.drawCircle(12,12,9,paint); c.drawLine(12,6,12,12,paint); c.drawLine(12,12,16,14,paint); break;
                case "download": c.drawLine(12,3,12,16,paint); p.moveTo(7,11); p.lineTo(12,16); p.lineTo(17,11); c.drawPath(p,paint); p.reset(); p.moveTo(4,17); p.lineTo(4,21); p.lineTo(20,21); p.lineTo(20,17); c.drawPath(p,paint); break;
                case "share": c.drawCircle(18,4,3,paint); c.drawCircle(5,12,3,paint); c.drawCircle(18,20,3,paint); c.drawLine(8,10,15,5,paint); c.drawLine(8,14,15,19,paint); break;
                default: c.drawRoundRect(4,4,20,20,4,4,paint); c.drawLine(8,12,16,12,paint); break;
            }
            c.restore();
        }
        @Override public void setAlpha(int a) { alpha = a; }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
        /**
         * Reports TRANSLUCENT because the strokes leave most of the bounds transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

}
