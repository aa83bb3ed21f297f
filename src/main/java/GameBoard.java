/*
 * Runs a hexagonal bubble-shooter board on a MIDP canvas, holding the grid as one flat array of
 * cells with odd rows shifted half a cell right. The game thread in run() repeatedly calls
 * Snood2.pumpFrame and serviceRepaints, so paint() advances the numeric state machine (ready, shot
 * moving, drop, wait, incoming pieces, ending) and then draws every layer. Key handlers remap
 * device codes, aim and fire through the Projectile2 aimer, and shift the next-shot queue.
 * placeColor and dropFloating do breadth-first flood fills that chain cells through their marked
 * and next fields, and checkEnd decides win or loss from the board's top and bottom rows. In mode
 * 2, handleMessage takes integers from the other player: values under 1000 are incoming piece
 * counts, and larger ones carry a command in the last digit and a time in the rest.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard extends GameCanvas implements Runnable, GameListener
{
   /**
    * Shared by every instance; randomInt is its only reader here.
    */
   static Random random = new Random();
   /**
    * Number of colours that chooseBestColor probes, and the length of colorCounts.
    */
   static int colorCount = 8;
   static int columns = 12;
   static int rows = 9;
   /**
    * Computed at class load from 12 x 9 = 108, then recomputed by the constructor once rows
    * becomes 14, giving 168.
    */
   static int cellCount = columns*rows;
   
   static int cellWidth = 9;
   static int cellHeight = 9;
   /**
    * Integer division: 9 / 2 = 4, the pixel offset of odd rows.
    */
   static int halfCellWidth=cellWidth/2;
   static int boardWidth = columns * cellWidth;
   static int boardHeight = (rows-1)*cellHeight;
   static int boardLeft = 7;
   static int oddRowLeft = boardLeft + halfCellWidth;
   /**
    * With the values above, boardRight = 7 + 4 + 108 = 119 and boardCenterX = (7 + 119) / 2 = 63.
    */
   static int boardRight = oddRowLeft + boardWidth;
   static int boardCenterX = (boardLeft + boardRight) / 2;
   static int topMargin = 20;
   /**
    * Milliseconds that states 8 and 9 wait before reporting the result.
    */
   static int animDelay = 1 * 1000;
   /**
    * Number of distinct-colour slots that pickNextColor scans.
    */
   static int colorSlots = 10; //used for counter
   
   int boardTop = topMargin;
   int boardBottom = boardTop + boardHeight;
   int boardMiddle = (boardTop + boardBottom) / 2;
   /**
    * checkEnd compares piece rows against boardFloor minus two cell heights, so this value sets
    * how low a piece may sit before the game is lost.
    */
   int boardFloor = boardBottom + cellHeight + 7;
   
   static final int[] barSize = {30, 3};

   Image faceImage = null;
   Image explosionImage = null;
   Image blockImage = null;
   Image boomImage = null;
   Thread gameThread = null;
   /**
    * One entry per grid cell: piece is its colour (-1 empty, 10 on an ended board), marked and
    * next are flood-fill scratch, effect selects an overlay, and falling/rising flag a moving
    * sprite.
    */
   BlinkTimer[] cells = null;
   Projectile2 aimer = null;
   AnimatedSprite shotEffect = null;

   boolean needsRedraw = false;
   /**
    * Set when colour 9 is fired; it sends paint() into state 7 and stops row shifting in
    * updateShift.
    */
   boolean dropPending = false;
   /**
    * While true, firing is refused; it is cleared only in state 6 on the way back to state 1.
    */
   boolean shotInFlight = false;
   boolean stalled = false;
   boolean sweeping = false;
   /**
    * Must be true, with no falling animation, for state 3 to move on.
    */
   boolean canAdvance = true;
   /**
    * Cleared on fire and set again on every unpaused paint, so it only holds off updateShift for
    * the frames in between.
    */
   boolean inputEnabled = true;
   /**
    * Both recomputed from scratch in each paintBoard call; paint() reads them to hold state
    * changes until sprites finish.
    */
   boolean animating = false;
   boolean fallingAnim = false;
   boolean finished = false;
   boolean paused = false;
   /**
    * Makes checkEnd end the game at once without changing winner.
    */
   boolean forcedEnd = false;
   boolean flashing=false;

   int shotStep = 0;
   int currentShot = 0;

   /**
    * Scratch arrays that computeNeighbors fills with six neighbour coordinates; each call
    * overwrites the previous one, so a flood fill must read them before computing again.
    */
   int[] mNeighborColumns = null;
   int[] mNeighborRows = null;

   int screenWidth, screenHeight;

   /**
    * Game phase read by paint(): 1 ready to fire, 2 shot moving, 7 dropping, 3 waiting for falls,
    * 6 returning to ready, 4 incoming pieces, 8 and 9 ending.
    */
   int state = 10;
   int points = 0;
   /**
    * -1 while undecided (set by resetGame), 0 lost, 1 won; reportResult adds the win bonus only
    * for 1.
    */
   int winner = 0;
   /**
    * handleMessage adds the same count to both: pendingDrops falls as spawnObstacles launches
    * pieces, and incomingRows falls as paintBoard sees each rising piece land, so they count
    * pieces rather than rows.
    */
   int incomingRows = 0;
   int pendingDrops=0;
   int warningRows=0;
   /**
    * 0, 1 or 2: mode 1 turns on row shifting in updateShift, and mode 2 turns on idle checks,
    * messaging and timed results.
    */
   int mode = -1;

   int[] colorCounts = null;
   int unusedCounter=0;

   /**
    * Selects the layout source in loadLevel: 0 random, 1 the shared levelIndex, 2 a separate
    * counter per mode.
    */
   int gameType=-1;

   long lastShiftTime = 0;
   long stateStartTime = 0;

   int score = 0;
   int shotCount = 0;

   long startTime=0;
   int elapsedTime = 0;

   int levelIndex=0;

   int warnFrame=0;
   long flashTime=0;

   long lastAimTime=0;
   /**
    * Copies taken in startLevel before checkEnd can advance the counters, so drawLevelLabel keeps
    * showing the level being played.
    */
   int savedLevel=0;
   int savedLevel1=0;
   int savedLevel2=0;
   int levelMode0=0;
   int levelMode1=0;

   /**
    * Preview colour; on fire it becomes currentShot and pickNextColor fills it again.
    */
   int nextShotColor = 0;

   int idleCount=0;
   boolean idleCheck=true;
   long idleSince = 0;

   boolean menuOpen=false;

   static Snood2 game;
   public static boolean soundEnabled=false;
   private SoundPlayer soundPlayer=null;

   long lastTick=0;
   long lastSlide=0;

   boolean paintedOnce=false;
   boolean sweepDone=false;

   public static GameBoard instance;
   
   private boolean soundMuted=false;

    /**
     * Runs once per minute of idleSince. If idleCheck is set, it clears it, zeroes idleCount and
     * sends 1004; handleMessage answers 1004 with 1005, and receiving 1005 sets idleCheck again.
     * Each minute that passes without that reply adds to idleCount, and the third one in a row
     * sends 1002 and ends the game as a win. With no reply after a reset, the checks come at one
     * minute (send 1004), then two, three and four (counts 1, 2, 3), so the game ends four minutes
     * after the last reset.
     */
    public void checkIdle(){
      if (System.currentTimeMillis() - idleSince >= 1* 60*1000) {
         if (!idleCheck) {
            idleCount++;
            idleSince = System.currentTimeMillis();
            if (idleCount==3){
                  game.sendCommand(1002);
                  forcedEnd = true;
                  winner=1;
                  reportResult();
            }
         } else {
            idleCount=0;
            idleCheck=false;
            idleSince = System.currentTimeMillis();
            game.sendCommand(1004);
         }
      }
    }

    public void resetScore(){
        score=0;
    }

    /**
     * Prepares and starts a level: cells are reallocated if freeCells dropped them, the board is
     * reset, a layout is loaded and the game thread starts. The level counters wrap at 9. For
     * gameType 1 the wrap simply restarts at layout 0, while for gameType 2 it marks the run as
     * cleared, so no thread starts and the game state is set to 17 instead.
     */
    public void startLevel(int newMode, int newType) {

        idleSince = System.currentTimeMillis();//used for idle check
        allocateCells();//use for juming back to game
        resetGame();

        finished = false;
        mode = newMode;

        gameType = newType;
        int allCleared=0;

        game.sound.playSound(1);

        if (gameType == 1) {
            if (levelIndex >=9){
                levelIndex =0;
            }

            loadLevel(newType,levelIndex);
        }
        else if (gameType == 2) {
            if (mode==0){
                if (levelMode0>=9){
                    levelMode0=0;
                    allCleared=1;
                }else{

                    loadLevel(newType,levelMode0);
                }
            }else if (mode==1){
                if (levelMode1>=9){
                    levelMode1=0;
                    allCleared=1;
                }else{

                    loadLevel(newType,levelMode1);
                }
            }
        }

        // Mode 2 always plays layout 0 with the score zeroed; for gameType 2 the mode 0/1 branches
        // above load nothing, so this is the only load. startTime is the origin for elapsedTime in
        // checkEnd.
        if (mode==2){
            resetScore();
            loadLevel(newType,0);
            startTime=System.currentTimeMillis();
        }
          savedLevel=levelMode0;
          savedLevel1=levelMode1;
          savedLevel2=levelIndex;

        if (allCleared==0){
          // A new thread is started each time; the previous one ends when finished was set and
          // then clears gameThread.
          gameThread = new Thread(this);
          gameThread.start();
          game.showScreen(this);
        }else{
            game.setState(17);
            resetScore();
        }
    }

    /**
     * Each image is loaded only if still null. Any exception is swallowed, so the images after a
     * failing load stay null until the next call tries them again.
     */
    public void loadImages(){
      try {
            if(faceImage==null)
                faceImage = Image.createImage("/faces.png");
            if (explosionImage==null)
                explosionImage = Image.createImage("/explosion.png");
            if (blockImage==null)
                blockImage = Image.createImage("/block_new.png");
            if (boomImage==null)
                boomImage = Image.createImage("/booms.png");
      }catch (Exception e){
    }
    }

  /**
   * Mode predicates: 2 is multiplayer, 0 classic and 1 shifting, as the rest of the code uses
   * them.
   */
  public boolean isMultiplayer(){
    if (mode == 2){
      return true;
    }else{
      return false;
    }
  }
  public void setMultiplayer(){
      mode =2;
  }

  public boolean isClassic(){
  if (mode == 0){
      return true;
    }else{
      return false;
    }
  }
  public boolean isShifting(){
      if (mode == 1){
      return true;
    }else{
      return false;
    }
  }

   /**
    * Sets the static instance and game references, loads images and the sound, then fixes the grid
    * at 12 x 14 and recomputes every geometry value that depends on it. Because those values are
    * static, each new instance rewrites them with the same numbers.
    */
   public GameBoard(Snood2  midlet) {
        instance=this;
        game = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        loadImages();
        loadSound();
        // loadSound leaves soundPlayer null when the resource is missing or empty; the catch also
        // absorbs the NullPointerException that prepare() would then raise.
        try{
             soundPlayer.prepare();
        }catch (Exception e){
        }

        colorCounts =  new int[colorCount];

        aimer = new Projectile2(this);
        shotEffect = new AnimatedSprite(this);
    columns = 12;
    rows = 12;
    columns = 12;
    rows = 14;
    
    // 12 x 14 = 168 cells; boardHeight becomes 13 x 9 = 117.
    cellCount = columns*rows;

    halfCellWidth=cellWidth/2;
    boardWidth = columns * cellWidth;
    boardHeight = (rows-1)*cellHeight;
    oddRowLeft = boardLeft + halfCellWidth;
    boardRight = oddRowLeft + boardWidth;
    boardCenterX = (boardLeft + boardRight) / 2;
    
    boardTop = topMargin;
    // With boardTop 20: boardBottom = 137, boardMiddle = 78, boardFloor = 137 + 9 + 7 = 153.
    boardBottom = boardTop + boardHeight;
    boardMiddle = (boardTop + boardBottom) / 2;
    boardFloor = boardBottom + cellHeight + 7;
  }
   /**
    * Reads the tone file with a single read into a 3072-byte buffer, then copies exactly the bytes
    * read into a right-sized array for SoundPlayer. If the resource is absent or nothing is read,
    * soundPlayer stays null, and onKeyCode checks for that before playing.
    */
   public void loadSound(){
       byte[] sound=new byte[3072];
       InputStream in = getClass().getResourceAsStream("/beep.ott");
       if (in != null){//null means cannot find file
           int byteCount = 0;
                   try{
                        byteCount = in.read(sound); //assume i can load full file
                   }catch (IOException ex) {
                   }
                   try{
                        in.close();
                   }catch (IOException ex) {
                   }
           if (byteCount>0){
               byte[] sound2=new byte[byteCount];
               System.arraycopy(sound, 0, sound2, 0, byteCount);
               soundPlayer=new SoundPlayer(sound2,1);
           }
       }
       sound = null;
}

   /**
    * Requires cells to be allocated. Every method that indexes cells depends on allocateCells
    * running again first, which startLevel does.
    */
   public void freeCells(){
    //when go to menu
     for(int index = 0; index < cellCount; ++index){
           cells[index].reset();
     }
     cells=null;
     mNeighborColumns = null;
     mNeighborRows = null;
   }

   /**
    * Allocates only what is null, so repeated calls keep the existing cells and their pieces.
    */
   public void allocateCells(){
      //when re enter game
      if (cells == null) {
         cells = new BlinkTimer[cellCount];
         for(int index = 0; index < cellCount; ++index){
            cells[index] = new BlinkTimer(this);
         }
      }
      if (mNeighborColumns == null) {
         mNeighborColumns = new int[6];
      }
      if (mNeighborRows == null) {
         mNeighborRows = new int[6];
      }
   }

   /**
    * Requires allocateCells first. It returns the board to state 1 with winner undecided and no
    * pending rows, and needsRedraw makes the next paint redraw the background.
    */
   public void resetGame(){
       for(int i = 0; i < cellCount; ++i){
          cells[i].reset();
        }

        shotStep = 0;
        state = 10;
        warningRows=0;

        boardTop=topMargin;//make everything refresh
        points = 0;
        incomingRows = 0;
        pendingDrops=0;

        shotCount=0;

       winner = -1;

       idleCount=0;
       needsRedraw=false;
       dropPending=false;
       shotInFlight=false;
       stalled=false;

        finished=false;

        sweeping = false;
        canAdvance = true;

        forcedEnd = false;

       idleCheck=true;
       menuOpen=false;
        
        paused=false;
        needsRedraw=true;
        state = 1;

        aimer.reset();
   }

   /**
    * Only the first columns*9 = 108 cells (rows 0-8) are written from a template; lower rows keep
    * what resetGame left. For gameType 2 outside mode 2, the layout index is offset by 9 to use a
    * second bank. The parameter levelIndex hides the field of the same name.
    */
   public void loadLevel(int levelType, int levelIndex){

     if(cells!=null){
     //load template
        if (levelType ==2){
                if (mode==2){
                    for(int i = 0; i < columns*9; ++i){
                       cells[i].piece = Levels.layouts[levelIndex][i];
                       cells[i].chooseInterval();
                    }
                }else {
                    for(int i = 0; i < columns*9; ++i){
                       cells[i].piece = Levels.layouts[levelIndex+9][i];
                       cells[i].chooseInterval();

                    }
                }
             }else if (levelType ==1){
                 for(int i = 0; i < columns*9; ++i){
                       cells[i].piece = Levels.layouts[levelIndex][i];
                       cells[i].chooseInterval();

                 }
             }else if (levelType ==0){
                 //random
                 for(int i = 0; i < (cellCount-(columns*4)); ++i){
                       cells[i].piece = randomInt(9);
                       cells[i].chooseInterval();
                 }

             }
     }

   }


   public void setLevel(int level){
        levelIndex=level;
   }

   /**
    * Returns true when the game ended during this call; callers in paint() use false to carry on.
    * The end states are always 8 (report after animDelay) or, in mode 2, 9 (score form), and in
    * both cases shotInFlight blocks further shots.
    */
   boolean checkEnd() {
      boolean result = false;
      boolean valid = false;
      int row = -1;
      if(forcedEnd) {
         shotInFlight = true;
         stateStartTime = System.currentTimeMillis();
         state=8;
         return true;
      }
      // Loss test, scanning from the last index so the lowest rows are checked first. With
      // boardFloor 153 the limit is 135: row 12 gives cellY 128 and passes, row 13 gives 137 and
      // fails, so any piece in the last row loses.
      for(int i = cellCount - 1; i >= 0; --i){
         if(cells[i].piece!= -1){
             if (cellY(rowOfIndex(i))>=(boardFloor-cellHeight*2)){
                    valid=true;
                    break;
             }

         }
      }
      if(valid) {
         for(int i = 0; i < cellCount; ++i) {
            if (cells[i].piece!= -1){
                  // Marks every remaining piece with colour 10, the value that pickNextColor and
                  // chooseBestColor skip.
                  cells[i].piece = 10;
            }
         }
         result = true;
         winner = 0;
         shotInFlight = true;
         stateStartTime =  System.currentTimeMillis();
         state=8;

         if (mode==2){
             state = 9;
             elapsedTime =  (int)(System.currentTimeMillis() - startTime);
             // Encodes the elapsed milliseconds above the command digit: 83,456 ms is sent as 1000
             // + 834,560 = 835,560, which the receiver splits with % 10 and (data - 1000) / 10.
             game.sendCommand(1000+elapsedTime*10);//send lost
         }
      } else {
         // Win test: row stays -1 only if none of the top row's columns is occupied, that is, the
         // board is cleared from its top.
         for(int i = 0; i < columns; ++i) {
            if(cells[i].piece > -1) {
               row = 99999;
               break;
            }
         }
         if(row < 0){
              // A win advances the counter for the current game type and mode, which startLevel
              // reads for the next level.
              if(gameType == 2) {
                 if (mode==0){
                    levelMode0++;
                 }else if (mode==1){
                      levelMode1++;
                 }
              }else if(gameType == 1){
                  levelIndex++;
              }
                result = true;
                winner =  1;
            stateStartTime =  System.currentTimeMillis();
            shotInFlight = true;
            state=8;

            if (mode==2){
                state = 9;
                elapsedTime =  (int)(System.currentTimeMillis() - startTime);
                game.sendCommand(1001+elapsedTime*10);//send won
            }
        }
      }

      return result;
   }

   /**
    * Puts colour type in an empty cell and returns the size of the same-coloured group it joins;
    * an occupied cell returns 0 untouched. position 0 keeps the piece (adding 5 points outside
    * mode 1), while position 1 is a probe that removes it afterwards. The marked flags are left
    * set on the group, which is what markFalling reads. Example: placing colour 3 beside two
    * touching 3s returns 3.
    */
   int placeColor(int column, int row, int type, int position) {
      int index = indexOf(column, row);
      int selected = cells[index].piece;
      int count = 0;
      int i = 0;
      int cellIndex = 0;
      int neighbor = 0;
      int last = index;
      if(selected > -1) {
         return 0;
      } else {
         selected = type;
         cells[index].piece = selected;
         if(position == 0) {
            cells[index].chooseInterval();
            if(mode !=1){
            points += 5;
            }
         }

         count = 1;

         //prepare the tree
         for(i = 0; i < cellCount; ++i) {
            cells[i].marked = false;
            cells[i].next = -1;
         }

         //now collect the connected tiles of the same color
         cellIndex = index;
         cells[cellIndex].marked = true;
         while (cellIndex >=0){
             computeNeighbors(columnOfIndex(cellIndex), rowOfIndex(cellIndex));
                for(int j = 0; j < 6; ++j) {
                    if(isValidNeighbor(j)) {
                        neighbor = indexOf(mNeighborColumns[j],mNeighborRows[j]);
                       if(!cells[neighbor].marked) {
                           if(cells[neighbor].piece == selected) {
                            ++count;
                            cells[neighbor].marked = true;

                            cells[last].next = neighbor; //connect neighbor
                            last = neighbor;
                         }
                       }
                    }
                }

                cellIndex = cells[cellIndex].next;
         }
         //now delete them
         if(position ==1) {
           cells[indexOf(column, row)].piece = -1;
         }
         return count;
      }
   }

   /**
    * Anchoring pass: a breadth-first search seeded with every occupied top-row cell marks all
    * pieces reachable through occupied neighbours. Every occupied unmarked cell is then launched
    * as a falling sprite and emptied, and their count is returned.
    */
   int dropFloating() {
      int count = 0;
      int last = -1;
      int tail = -1;
      int  i = 0;
      int cellNeighbor = 0;
      for(i = 0; i < cellCount; ++i) {
         cells[i].marked = false;
         cells[i].next = -1;
      }

      // Links the occupied top-row cells into one chain so they all start in the queue at once.
      for(i = 0; i < columns; ++i) {
         if(cells[i].piece >= 0) {
            if(last < 0) {
               last = tail = i;
            } else {
               cells[tail].next= i;
               tail = i;
            }
            cells[i].marked = true;
         }
      }
      while (last>=0){
          computeNeighbors(columnOfIndex(last),rowOfIndex(last));
            for(int j = 0; j < 6; ++j){
               if(isValidNeighbor(j)) {
                   cellNeighbor = this.indexOf(this.mNeighborColumns[j], this.mNeighborRows[j]);
                   if(!cells[cellNeighbor].marked) {
                       if(cells[cellNeighbor].piece > -1) {
                           cells[cellNeighbor].marked = true;
                           cells[tail].next = cellNeighbor;
                           tail = cellNeighbor;
                        }
                   }
           }
            }
            last = cells[last].next;
      }

      for(i = 0; i < cellCount; ++i) {
         if(!cells[i].marked) {
            if(cells[i].piece > -1) {
               cells[i].mover.launch(columnOfIndex(i), this.rowOfIndex(i),cells[i].piece);
               cells[i].falling = true;
               cells[i].piece = -1;
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Clears every occupied cell that the last flood fill marked and gives it the boom effect 11,
    * which paintBoard animates; after placeColor those cells are the matched group.
    */
   void markFalling() {
      int index;
      for(index = 0; index < cellCount; ++index) {
         if(cells[index].piece > -1){
            if (cells[index].marked){
                cells[index].effect=11;
                cells[index].piece=-1;
               }
        }
      }
   }

   /**
    * Sets flashing as well, which starts the two-frame boom cycle in paintBoard.
    */
   void popFloating(int column, int row) {
      int index = indexOf(column, row);
      if(cells[index].piece > -1) {
         cells[index].effect=11;
         cells[index].piece=-1;
         flashing = true;
      }
   }

   /**
    * Empties the cell and its in-range neighbours without any effect or falling animation.
    */
   void clearAround(int column, int row) {
      computeNeighbors(column, row);

      for(int i = 0; i < 6; ++i) {
         if(isValidNeighbor(i)) {
            int index = indexOf(mNeighborColumns[i], mNeighborRows[i]);
            cells[index].piece = -1;//clear around the place where you shot
         }
      }

      cells[indexOf(column, row)].piece= -1;
   }

   /**
    * Probes each colour with placeColor in remove mode and keeps the largest group, with the lower
    * colour winning ties because of the strict comparison. Example: lone neighbours of colours 2
    * and 5 both give 2, so 2 is chosen.
    */
   int chooseBestColor(int column, int row){
    int maxcount=0;
    int best=0;
    int index=0;
    for (int i=0;i<colorCount;i++){
        colorCounts[i] = placeColor(column, row, i, 1);//count matches without keeping the ball
    }

    for (int i=0;i<colorCount;i++){
        if (maxcount<colorCounts[i]){
            maxcount=colorCounts[i];
            best=i;
        }
    }

    // A best count of 1 means no colour joins anything. The result then follows the neighbour
    // loop: each in-range neighbour overwrites best, so the last one decides, a colour-10
    // neighbour stops the loop with -1, and an empty last neighbour also leaves -1, which falls
    // back to a random colour 0-5.
    if (maxcount==1){//would just destroy 1-simply destroy neighbor

        best=-1;

       computeNeighbors(column,row);
       for(int j = 0; j < 6; ++j) {
            if(isValidNeighbor(j)) {
               index = indexOf(mNeighborColumns[j], mNeighborRows[j]);
               best=cells[index].piece;//get last selected in neighbor
               if (best==10){//dont get border colour
                   best=-1;
                   break;
               }
            }
       }

       if (best==-1){//if none found above
           best=randomInt(6);//choose one of first colours
       }
       return best;
    }else{
        return best;
    }
   }

   /**
    * Rotates one row right with wrap-around: [a, b, ..., l] becomes [l, a, ..., k].
    */
   void shiftRowRight(int row){
        int index1=indexOf(0,row);
        int index2=index1+columns-1;

        int temp=cells[index2].piece;
        for(int i=index2 ; i>index1; i--){
            cells[i].piece=cells[i-1].piece;
            cells[i].chooseInterval();
        }
        cells[index1].piece=temp;
        needsRedraw=true;
   }

   /**
    * Rotates one row left with wrap-around: [a, b, ..., l] becomes [b, ..., l, a].
    */
   void shiftRowLeft(int row){
        int index1=indexOf(0,row);
        int index2=index1+columns-1;

        int temp=cells[index1].piece;//flip
        for(int i=index1 ; i<index2; i++){
            cells[i].piece=cells[i+1].piece;
            cells[i].chooseInterval();
        }
        cells[index2].piece=temp;
        needsRedraw=true;
   }

   /**
    * In mode 1 only, at most once per second and never while a drop is pending or right after a
    * fire, it rotates one random row right and another left. The two rows may be the same, which
    * restores that row's pieces.
    */
   void updateShift()
   {
       if (!finished){
           if (mode==1)
           {
               int i;
               long since;
               if (!dropPending && inputEnabled)//if not dropping and input enabled
               {
                   since = System.currentTimeMillis() - lastShiftTime;
                   if (since >= 1000)
                   {
                       lastShiftTime = System.currentTimeMillis();
                       i = randomInt(rows);
                       shiftRowRight(i);
                       i = randomInt(rows);
                       shiftRowLeft(i);
                   }
                }
           }
       }
   }

   /**
    * True as soon as any in-range neighbour holds a piece.
    */
   boolean hasNeighborColor(int column, int row){
      computeNeighbors(column, row);

      for(int j = 0; j < 6; ++j) {
         if(isValidNeighbor(j)) {
            int index = indexOf(mNeighborColumns[j], mNeighborRows[j]);
            if(cells[index].piece> -1) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Checks a scratch slot from computeNeighbors against the grid bounds, since edge cells produce
    * coordinates outside it.
    */
   boolean isValidNeighbor(int index) {
       if(mNeighborColumns[index] >=0 && mNeighborColumns[index] < columns) {
            if(mNeighborRows[index] >=0 && mNeighborRows[index] < rows) {
               return true;
            }
       }
      return false;
   }

   /**
    * Fills six slots: 0-1 the row above, 2-3 the row below, 4 left, 5 right. Because odd rows sit
    * half a cell right, an even row's vertical neighbours are column-1 and column, and an odd
    * row's are column and column+1. Example: (5, 2) gives (4,1), (5,1), (4,3), (5,3), (4,2),
    * (6,2).
    */
   void computeNeighbors(int column, int row) {
      int j = 0;
      for(int i = 0; i < 2; ++i) {
         j = i + (row % 2 == 0? -1 : 0);
         mNeighborColumns[i] = column + j;
         mNeighborColumns[i + 2] = column + j;
         mNeighborRows[i] = row - 1;
         mNeighborRows[i + 2] = row + 1;
      }

      mNeighborColumns[4] = column - 1;
      mNeighborColumns[5] = column + 1;
      mNeighborRows[5] = mNeighborRows[4] = row;
   }
   /**
    * Redraws the whole static frame: fills, separator lines, aiming ring and title, at fixed pixel
    * positions. paint() calls it only when needsRedraw is set.
    */
   public void paintBackground(Graphics g){
    //grass
    g.setColor(7713980);///grass
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    //playing area
    g.setColor(923436);///dark green
    g.fillRect(5, 3, this.getWidth()-10,this.getHeight()-6);
      //outline
    g.fillRect(0, 0, this.getWidth(), topMargin-2);
    g.setColor(7713980);
    g.drawLine(0, 146, 132, 146);

    //border
    g.setColor(7713980);
    g.drawLine(0, topMargin-2, 128, topMargin-2);
    g.drawLine(0, topMargin-1, 128, topMargin-1);
    g.setColor(923436);
    g.fillRect(5, 147, this.getWidth()-10, 24);

    //shoot frame
    g.setColor(16776960);
    g.drawArc(boardCenterX-cellWidth+2, 154, cellWidth+5, cellHeight+5, 0, 360);

     //font
    Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    g.setFont(font);
    g.setColor(0x0FFFFFFF);
    g.drawString(game.title, 8, screenHeight-font.getHeight()-5, Graphics.LEFT| Graphics.TOP );

   }

   /**
    * Redraws the aiming ring, then fills the given rectangle with the board colour under a clip.
    * clipRect only narrows the current clip, so the full-screen clip is restored afterwards for
    * later drawing.
    */
   public void paintClippedRegion(Graphics g, int x, int y, int width, int height) {
      //here we draw viewfinder
    g.setColor(16776960);
    g.drawArc(boardCenterX-cellWidth+2, 154, cellWidth+5, cellHeight+5, 0, 360);

      // here we repaint the rest
      g.clipRect(x, y, width, height);
      g.setColor(923436);//background
      g.fillRect(x, y, width, height);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   public void paintRegion(Graphics g, int x, int y, int width, int height) {
      this.paintClippedRegion(g, x, y, width, height);
   }

   /**
    * faceImage is a sprite grid: the image is shifted left by interval cell widths to pick a
    * column (colour 3 draws it at x - 27) and up one cell height for the toggled frame. The clip
    * then shows just that one cell.
    */
   public void paintCell(Graphics g, int column, int row, int interval, boolean toggled) {
      int toggleOffset = 0;
      if(toggled) {
         toggleOffset = -cellHeight;
      }

      int imgOffset =  -interval * cellWidth;
      int x = this.cellX(column, row);
      int y = this.cellY(row);
      
      g.clipRect(x, y, cellWidth, cellHeight);
      g.drawImage(faceImage, x + imgOffset, y + toggleOffset, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
      
   }

   /**
    * The same sprite lookup as paintCell, but at a given pixel position instead of a grid cell.
    */
   public void paintCellShadow(Graphics g, int x, int y, int interval, boolean toggled) {
      int toggleOffset = 0;
      if(toggled) {
         toggleOffset = -cellHeight;
      }

      int imgOffset =  -interval * cellWidth;
      g.clipRect(x, y, cellWidth, cellHeight);
      g.drawImage(faceImage, x + imgOffset, y + toggleOffset, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Picks a frame of boomImage by interval; paintBoard passes warnFrame.
    */
   public void paintBoom(Graphics g, int x, int y, int interval) {  //paint explosion
      int imgOffset =  -interval * cellWidth;
      
      g.clipRect(x, y, cellWidth, cellHeight);
      g.drawImage(boomImage, x + imgOffset, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
      
   }

   /**
    * Draws one frame of the grid and recomputes animating and fallingAnim, which paint() uses to
    * hold its state machine while sprites move.
    */
   public void paintBoard(Graphics g){
      animating = false;
      fallingAnim=false;

     if(cells!=null){
          //calculate changes to frame
          if (!finished && flashing ){
              // The boom cycle advances warnFrame every 50 ms and ends after two steps, about 100
              // ms; once flashing is false, the cells with effect 11 below are cleared and their
              // area repainted.
              if (System.currentTimeMillis()-flashTime >= 50){
                   warnFrame++;
                   flashTime=System.currentTimeMillis();
                   if (warnFrame>=2){
                      warnFrame=0;
                      flashing=false;
                   }
              }
          }


        // Old positions of falling sprites are erased before any cell is drawn this frame.
        for(int i = 0; i < cellCount; ++i) {
           if(cells[i].falling){
                cells[i].mover.eraseOld(g);
           }
        }

        int column;
        int row;
        for(int i = 0; i < cellCount; ++i) {
        column = columnOfIndex(i);
        row = rowOfIndex(i);
           if(cells[i].piece > -1){
              cells[i].tick();
                this.paintCell(g, column, row, cells[i].piece, cells[i].toggled);
            }

            if(cells[i].effect==9){
                this.paintCell(g, column, row, cells[i].effect, cells[i].toggled);
            }else if(cells[i].effect==11){
                   this.paintBoom(g, this.cellX(column, row), this.cellY(row), this.warnFrame);
                    if (!flashing){
                        cells[i].effect=-1;//freeing up all the booms
                        this.paintRegion(g, this.cellX(column, row), this.cellY(row), this.cellWidth, this.cellHeight);
                    }
            }

            if(cells[i].falling) {
               if(cells[i].mover.outOfBounds()) {
                  cells[i].mover.eraseOld(g);
                  cells[i].falling = false;
               } else {
                    fallingAnim = true;

                    cells[i].mover.fallAndDraw(g);
               }
            }
            // A landed rising piece reduces incomingRows, clamped at 0, so state 4 in paint() can
            // finish once every spawned piece has arrived.
            if(cells[i].rising) {
               if(!cells[i].mover.active) {
                  --incomingRows;
                  if(incomingRows <= 0){
                     incomingRows=0;
                  }
                  cells[i].rising = false;
                  cells[i].mover.eraseOld(g);
               } else {
                  animating = true;
                  cells[i].mover.riseAndDraw(g);
               }
            }   
         }
      }
   }

   /**
    * The green fill is points pixels wide inside a 60-pixel clip, and points grows by 5 per kept
    * placement. For example, 35 points fills 35 pixels, and at 60 points or more the bar is full.
    */
   public void drawScoreBar(Graphics g) {
         g.setColor(9474192);
         g.clipRect(4+32, 2, 60, 3);
         g.drawRect(4+32, 2, 59, 2);

         g.setColor(65280);//green
         g.fillRect(4+32, 2, points, 3);//Score
         g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Tiles blockImage across the top warningRows rows, clipped to the board width.
    */
   public void drawWarnings(Graphics g){
       if (warningRows>0){
              g.clipRect(boardLeft-1, topMargin, (boardWidth + cellWidth + 3), (cellHeight*warningRows));
                for (int j=0;j<warningRows;j++){
                   for (int i=0;i<boardWidth + cellWidth + 1;i+=cellWidth){
                       g.drawImage(blockImage, i+4, (j*cellHeight)+topMargin, Graphics.TOP | Graphics.LEFT);
                   }//end for
                }//end for
           g.setClip(0, 0, screenWidth, screenHeight);
       }
   }

   /**
    * Each frame this runs the game's logic before drawing, and it is driven by run() through
    * serviceRepaints. While paused it only shows the menu and skips both the logic and the
    * drawing.
    */
   public void paint(Graphics g1) {
       if (!paused){
            g1.setColor(7713980);
            g1.drawLine(0, 146, 132, 146);
            Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
            g1.setFont(font);
            g1.setColor(255, 255, 255);
            g1.drawString(game.title, 8, screenHeight-font.getHeight()-5, Graphics.LEFT| Graphics.TOP );
       }
       if (paused){ //if paused
           showMenu();
       }else {
           if(mode==2){
            //pick up commands
                checkIdle();

             // Incoming pieces pre-empt a ready board: state 4 blocks firing until they have
             // landed.
             if(incomingRows >0){
                if (state==1){
                     shotInFlight=true;
                     state=4;
                 }
            }
          }

         if (state==4 && !animating){
             // Short-circuit evaluation calls checkEnd exactly once here: only in the first test
             // when nothing is incoming, and only in the second otherwise. More pieces spawn each
             // frame until pendingDrops is used up.
             if (incomingRows==0 && !checkEnd()){//only end if no more pendingRows here
                 state=6;
             }else if (incomingRows>0 && !checkEnd()){//will end if game over
                 spawnObstacles();
             }
         }

        this.updateShift();

        if (needsRedraw){
           paintBackground(g1);
           needsRedraw=false;
        }

        aimer.drawAll(g1);

        if (state==2){
            //shoot in progress
            if (!dropPending){
                // When step() returns false the shot has stopped; it is settled and the end is
                // checked before moving to the wait state.
                if (!aimer.step()){
                    //hit
                    aimer.settle();
                    if (!checkEnd()){
                        state=3;
                    }
                }
            }else if (dropPending){
                state=7;
                //we are dropping x balls
            }
           aimer.eraseBall(g1);
           aimer.drawSprite(g1,true);
        }else if (state==7){
            // The drop shot keeps going while advance() succeeds. Only when a second advance()
            // call also fails are the overlay effects cleared and, unless the game ended, the
            // normal wait state resumed.
            if (aimer.advance()){
                aimer.settle();
            }else {
                //drop balls
                if (!aimer.advance()){
                    for(int i = 0; i < cellCount; ++i) {
                        if(cells[i].effect!=-1){
                           cells[i].effect=-1;
                        }
                    }

                    if (!checkEnd()){
                        dropPending=false;
                        state=3;
                        //should repaint to prevent flashing on screen refresh
                        needsRedraw=true;
                    }
                }
            }
           aimer.eraseBall(g1);
           aimer.drawSprite(g1,true);
        }else if (state==3){
            // Waits until falls have finished and advancing is allowed before going back to ready
            // through state 6.
            if (canAdvance && !fallingAnim){
                state=6;
            }else{
                //wait
            }
        }else if (state==6){
            shotInFlight = false;
            state=1;
        }else if(state==8){
            needsRedraw=true;
           // Both end states wait animDelay (1 s) from stateStartTime. Setting finished stops the
           // run() loop after this frame.
           if(System.currentTimeMillis() - stateStartTime >= animDelay) {
             finished = true;
             reportResult();
           }
        }else if(state==9){
           if(System.currentTimeMillis() - stateStartTime >= animDelay) {
             finished = true;
             game.showScoreForm();
             System.out.println("display nego screen");
           }
        }


       if (!paused){
           inputEnabled=true;
           paintBoard(g1);
           drawScoreBar(g1);
           drawWarnings(g1);
           shotEffect.updateSlide(g1);
           shotEffect.updateBlink(g1);

           drawScoreText(g1);
           drawLevelLabel(g1);
        }
      }
   }

  /**
   * Clears the score box to the board colour before drawing the new value, so a shorter number
   * leaves no digits behind.
   */
  public void drawScoreText(Graphics g){
    //paint the points system
    g.setColor(923436);
    g.fillRect(84, 149, 38, topMargin-10);
    g.setColor(0x00FFFFFF);
    Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    g.setFont(font);
    String strScore="" + score;
    g.drawString(strScore, 84, 149, Graphics.LEFT| Graphics.TOP );
   }

  /**
   * Right-aligns the label one pixel from the edge and shows the saved level plus one. gameType 1
   * uses the time text instead of the level text. It leaves the medium font selected.
   */
  public void drawLevelLabel(Graphics g){
    //now level type
    int screenWidth = this.getWidth();
    g.setColor(0x00FFFFFF);
    Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    g.setFont(font);
    String strLevel;
    if (mode==0 && gameType == 2){
        strLevel=(game.levelText+" "+ (savedLevel+1));
        g.drawString(strLevel, screenWidth-font.stringWidth(strLevel)-1, 7, Graphics.LEFT| Graphics.TOP );
   }else if (mode==1  && gameType == 2){
          strLevel=(game.levelText+" "+ (savedLevel1+1));
          g.drawString(strLevel, screenWidth-font.stringWidth(strLevel)-1, 7, Graphics.LEFT| Graphics.TOP );
   }else if (gameType == 1){
           strLevel=(game.timeText+" "+ (savedLevel2+1));
            g.drawString(strLevel, screenWidth-font.stringWidth(strLevel)-1, 7, Graphics.LEFT| Graphics.TOP );
   }
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
   }

   public int getScore(){
     return score;
   }
   public int getShotCount(){
     return shotCount;
   }
   /**
    * Ten per shot fired: 35 shots give 350.
    */
   public int getEarnings(){
     return shotCount*10;
   }


   /**
    * Adds the win bonus and moves the game to a result state chosen by win or loss, mode and
    * gameType; mode 2 submits the play time first. Win bonus example: 35 shots give 1000 + (2000 -
    * 350) = 2650, and beyond 200 shots the second term turns negative.
    */
   public void reportResult(){
    if (mode==2){
        game.submitPlayTime();
    }
        if (this.winner == 1){
         this.score += 1000;
         this.score+=(2000-shotCount*10);
            if (mode==0){
                if (gameType==2){
                     game.setState(15);
                 }else{
                     game.setState(9);
                 }
            }else if (mode==1){
                if (gameType==2){
                     game.setState(18);
                 }else{
                     game.setState(9);
                 }
            }else {
                System.out.println("set to vic");
               game.setState(9);
            }
        }else {
            if (mode==0){
                if (gameType==2){
                    game.setState(16);
                }else{
                   game.setState(10);
            }
            }else if (mode==1){
                if (gameType==2){
                    game.setState(19);
                }else{
                    game.setState(10);
            }
            }else {
                game.setState(10);
            }
         }
    }

   /**
    * Collects the distinct colours still on the board (skipping 10) in first-seen order, then
    * picks one at random, so only colours present can come up. Outside mode 2, with chance 3 in
    * 11, colours 9, 8 and 7 join the candidates. Example: colours {0, 2, 5} plus the extras give
    * six candidates at 1/6 each.
    */
   public int pickNextColor() {
      int i = 0;
      int type = -1;
      int[] colorsInUse = new int[] {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1     
      };
      int numInUse = 0;

      int chance;
      for(i = 0; i < cellCount; ++i) {
         type = cells[i].piece;
         if(type >= 0 && type != 10) {
            for(int j = 0; j < colorSlots; ++j) {
                if(type == colorsInUse[j]) {
                  break;
               }

              if(colorsInUse[j] == -1) {
                  colorsInUse[j] = type;
                  ++numInUse;
                  break;
               }
            }
         }
      }

      chance=this.randomInt(11);
      if(chance < 3 && this.mode !=2) {
         colorsInUse[numInUse++] = 9;
         colorsInUse[numInUse++] = 8;
         colorsInUse[numInUse++] = 7;
      }

      return colorsInUse[this.randomInt(numInUse)];
   }

   /**
    * base is the number of choices: randomInt(9) for colours in loadLevel, randomInt(11) for the
    * 3-in-11 chance above.
    */
   public int randomInt(int base){
        return Math.abs(random.nextInt())%base;
   }


   /**
    * The odd-row offset is (row & 1) * 4: cell (3, 1) is at x = 7 + 27 + 4 = 38.
    */
   int cellX(int column, int row) {
      return this.boardLeft + column * cellWidth + (row & 1) * (cellWidth >> 1);
   }

   /**
    * Inverse of cellX: x 38 on row 1 gives (38 - 11) / 9 = 3.
    */
   int columnOf(int x, int row) {
      return (x - (boardLeft + (row & 1) * (cellWidth >> 1))) / cellWidth;
   }

   /**
    * Row 13 starts at y = 20 + 117 = 137.
    */
   int cellY(int row) {
      return boardTop + row * cellHeight;
   }

   int rowOf(int pixelY) {
      return (pixelY - boardTop) / cellHeight;
   }

   /**
    * Row-major layout: index = row * 12 + column, so index 29 is row 2, column 5.
    */
   int rowOfIndex(int index) {
      return index / columns;
   }

   int columnOfIndex(int index) {
      return index - columns * (index / columns);
   }

  int indexOf(int column, int row) {
      return row * columns + column;
   }


   /**
    * serviceRepaints blocks until paint() has run, so each pass advances the game by one frame.
    * The 1 ms sleep yields, and clearing gameThread on exit leaves the field ready for the next
    * startLevel.
    */
   public void run() {   //main game thread
      while (!finished){
           Snood2.pumpFrame(this);
          this.serviceRepaints();
           try{
               Thread.sleep(1);
             }catch(Exception e){

             }
      }
      gameThread = null;
      
   }


   /**
    * Setting finished ends the game thread. In mode 2 it tells the other side with 1003 and aborts
    * the session; otherwise it returns to the main screen.
    */
   public void quitGame() {  //on player quit
      this.finished = true;
      if (mode==2){
          this.resetScore();
          game.sendCommand(1003);
          game.sessionLink.abort();
          game.sessionLink.showState(19);
      }else{
          this.resetScore();
          System.gc();

          game.showMain();
      }
   }

    /**
     * Runs the local handler for 1003, which forces state 9 and sets winner to 1, then sends 1002,
     * whose receiving handler sets winner to 0.
     */
    public void forfeit(){

        game.sessionLink.abort();
        handleMessage(1003);
        game.sendCommand(1002);
    }

   public void onHideNotified(){
   }

   /**
    * In mode 2, a pause requested by the other player (menuOpen, set by 1007) shows the
    * opponent-paused screen instead of the pause menu.
    */
   public void showMenu(){
       if (mode == 2){
           if (!menuOpen){
                game.showPauseMenu();
           }else{
               game.showOpponentPaused();
           }
       }else{
           game.showPauseMenu();
       }
 }
   public void onShowNotified(){
   }

    /**
     * Clears both pause flags so paint() resumes its logic, then shows this canvas again.
     */
    public void resumeGame(){
        //repaint
        this.menuOpen=false;
        this.paused=false;
        game.showScreen(this);
    }

    public boolean isPaused(){
        return paused;
    }

    /**
     * Launches up to four rising pieces per call, one in each column band: 0-2, 4-5, 7-8 and
     * column 10. Each lands just below the lowest occupied cell of its column, or in row 0 if the
     * column is empty, with a random colour 0-6. paint() calls it again on later frames, so
     * pendingDrops 6 spawns 4 now and 2 next time.
     */
    public void spawnObstacles(){
        int[] columns=new int[4];
        int row=0;
        columns[0]=this.randomInt(3);
        columns[1]=4+this.randomInt(2);
        columns[2]=7+this.randomInt(2);
        columns[3]=10+this.randomInt(1);

        for (int i=0; i<4; i++){
            //based on changes to cols
            if (this.pendingDrops>0){
                for (int j=this.rows-1;j>-1;j--){
                    if (this.cells[(indexOf(columns[i],j))].piece>-1){
                        row=j+1;
                        break;
                     }else{
                        if (this.cells[(indexOf(columns[i],0))].piece<0){
                            if (j==0){
                                row=0;
                            }
                        }
                     }

                }//end for
                this.cells[(indexOf(columns[i],row))].mover.launchToSlot(columns[i],row,randomInt(7));
                this.cells[(indexOf(columns[i],row))].rising = true;

                pendingDrops--;
            }
        }
    }

   /**
    * Values under 1000 add incoming pieces. Larger values force the end state 9, except the exact
    * values 1004, 1005, 1007 and 1009; since time-tagged values never equal these four, a result
    * message always forces the end. data % 10 + 1000 recovers the command, so 835,560 becomes 1000
    * with time 83,456 ms.
    */
   public void handleMessage(int data){
       System.out.println(data);
       if(data < 1000){
         incomingRows += data;
         pendingDrops+=data;
       } else {
           if(data!=1004
             && data!=1005
             && data!=1007
             && data!=1009 ){
               forcedEnd = true;
               state=9;
           }

           int command=(data%10)+1000;//strip the time, keep the command
         System.out.println(command);
         switch(command){
         // 1000 plus a time is what checkEnd sends on a loss. If this side has not lost, it wins.
         // If both have lost, the side whose time is longer or equal wins, and each outcome is
         // answered with 1002 or 1003.
         case 1000:

            if (winner==-1 || winner==1){
               System.out.println("*****************Confirm opponent has lost");
               game.sendCommand(1002);
               winner = 1;
              reportResult();
            }else if(winner==0){
                int oppTime=(data-1000)/10;
                if (oppTime>=elapsedTime){//if they are slower
                    game.sendCommand(1002);
                    winner = 1;
                    reportResult();

                }else{
                    game.sendCommand(1003);//final send data
                    winner = 0;
                    reportResult();
                }
            }
 break;

 // 1001 plus a time is what checkEnd sends when the board is cleared. If this side has not won, it
 // loses; if both cleared, the times are compared as in the case above.
 case 1001:
            if (winner==-1 || winner==0){

               game.sendCommand(1003);
               winner = 0;
               reportResult();
               
            }else if (winner ==1){
                int oppTime=(data-1000)/10;
                if (oppTime>=elapsedTime){//if they are slower
                    game.sendCommand(1002);
                    winner = 1;
                    reportResult();
                }else{
                    game.sendCommand(1003);//final send data
                    winner = 0;
                    reportResult();
                }
            }
            
           break;

        case 1002:
        winner = 0;
        reportResult();
            break;

        // 1002 means a loss here and 1003 a win, mirroring what the other side sends when it
        // concludes.
        case 1003:
          winner = 1;
          reportResult();
            break;

        case 1004:
            game.sendCommand(1005);
            break;

        case 1005:
               idleCheck=true;//our opponent is busy. dont get angry
          break;

        case 1007:

            menuOpen=true;
            paused=true;
            showMenu();
            break;
        // Sets finished directly, ending the game thread without going through the end states.
        case 1008:
            forcedEnd=true;
            finished = true;
            winner = 0;
            reportResult();
          break;
        case 1009:
            resumeGame();
            break;
        default:
          break;
        }
      }
   }

   /**
    * Takes codes already remapped by keyPressed; -10 acts as fire. -7 is ignored unless the game
    * is paused, and a key that KeyMapper cannot map is dropped. -6 pauses, and paint() then shows
    * the menu.
    */
   public void onKeyCode(int keyCode){
        if (keyCode==-10){
            keyCode=Canvas.KEY_NUM5;
        }

        if (keyCode==-7)
        if (!paused){
            return;
        }
        int action;
        try {
            action = KeyMapper.mapKey(this,keyCode);
        }  catch (Exception e) {
            return;
        }


        if (keyCode==-6 ){
            paused = true;
        } else if(keyCode==Canvas.KEY_NUM4 || action == Canvas.LEFT ) {// Left
            // Left and right start aim movement, which continues until onKeyCodeReleased sets the
            // direction back to 0.
            this.lastAimTime = System.currentTimeMillis();
            aimer.setPowerDirection(1);
            aimer.setPowerAdjust(1);
        } else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {// Right
             this.lastAimTime = System.currentTimeMillis();
             aimer.setPowerDirection(-1);
             aimer.setPowerAdjust(-1);
        } else if(keyCode==Canvas.KEY_NUM5) {// Fire
           inputEnabled = false;
           if (soundEnabled && soundPlayer !=null){
                 if (state==1) {
                    soundPlayer.playSound(1);
                 }
           }
           // Fires only from a ready board with nothing incoming. Colour 9 sets dropPending, so
           // paint() runs that shot through state 7, and the preview colour then moves into the
           // current shot.
           if (!shotInFlight && incomingRows == 0 && state==1) {
             state = 2;
             ++shotCount;
               aimer.fire(currentShot);
               if (currentShot==9){
                   dropPending=true;
               }

               currentShot = nextShotColor;
               
               nextShotColor = pickNextColor();
           }
         }
   }


    /**
     * Any left or right release stops aiming, whichever key started it.
     */
    public void onKeyCodeReleased(int keyCode){
    int action;
        try {
            action = KeyMapper.mapKey(this,keyCode);
        }  catch (Exception e) {
            return;
        }
        
        if(action == Canvas.LEFT || action == Canvas.RIGHT
         || keyCode == Canvas.KEY_NUM4 ||      keyCode == Canvas.KEY_NUM6) {
              this.aimer.setPowerDirection(0);
         }
   }

   /**
    * Always records this canvas as active, but ignores a repeat that comes within
    * Snood2.minInterval of the last show, so the show timestamp is not refreshed.
    */
   public void showNotify(){
       // show the canvas
       Snood2.activeCanvas=this;
       if(System.currentTimeMillis() - Snood2.lastShowStamp < Snood2.minInterval) {
         return;
      }
      Snood2.showStamp = System.currentTimeMillis();
      onShowNotified();
   }

    /**
     * Debounced like showNotify; onHideNotified runs only when this is the hidden canvas and it
     * was shown less than minInterval ago.
     */
    public void hideNotify(){
      if(System.currentTimeMillis() - Snood2.lastHideStamp < Snood2.minInterval) {
         return;
      }
      Snood2.hideStamp = System.currentTimeMillis();
      boolean isValidHide = Snood2.hiddenCanvas == this && (System.currentTimeMillis() - Snood2.shownAt) < Snood2.minInterval;
      if (isValidHide) {
         this.onHideNotified();
      }

   }

   public void refresh() {
      this.showNotify();
   }

   /**
    * Translates device key codes into the codes onKeyCode tests (-6 pause, -7 ignored key, -10
    * fire), and -12 becomes -666, which none of its tests match.
    */
   protected void keyPressed(int keyCode) {
      //remap device specific key codes
      switch (keyCode){
        case -1:keyCode=-6;
                break;
        case -60:keyCode=-2;
                break;
        case -62:keyCode=-4;
                break;
        case -59:keyCode=-1;
                break;
        case -61:keyCode=-3;
                break;
        case -4:keyCode=-7;
                break;
        case -11:keyCode=-10;
                break;
        case -26:keyCode=-10;
                break;
         case -12:keyCode=-666;
                break;
      }

        this.onKeyCode(keyCode);
   }

  /**
   * Uses the same table as keyPressed, so a press and its release reach the handlers with the same
   * code.
   */
  protected void keyReleased(int keyCode) {
     //remap device specific key codes
     switch (keyCode){
        case -1:keyCode=-6;
                break;
        case -60:keyCode=-2;
                break;
        case -62:keyCode=-4;
                break;
        case -59:keyCode=-1;
                break;
        case -61:keyCode=-3;
                break;
        case -4:keyCode=-7;
                break;
        case -11:keyCode=-10;
                break;
        case -26:keyCode=-10;
                break;
        case -12:keyCode=-666;
                break;
      }
     onKeyCodeReleased(keyCode);
  }
}
