/*
 * Draws a bordered dialog box from eight regions of one image, then draws its text. The edges are
 * tiled to the box size and the corners are drawn over their ends. Throughout, x and y are used as
 * the box's width and height and drawX, drawY as its top-left corner. Text comes from lines when
 * it is set, placed by the font tables from setFont, or otherwise from titleText and bodyText. The
 * getText* helpers give the text area inside the corners and below the title band, which other
 * code uses to bound and centre content.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MessageBox extends Actor {
   /**
    * Source rectangles {x, y, width, height}: 0 top-left, 1 top, 2 top-right, 3 left, 4 right, 5
    * bottom-left, 6 bottom, 7 bottom-right.
    */
   short[][] frames;
   private Image image;
   char[] titleText;
   char[] bodyText;
   int textHeight;
   char[][] lines;
   private short[] fontWidths;
   private short[] fontOffsets;
   private short[] fontHeights;
   short[] xOffsets;
   short[] yOffsets;
   boolean visible2 = true;
   int padding;

   MessageBox(Image image, short[][] frames) {
      this.image = image;
      this.frames = frames;
      this.setAnchor(3);
      // The inset of the inner area equals the top-left corner width.
      this.padding = this.frames[0][2];
   }

   final void setFont(char[][] lines, short[] fontWidths, short[] fontOffsets, short[] fontHeights) {
      this.lines = lines;
      this.fontWidths = fontWidths;
      this.fontOffsets = fontOffsets;
      this.fontHeights = fontHeights;
   }

   final void setText(int number, char[] title, int code, char[] body, int count) {
      this.lines = new char[5][];
      // Folds the code once by 6: -3 becomes 3 and 14 becomes 8; only values from -6 to 17 end up
      // in 0..11.
      if (code < 0) {
         code += 6;
      }

      if (code > 11) {
         code -= 6;
      }

      this.lines[0] = (number + "@").toCharArray();
      this.lines[1] = title;
      // Codes 10 and 11 print as a and b; other codes print as digits.
      this.lines[2] = (code == 10 ? "a" : (code == 11 ? "b" : code + "")).toCharArray();
      this.lines[3] = body;
      this.lines[4] = String.valueOf(count).toCharArray();
   }

   final int getTextX() {
      return this.drawY + this.textHeight + this.frames[0][3];
   }

   /**
    * Despite the name, this is the height of the text area: box height minus two corner heights
    * minus the title band.
    */
   final int getTextY() {
      return this.y - (this.frames[0][3] << 1) - this.textHeight;
   }

   /**
    * Inner text width, the box width minus the corner height on each side (the corner height is
    * used for width too).
    */
   final int getTextWidth() {
      return this.x - (this.frames[0][3] << 1);
   }

   final void drawLine(Graphics g, int orientation, int width, int height, char[] text, int lineIndex) {
      this.setAnchor(orientation);
      this.moveTo(width, height);
      this.draw(g);
      // The text is centred horizontally on the screen and vertically on the middle of the box,
      // not on the box's own x.
      int givenY = this.drawY + (this.y >> 1);
      GameUtils.drawFontText(this.depth, g, text, lineIndex, 0, 100, GameUtils.halfWidth, givenY, 3, 0, 0);
   }

   final void draw(Graphics g) {
      if (this.visible) {
         // Inner area inside the corners; the right and bottom edges start where it ends.
         int boxInnerWidth = this.x - (this.padding << 1);
         int boxInnerHeight = this.y - (this.padding << 1);
         int xStartIndex = this.drawX + this.padding;
         int yStartIndex = this.drawY + this.padding;
         int lowerYStartIndex = yStartIndex + boxInnerHeight;
         int rightXStartIndex = xStartIndex + boxInnerWidth;
         short[] topBorderFrame = this.frames[1];
         short[] bottomBorderFrame = this.frames[6];
         short topBottomStep = topBorderFrame[2];
         GameUtils.clipToScreen(g);
         if (this.visible2) {
            g.setColor(0);
            if (this.textHeight > 0) {
               g.fillRect(xStartIndex, yStartIndex, boxInnerWidth, this.textHeight);
            }

            g.fillRect(xStartIndex, yStartIndex, boxInnerWidth, boxInnerHeight);

            int tileX = xStartIndex;
            // Tiles in steps of the top frame's width, cropping the last tile: an inner width of
            // 50 with step 16 draws 16, 16, 16 and 2.
            for (int drawnWidth = 0; drawnWidth < boxInnerWidth; tileX += topBottomStep) {
               int currentStep = 0;
               if ((currentStep = boxInnerWidth - drawnWidth) > topBottomStep) {
                  currentStep = topBottomStep;
               }

               Sprite.drawRegion(this.image, g, topBorderFrame[0], topBorderFrame[1], currentStep, topBorderFrame[3], 0, tileX, this.drawY, 20);
               Sprite.drawRegion(this.image, g, bottomBorderFrame[0], bottomBorderFrame[1], currentStep, bottomBorderFrame[3], 0, tileX, lowerYStartIndex, 20);
               drawnWidth += topBottomStep;
            }

            short[] leftBorderFrame = this.frames[3];
            short[] rightBorderFrame = this.frames[4];
            short leftRightStep = leftBorderFrame[3];

            int tileY = yStartIndex;
            for (int drawnHeight = 0; drawnHeight < boxInnerHeight; tileY += leftRightStep) {
               int currentStep = 0;
               if ((currentStep = boxInnerHeight - drawnHeight) > leftRightStep) {
                  currentStep = leftRightStep;
               }

               Sprite.drawRegion(this.image, g, leftBorderFrame[0], leftBorderFrame[1], leftBorderFrame[2], currentStep, 0, this.drawX, tileY, 20);
               Sprite.drawRegion(this.image, g, rightBorderFrame[0], rightBorderFrame[1], rightBorderFrame[2], currentStep, 0, rightXStartIndex, tileY, 20);
               drawnHeight += leftRightStep;
            }

            // Corners are drawn last so they cover the ends of the edge tiles.
            short[] topLeftFrame = this.frames[0];
            Sprite.drawRegion(this.image, g, topLeftFrame[0], topLeftFrame[1], topLeftFrame[2], topLeftFrame[3], 0, this.drawX, this.drawY, 20);
            short[] bottomLeftFrame = this.frames[5];
            Sprite.drawRegion(this.image, g, bottomLeftFrame[0], bottomLeftFrame[1], bottomLeftFrame[2], bottomLeftFrame[3], 0, this.drawX, lowerYStartIndex, 20);
            short[] topRightFrame = this.frames[2];
            Sprite.drawRegion(this.image, g, topRightFrame[0], topRightFrame[1], topRightFrame[2], topRightFrame[3], 0, rightXStartIndex, this.drawY, 20);
            short[] bottomRightFrame = this.frames[7];
            Sprite.drawRegion(this.image, g, bottomRightFrame[0], bottomRightFrame[1], bottomRightFrame[2], bottomRightFrame[3], 0, rightXStartIndex, lowerYStartIndex, 20);
         }

         int textStartY = this.getTextX() + (this.getTextY() >> 1);
         // Without lines, the title is wrapped around the box centre and the body is centred in
         // the title band; with lines, each one is drawn at a fractional offset into the inner
         // width.
         if (this.lines == null) {
            int halfX = this.drawX + (this.x >> 1);
            if (this.titleText != null) {
               GameUtils.drawWrappedPage(g, this.titleText, 0, this.drawY, this.y, halfX, textStartY, 3, this.depth, 8, 0);
            }

            if (this.bodyText != null) {
               GameUtils.drawTextRange(this.depth, g, this.bodyText, halfX, yStartIndex + (this.textHeight >> 1) - 1, 3, 0, 0);
            }
         } else {
            for (int i = 0; i < this.lines.length; i++) {
               if (this.lines[i] != null) {
                  // Needs fontWidths, fontOffsets and fontHeights to hold an entry for every
                  // non-null line, five after setText.
                  GameUtils.drawTextRange(this.fontWidths[i], g, this.lines[i], xStartIndex + GameUtils.multiplyFixed(boxInnerWidth, this.fontOffsets[i]), textStartY, this.fontHeights[i], this.xOffsets == null ? 0 : this.xOffsets[i], this.yOffsets == null ? 0 : this.yOffsets[i]);
               }
            }
         }
      }
   }
}
