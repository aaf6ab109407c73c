/*
 * Draws simple line icons as a Drawable. Each shape is laid out on a fixed 24×24 grid, and draw()
 * maps that grid onto the current bounds before stroking it with one reused Paint in the given
 * color. The kind string picks the shape, and any unknown kind falls to the default box outline.
 * Alpha and color filter calls go to the same paint.
 */
package com.obnevex.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class Icons {
  static final class Symbol extends Drawable {
    final String kind; final int color; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Symbol(final String kind, final int color) { this.kind = kind; this.color = color; }
    @Override public void draw(final Canvas canvas) {
      final Rect area = getBounds();
      // Example: bounds 48×48 at (10,20) translate by (10,20) and scale by 2, so grid point
      // (12,12) lands at (34,44). The 1.8 stroke width is scaled too, to 3.6 px.
      canvas.save(); canvas.translate(area.left, area.top);
      canvas.scale(area.width() / 24f, area.height() / 24f);
      // Color, style, width, cap and join are set on every draw, so each draw strokes with the
      // stored color.
      paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
      // A new Path is made per draw; only the path-based cases add to it.
      final Path path = new Path();
      switch (kind) {
        case "store":
          canvas.drawRect(4,11,20,21,paint); canvas.drawLine(3,11,5,4,paint); canvas.drawLine(5,4,19,4,paint);
          canvas.drawLine(19,4,21,11,paint); canvas.drawLine(3,11,21,11,paint); canvas.drawRect(10,15,15,21,paint); break;
        case "list":
          canvas.drawRoundRect(5,4,20,22,2,2,paint); canvas.drawRoundRect(9,2,16,6,1,1,paint);
          // The loop runs for y=11 and y=17, drawing two lines inside the clipboard outline.
          for(int y=11;y<=17;y+=6) canvas.drawLine(9,y,16,y,paint); break;
        case "bell":
          // The body is a closed outline with a cubic dome. The 0–180 degree arc sweeps the lower
          // half of the 9..15 by 17..23 oval, below the rim.
          path.moveTo(4,17); path.lineTo(6,14); path.lineTo(6,9); path.cubicTo(6,1,18,1,18,9); path.lineTo(18,14); path.lineTo(20,17); path.close(); canvas.drawPath(path,paint); canvas.drawArc(9,17,15,23,0,180,false,paint); break;
        case "check": path.moveTo(5,12); path.lineTo(10,17); path.lineTo(20,6); canvas.drawPath(path,paint); break;
        // x and y each take 3 and 14, so four 7-unit squares form a 2×2 grid with a 4-unit gap.
        case "grid": for(int x=3;x<=14;x+=11) for(int y=3;y<=14;y+=11) canvas.drawRoundRect(x,y,x+7,y+7,1.5f,1.5f,paint); break;
        case "plus": canvas.drawLine(5,12,19,12,paint); canvas.drawLine(12,5,12,19,paint); break;
        case "bookmark": path.moveTo(6,3); path.lineTo(18,3); path.lineTo(18,22); path.lineTo(12,17); path.lineTo(6,22); path.close(); canvas.drawPath(path,paint); break;
        // The arc starts at 35° and sweeps 295°, leaving a 70° gap centred on the right side. The
        // two lines meeting at (20,10) form the arrowhead at the top right.
        case "refresh": canvas.drawArc(4,4,20,20,35,295,false,paint); canvas.drawLine(20,4,20,10,paint); canvas.drawLine(14,10,20,10,paint); break;
        case "search": canvas.drawCircle(10.5f,10.5f,6.5f,paint); canvas.drawLine(16,16,21,21,paint); break;
        case "pin":
          // Control points at y=-1 lie above the grid to round the top of the teardrop. The lower
          // curves meet at the tip (12,22).
          path.moveTo(12,22); path.cubicTo(10,19,4,13,4,9); path.cubicTo(4,-1,20,-1,20,9); path.cubicTo(20,13,14,19,12,22); canvas.drawPath(path,paint); canvas.drawCircle(12,9,2.5f,paint); break;
        case "calendar":
          canvas.drawRoundRect(3,5,21,22,2,2,paint); canvas.drawLine(3,10,21,10,paint); canvas.drawLine(8,2,8,7,paint); canvas.drawLine(16,2,16,7,paint); canvas.drawCircle(8,15,1,paint); canvas.drawCircle(15,15,1,paint); break;
        case "shield":
          path.moveTo(12,2); path.lineTo(21,6); path.lineTo(20,15); path.quadTo(18,20,12,23); path.quadTo(6,20,4,15); path.lineTo(3,6); path.close(); canvas.drawPath(path,paint); canvas.drawLine(8,12,11,15,paint); canvas.drawLine(11,15,17,9,paint); break;
        case "share": canvas.drawCircle(18,4,2.5f,paint); canvas.drawCircle(5,12,2.5f,paint); canvas.drawCircle(18,20,2.5f,paint); canvas.drawLine(7.5f,10.5f,15.5f,5.5f,paint); canvas.drawLine(7.5f,13.5f,15.5f,18.5f,paint); break;
        case "settings":
          canvas.drawCircle(12,12,4,paint); canvas.drawCircle(12,12,9,paint);
          // Eight spokes are drawn at 45° steps from radius 7 to 11, crossing the radius-9 ring.
          // For example, i=0 draws from (19,12) to (23,12).
          for(int i=0;i<8;i++) { final double a=Math.PI*i/4; canvas.drawLine(12+(float)Math.cos(a)*7,12+(float)Math.sin(a)*7,12+(float)Math.cos(a)*11,12+(float)Math.sin(a)*11,paint); } break;
        case "back": canvas.drawLine(20,12,4,12,paint); canvas.drawLine(4,12,10,6,paint); canvas.drawLine(4,12,10,18,paint); break;
        case "home": path.moveTo(3,10); path.lineTo(12,3); path.lineTo(21,10); path.lineTo(21,21); path.lineTo(15,21); path.lineTo(15,14); path.lineTo(9,14); path.lineTo(9,21); path.lineTo(3,21); path.close(); canvas.drawPath(path,paint); break;
        // The default shape is a box with a closed diamond lid and a vertical line down its
        // centre.
        default: canvas.drawRoundRect(4,7,20,21,2,2,paint); path.moveTo(4,7); path.lineTo(12,2); path.lineTo(20,7); path.lineTo(12,12); path.close(); canvas.drawPath(path,paint); canvas.drawLine(12,12,12,21,paint); break;
      }
      // The restore undoes the translate and scale from the matching save, so other drawing on
      // this canvas is not transformed.
      canvas.restore(); }
    /**
     * Reported as translucent because only strokes are painted and the rest of the bounds stays
     * clear.
     */
    @Override public void setAlpha(final int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(final ColorFilter cf) { paint.setColorFilter(cf); } @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
  }
}
