/*
 * Base for drawable objects. x and y hold an offset, and moveTo stores a target screen point and
 * derives the draw position by subtracting that offset as aligned through GameUtils with the
 * anchor, so setAnchor must call moveTo again to recompute it.
 */
import javax.microedition.lcdui.Graphics;

 abstract class Actor {
    boolean visible = true;

    int x;
    int y;
    private int anchorPoint;
    int targetX;           
    int targetY;            
    int drawX;              
    int drawY;              
    int depth = 0;         

   
    abstract void draw(Graphics g);

    
    final void moveTo(int screenX, int screenY)
    {
        targetX = screenX;
        targetY = screenY;
        
        drawX = targetX - GameUtils.alignedX(x, anchorPoint);
        drawY = targetY - GameUtils.alignedY(y, anchorPoint);
    }

    final void setAnchor(int anchor)
    {
        anchorPoint = anchor;
        moveTo(targetX, targetY);
    }

   
    void onResize(int dim)
    {
        
    }

   
    void setOffset(int xExtreme, int yExtreme)
    {
        x = xExtreme;
        y = yExtreme;
    }
}
