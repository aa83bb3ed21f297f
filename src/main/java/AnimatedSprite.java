/*
 * Plays a short three-frame effect on one GameBoard cell. setPosition stores the cell's pixel
 * position, its row parity and a state, and clears game.canAdvance. After that, updateBlink (state
 * 7) or updateSlide (state 8) draws on every call but moves to the next frame only every 100 ms,
 * and after the third frame sets canAdvance back to true. The blink paints piece 7 at the cell
 * with the palette flag alternating, and the slide draws one frame of the explosion strip clipped
 * to a 3×3-cell box.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite
{
	private final GameBoard game;
	private int frame;
	boolean blinkOn;
	private int blinkX;
	private int blinkY;
	private long blinkTime;
	public boolean active;
	/**
	 * Row parity from setPosition, 0 for even rows and 1 for odd. drawSlide uses it to pick the
	 * edge clip, because the clip amounts differ by halfCellWidth between the two parities.
	 */
	private int direction;
	private int status;

	public AnimatedSprite( GameBoard g ) 
	{
		game = g;
		frame = 0;
		blinkOn = false;
		blinkTime = 0;
		active = true;
		direction = 0;
		status = 0;
	}

	public void setPosition( int x, int y, int state )
	{
		game.canAdvance = false;
		status = state;
		blinkX = game.cellX( x, y );
		blinkY = game.cellY( y );
		direction = y % 2;
	}

	public void drawFrame( Graphics g, boolean usePalette )
	{
		game.paintCellShadow( g, blinkX, blinkY, 7, usePalette );
	}

    public void drawSlide(Graphics g) 
    {
        int explodeFrameY = 0;
        // Each explosion frame is three cells wide, so the strip is shifted left by three
        // cellWidths per frame; with cellWidth 10, frame 2 gives -60, which puts the third frame
        // under the clip box.
        int explodeFrameX = -frame * GameBoard.cellWidth * 3;
        int explodeOffsetX = 0;
        int explodeOffsetY = 0;

        int clipWidth = game.screenWidth;
        int clipHeight = game.screenHeight;

        // The box is 3×3 cells centred on the target cell, so it starts one cell up and one cell
        // left of it.
        int clipX = blinkX - GameBoard.cellWidth;
        int clipY = blinkY - GameBoard.cellHeight;

        int clipPixelWidth = GameBoard.cellWidth * 3;
        int clipPixelHeight = GameBoard.cellHeight * 3;
                
        explodeOffsetX = 0;
        explodeOffsetY = 0;

        //Handle top clipping
        if (clipY < game.boardTop){
        	// Above boardTop the top row of the box is dropped, and explodeOffsetY moves the image
        	// up by one cell so the frame stays aligned with the shorter box.
        	clipY += GameBoard.cellHeight; //Starting point is lower
        	clipPixelHeight = 2 * GameBoard.cellHeight; //Less pixels to draw
    		explodeOffsetY = -GameBoard.cellHeight;        
        }

        //Handle right clipping;
    	if (clipX + GameBoard.cellWidth * 2 > GameBoard.boardRight - GameBoard.cellWidth){
    		// The right-edge test is checked first and only narrows the box, leaving clipX in
    		// place, so the left-edge adjustment is never applied in the same call.
    		if (direction == 0){
    			clipPixelWidth = GameBoard.cellWidth * 2 + GameBoard.halfCellWidth;
    		}
    		else if (direction == 1){
    			clipPixelWidth = GameBoard.cellWidth * 2;
    		}
    	}
    	else {
        	//Handle left clipping
        	if (clipX < GameBoard.boardLeft){
        		// On the left edge the box start moves right by a full cell on even rows or half a
        		// cell on odd rows; explodeOffsetX moves the image back by the same amount so the
        		// picture itself does not shift.
        		if (direction == 0){
        			clipX += GameBoard.cellWidth; //Starting point is further right
        			clipPixelWidth = GameBoard.cellWidth * 2; //Less pixels to draw	
        			explodeOffsetX = -GameBoard.cellWidth;
        		}
        		else if (direction == 1){
        			clipX += GameBoard.halfCellWidth; //Starting point is further right
        			clipPixelWidth = GameBoard.cellWidth * 2 + GameBoard.halfCellWidth; //Less pixels to draw	
        			explodeOffsetX = -GameBoard.halfCellWidth;
        		}
        	}
    	}

    	// clipRect intersects with the current clip, so this relies on the clip being the whole
    	// screen on entry, which drawSlide restores before returning.
    	g.clipRect(clipX, clipY, clipPixelWidth, clipPixelHeight); //Only paint within the clip rect        
        
    	//Paint at the offset, after clipping was adjusted
        g.drawImage(game.explosionImage , clipX + explodeFrameX + explodeOffsetX, 
        	clipY + explodeFrameY + explodeOffsetY, Graphics.TOP | Graphics.LEFT);
        
        
        g.setClip(0, 0, clipWidth, clipHeight);	//Reset clip to the whole screen
    }

	public void updateBlink(Graphics g) 
	{
		if (! game.finished){
			if (status == 7){
				// Works only while canAdvance is false; once the third frame sets it true, the
				// effect stays idle until setPosition is called again.
				if (game.canAdvance == false){
					// Between 100 ms steps the same frame is redrawn, so the effect survives board
					// repaints in between.
					if (System.currentTimeMillis() - blinkTime > 100)
					{
						if (blinkOn == true){
							blinkOn = false;
						}
						else {
							blinkOn = true;
						}
						drawFrame( g, blinkOn );
	
						frame += 1;
						if (frame >= 3){
							frame = 0;
							game.canAdvance = true;
							// After the third toggle the cell area is repainted from the board to
							// erase the blink.
							game.paintRegion( g, blinkX, blinkY, GameBoard.cellWidth, GameBoard.cellHeight );
						}
	
						blinkTime = System.currentTimeMillis();
					}
					else
					{
						drawFrame( g, blinkOn );
					}
				}
			}
		}
	}

	public void updateSlide(Graphics g) 
	{
		if (! game.finished){
			if (status == 8){
				if (game.canAdvance == false){
						if (System.currentTimeMillis() - blinkTime > 100)
						{
							drawSlide( g);
		
							frame += 1;
							if (frame >= 3){
								frame = 0;
								game.canAdvance = true;
								// The slide ends by asking for a full redraw instead of a region
								// repaint, because its box covers up to 3×3 cells.
								game.needsRedraw = true;								
							}
		
							blinkTime = System.currentTimeMillis();
						}
						else{
							drawSlide(g);
						}
				}
			}
		}
	}
}
