/*
 * Animates one piece sprite along a column of the board. launch with fallAndDraw moves it down
 * from a cell until outOfBounds stops it at the board edge. launchToSlot with riseAndDraw moves it
 * up from the bottom row until its centre reaches the target row, where settle writes its kind
 * into that cell and clears active. Both motions place y at the start plus speed*steps/6. They
 * advance at most once per 10 ms but draw on every call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A piece animated falling out of, or rising into, a board cell.
 */
public class Projectile {
    /**
     * Supplies cell geometry, faceImage, cells, the finished flag and background repainting.
     */
    private final GameBoard game;
    /**
     * Column of faceImage to draw, counted in cell widths.
     */
    int kind;
    int x;
    int y;
    int targetX;
    int targetY;
    /**
     * Position before the latest move; eraseOld repaints there.
     */
    int prevX;
    int prevY;
    int steps;
    int speed;
    /**
     * Time of the last move, used to move at most once every 10 ms or more.
     */
    long lastTime;
    int column;
    int row;
    boolean active;

    public Projectile(GameBoard game) {
        this.game = game;
        this.steps = 0;
        this.lastTime = 0L;
        this.column = 0;
        this.row = 0;
        this.active = false;
    }

    /**
     * Clips to one cell at (x, y) and offsets faceImage so that the wanted frame lands in the
     * clip. With kind 2 and a 16-pixel cell, the image is drawn 32 pixels left; passing true
     * selects the second frame row.
     */
    public void drawSprite(Graphics graphics, boolean active) {
        int srcY = 0;
        if (active) {
            srcY = -GameBoard.cellHeight;
        }
        final int srcX = -this.kind * GameBoard.cellWidth;
        graphics.clipRect(this.x, this.y, GameBoard.cellWidth, GameBoard.cellHeight);
        graphics.drawImage(this.game.faceImage, this.x + srcX, this.y + srcY, Graphics.TOP | Graphics.LEFT);
        // Restores the full-screen clip so later drawing is not confined to this cell.
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    }

    public void launch(final int column, final int row, final int kind) {
        this.kind = kind;
        this.x = (this.targetX = this.game.cellX(column, row));
        this.y = (this.targetY = this.game.cellY(row));
        this.steps = 0;
        // With speed 50 and integer division, steps 1, 2 and 3 give offsets of 8, 16 and 25 pixels
        // from the start.
        this.speed = 50;
    }

    public void launchToSlot(final int column, final int row, final int kind) {
        this.kind = kind;
        this.active = true;
        this.column = column;
        this.row = row;
        this.steps = 0;
        // The rise starts from the bottom row of the target column, not from the target cell.
        this.x = (this.targetX = this.game.cellX(column, GameBoard.rows - 1));
        this.y = (this.targetY = this.game.cellY(GameBoard.rows - 1));
        this.speed = 50;
    }

    public void fall() {
        this.prevX = this.x;
        this.prevY = this.y;
        if (!this.outOfBounds()) {
            ++this.steps;
            this.x = this.targetX;
            this.y = this.targetY + this.speed * this.steps / 6;
        }
    }

    public void rise() {
        this.prevX = this.x;
        this.prevY = this.y;
        // settle is checked before moving, so the piece is placed on the step after its centre
        // reaches the target row.
        if (!this.settle()) {
            ++this.steps;
            this.x = this.targetX;
            this.y = this.targetY - this.speed * this.steps / 6;
        } else {
            this.active = false;
        }
    }

    public void eraseOld(final Graphics graphics) {
        // Repaints a region three pixels taller than a cell at the previous position.
        this.game.paintRegion(graphics, this.prevX, this.prevY, GameBoard.cellWidth, GameBoard.cellHeight + 3);
    }

    public void fallAndDraw(final Graphics graphics) {
        if (!this.game.finished) {
            if (System.currentTimeMillis() - this.lastTime > 10L) {
                this.fall();
                this.drawSprite(graphics, true);
                this.lastTime = System.currentTimeMillis();
            } else {
                // Within 10 ms of the last move, the sprite is redrawn in place.
                this.drawSprite(graphics, true);
            }
        }
    }

    public void riseAndDraw(final Graphics graphics) {
        if (!this.game.finished) {
            if (System.currentTimeMillis() - this.lastTime > 10L) {
                this.rise();
                // The erase follows rise, which saved the pre-move position, so the old spot is
                // cleared before the new one is drawn.
                this.eraseOld(graphics);
                this.drawSprite(graphics, true);
                this.lastTime = System.currentTimeMillis();
            } else {
                this.drawSprite(graphics, true);
            }
        }
    }

    public boolean settle() {
        final int currentRow = this.currentRow();
        this.prevX = this.x;
        this.prevY = this.y;
        if (currentRow == this.row) {
            // Same cell index for both lines: the piece kind is stored, then chooseInterval is
            // called on that cell.
            this.game.cells[this.game.indexOf(this.column, this.row)].piece = this.kind;
            this.game.cells[this.game.indexOf(this.column, this.row)].chooseInterval();
            return true;
        }
        return false;
    }

    public boolean outOfBounds() {
        // The left test is inclusive (x <= boardLeft) while the right and bottom tests use the far
        // edge of the sprite.
        if (this.x + GameBoard.cellWidth > GameBoard.boardRight) {
            this.prevX = this.x;
            this.prevY = this.y;
            return true;
        }
        if (this.x <= GameBoard.boardLeft) {
            this.prevX = this.x;
            this.prevY = this.y;
            return true;
        }
        if (this.y + GameBoard.cellHeight > this.game.boardBottom) {
            this.prevX = this.x;
            this.prevY = this.y;
            return true;
        }
        return false;
    }

    int centerY(final int n) {
        // Half the cell height by shift: a height of 15 gives an offset of 7.
        return n + (GameBoard.cellHeight >> 1);
    }

    int currentRow() {
        // Rows above or below the board are clamped to 0 or rows - 1, so settle always compares
        // against a valid row.
        int rowOf = this.game.rowOf(this.centerY(this.y));
        if (rowOf < 0) {
            rowOf = 0;
        } else if (rowOf > GameBoard.rows - 1) {
            rowOf = GameBoard.rows - 1;
        }
        return rowOf;
    }
}
