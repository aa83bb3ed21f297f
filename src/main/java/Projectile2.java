import javax.microedition.lcdui.Graphics;

/**
 * Tracks a shot and also simulates it for the aim marker. Angles come from power, limited to
 * 300..1500. The wall mirror 1800 - angle treats 1800 as a half turn.
 */
public class Projectile2
{
    final private GameBoard game;
    int launchX;
    int launchY;
    int travelled;
    int stepSize;
    int angle;
    int pixelX;
    int pixelY;
    int prevPixelX;
    int prevPixelY;
    int shotType;
    int aimCol;
    int aimRow;
    int cellCol;
    int cellRow;
    boolean bounceLeft;
    boolean bounceRight;
    int stepCount;
    final int topLimit = 15;
    final int minPower = 300;
    final int maxPower = 1500;
    final int noDirection = 0;
    final int upDirection = 1;
    final int downDirection = -1;
    int powerDirection;
    int powerAdjust;
    int previousPower;
    int power;
    long lastMoveTime;
    long lastBlinkTime;
    boolean blinkOn;
    boolean powerChanged;
    int lastCellCol;
    int lastCellRow;

    public Projectile2( GameBoard g )
    {
        game = g;
        // Keeps each step shorter than a cell so the shot cannot skip over a row. With cellHeight
        // 16 the step is 14 px. Cells shorter than 3 px give the minimum step of 1.
        stepSize = GameBoard.cellHeight - 2; //1 is minimum
        if( stepSize <= 0 )
        {
            stepSize = 1;
        }

        shotType = 1;
        powerDirection = 0;
        powerAdjust = 0;
        // Starts at the midpoint, (1500 + 300) / 2 = 900.
        power = (maxPower + minPower) / 2;
        blinkOn = false;
        powerChanged = false;
        lastCellCol = 0;
        lastCellRow = 0;
    }

    void reset()
    {        
        previousPower = (maxPower + minPower) / 2;
        power = previousPower;
        powerDirection = noDirection;
    }

    //converts a top left X to a center X
    int toCenterX( int x )
    {
        // Shifting right by one halves the width. With cellWidth 16 this adds 8.
        return( x + (GameBoard.cellWidth >> 1) );
    }

    //converts a top left Y to a center Y
    int toCenterY( int y )
    {
        return( y + (GameBoard.cellHeight >> 1) );
    }

    //converts a center x to a top left X
    int toLeftX( int x )
    {
        return( x - (GameBoard.cellWidth >> 1) );
    }

    //converts a center y to a top left Y
    int toTopY( int y )
    {
        return( y - (GameBoard.cellHeight >> 1) );
    }

    //initialize for launch at the given center position and angle
    void launch( int x, int y, int a )
    {
        // Each move is recomputed from this launch point and the total distance travelled, so
        // rounding error does not build up. Resetting travelled restarts the path from here.
        launchX = x;
        launchY = y;
        pixelX = toLeftX( launchX );
        pixelY = toTopY( launchY );
        angle = a;
        travelled = 0;
    }

    //initialize for launch at center bottom with the given angle
    void prepare( int a )
    {
        // Launches from the board centre, 4 px below boardFloor, which is the row where drawQueue
        // shows the current shot.
        launch( GameBoard.boardCenterX, game.boardFloor + 4, a );

        aimCol = computeCol();
        aimRow = computeRow();

        cellCol = aimCol; //snapped col
        cellRow = aimRow; //snapped row
    }

    /**
     * The angle is taken from the current power. Both bounce flags are cleared so the first wall
     * contact registers.
     */
    public void fire( int sType )
    {
        stepCount = 0;
        angle = power;
        shotType = sType;
        prepare( angle );
        bounceRight = false;
        bounceLeft = false;
    }

    public void drawSprite( Graphics g, boolean usePalette )
    {
        int srcX = 0;

        int srcY = 0;

        if (usePalette == true){
        	srcY = -GameBoard.cellHeight;
        }

        // The face strip is one cell per shot type. For example, shotType 3 shifts the image 3
        // cells left. The palette variant sits one cell lower in the image, so srcY moves up by a
        // cell.
        srcX = -( shotType * GameBoard.cellWidth);

    	g.clipRect(pixelX, pixelY, GameBoard.cellWidth, GameBoard.cellHeight);
        g.drawImage( game.faceImage , pixelX + srcX, pixelY + srcY, Graphics.TOP | Graphics.LEFT );
    	g.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    void eraseBall( Graphics g )
    {
        game.paintRegion( g, prevPixelX, prevPixelY, GameBoard.cellWidth, GameBoard.cellHeight );
    }

    //update the grid col based on current pixelX
    int computeCol()
    {
        //determine the row first...
        int row = computeRow();

        //now determine the column, given that row
        int col = game.columnOf( toCenterX( pixelX ), row );

        // Clamps to 0..columns-1 so indexOf stays inside the grid.
        return( col < 0 ? 0 : col > GameBoard.columns - 1 ? GameBoard.columns - 1 : col );
    }

    //update the grid row based on current pixelY        
    int computeRow()
    {
        //use center y for row computation
        int row = game.rowOf( toCenterY( pixelY ) );
        return( row < 0 ? 0 : row > GameBoard.rows - 1 ? GameBoard.rows - 1 : row );
    }

    //update the possible placement given current position/angle
    void updateCell()
    {        
        // The target cell moves to the aim cell only if that cell is empty and the shot did not
        // slip between two occupied cells. Otherwise the previous target is kept.
        int prevCol = aimCol;
        int prevRow = aimRow;
        aimCol = computeCol();
        aimRow = computeRow();

        //when the aim cell is empty and the projectile does not slip between two occupied cells...
        if( game.cells[game.indexOf( aimCol, aimRow )].piece < 0
                && !canPass( prevCol, prevRow, aimCol, aimRow ) )
        {
            //target cell is the attempt cell
            cellCol = aimCol;
            cellRow = aimRow;
        }
    }

    //is the projectile overlapping the given cell?
    boolean collidesAt( int col, int row )
    {
        //is the cell occupied?
        if( game.cells[game.indexOf( col, row )].piece < 0 )
        {
            //no
            return false;
        }

        //set up "A"
        //left and top pixels
        int x1 = pixelX;
        int y1 = pixelY;

        //width and height
        int w1 = GameBoard.cellWidth / 2 + 2;
        int h1 = GameBoard.cellHeight;

        //left and top pixels
        int x2 = game.cellX( col, row );
        int y2 = game.cellY( row );

        //width and height
        int w2 = GameBoard.cellWidth / 2 + 2;
        int h2 = GameBoard.cellHeight;

        //do they overlap?
        return( TrigUtil.rectsOverlap( x1, y1, w1, h1, x2, y2, w2, h2 ) );
    }

    //can passage be made from [pcol,prow] to [col,row]?
    boolean canPass( int pcol, int prow, int col, int row )
    {
        //passage?
        if( pcol == col || prow == row )
        {
            //no, same col or row
            return( false );
        }

        //horizontal passage attempt?
        if( row % 2 == 0 && col == pcol + 1 )
        {
            //no, cannot pass to the right in an even row
            return( false );
        }

        //horizontal passage attempt?
        if( row % 2 == 1 && col == pcol - 1 )
        {
            //no, cannot pass to the left in an odd row
            return( false );
        }

        //side to check
        int dir = col < pcol ? 1 : -1;

        //are both cells beside the path occupied?
        if( game.cells[game.indexOf( col + dir, row )].piece > -1
                && game.cells[game.indexOf( pcol - dir, prow )].piece > -1 )
        {
            //yes, the projectile slips between them
            return( true );
        }

        return false;
    }

    //returns false once the projectile has landed on the grid
    public boolean step()
    {
        // A second move is made when the first leaves stepCount even and no wall was just hit.
        // Starting from 0, the first call moves once and later calls move twice.
        prevPixelX = pixelX;
        prevPixelY = pixelY;

        moveBounce();
        if( landOnGrid() )
        {
            return( false );
        }

        if( stepCount % 2 == 0 && !bounceLeft && !bounceRight )
        {
            moveBounce();
            if( landOnGrid() )
            {
                return( false );
            }
        }

        return( true );
    }

    //does a free (bounce-less) move; returns false if we hit a boundary
    public boolean advance()
    {
        prevPixelX = pixelX;
        prevPixelY = pixelY;

        if( !moveFree() )
        {
            // After snapping to a boundary, prev is set to the snapped spot, so eraseBall clears
            // where the sprite now sits.
            prevPixelX = pixelX;
            prevPixelY = pixelY;

            //we have hit a boundary
            return( false );
        }

        return( true );
    }

    //moves the projectile in the free direction; returns true if we
    //have not hit a boundary yet
    boolean moveFree()
    {
        stepCount++;

        //advance along the path
        travelled += stepSize;

        //X and Y coordinates to travel the given distance at the given angle
        long cosa = TrigUtil.cosine( angle );
        long sina = TrigUtil.sine( angle );
        // The products are computed in long before shifting, and the shift divides by 2048. For
        // example, travelled 140 with cosine 2048 gives dx 140.
        int dx = (int) ((travelled * cosa) >> 11);
        int dy = (int) ((travelled * sina) >> 11);

        //compute the new location's left and top pixels
        pixelX = toLeftX( launchX + dx );
        // Screen y grows downward, so a positive sine moves the shot up.
        pixelY = toTopY( launchY - dy );

        //hit the top?
        if( pixelY < game.boardTop )
        {
            //yes, snap the position
            pixelY = game.boardTop;
            return( false );
        }

        //are we nudging the left wall?
        if( pixelX <= GameBoard.boardLeft )
        {
            //snap position to the boundary
            pixelX = GameBoard.boardLeft;
            return( false );
        }

        //touching the right?
        if( pixelX + GameBoard.cellWidth >= GameBoard.boardRight )
        {
            //yep, snap x to the max
            pixelX = GameBoard.boardRight - GameBoard.cellWidth;
            return( false );
        }

        //update the aim cell
        updateCell();
        return( true );
    }
    
    //moves the projectile in the direction of its angle
    void moveBounce()
    {
        stepCount++;

        // These locals hide the prev fields. They are used only to find where the path crosses the
        // wall.
        int prevPixelX = pixelX;
        int prevPixelY = pixelY;

        //advance along the path
        travelled += stepSize;

        //X and Y coordinates to travel the given distance at the given angle
        final long cosa = TrigUtil.cosine( angle );
        final long sina = TrigUtil.sine( angle );
        final int dx = (int) ((travelled * cosa) >> 11);
        final int dy = (int) ((travelled * sina) >> 11);

        //compute the new location's left and top pixels
        pixelX = toLeftX( launchX + dx );
        pixelY = toTopY( launchY - dy );

        //are we nudging the left wall?
        int wallX = dx;
        // A flag blocks its wall only for the step right after contact. Any step without a new
        // bounce clears both flags.
        if( pixelX <= GameBoard.boardLeft && !bounceLeft )
        //and the left bound has not been hit
        {
            wallX = GameBoard.boardLeft;
            bounceLeft = true;
        }
        //touching the right?
        else if( pixelX + GameBoard.cellWidth >= GameBoard.boardRight
                //and the right bound has not been hit
                && !bounceRight )
        {
            wallX = GameBoard.boardRight - GameBoard.cellWidth;
            bounceRight = true;
        }
        else
        {
            bounceRight = false;
            bounceLeft = false;
        }

        //left or right bounce?
        if( bounceLeft || bounceRight )
        {
            //Y offset where the path meets the wall
            int newY = (prevPixelY - pixelY) * (wallX - prevPixelX) / (prevPixelX - pixelX);
            //new X
            pixelX = wallX;
            //new Y
            pixelY = prevPixelY + newY;

            //relaunch from the wall with the mirrored angle
            launch( toCenterX( pixelX ), toCenterY( pixelY ), 1800 - angle );
        }

        //update the aim cell
        updateCell();
    }
    
    //update pixel coordinates given an aligned grid pos
    void snapToCell()
    {
        pixelX = game.cellX( cellCol, cellRow );
        pixelY = game.cellY( cellRow );
    }

    //triggered when the projectile has settled on something
    void settle()
    {
        int removed = 0;
        if( shotType <= 6 )
        //plain color shot
        {
            //place the color immediately
            //if we have a group...
            int groupSize = game.placeColor( cellCol, cellRow, shotType, 0 );
            if( groupSize >= 3 )
            {
                game.score += groupSize * 10;

                //count starts w/groupSize.
                int total = groupSize;

                //make the removed snoods fall
                game.markFalling();
                game.flashing = true;

                // Mode 1 never drops floating pieces. Only mode 2 reports the cleared total to
                // GameBoard.game.
                if (game.mode != 1 ){
	                removed = game.dropFloating();
	                game.score += removed * 10;
	                total += removed;
	                game.needsRedraw = true;
                }

                if( game.mode == 2 )
                {
                    GameBoard.game.addCleared( total );
                }
            }
        }
        else if( shotType == 8 )
        {
            //clear the cells around the landing cell
            game.clearAround( cellCol, cellRow );

            game.shotEffect.setPosition( cellCol, cellRow, 8 );
            
	            if (game.mode != 1 ){
			        removed = game.dropFloating();
			        game.score += removed * 10;
	            }
            
            game.needsRedraw = true;
        }
        else if( shotType == 7 )
        {
            int destroyColor = game.chooseBestColor( cellCol, cellRow );

            //place the chosen color immediately
            //if we have a group...
            int groupSize = game.placeColor( cellCol, cellRow, destroyColor, 0 );

            game.shotEffect.setPosition( cellCol, cellRow, 7 );

            if( groupSize >= 3 )
            {
                game.score += groupSize * 10;

                //make the removed snoods fall
                game.markFalling();
                game.flashing = true;

                if (game.mode != 1 ){
		            removed = game.dropFloating();
		            game.score += removed * 10;
                }

                game.needsRedraw = true;
            }
        }
        else if( shotType == 9 )
        {
            // This shot acts on the aim cell, not the snapped target cell.
            game.popFloating( aimCol, aimRow );

	            if (game.mode != 1 ){
	            	removed = game.dropFloating();
	            }
            game.needsRedraw = true;
        }

        // Each dropped piece lowers points by 5, floored at 0. A shot that drops nothing while
        // points exceed 60 resets points and lowers the top bound by one row.
        if( removed > 0 )
        {
            game.points -= 5 * removed;
            if( game.points < 0 )
            {
                game.points = 0;
            }
        }
        else
        {
            if( game.points > 60 )
            {
                game.points = 0;
                game.boardTop += GameBoard.cellHeight; //lower the top bound
                game.warningRows += 1;

                game.needsRedraw = true;
            }
        }
    }

    //detect a grid landing
    boolean landOnGrid()
    {
        //reached the top of the board?
        if( pixelY <= game.boardTop )
        {
            //land in row 0
            cellRow = 0;

            //is that cell taken?
            if( game.cells[game.indexOf( cellCol, cellRow )].piece > -1 )
            {
                //try the row below
                cellRow++;
                if( game.cells[game.indexOf( cellCol, cellRow )].piece > -1 )
                {
                    //is the cell to the left free?
                    int col = cellCol - 1 < 0 ? 0 : cellCol - 1;
                    if( game.cells[game.indexOf( col, cellRow )].piece < 0 )
                    {
                        //yes, update the target
                        cellCol = col;
                    }
                    else
                    {
                        //is the cell to the right free?
                        int rightCol = cellCol + 1 > GameBoard.columns - 1 ? GameBoard.columns - 1 : cellCol + 1;
                        if( game.cells[game.indexOf( rightCol, cellRow )].piece < 0 )
                        {
                            //yes, update the target
                            cellCol = rightCol;
                        }
                    }
                }
            }

            snapToCell();
            return( true );
        }

        //search a suitable neighbor cell
        return( searchNeighbor() );
    }

    //no grid landing -- check the neighbors for collision, and settle only if
    //there was a collision
    boolean searchNeighbor()
    {
        //sentinels for neighbor search
        int firstOcc = -1;
        int lastEmpty = -1;

        //search a suitable slot
        {
            //there was a collision somewhere...
            boolean collide = false;

            //target is at the cell that collides
            int targetX = 0;
            int targetY = 0;

            {
                //search in the aimed cell and its neighbors
                int cmin = Math.max( 0, aimCol - 1 );
                int cmax = Math.min( GameBoard.columns - 1, aimCol + 1 );
                int rmin = Math.max( 0, aimRow - 1 );
                int rmax = Math.min( GameBoard.rows - 1, aimRow + 1 );

                //for each neighbor, bottom to top
                for( int row = rmax; row >= rmin; --row )
                {
                    //for each neighbor, left to right
                    for( int col = cmin; col <= cmax; ++col )
                    {
                        //check for collision
                        if( collidesAt( col, row ) )
                        {
                            //mark the collision
                            collide = true;
                            targetX = col;
                            targetY = row;
                            break;
                        }
                    }
                }
            }

            //if there was a collision nearby...try to search
            if( collide )
            {
                //the target cell is below the top row and has no neighbor to stick to
                if( cellRow != 0 && !game.hasNeighborColor( cellCol, cellRow ) )
                {
                    //cell to the right
                    int col = cellCol + 1 > GameBoard.columns - 1 ? GameBoard.columns - 1 : cellCol + 1;

                    //if the cell to the right is free and has a neighbor
                    if( game.cells[game.indexOf( col, cellRow )].piece < 0
                            && game.hasNeighborColor( col, cellRow ) )
                    {
                        cellCol = col;
                        snapToCell();
                        return( true );
                    }

                    //cell to the left
                    col = cellCol - 1 < 0 ? 0 : cellCol - 1;

                    //if the cell to the left is free and has a neighbor
                    if( game.cells[game.indexOf( col, cellRow )].piece < 0
                            && game.hasNeighborColor( col, cellRow ) )
                    {
                        cellCol = col;
                        snapToCell();
                        return( true );
                    }

                    //no suitable slot
                    return( false );
                }

                //snap to the target cell
                snapToCell();
                return( true );
            }
        }

        //no landable slots yet
        return( false );
    }

    //set the directionality of the power change [1 for up, -1 for down, 0 for none]
    void setPowerDirection( int d )
    {
        powerDirection = d;
    }

    //for the power-setting arrows; 1 for up arrow and -1 for down arrow
    void setPowerAdjust( int p )
    {
        powerAdjust = p;
    }

    //refresh the power
    void updatePower()
    {
        // The step grows with how long the key has been held: 15 under 300 ms, 35 up to 500 ms,
        // and 45 beyond. For example, a 400 ms hold from 900 gives 935. Power outside 300..1500 is
        // left unchanged.
        long fastTime = 0;

        //no power adjustments
        if( powerDirection == noDirection )
        {
            //no adjustment should be done
            return;
        }

        //if the power is out of bounds for some reason...
        if( power < minPower || power > maxPower )
        {
            //can't do any adaptive power changes
            return;
        }

        //save the previous power
        previousPower = power;

        //increase power?
        if( powerDirection == upDirection )
        {
            //check how long the key has been held
            {
                //timer value
                long diffTime = System.currentTimeMillis() - game.lastAimTime;

                if( diffTime >= 300 && diffTime <= 500 )
                {
                    power += 35;
                }
                else if( diffTime >= 500 )
                {
                    power += 45;
                }
                else
                {
                    power += 15;
                }

                //make sure we haven't gone out-of-bounds
                if( power >= maxPower )
                {
                    power = maxPower;
                }

                //tell the animation thread that we have changed angles
                //to force a redraw
                powerChanged = true;
            }
        }
        //decrease power?
        else if( powerDirection == downDirection )
        {
            //check how long the key has been held
            {
                //timer value
                long diffTime = System.currentTimeMillis() - game.lastAimTime;

                if( diffTime >= 300 && diffTime <= 500 )
                {
                    power -= 35;
                }
                else if( diffTime >= 500 )
                {
                    power -= 45;
                }
                else
                {
                    power -= 15;
                }

                //make sure we haven't gone out-of-bounds
                if( power <= minPower )
                {
                    power = minPower;
                }

                //tell the animation thread that we have changed angles
                //to force a redraw
                powerChanged = true;
            }
        }
    }

    //see if something has changed, and if so, redraw
    void refresh( Graphics g )
    {
        //has the angle changed?
        if( powerChanged )
        {
            //the whole board needs a redraw
            game.needsRedraw = true;

            //don't redraw again though
            powerChanged = false;
        }
    }

    //draw the power meter
    void drawPowerMeter( Graphics g )
    {
        //keep the power in range
        int meterAngle = power;
        if( meterAngle < minPower )
        {
            meterAngle = minPower;
        }
        if( meterAngle > maxPower )
        {
            meterAngle = maxPower;
        }

        {
            //meter center
            int ctrX = GameBoard.boardCenterX;
            int ctrY = game.boardFloor;

            //meter offsets
            int offX = 0;
            int offY = 0;

            //meter ends
            int endX = 0;
            int endY = 0;

            //meter color
            int outer = 0xffff;

            //draw the dial
            g.setColor( outer );

            //outer dot
            offX = 15;
            offY = 15;
            // Dots sit 15, 10 and 4 px from the centre along the meter angle, with larger circles
            // nearer the centre.
            endX = ctrX + ((offX * TrigUtil.cosine( meterAngle )) >> 11);
            endY = ctrY - ((offY * TrigUtil.sine( meterAngle )) >> 11);
            g.drawArc( endX - 1, endY - 1, 3, 3, 0, 360 );

            //middle dot
            offX = 10;
            offY = 10;
            endX = ctrX + ((offX * TrigUtil.cosine( meterAngle )) >> 11);
            endY = ctrY - ((offY * TrigUtil.sine( meterAngle )) >> 11);
            g.drawArc( endX - 2, endY - 2, 5, 5, 0, 360 );
            
            //inner dot
            offX = 4;
            offY = 4;
            endX = ctrX + ((offX * TrigUtil.cosine( meterAngle )) >> 11);
            endY = ctrY - ((offY * TrigUtil.sine( meterAngle )) >> 11);
            g.drawArc( endX - 3, endY - 3, 7, 7, 0, 360 );
        }
    }

    //draw the two snoods
    void drawQueue( Graphics g )
    {
        // The next shot is drawn 29 px to the right of the current one and 3 px lower.
        int queueLeft = GameBoard.boardCenterX - 5;
        int queueBottom = game.boardFloor + 4;

        //draw the first snood
        g.setColor( 0x1f304a );
        g.fillRect( queueLeft + 1, queueBottom, GameBoard.cellWidth, GameBoard.cellHeight );

        game.paintCellShadow( g, queueLeft + 1, queueBottom, game.currentShot, blinkOn );

        //draw the second snood
        g.setColor( 0x1f304a );
        g.fillRect( queueLeft + 30, queueBottom + 3, GameBoard.cellWidth, GameBoard.cellHeight );

        game.paintCellShadow( g, queueLeft + 30, queueBottom + 3, game.nextShotColor, blinkOn );
    }

    //draw the aim cell
    void drawTarget( Graphics g )
    {
        //compute the cell's top left corner (based on its row)
        int x = game.cellX( cellCol, cellRow );
        int y = game.cellY( cellRow );

        game.paintRegion( g, x, y, GameBoard.cellWidth, GameBoard.cellHeight );
    }

    //draw the targeter
    void drawAim( Graphics g )
    {
        if (! game.finished){
	        //simulate a shot at the current power
	        fire( 1 );
	
	        //move the projectile until it lands
	            while( !landOnGrid() )
	            {
	            	moveBounce();
	            }
	
	        // powerAdjust nudges power only while the aimed cell is unchanged since the last
	        // frame. A new target cancels the nudge.
	        if( lastCellCol == cellCol && lastCellRow == cellRow )
	        {
	            //adjust power on next fire
	            if( powerAdjust == 1 )
	            {
	                power += 15;
	            }
	            else if( powerAdjust == -1 )
	            {
	                power -= 15;
	            }
	
	            //make sure we haven't gone out-of-bounds
	            if( power < minPower )
	            {
	                power = minPower;
	            }
	            else if( power > maxPower )
	            {
	                power = maxPower;
	            }
	
	            //force a redraw
	            game.needsRedraw = true;
	        }
	        else
	        {
	            //the target cell changed, cancel the adjustment
	            powerAdjust = 0;
	        }
	
	        //draw the target directly
	        int x = game.cellX( cellCol, cellRow );
	        int y = game.cellY( cellRow );
	
	        lastCellCol = cellCol;
	        lastCellRow = cellRow;
	
	        g.setColor( 0x00ff00 );
	        // Drawing is clipped to the target cell; the full-screen clip is restored at the end.
	        g.clipRect( x, y, GameBoard.cellWidth, GameBoard.cellHeight );
	        g.drawArc( x, y, GameBoard.cellWidth - 1, GameBoard.cellHeight - 1, 0, 360 );
	
	        g.setColor( 0x00ff00 );
	        g.drawArc( x + 2, y + 2, GameBoard.cellWidth - 5, GameBoard.cellHeight - 5, 0, 360 );
	
	        g.setColor( 0x00ff00 );
	        g.drawLine( x + (GameBoard.cellWidth >> 1), y, x + (GameBoard.cellWidth >> 1), y + GameBoard.cellHeight );
	        g.drawLine( x, y + (GameBoard.cellHeight >> 1), x + GameBoard.cellWidth, y + (GameBoard.cellHeight >> 1) );
	
	        g.setColor( 0x000000 );
	        g.fillArc( x + 2, y + 2, GameBoard.cellWidth - 5, GameBoard.cellHeight - 5, 0, 360 );
	
	        g.setColor( 0x00ff00 );
	        g.drawArc( x + 2, y + 2, GameBoard.cellWidth - 5, GameBoard.cellHeight - 5, 0, 360 );
	
	        g.setClip(0, 0, game.screenWidth, game.screenHeight);
	    }
    }

    void drawAll( Graphics g )
    {
        if (! game.finished){
	        // Power is updated at most once per clock tick.
	        if( System.currentTimeMillis() - lastMoveTime > 0 )
	        {
	            updatePower();
	            lastMoveTime = System.currentTimeMillis();
	            refresh( g );
	        }
	
	        // The queue blink flips when more than 100 ms have passed.
	        if( System.currentTimeMillis() - lastBlinkTime > 100 )
	        {
	            lastBlinkTime = System.currentTimeMillis();
	            if( blinkOn == true )
	            {
	                blinkOn = false;
	            }
	            else
	            {
	                blinkOn = true;
	            }
	        }
	
	        //draw the aim only while no shot is in flight
	        if (game.state != 2 && game.shotInFlight == false && game.state != 7) {
	            drawTarget( g );
	            drawAim( g );
	        }
	
	        //draw the meter and the balls
	        drawPowerMeter( g );
	        drawQueue( g );
	    }
    }
}
