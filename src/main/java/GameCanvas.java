/*
 * Runs one level of a side-scrolling game: it loads the map tables, builds the level's items and
 * npcs, steps them each frame, draws them and settles what touches what. The constructor fills the
 * shared MapData tables, and resetLevel then clears the record Vectors and refills items, coin
 * effects and npcs for the current level. Each frame, update() moves the player and items, and
 * render() draws, moves projectiles and resolves collisions. Projectiles, pickups and effects are
 * plain int[] records whose slot layouts are fixed by addRecord, addEffect and addPickup. The
 * check* methods answer ground, overhead, block and trap queries and report a landing height
 * through landingY.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one level's play state: the player, items (Fighter), npcs (Effect) and four static
 * Vectors of int[] records. update() moves the player, camera and items. render() also moves
 * projectiles and resolves every collision, so both must run once per frame. Most fields are
 * static and are shared by every instance.
 */
public class GameCanvas {

  /**
   * Static, so each new GameCanvas replaces the player that every instance and every static method
   * here reaches.
   */
  public static Player2 player;

  public GameCanvas() {
    // The view is screenWidth x screenHeight, 176 x 208; the culling tests here use the same
    // fields.
    view = new TileMap(screenWidth, screenHeight);
    // The player is built before the map tables below are read, so its constructor runs before
    // those tables exist on a first start.
    player = new Player2(this, false, -1);
    // Each table is read only while its MapData field is null, so creating a second GameCanvas
    // reuses the tables already loaded instead of reading the files again.
    if (MapData.spriteRects == null) view.readDrawPosData("/map/nDrawPosData.map");
    if (MapData.npcItemSizeData == null) view.readNpcItemSizeData("/map/npcItemSizeData.map");
    if (MapData.npcItemData == null) view.readNpcItemData("/map/npcItemData.map");
    if (MapData.itemPosData == null) view.readItemPosData("/map/npcXYData0.map");
    if (MapData.itemTypeData == null) view.readItemTypeData("/map/npcXYData1.map");
    if (MapData.npcStateData == null) view.readNpcStateData("/map/npcXYData2.map");
    if (MapData.npcData == null) view.readNpcData("/map/npcXYData3.map");
    if (MapData.byteGridData == null) view.readByteGridData("/map/objXYData.map");
  }

  /**
   * Key presses and releases go straight to the player; this class keeps no input state of its
   * own.
   */
  public void pressKey(int keyCode) {
    player.onKeyAction(keyCode);
  }

  public void releaseKey(int keyCode) {
    player.onKeyRelease(keyCode);
  }

  /**
   * The camera follows the player's position after player.update(), so it uses this frame's
   * position, facing and state; items update afterwards against that settled camera.
   */
  public void update() {
    player.update();
    view.updateCamera(player.posX, player.posY, player.facingLeft, player.state);
    // Fighter's behaviours see and move the player through speedX / speedY, boxWidth and
    // animFrame (its state); the player's own fields take back what they changed.
    byte state = player.state;
    // These four player fields are overwritten every frame before the items run, so any value
    // player.update() left in them is not seen by the items.
    player.speedX = player.posX; player.speedY = player.posY; player.boxWidth = player.width; player.animFrame = state;
    updateItems();
    // Only position and state are copied back; boxWidth is not, so an item that changes it has no
    // effect on the player's width.
    player.posX = player.speedX; player.posY = player.speedY;
    // State is written back only when an item changed it; for example, an item setting animFrame
    // from 3 to 6 makes player.state 6, and when nothing changed, player.state stays as it was.
    if (player.animFrame != state) player.state = player.animFrame;
  }

  /**
   * The order of steps matters: npcs animate before the world translation, the world and sprites
   * are drawn next, projectiles move before they are drawn, and collisions run last so they test
   * the positions drawn this frame.
   */
  public void render(Graphics g) {
    renderNpcs(g);
    frameCount++;
    // Everything queued after this point is in world coordinates, so the camera's top-left corner
    // appears at the screen's origin.
    g.translate(-TileMap.cameraX, -TileMap.cameraY);
    view.render(g);
    view.drawObjectGroup(level);
    player.drawSprite();
    renderPickups(g);
    renderItems(g);
    renderEffects(g);
    // Bullets are moved but not drawn in this class; drawProjectiles below draws only the
    // floaters.
    moveSprites(bullets);

    moveSprites(floaters);
    drawProjectiles();

    // The random star shapes are queued on level 0 only.
    if (level == 0) renderStars(g);
    checkCollisions(g);
    // Passing camera + 2 puts the HUD at screen position (2, 2) once the world translation is
    // applied, so it stays fixed while the camera scrolls.
    drawHud(g, TileMap.cameraX + 2, TileMap.cameraY + 2);
    // gameOverTicks counts frames in a row with health at or below 0; the reload runs on the fifth
    // such frame only. With health 0 from frame 1, frame 5 reloads, and frames 6 and later skip it
    // because the counter has passed 5, until health rises again and frame 81 resets the counter.
    if (health <= 0) {
      gameOverTicks++;
      if (gameOverTicks == 5) {
        GameScreen.skipIntro = true;
        GameRenderer.loadGame();
        GameScreen.screenState = 16;
        inMenu = false;
        showingDialog = false;
        score = 0;
      }
    } else {
      gameOverTicks = 0;
    }
  }

  /**
   * Npcs are culled to a band around the view and only animated here, not drawn. With cameraX 100,
   * npcs with x from 4 to 372 animate, and those outside are frozen until the camera comes near.
   */
  public void renderNpcs(Graphics g) {
    if (npcs == null) return;
    for (int i = 0; i < npcs.length; i++) {
      if (npcs[i].x >= TileMap.cameraX - 96 && npcs[i].x <= TileMap.cameraX + screenWidth + 96) {

        if (npcs[i].y >= TileMap.cameraY - 24 && npcs[i].y <= (TileMap.cameraY + screenHeight + 96)) {
          npcs[i].animate();
        }
      }
    }
  }

  /**
   * Every use in this class treats a Fighter's speedX and speedY as its position; items are drawn
   * only inside the same wide band as the npcs.
   */
  public void renderItems(Graphics g) {
    if (items == null) return;
    for (int t = 0; t < items.length; t++) {
      if (items[t].speedX >= TileMap.cameraX - 96 && items[t].speedX <= TileMap.cameraX + screenWidth + 96) {

        if (items[t].speedY >= TileMap.cameraY - 24 && items[t].speedY <= (TileMap.cameraY + screenHeight + 96)) {
          items[t].draw();
        }
      }
    }
  }

  /**
   * Kind 12 records are animated through frames 0 to 8 using one shared spinFrame that advances
   * once for each visible kind 12 record. With three coins on screen the frame moves three steps
   * per frame. Kind 27 records are always drawn at frame 0, and any other kind is not drawn.
   */
  public void renderEffects(Graphics g) {
    for (int i = effects.size() - 1; i >= 0; i--) {
      int[] e = (int[]) effects.elementAt(i);
      if (e[0] >= TileMap.cameraX - 24 && e[0] <= TileMap.cameraX + screenWidth + 24) {

        if (e[1] >= TileMap.cameraY - 24 && e[1] <= (TileMap.cameraY + screenHeight + 24)) {
          switch(e[5]) {
            case 12:
              spinFrame++;
              if (spinFrame == 9) {
                spinFrame = 0;
              }
              MapData.drawMapSprite(e[4], 0, e[0], e[1], spinFrame, 15);
              break;
            case 27:
              MapData.drawMapSprite(e[4], 0, e[0], e[1], (byte) 0, 15);
              break;
          }
        }
      }
    }
  }

  /**
   * Records follow addRecord's layout. x moves by step [4] times direction [3], and type 1 records
   * keep their x. For example, step 4 with fl true gives direction -1, so x falls by 4 each frame.
   * A record more than 10 px outside the view is dropped, and walking backwards lets
   * removeElementAt(i) run without skipping the next record.
   */
  public void moveSprites(Vector sprite) { // for projectiles
    for (int i = sprite.size() - 1; i >= 0; i--) {
      int[] e = (int[]) sprite.elementAt(i);
      if (e[9] != 1) {
        e[0] = e[0] + e[4] * e[3]; // for directional shooting
      }
      e[1] = e[1] + e[5];
      if (e[0] > TileMap.cameraX + screenWidth + 10 || e[0] < TileMap.cameraX - 10 || e[1] > TileMap.cameraY + screenHeight + 10 || e[1] < TileMap.cameraY - 10) {
        sprite.removeElementAt(i);
      }
      // This runs once per record, so the shared animation advances as many steps per frame as
      // there are records in both Vectors combined, and not at all when both are empty.
      updateAnimations();
    }
  }

  /**
   * Each pickup type shares one frame counter across all pickups of that type. Types 0 and 1 play
   * once: a type 1 spark draws frames 1 to 7, then at 8 it resets to 0, is removed, and is still
   * drawn once at frame 0. Types 2 and 3 loop between frames 0 and 1 and are removed only at the
   * wrap while Player2.outOfBounds is set.
   */
  public static void renderPickups(Graphics g) {
    for (int i = pickups.size() - 1; i >= 0; i--){
      int[] e = (int[]) pickups.elementAt(i);
      switch(e[3]){
        case 0:
          bubbleFrame++;
          if(bubbleFrame == 4){
            bubbleFrame = 0;
            pickups.removeElementAt(i);
          }
          MapData.drawMapSprite(27, 1, e[0], e[1], bubbleFrame, 15);
          break;
        case 1:
          sparkFrame++;
          if(sparkFrame == 8){
            sparkFrame = 0;
            pickups.removeElementAt(i);
          }
          MapData.drawMapSprite(12, 1, e[0], e[1], sparkFrame, 15);
          break;
        case 2:
          flashFrame++;
          if(flashFrame == 2){
            flashFrame = 0;
            // Clearing the flag after one removal means a single set of outOfBounds removes at
            // most one type 2 or 3 pickup.
            if(Player2.outOfBounds){
              pickups.removeElementAt(i);
              Player2.outOfBounds = false;
            }
          }
          MapData.drawMapSprite(0, 79, e[0], e[1], flashFrame, 15);
          break;
        case 3:
          pulseFrame++;
          if (pulseFrame == 2) {
            pulseFrame = 0;
            if(Player2.outOfBounds){
              pickups.removeElementAt(i);
              Player2.outOfBounds = false;
            }
          }
          MapData.drawMapSprite(0, 78, e[0], e[1], pulseFrame, 15);
          break;
      }
    }
  }

  /**
   * g only sets the colour to 0xFFFFFF; the stars are queued through GameRenderer. nextInt() can
   * be negative, so nextInt() % 176 ranges from -175 to 175, and the 50 stars spread up to 175 px
   * either side of cameraX rather than only across the view. All positions are drawn again each
   * frame.
   */
  public void renderStars(Graphics g){
    g.setColor(16777215);
    for(int i = 0; i < sparkX.length; i++){
      sparkX[i] = effectRandom.nextInt() % screenWidth + TileMap.cameraX;
      sparkY[i] = effectRandom.nextInt() % screenHeight + TileMap.cameraY;
      GameRenderer.addShapeObject((byte) 3, sparkX[i], sparkY[i], sparkX[i]-3, sparkY[i]+5, 20, 16777215, 50);
    }
  }

  /**
   * The health bar is built from 14 px pieces worth two points each, plus a 7 px piece for an odd
   * value, placed 14 px apart from gX + 30. For example, health 7 draws full pieces at +0, +14 and
   * +28 and a half piece at +42. Health outside 1 to 10 draws no bar. The energy bar's width in
   * pixels equals Player2.energy2, which resetLevel sets to 30.
   */
  public void drawHud(Graphics g, int gX, int gY) {
    //HUD BOX
    GameRenderer.addRegionImageObject(4, gX, gY, 0, 20, 30, 27, 20, (byte) 0, 50);
    //HUD BOX 2
    GameRenderer.addRegionImageObject(4, gX + 30, gY + 16, 30, 36, 61, 11, 20, (byte) 0, 50);
    //HUD HP
    if (health == 1) {
      //HP BAR LEFT
      GameRenderer.addRegionImageObject(4, gX + 30, gY + 5, 30, 23, 7, 12, 20, (byte) 0, 50);
    } else if (health == 2) {
      // HP BAR LEFT 1
      GameRenderer.addRegionImageObject(4, gX + 30, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
    } else if (health == 3) {
      // HP BAR LEFT 2
      GameRenderer.addRegionImageObject(4, gX + 30, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 1
      GameRenderer.addRegionImageObject(4, gX + 30 + 14, gY + 5, 30, 23, 7, 12, 20, (byte) 0, 50);
    } else if (health == 4) {
      // HP BAR LEFT 2
      GameRenderer.addRegionImageObject(4, gX + 30, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 1
      GameRenderer.addRegionImageObject(4, gX + 30 + 14, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
    } else if (health == 5) {
      // HP BAR LEFT 2
      GameRenderer.addRegionImageObject(4, gX + 30, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 2
      GameRenderer.addRegionImageObject(4, gX + 30 + 14, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP RIGHT 1
      GameRenderer.addRegionImageObject(4, gX + 30 + 28, gY + 5, 30, 23, 7, 12, 20, (byte) 0, 50);
    } else if (health == 6) {
      // HP BAR LEFT 2
      GameRenderer.addRegionImageObject(4, gX + 30, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 2
      GameRenderer.addRegionImageObject(4, gX + 30 + 14, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 3
      GameRenderer.addRegionImageObject(4, gX + 30 + 28, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
    } else if (health == 7) {
      // HP BAR LEFT 2
      GameRenderer.addRegionImageObject(4, gX + 30, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 2
      GameRenderer.addRegionImageObject(4, gX + 30 + 14, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 3
      GameRenderer.addRegionImageObject(4, gX + 30 + 28, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP RIGHT 2
      GameRenderer.addRegionImageObject(4, gX + 30 + 42, gY + 5, 30, 23, 7, 12, 20, (byte) 0, 50);
    } else if (health == 8) {
      // HP BAR LEFT 2
      GameRenderer.addRegionImageObject(4, gX + 30, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 2
      GameRenderer.addRegionImageObject(4, gX + 30 + 14, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 3
      GameRenderer.addRegionImageObject(4, gX + 30 + 28, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP RIGHT 3
      GameRenderer.addRegionImageObject(4, gX + 30 + 42, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
    } else if (health == 9) {
      // HP BAR LEFT 2
      GameRenderer.addRegionImageObject(4, gX + 30, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 2
      GameRenderer.addRegionImageObject(4, gX + 30 + 14, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 3
      GameRenderer.addRegionImageObject(4, gX + 30 + 28, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 4
      GameRenderer.addRegionImageObject(4, gX + 30 + 42, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP RIGHT 3
      GameRenderer.addRegionImageObject(4, gX + 30 + 56, gY + 5, 30, 23, 7, 12, 20, (byte) 0, 50);
    } else if (health == 10) {
      // HP BAR LEFT 2
      GameRenderer.addRegionImageObject(4, gX + 30, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 2
      GameRenderer.addRegionImageObject(4, gX + 30 + 14, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 3
      GameRenderer.addRegionImageObject(4, gX + 30 + 28, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 4
      GameRenderer.addRegionImageObject(4, gX + 30 + 42, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
      //HP BAR 5
      GameRenderer.addRegionImageObject(4, gX + 30 + 56, gY + 5, 30, 23, 14, 12, 20, (byte) 0, 50);
    }
    //ENERGY BAR
    GameRenderer.addRegionImageObject(4, gX + 28, gY + 19, 29, 9, Player2.energy2, 5, 20, (byte) 0, 50);

    // Player2.actionStep chooses the star graphic: 0 gives the small one, 1 the middle one, and
    // any other value the large one.
    if (Player2.actionStep == 0) {
      // STAR - small
      GameRenderer.addRegionImageObject(4, gX + 4, gY + 4, 0, 0, 20, 19, 20, (byte) 0, 50);
    } else if (Player2.actionStep == 1) {
      // Middle-sized star, from source region (43, 14), 25 x 22.
      GameRenderer.addRegionImageObject(4, gX + 2, gY + 3, 43, 14, 25, 22, 20, (byte) 0, 50);
    } else {
      //STAR - large
      GameRenderer.addRegionImageObject(4, gX + 3, gY + 4, 69, 16, 22, 20, 20, (byte) 0, 50);
    }
    // The coin icon comes from image 8, with the count text drawn 20 px to its right.
    GameRenderer.addRegionImageObject(8, gX + 120, gY + 10, 0, 0, 14, 14, 20, (byte) 0, 50);
    //COIN
    GameRenderer.addTextObject((byte) 4, "x " + player.coinCount, gX + 140, gY + 10, 20, 855542, 50);
  }

  /**
   * (x1, y1, width1, height1) and (x2, y2, width2, height2) are two boxes. Edges are inclusive,
   * so touching boxes overlap: x 0 width 10 and x 10 intersect.
   */
  public static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
    // Callers pass a position's y minus the box height as the top, because positions here are
    // bottom edges. Example: an item at y 200 with height 24 becomes the box from 176 to 200.
    return x1 <= x2 + width2 && x2 <= x1 + width1 && y1 <= y2 + height2 && y2 <= y1 + height1;
  }

  /**
   * Npc blocking runs first, then effect pickup, then item and floater hits. handleItemCollisions
   * can return early partway, so it is kept last.
   */
  public void checkCollisions(Graphics g) {
    handleNpcCollisions();
    collectEffects();
    handleItemCollisions();
  }

  /**
   * Effect records follow addEffect's layout, and the player is tested at its previous position
   * (prevX, prevY), not its current one.
   */
  public void collectEffects() {
    for (int s = effects.size() - 1; s >= 0; s--) {
      int[] e = (int[]) effects.elementAt(s);
      if (e[0] >= TileMap.cameraX - 24 && e[0] <= TileMap.cameraX + screenWidth + 24) {
        if (e[1] >= TileMap.cameraY - 24 && e[1] <= (TileMap.cameraY + screenHeight + 24)) {

          if (intersects(player.prevX, player.prevY - player.height, player.width, player.height, e[0], e[1] - e[3], e[2], e[3])) {
            switch (e[5]) {
              case 12:
                player.coinCount++;
                // A kind 12 hit adds one coin and queues a type 1 spark 24 px above the effect;
                // each 50th coin turns into one health point and the count returns to 0.
                addPickup(e[0], e[1] - 24, (byte) 1, 0);
                if (player.coinCount >= 50) {
                  health++;
                  player.coinCount = 0;
                }
                effects.removeElementAt(s);
                break;
              case 27:
                // A kind 27 hit adds two health and then clamps at 10, so health 9 becomes 11 and
                // is then set to 10.
                health += 2;
                addPickup(e[0], e[1] - 24, (byte) 0, 0);
                if(health >= 10) health = 10;
                effects.removeElementAt(s);
                break;
            }
            // The scan stops at the first effect the player touches, whatever its kind, so at most
            // one effect is collected per frame.
            break;
          }
        }
      }
    }
  }

  /**
   * Npcs are culled to a narrower band than in renderNpcs (24 px on the sides, 96 px below), and
   * each handled type either drives the level-end flags or pushes the player out sideways.
   */
  public void handleNpcCollisions() {
    if (npcs == null) return;
    for (int t = npcs.length - 1; t >= 0; t--) {
      if (npcs[t].x >= TileMap.cameraX - 24 && npcs[t].x <= TileMap.cameraX + screenWidth + 24) {
        if (npcs[t].y >= TileMap.cameraY - 24 && npcs[t].y <= (TileMap.cameraY + screenHeight + 96)) {
          switch (npcs[t].effectType) {
            // Type 13 counts dialogTimer up while touchingSolid is false, once per visible type 13
            // npc per frame. Level 3 has two of them, so the count can advance twice a frame. At
            // exactly 100, and only if Player2.levelComplete is set, the Effect statics restart
            // with mode 2 on level 3 or mode 1 on any other level. dialogTimer is a byte, so
            // without levelComplete it passes 127, wraps to -128 and reaches 100 again later.
            case 13: // level exit
              if (!touchingSolid) {
                dialogTimer++;
                if (dialogTimer == 100) {
                  if (Player2.levelComplete) {
                    if (level == 3) {
                      dialogTimer = 0;
                      Player2.levelComplete = false;
                      Effect.phase = 0;
                      Effect.mode = 2;
                      Effect.frameIndex = 0;
                    } else {
                      dialogTimer = 0;
                      Player2.levelComplete = false;
                      Effect.phase = 0;
                      Effect.mode = 1;
                      Effect.frameIndex = 0;
                    }
                  }
                }
              }
              // While Effect.mode is 1 the npc acts as a wall. Facing right, the player is stopped
              // when its right edge minus x is between 0 and 12; for example, with x 887 a right
              // edge of 890 gives |890 - 887 - 6| = 3, so posX is set to 864. Facing left, a posX
              // between x + 5 and x + 13 is set to x + 14.
              if (Effect.mode == 1) {
                if (!player.facingLeft) {
                  if (Math.abs((player.posX + player.width) - (npcs[t].x) - 6) < 6) {
                    if (player.posY > npcs[t].y - 92 && player.posY - player.height < npcs[t].y) {
                      player.posX = (short) (npcs[t].x - 1 - 22);
                    }
                  }
                } else {
                  if (Math.abs(player.posX - npcs[t].x - 9) < 4) {
                    if (player.posY > npcs[t].y - 92 && player.posY - player.height < npcs[t].y) {
                      player.posX = (short) (npcs[t].x + 13 + 1);
                    }
                  }
                }
              }
              break;
            case 14:
              // Type 14 consumes Player2.cleared, so once this branch runs, checkNpcBlock's type
              // 14 floor depends only on Fighter.isFinalDead.
              if (!touchingSolid) {
                if (Player2.cleared) {
                  dialogTimer = 0;
                  Effect.phase = 0;
                  Effect.subState = 2;
                  Effect.tick = 0;
                  Player2.cleared = false;
                }
              }
              break;
            case 15:
              // Type 15 walls cover a band only 8 px tall above the npc's y. A player facing left
              // with posX between x + 17 and x + 29 is pushed to x + 30, and one facing right with
              // its right edge just past x is pushed to x - 23.
              if (!player.facingLeft) {
                if (Math.abs((player.posX + player.width) - (npcs[t].x) - 6) < 6) {
                  if (player.posY > npcs[t].y - 8 && player.posY - player.height < npcs[t].y) {
                    player.posX = (short) (npcs[t].x - 1 - 22);
                  }
                }
              } else {
                if (Math.abs(player.posX - npcs[t].x - 23) < 6) {
                  if (player.posY > npcs[t].y - 8 && player.posY - player.height < npcs[t].y) {
                    player.posX = (short) (npcs[t].x + 29 + 1);
                  }
                }
              }
              break;
            case 17:
            case 24:
            case 25:
            case 26:
              // These types push out the same way as type 15 but over a 20 px band, and they also
              // set player.state to 6. The push uses a fixed 22 px width rather than player.width,
              // so the player's left edge ends at x - 23 whatever its width.
              if (!player.facingLeft) {
                if (Math.abs((player.posX + player.width) - (npcs[t].x) - 6) < 6) {
                  if (player.posY > npcs[t].y - 20 && player.posY - player.height < npcs[t].y) {
                    player.posX = (short) (npcs[t].x - 1 - 22);
                    player.state = 6;
                  }
                }
              } else {
                if (Math.abs(player.posX - npcs[t].x - 23) < 6) {
                  if (player.posY > npcs[t].y - 20 && player.posY - player.height < npcs[t].y) {
                    player.posX = (short) (npcs[t].x + 29 + 1);
                    player.state = 6;
                  }
                }
              }
              break;
          }
        }
      }
    }
  }

  /**
   * In these tests an item's box is damage wide and width tall, and its top is speedY - width,
   * except in the body and npc tests, which use speedY as the top. height works as hit points, and
   * enterState(6) together with active = true removes the item from every later test. Items whose
   * animFrame is already 6 are skipped completely.
   */
  public void handleItemCollisions() {
    if (items == null) return;
    for (int i = items.length - 1; i >= 0; i--) {
      if (items[i].speedX >= TileMap.cameraX - 24 && items[i].speedX <= TileMap.cameraX + screenWidth + 24) {
        if (items[i].speedY >= TileMap.cameraY - 96 && items[i].speedY <= (TileMap.cameraY + screenHeight + 96)) {
          if (items[i].animFrame != 6) {
            // The player's attack box is hitWidth x hitHeight; when the player faces left it lies
            // to the left of posX. It only counts in player states 20 and 22.
            if (intersects(items[i].speedX, items[i].speedY - items[i].width, items[i].damage, items[i].width, (player.facingLeft ? player.posX - player.hitWidth : player.posX), player.posY - player.hitHeight, player.hitWidth, player.hitHeight)) {
              if (!items[i].active) {
                if (player.state == 20 || player.state == 22) {
                  // Variants 1 to 7 lose one point and enter state 10, and while animFrame is 10
                  // further hits change nothing. For example, height 2 takes two hits to reach 0,
                  // and a third hit after state 10 ends destroys the item. Any variant with height
                  // at or below 0 is destroyed by a hit, and variants 5 and 6 also set
                  // bonusAwarded.
                  if (items[i].height > 0 && items[i].animFrame != 10) {
                    switch (items[i].variant) {
                      case 1:
                      case 2:
                      case 3:
                      case 4:
                      case 5:
                      case 6:
                      case 7:
                        items[i].height--;
                        items[i].enterState(10);
                        break;
                    }
                  } else if (items[i].height <= 0) {
                    if(items[i].variant == 5 || items[i].variant == 6){
                      items[i].enterState(6);
                      items[i].active = true;
                      bonusAwarded = true;
                    }else{
                      items[i].enterState(6);
                      items[i].active = true;
                    }
                  }
                }
              }
            }
            // A 1 px wide probe at one third of the player's width, running from posY down by the
            // player's height, only counts in player state 30; the inner check for state 10 always
            // passes there.
            if (intersects(items[i].speedX, items[i].speedY - items[i].width, items[i].damage, items[i].width, (player.posX + player.width / 3), player.posY, 1, player.height)) {
              if (!items[i].active) {
                if (player.state == 30) {
                  if (player.state != 10) {
                    if (items[i].height > 0 && items[i].animFrame != 10) {
                      switch (items[i].variant) {
                        case 8:
                          items[i].enterState(6);
                          items[i].active = true;
                          break;
                        case 9:
                          // roll is 0 to 99: values 0 to 35 (36 values) drop a kind 12 coin, 65 to
                          // 99 (35 values) drop a kind 27 effect, and 36 to 64 drop nothing.
                          // Math.abs(Integer.MIN_VALUE) stays negative, and its % 100 is -48,
                          // which counts as a coin.
                          roll = Math.abs(effectRandom.nextInt()) % 100;
                          if (roll <= 35) {
                            addEffect(12, items[i].speedX + 5, items[i].speedY - 5, 16, 16, 12);
                          } else if (roll >= 65) {
                            addEffect(27, items[i].speedX + 5, items[i].speedY - 5, 16, 16, 27);
                          }
                          items[i].enterState(6);
                          items[i].active = true;
                          break;
                      }
                    }
                  }
                }
              }
            }
            // The same kind of probe, placed at half the player's width, lets state 30 destroy
            // variant 16.
            if (intersects(items[i].speedX, items[i].speedY - items[i].width, items[i].damage, items[i].width, (player.posX + player.width / 2), player.posY, 1, player.height)) {
              if (!items[i].active) {
                if (player.state == 30) {
                  if (items[i].height > 0 && items[i].animFrame != 10) {
                    switch (items[i].variant) {
                      case 16:
                        items[i].animFrame = 6;
                        items[i].enterState(6);
                        items[i].active = true;
                        break;
                    }
                  }
                }
              }
            }
            // A plain body overlap, with both boxes taken at their raw positions, sets animFrame
            // 50 on live variants 3, 5 and 7 unless the player is in state 10.
            if (intersects(items[i].speedX, items[i].speedY, items[i].damage, items[i].width, player.posX, player.posY, player.width, player.height)) {
              if (player.state != 10) {
                if (items[i].height > 0 && items[i].animFrame != 10) {
                  if (!items[i].active) {
                    switch (items[i].variant) {
                      case 3:
                      case 5:
                      case 7:
                        items[i].animFrame = 50;
                        break;
                    }
                  }
                }
              }
            }

            // Bullets of type 2 are ignored. The bullet's box is the middle third of its width,
            // raised by half its height; for example, width 24 and height 12 at (x, y) give x + 8
            // to x + 16 wide and y - 6 to y + 6 tall. Only type 1 destroys the item and is used
            // up. Any other type that overlaps a live item ends the bullet scan without being
            // removed.
            for (int p = bullets.size() - 1; p >= 0; p--) {
              int[] e = (int[]) bullets.elementAt(p);
              if (e[9] != 2) {
                if (intersects(items[i].speedX, items[i].speedY - items[i].width, items[i].damage, items[i].width, e[0] + e[6] / 3, e[1] - e[7] / 2, e[6] / 3, e[7])) {
                  if (!items[i].active) {
                    switch (e[9]) {
                      case 1: // player bullet
                        if(items[i].variant == 5 || items[i].variant == 6){
                          items[i].enterState(6);
                          items[i].active = true;
                          bonusAwarded = true;
                        }else{
                          items[i].animFrame = 6;
                          items[i].enterState(6);
                          items[i].active = true;
                        }
                        bullets.removeElementAt(p);
                        break;
                    }
                    break;
                  }
                }
              }
            }
            // Each item is tested against a fixed 24 x 96 box at every visible npc's position.
            // Variant 6 reverses facingLeft while it overlaps a type 13 npc in Effect.mode 1, so
            // it flips again on every frame that the overlap lasts.
            for (int e = npcs.length - 1; e >= 0; e--) {
              if (npcs[e].x >= TileMap.cameraX - 24 && npcs[e].x <= TileMap.cameraX + screenWidth + 24) {
                if (npcs[e].y >= TileMap.cameraY - 24 && npcs[e].y <= (TileMap.cameraY + screenHeight + 24)) {
                  if (intersects(items[i].speedX, items[i].speedY, items[i].damage, items[i].width, npcs[e].x, npcs[e].y, 24, 96)) {
                    if (!items[i].active) {
                      switch (items[i].variant) {
                        case 6:
                          if (npcs[e].effectType == 13) {
                            if(Effect.mode == 1){
                              if (!items[i].facingLeft) {
                                items[i].facingLeft = true;
                              } else if (items[i].facingLeft) {
                                items[i].facingLeft = false;
                              }
                            }
                          }
                          break;
                      }
                    }
                  }
                }
              }
            }

            // Each pair of visible items is tested, including an item against itself. The self
            // pair never acts, because every rule below needs the two energy values to differ. The
            // other item's box uses only half its height. Fighter.actionCodes[level] lists the
            // energy codes of items that get pushed out of item i; an animFrame of 33 on item i
            // stops the push.
            for (int e = items.length - 1; e >= 0; e--) {
              if (items[e].speedX >= TileMap.cameraX - 24 && items[e].speedX <= TileMap.cameraX + screenWidth + 24) {
                if (items[e].speedY >= TileMap.cameraY - 24 && items[e].speedY <= (TileMap.cameraY + screenHeight + 96)) {
                  if (items[e].animFrame != 6) {
                    if (intersects(items[i].speedX, items[i].speedY - items[i].width, items[i].damage, items[i].width, items[e].speedX, items[e].speedY - items[e].width, items[e].damage, items[e].width / 2)) {
                      if (!items[i].active) {
                        // Level 0 handles three codes: columns 3 and 2 push by which side of item
                        // i the other item lies on, and column 0 pushes by the other item's
                        // facing.
                        if (level == 0) {
                          // The item on the left is set so its right edge meets item i's left
                          // edge, x = i.x - e.damage; the item on the right goes to i.x +
                          // i.damage. A variant 5 item i turns to face left instead of pushing an
                          // item on its right. A player in state 44 facing the same way is moved
                          // along with the pushed item.
                          if (items[e].energy == Fighter.actionCodes[0][3] && items[i].energy != Fighter.actionCodes[0][3]) {
                            if (items[e].speedX < items[i].speedX) {
                              if (items[i].animFrame != 33) {
                                items[e].speedX = (short) (items[i].speedX - items[e].damage);
                              }
                              if (!player.facingLeft && player.state == 44) {
                                player.posX = (short) (items[e].speedX - items[e].damage);
                              }
                            } else if (items[e].speedX > items[i].speedX) {
                              if(items[i].variant == 5){
                                if (!items[i].facingLeft) {
                                  items[i].facingLeft = true;
                                }
                              }else{
                                if (items[i].animFrame != 33) {
                                  items[e].speedX = (short) (items[i].speedX + items[i].damage);
                                }
                              }
                              if (player.facingLeft && player.state == 44) {
                                player.posX = (short) (items[e].speedX + items[e].damage);
                              }
                            }

                          }
                          // The same push as above, except that a variant 5 item i turns to face
                          // right when the code 2 item lies on its left.
                          if (items[e].energy == Fighter.actionCodes[0][2] && items[i].energy != Fighter.actionCodes[0][2]) {
                            if (items[e].speedX < items[i].speedX) {
                              if(items[i].variant == 5){
                                if (items[i].facingLeft) {
                                  items[i].facingLeft = false;
                                }
                              }else{
                                if (items[i].animFrame != 33) {
                                  items[e].speedX = (short) (items[i].speedX - items[e].damage);
                                }
                              }
                              if (!player.facingLeft && player.state == 44) {
                                player.posX = (short) (items[e].speedX - items[e].damage);
                              }
                            } else if (items[e].speedX > items[i].speedX) {
                              if (items[i].animFrame != 33) {
                                items[e].speedX = (short) (items[i].speedX + items[i].damage);
                              }
                              if (player.facingLeft && player.state == 44) {
                                player.posX = (short) (items[e].speedX + items[e].damage);
                              }
                            }
                          }
                          // Pushes use a 1 px gap and go by facing. With i.x 400 and both damage
                          // values 24, an item not facing left goes to 375 and a player in state
                          // 44 to 350; an item facing left goes to 425 and the player to 425 + 24
                          // + 3 = 452.
                          if (items[e].energy == Fighter.actionCodes[0][0] && items[i].energy != Fighter.actionCodes[0][0]) {
                            if (!items[e].facingLeft) {
                              if (items[i].animFrame != 33) {
                                items[e].speedX = (short) (items[i].speedX - items[e].damage - 1);
                                // left
                                if (player.state == 44) {
                                  player.posX = (short) (items[e].speedX - 25);
                                }
                              }
                            } else if (items[e].facingLeft) {
                              if (items[i].animFrame != 33) {
                                // right
                                items[e].speedX = (short) (items[i].speedX + items[i].damage + 1);
                                if (player.state == 44) {
                                  player.posX = (short) (items[e].speedX + items[e].damage + 3);
                                }
                              }
                            }
                            // Variants 7, 5 and 6 of item i destroy the item they touch and lose
                            // 10 points each time, entering state 10 meanwhile. At 0 or below they
                            // are destroyed too, so a height of 30 lasts three such hits. Variants
                            // 5 and 6 then set bonusAwarded.
                            if(items[i].variant == 7){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                              }
                            }
                            // Same as variant 7, except that destroying a variant 5 item also sets
                            // bonusAwarded.
                            if(items[i].variant == 5){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                                bonusAwarded = true;
                              }
                            }
                            // Same as variant 5; a destroyed variant 6 item also sets
                            // bonusAwarded.
                            if(items[i].variant == 6){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                                bonusAwarded = true;
                              }
                            }
                          }
                        } else if (level == 1) {
                          // Level 1 handles columns 3 and 4 of its code row only by facing, with
                          // the same 1 px gap pushes and the same variant 5, 6 and 7 rules as
                          // level 0's column 0.
                          if (items[e].energy == Fighter.actionCodes[1][3] && items[i].energy != Fighter.actionCodes[1][3] || (items[e].energy == Fighter.actionCodes[1][4] && items[i].energy != Fighter.actionCodes[1][4])) {
                            if (!items[e].facingLeft) {
                              if (items[i].animFrame != 33) {
                                items[e].speedX = (short) (items[i].speedX - items[e].damage - 1);
                                // left
                                if (player.state == 44) {
                                  player.posX = (short) (items[e].speedX - 25);
                                }
                              }
                            } else if (items[e].facingLeft) {
                              if (items[i].animFrame != 33) {
                                // right
                                items[e].speedX = (short) (items[i].speedX + items[i].damage + 1);
                                if (player.state == 44) {
                                  player.posX = (short) (items[e].speedX + items[e].damage + 3);
                                }
                              }
                            }
                            // Variant 7 destroys the touching item and loses 10 points; it adds no
                            // bonus when destroyed.
                            if(items[i].variant == 7){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                              }
                            }

                            // Variant 5 works as variant 7 but also sets bonusAwarded when its
                            // points run out.
                            if(items[i].variant == 5){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                                bonusAwarded = true;
                              }
                            }
                            // Variant 6 works the same as variant 5.
                            if(items[i].variant == 6){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                                bonusAwarded = true;
                              }
                            }
                          }
                        } else if (level == 2) {
                          // Columns 4 and 6 on level 2 push by side. Variants 6 and 7 of item i
                          // turn to face left, rather than pushing, when such an item lies on
                          // their right.
                          if ((items[e].energy == Fighter.actionCodes[2][4] && items[i].energy != Fighter.actionCodes[2][4]) || (items[e].energy == Fighter.actionCodes[2][6] && items[i].energy != Fighter.actionCodes[2][6])) {
                            if (items[e].speedX < items[i].speedX) {
                              if (items[i].animFrame != 33) {
                                items[e].speedX = (short) (items[i].speedX - items[e].damage);
                              }
                              if (!player.facingLeft && player.state == 44) {
                                player.posX = (short) (items[e].speedX - items[e].damage);
                              }
                            } else if (items[e].speedX > items[i].speedX) {
                              if(items[i].variant == 6 || items[i].variant == 7){
                                if (!items[i].facingLeft){
                                  items[i].facingLeft = true;
                                }
                              }else{
                                if (items[i].animFrame != 33) {
                                  items[e].speedX = (short) (items[i].speedX + items[i].damage);
                                }
                              }
                              if (player.facingLeft && player.state == 44) {
                                player.posX = (short) (items[e].speedX + items[e].damage);
                              }
                            }
                          }
                          // Column 3 on level 2 pushes by side. A variant 6 item i turns to face
                          // right when such an item lies on its left.
                          if (items[e].energy == Fighter.actionCodes[2][3] && items[i].energy != Fighter.actionCodes[2][3]) {
                            if (items[e].speedX < items[i].speedX) {
                              if (items[i].variant == 6){
                                if (items[i].facingLeft){
                                  items[i].facingLeft = false;
                                }
                              }else{
                                if (items[i].animFrame != 33) {
                                  items[e].speedX = (short) (items[i].speedX - items[e].damage);
                                }
                              }
                              if (!player.facingLeft && player.state == 44) {
                                player.posX = (short) (items[e].speedX - items[e].damage);
                              }
                            } else if (items[e].speedX > items[i].speedX) {
                              if (items[i].animFrame != 33) {
                                items[e].speedX = (short) (items[i].speedX + items[i].damage);
                              }
                              if (player.facingLeft && player.state == 44) {
                                player.posX = (short) (items[e].speedX + items[e].damage);
                              }
                            }
                          }
                          // Any of columns 0, 1, 2 or 5 on level 2 leads to the facing-based push
                          // with a 1 px gap, then the variant 5, 6 and 7 destroy rules.
                          if (items[e].energy == Fighter.actionCodes[2][0] && items[i].energy != Fighter.actionCodes[2][0] 
                              || (items[e].energy == Fighter.actionCodes[2][1] && items[i].energy != Fighter.actionCodes[2][1])
                              || (items[e].energy == Fighter.actionCodes[2][2] && items[i].energy != Fighter.actionCodes[2][2])
                              || (items[e].energy == Fighter.actionCodes[2][5] && items[i].energy != Fighter.actionCodes[2][5])) {
                            if (!items[e].facingLeft) {
                              if (items[i].animFrame != 33) {
                                items[e].speedX = (short) (items[i].speedX - items[e].damage - 1);
                                // left
                                if (player.state == 44) {
                                  player.posX = (short) (items[e].speedX - 25);
                                }
                              }
                            } else if (items[e].facingLeft) {
                              if (items[i].animFrame != 33) {
                                // right
                                items[e].speedX = (short) (items[i].speedX + items[i].damage + 1);
                                if (player.state == 44) {
                                  player.posX = (short) (items[e].speedX + items[e].damage + 3);
                                }
                              }
                            }

                            // Variant 7 destroys the touching item and loses 10 points; it adds no
                            // bonus when destroyed.
                            if(items[i].variant == 7){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                              }
                            }
                            // Variant 5 destroys the touching item, loses 10 points and sets
                            // bonusAwarded when it runs out.
                            if(items[i].variant == 5){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                                bonusAwarded = true;
                              }
                            }
                            // Variant 6 works the same as variant 5.
                            if(items[i].variant == 6){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                                bonusAwarded = true;
                              }
                            }
                          }
                        } else if (level == 3) {
                          // Level 3 uses columns 5, 6 and 2 with the facing-based push.
                          if ((items[e].energy == Fighter.actionCodes[3][5] && items[i].energy != Fighter.actionCodes[3][5]) || (items[e].energy == Fighter.actionCodes[3][6] && items[i].energy != Fighter.actionCodes[3][6]) || (items[e].energy == Fighter.actionCodes[3][2] && items[i].energy != Fighter.actionCodes[3][2])) {
                            if (!items[e].facingLeft) {
                              if (items[i].animFrame != 33) {
                                items[e].speedX = (short) (items[i].speedX - items[e].damage - 1);
                                // left
                                if (player.state == 44) {
                                  player.posX = (short) (items[e].speedX - 25);
                                }
                              }
                            } else if (items[e].facingLeft) {
                              if (items[i].animFrame != 33) {
                                // right
                                items[e].speedX = (short) (items[i].speedX + items[i].damage + 1);
                                if (player.state == 44) {
                                  player.posX = (short) (items[e].speedX + items[e].damage + 3);
                                }
                              }
                            }
                            // On level 3, variant 7 still loses 10 points per contact but, unlike
                            // on the other levels, leaves the touching item alive.
                            if(items[i].variant == 7){
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                              }
                            }
                            // Variant 5 destroys the touching item, loses 10 points and sets
                            // bonusAwarded when it runs out.
                            if(items[i].variant == 5){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                                bonusAwarded = true;
                              }
                            }
                            // Variant 6 works the same as variant 5.
                            if(items[i].variant == 6){
                              items[e].animFrame = 6;
                              items[e].enterState(6);
                              items[e].active = true;
                              items[i].animFrame = 10;
                              items[i].height = (short)(items[i].height - 10);
                              if(items[i].height <= 0){
                                items[i].animFrame = 6;
                                items[i].enterState(6);
                                items[i].active = true;
                                bonusAwarded = true;
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }

          }
        }
      }
    }

    // Floaters use addRecord's layout. Each visible floater is first tested against visible
    // bullets, skipping bullets of type 0, and then against the player at the player's previous
    // position.
    for (int i = floaters.size() - 1; i >= 0; i--) {
      int[] e = (int[]) floaters.elementAt(i);
      if (e[0] >= TileMap.cameraX - 24 && e[0] <= TileMap.cameraX + screenWidth + 24) {

        if (e[1] >= TileMap.cameraY - 24 && e[1] <= (TileMap.cameraY + screenHeight + 24)) {

          for (int s = bullets.size() - 1; s >= 0; s--) {
            int[] p = (int[]) bullets.elementAt(s);
            if (p[0] >= TileMap.cameraX - 24 && p[0] <= TileMap.cameraX + screenWidth + 24) {

              if (p[1] >= TileMap.cameraY - 24 && p[1] <= (TileMap.cameraY + screenHeight + 24)) {
                if (p[9] != 0) {
                  // On a hit the floater is dropped unless its type is 6 or 7, and the bullet is
                  // dropped unless its type is 1 or 2. The return then ends the whole method, so
                  // the remaining floaters are not checked this frame.
                  if (intersects(e[0], e[1] - e[7], e[6], e[7], p[0], p[1] - p[7], p[6], p[7])) {
                      if (e[9] != 6) {
                        if(e[9] != 7){
                          floaters.removeElementAt(i);
                        }
                      }
                      if (p[9] != 1) {
                        if (p[9] != 2) {
                          bullets.removeElementAt(s);
                        }
                      }

                    return;
                  }
                }
              }
            }
          }

          // Touching the player always removes the floater. Types 0, 2 and 3 cost one health point
          // and put the player in state 10, unless the player is already in state 10, which gives
          // no second hit. Player states 19 and 21 take no damage.
          if (intersects(player.prevX, player.prevY - player.height, player.width, player.height, e[0], e[1] - e[7], e[6], e[7])) {

            if (player.state != 21 && player.state != 19) {
              switch (e[9]) {
                case 0:
                  if (player.state != 10) {
                    health--;
                    player.setState(10, 74, 75);
                    break;
                  }
                  break;
                case 2:
                case 3:
                  if (player.state != 10) {
                    health--;
                    player.setState(10, 74, 75);
                  }
                  break;
              }

              floaters.removeElementAt(i);
            } else {
              floaters.removeElementAt(i);
            }
          }
        }
      }
    }

  }

  // Spawns the level's type-12 objects from the loaded position data
  public void spawnMarkers() {
    // Each level reads row 12 of a different MapData table. Slot 0 of each entry becomes the
    // sprite and slots 1 and 2 the position, and every entry becomes a collectible kind 12 effect.
    // A level outside 0 to 3 spawns none.
    switch (level) {
      case 0:
        for (int i = 0; i < MapData.itemPosData[12].length; i++) {
          addEffect(MapData.itemPosData[12][i][0], MapData.itemPosData[12][i][1], MapData.itemPosData[12][i][2], 16, 16, 12);
        }
        break;
      case 1:
        for (int i = 0; i < MapData.itemTypeData[12].length; i++) {
          addEffect(MapData.itemTypeData[12][i][0], MapData.itemTypeData[12][i][1], MapData.itemTypeData[12][i][2], 16, 16, 12);
        }
        break;
      case 2:
        for (int i = 0; i < MapData.npcStateData[12].length; i++) {
          addEffect(MapData.npcStateData[12][i][0], MapData.npcStateData[12][i][1], MapData.npcStateData[12][i][2], 16, 16, 12);
        }
        break;
      case 3:
        for (int i = 0; i < MapData.npcData[12].length; i++) {
          addEffect(MapData.npcData[12][i][0], MapData.npcData[12][i][1], MapData.npcData[12][i][2], 16, 16, 12);
        }
        break;
    }
  }

  /**
   * Lists are cleared before loading, and items load before markers and npcs. A set
   * GameScreen.levelConfirmed resumes at subLevel and is consumed here. Otherwise subLevel returns
   * to 0 and the game is saved at the level start.
   */
  public void resetLevel() {
    // Clearing first leaves items null and the four Vectors empty, so nothing from the previous
    // level survives into the load below.
    clearLists();
    // The map is loaded before the player is placed, so loadStage and resetToStage run against the
    // new level's map.
    view.loadLevel(level);
    if (GameScreen.levelConfirmed) {
      player.loadStage(level, subLevel);
      GameScreen.levelConfirmed = false;
    } else {
      subLevel = 0;
      player.resetToStage(level);
      // The save happens before items and npcs are rebuilt, so it is taken with the Vectors empty
      // and items null.
      GameRenderer.saveGame();
    }
    // Items must exist before spawnMarkers and loadNpcData, following the order stated above.
    loadItemData();
    spawnMarkers();
    loadNpcData();
    player.wasHit = true;
    levelCleared = false;
    resetPending = false;
    phase = 0;
    // Health restarts at 10, the largest value drawHud draws, and energy at 30, the energy bar's
    // width in pixels.
    health = 10;
    player.coinCount = 0;
    Player2.energy2 = 30;
    resetPending = false;
    tick = 0;
    bonusAwarded = false;
    hitWidth = 10;
    sequence = 0;
    groundY = 210;
  }

  /**
   * The table for the current level is built fresh on every call, turned into one Effect per row
   * through setParams, and then released. A level outside 0 to 3 leaves npcs null, and renderNpcs,
   * handleNpcCollisions and the check methods return early on null.
   */
  public void loadNpcData() {
    npcs = null;
    npcData = null;
    switch (level) {
      case 0:
        // Runs of rows whose x steps by 24 at the same y, such as 288 and 312 at y 239, form rows
        // of tiles. Row order fixes the index in npcs, and the collision scans walk from the last
        // index down.
        npcData = new short[][]{{887, 191, 13, 0, 0, 0, 0, 0, 0},
                                {720, 878, 14, 0, 0, 0, 0, 0, 0},
                                {815, 192, 15, 0, 0, 0, 0, 0, 0},
                                {695, 864, 15, 0, 0, 0, 0, 0, 0},
                                {288, 239, 17, 0, 0, 0, 0, 0, 0},
                                {312, 239, 17, 0, 0, 0, 0, 0, 0},

                                {432, 239, 17, 0, 0, 0, 0, 0, 0},
                                {456, 239, 17, 0, 0, 0, 0, 0, 0},

                                {672, 239, 17, 0, 0, 0, 0, 0, 0},
                                {696, 239, 17, 0, 0, 0, 0, 0, 0},

                                {144, 551, 17, 0, 0, 0, 0, 0, 0},
                                {168, 551, 17, 0, 0, 0, 0, 0, 0},
                                {192, 551, 17, 0, 0, 0, 0, 0, 0},
                                {216, 551, 17, 0, 0, 0, 0, 0, 0},

                                {360, 551, 17, 0, 0, 0, 0, 0, 0},
                                {384, 551, 17, 0, 0, 0, 0, 0, 0},

                                {504, 551, 17, 0, 0, 0, 0, 0, 0},

                                {672, 551, 17, 0, 0, 0, 0, 0, 0},
                                {696, 551, 17, 0, 0, 0, 0, 0, 0},

                                {960, 551, 17, 0, 0, 0, 0, 0, 0},
                                {984, 551, 17, 0, 0, 0, 0, 0, 0},

                                {264, 911, 17, 0, 0, 0, 0, 0, 0},
                                {288, 911, 17, 0, 0, 0, 0, 0, 0},
                                {312, 911, 17, 0, 0, 0, 0, 0, 0},
                                {336, 911, 17, 0, 0, 0, 0, 0, 0},

                                {744, 911, 17, 0, 0, 0, 0, 0, 0},
                                {768, 911, 17, 0, 0, 0, 0, 0, 0},
                                {792, 911, 17, 0, 0, 0, 0, 0, 0},

                                {0, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {24, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {48, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {72, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {96, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {120, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {144, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {168, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {192, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {216, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {146, 518, 18, 0, 0, 0, 0, 0, 0},
                                {266, 878, 18, 0, 0, 0, 0, 0, 0},
                                {723, 1147, 19, 0, 0, 0, 0, 0, 0},
                                {574, 187, 20, 0, 0, 0, 0, 0, 0}};
        break;
      case 1:
        npcData = new short[][]{{216, 215, 17, 0, 0, 0, 0, 0, 0},
                                {240, 215, 17, 0, 0, 0, 0, 0, 0},
                                {264, 215, 17, 0, 0, 0, 0, 0, 0},
                                {288, 215, 17, 0, 0, 0, 0, 0, 0},

                                {792, 215, 17, 0, 0, 0, 0, 0, 0},
                                {816, 215, 17, 0, 0, 0, 0, 0, 0},

                                {1008, 215, 17, 0, 0, 0, 0, 0, 0},
                                {1032, 215, 17, 0, 0, 0, 0, 0, 0},
                                {1056, 215, 17, 0, 0, 0, 0, 0, 0},

                                {360, 575, 17, 0, 0, 0, 0, 0, 0},
                                {384, 575, 17, 0, 0, 0, 0, 0, 0},
                                {408, 575, 17, 0, 0, 0, 0, 0, 0},
                                {432, 575, 17, 0, 0, 0, 0, 0, 0},
                                {456, 575, 17, 0, 0, 0, 0, 0, 0},

                                {888, 575, 17, 0, 0, 0, 0, 0, 0},
                                {168, 863, 17, 0, 0, 0, 0, 0, 0},
                                {192, 863, 17, 0, 0, 0, 0, 0, 0},
                                {216, 863, 17, 0, 0, 0, 0, 0, 0},
                                {240, 863, 17, 0, 0, 0, 0, 0, 0},
                                {264, 863, 17, 0, 0, 0, 0, 0, 0},
                                {288, 863, 17, 0, 0, 0, 0, 0, 0},
                                {312, 863, 17, 0, 0, 0, 0, 0, 0},

                                {336, 887, 17, 0, 0, 0, 0, 0, 0},
                                {360, 887, 17, 0, 0, 0, 0, 0, 0},
                                {384, 887, 17, 0, 0, 0, 0, 0, 0},
                                {408, 887, 17, 0, 0, 0, 0, 0, 0},
                                {432, 887, 17, 0, 0, 0, 0, 0, 0},
                                {456, 887, 17, 0, 0, 0, 0, 0, 0},
                                {480, 887, 17, 0, 0, 0, 0, 0, 0},

                                {840, 887, 17, 0, 0, 0, 0, 0, 0},
                                {864, 887, 17, 0, 0, 0, 0, 0, 0},
                                {888, 887, 17, 0, 0, 0, 0, 0, 0},

                                {312, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {336, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {360, 1199, 17, 0, 0, 0, 0, 0, 0},

                                {672, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {696, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {720, 1199, 17, 0, 0, 0, 0, 0, 0},

                                {218, 182, 18, 0, 0, 0, 0, 0, 0},
                                {939, 163, 19, 0, 0, 0, 0, 0, 0},
                                {171, 427, 19, 0, 0, 0, 0, 0, 0},
                                {915, 835, 19, 0, 0, 0, 0, 0, 0},
                                {915, 1099, 19, 0, 0, 0, 0, 0, 0},

                                {466, 835, 20, 0, 0, 0, 0, 0, 0}};
        break;
      case 2:
        npcData = new short[][]{{843, 715, 19, 0, 0, 0, 0, 0, 0},
                                {651, 1051, 19, 0, 0, 0, 0, 0, 0},

                                {113, 494, 24, 0, 0, 0, 0, 0, 0},
                                {161, 494, 24, 0, 0, 0, 0, 0, 0},
                                {281, 662, 24, 0, 0, 0, 0, 0, 0},
                                {305, 830, 24, 0, 0, 0, 0, 0, 0},

                                {329, 830, 24, 0, 0, 0, 0, 0, 0},
                                {569, 830, 24, 0, 0, 0, 0, 0, 0},
                                {713, 830, 24, 0, 0, 0, 0, 0, 0},

                                {1145, 830, 24, 0, 0, 0, 0, 0, 0},
                                {785, 1142, 24, 0, 0, 0, 0, 0, 0},
                                {1385, 1142, 24, 0, 0, 0, 0, 0, 0},

                                {257, 326, 24, 0, 0, 0, 0, 0, 0},
                                {281, 326, 25, 0, 0, 0, 0, 0, 0},
                                {137, 494, 25, 0, 0, 0, 0, 0, 0},
                                {305, 662, 25, 0, 0, 0, 0, 0, 0},
                                {353, 830, 25, 0, 0, 0, 0, 0, 0},
                                {593, 830, 25, 0, 0, 0, 0, 0, 0},
                                {737, 830, 25, 0, 0, 0, 0, 0, 0},

                                {1169, 830, 25, 0, 0, 0, 0, 0, 0},
                                {1193, 830, 25, 0, 0, 0, 0, 0, 0},

                                {809, 1142, 25, 0, 0, 0, 0, 0, 0},
                                {833, 1142, 25, 0, 0, 0, 0, 0, 0},
                                {1409, 1142, 25, 0, 0, 0, 0, 0, 0},

                                {1242, 952, 26, 0, 0, 0, 0, 0, 0},
                                {1266, 952, 26, 0, 0, 0, 0, 0, 0}};
        break;
      case 3:
        npcData = new short[][]{{1007, 1151, 13, 0, 0, 0, 0, 0, 0},
                                {1079, 1151, 13, 0, 0, 0, 0, 0, 0},

                                {1103, 1152, 15, 0, 0, 0, 0, 0, 0},

                                {1008, 961, 16, 0, 0, 0, 0, 0, 0},

                                {168, 263, 17, 0, 0, 0, 0, 0, 0},
                                {192, 263, 17, 0, 0, 0, 0, 0, 0},
                                {216, 263, 17, 0, 0, 0, 0, 0, 0},

                                {288, 263, 17, 0, 0, 0, 0, 0, 0},
                                {312, 263, 17, 0, 0, 0, 0, 0, 0},
                                {336, 263, 17, 0, 0, 0, 0, 0, 0},
                                {360, 263, 17, 0, 0, 0, 0, 0, 0},
                                {384, 263, 17, 0, 0, 0, 0, 0, 0},

                                {744, 263, 17, 0, 0, 0, 0, 0, 0},
                                {768, 263, 17, 0, 0, 0, 0, 0, 0},
                                {792, 263, 17, 0, 0, 0, 0, 0, 0},
                                {816, 263, 17, 0, 0, 0, 0, 0, 0},

                                {840, 263, 17, 0, 0, 0, 0, 0, 0},
                                {864, 263, 17, 0, 0, 0, 0, 0, 0},
                                {888, 263, 17, 0, 0, 0, 0, 0, 0},
                                {912, 263, 17, 0, 0, 0, 0, 0, 0},

                                {528, 623, 17, 0, 0, 0, 0, 0, 0},
                                {552, 623, 17, 0, 0, 0, 0, 0, 0},
                                {576, 623, 17, 0, 0, 0, 0, 0, 0},
                                {600, 623, 17, 0, 0, 0, 0, 0, 0},
                                {624, 623, 17, 0, 0, 0, 0, 0, 0},

                                {288, 911, 17, 0, 0, 0, 0, 0, 0},
                                {312, 911, 17, 0, 0, 0, 0, 0, 0},
                                {336, 911, 17, 0, 0, 0, 0, 0, 0},
                                {360, 911, 17, 0, 0, 0, 0, 0, 0},
                                {384, 911, 17, 0, 0, 0, 0, 0, 0},
                                {408, 911, 17, 0, 0, 0, 0, 0, 0},
                                {432, 911, 17, 0, 0, 0, 0, 0, 0},
                                {456, 911, 17, 0, 0, 0, 0, 0, 0},
                                {480, 911, 17, 0, 0, 0, 0, 0, 0},
                                {504, 911, 17, 0, 0, 0, 0, 0, 0},
                                {528, 911, 17, 0, 0, 0, 0, 0, 0},
                                {552, 911, 17, 0, 0, 0, 0, 0, 0},
                                {576, 911, 17, 0, 0, 0, 0, 0, 0},
                                {600, 911, 17, 0, 0, 0, 0, 0, 0},
                                {624, 911, 17, 0, 0, 0, 0, 0, 0},
                                {648, 911, 17, 0, 0, 0, 0, 0, 0},
                                {672, 911, 17, 0, 0, 0, 0, 0, 0},
                                {696, 911, 17, 0, 0, 0, 0, 0, 0},

                                {384, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {408, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {432, 1199, 17, 0, 0, 0, 0, 0, 0},
                                {456, 1199, 17, 0, 0, 0, 0, 0, 0},

                                {386, 1166, 18, 0, 0, 0, 0, 0, 0},
                                {99, 211, 19, 0, 0, 0, 0, 0, 0},
                                {723, 211, 19, 0, 0, 0, 0, 0, 0},
                                {267, 475, 19, 0, 0, 0, 0, 0, 0},
                                {75, 571, 19, 0, 0, 0, 0, 0, 0}};
        break;
    }
    // npcData is null here only for a level outside 0 to 3; otherwise one Effect is made for each
    // row.
    if (npcData != null) {
      npcs = new Effect[npcData.length];
      for (int n = 0; n < npcData.length; n++) {
        npcs[n] = new Effect();
        npcs[n].setParams(npcData[n]);
      }
    }
    npcData = null;
  }

  /**
   * Each row of six shorts goes to Fighter.loadAttributes. The array index comes from row order,
   * not from the last column, which skips values in places (level 1 has no 14, and level 3 has no
   * 3, 20, 51 or 56).
   */
  public void loadItemData() {
    items = null;
    itemData = null;
    switch (level) {
      case 0:
        itemData = new short[][]{
          {1, 1121, 95, 0, 20, 0},
          {1, 1097, 143, 0, 20, 1},
          {1, 161, 191, 0, 20, 2},
          {1, 545, 191, 0, 20, 3},
          {1, 785, 191, 0, 20, 4},
          {1, 1049, 191, 0, 20, 5},
          {1, 617, 479, 0, 20, 6},
          {1, 617, 863, 0, 20, 7},
          {2, 551, 71, 0, 20, 8},
          {2, 311, 167, 0, 20, 9},
          {2, 671, 191, 0, 20, 10},
          {2, 695, 431, 0, 20, 11},
          {2, 983, 455, 0, 20, 12},
          {2, 359, 503, 0, 20, 13},
          {2, 311, 791, 0, 20, 14},
          {5, 473, 1152, 0, 50, 15},
          {7, 840, 863, 0, 20, 16},
          {7, 1008, 863, 0, 20, 17},

          {8, 840, 456, 0, 0, 18},
          {8, 816, 480, 0, 0, 19},
          {8, 1008, 480, 0, 0, 20},
          {8, 1032, 480, 0, 0, 21},
          {8, 48, 504, 0, 0, 22},
          {8, 1008, 768, 0, 0, 23},
          {8, 1032, 768, 0, 0, 24},
          {8, 1056, 768, 0, 0, 25},
          {8, 120, 840, 0, 0, 26},
          {8, 408, 840, 0, 0, 27},
          {8, 432, 840, 0, 0, 28},
          {8, 384, 864, 0, 0, 29},
          {8, 432, 864, 0, 0, 30},
          {8, 264, 1080, 0, 0, 31},
          {8, 264, 1104, 0, 0, 32},
          {8, 288, 1104, 0, 0, 33},
          {8, 264, 1128, 0, 0, 34},
          {8, 312, 1128, 0, 0, 35},
          {8, 840, 1128, 0, 0, 36},
          {8, 264, 1152, 0, 0, 37},
          {8, 288, 1152, 0, 0, 38},
          {8, 312, 1152, 0, 0, 39},
          {8, 864, 1152, 0, 0, 40},

          {9, 840, 480, 0, 0, 41},
          {9, 72, 504, 0, 0, 42},
          {9, 408, 864, 0, 0, 43},
          {9, 1056, 1080, 0, 0, 44},
          {9, 288, 1128, 0, 0, 45},
          {9, 864, 1128, 0, 0, 46},
          {9, 840, 1152, 0, 0, 47},
          {9, 984, 1152, 0, 0, 48},
          {9, 1008, 1152, 0, 0, 49},

          {10, 1104, 768, 0, 0, 50},

          {11, 672, 768, 0, 0, 51},
          {11, 408, 1032, 0, 0, 52},
          {11, 552, 1032, 0, 0, 53},

          {11, 792, 1104, 0, 0, 54},
          {11, 816, 1104, 0, 0, 55},
          {11, 792, 1128, 0, 0, 56},
          {11, 816, 1128, 0, 0, 57},
          {11, 792, 1152, 0, 0, 58},
          {11, 816, 1152, 0, 0, 59},
          {16, 456, 1081, 0, 0, 60},
        };
        break;
      case 1:
        itemData = new short[][]{
          {3, 432, 167, 0, 30, 0},
          {3, 720, 167, 0, 30, 1},
          {3, 720, 527, 0, 30, 2},
          {3, 984, 527, 0, 30, 3},
          {3, 1152, 527, 0, 30, 4},
          {3, 48, 815, 0, 30, 5},
          {3, 648, 839, 0, 30, 6},
          {3, 264, 1151, 0, 30, 7},
          {3, 528, 1151, 0, 30, 8},
          {4, 575, 120, 0, 20, 9},
          {4, 911, 168, 0, 20, 10},
          {4, 1151, 168, 0, 20, 11},
          {4, 695, 432, 0, 20, 12},
          {4, 575, 480, 0, 20, 13},
          {4, 311, 720, 0, 20, 15},
          {4, 887, 1104, 0, 20, 16},
          {4, 95, 1152, 0, 20, 17},
          {4, 791, 1152, 0, 20, 18},
          {5, 1121, 1152, 0, 20, 19},
          {7, 1128, 839, 0, 20, 20},
          {8, 768, 528, 0, 0, 21},
          {8, 792, 528, 0, 0, 22},
          {8, 1032, 528, 0, 0, 23},
          {8, 1032, 840, 0, 0, 24},
          {8, 144, 1152, 0, 0, 25},
          {9, 696, 72, 0, 0, 26},
          {9, 744, 504, 0, 0, 27},
          {9, 768, 504, 0, 0, 28},
          {9, 792, 504, 0, 0, 29},
          {9, 816, 504, 0, 0, 30},
          {9, 1008, 504, 0, 0, 31},
          {9, 1032, 504, 0, 0, 32},
          {9, 744, 528, 0, 0, 33},
          {9, 816, 528, 0, 0, 34},
          {9, 1008, 528, 0, 0, 35},
          {9, 1056, 528, 0, 0, 36},
          {9, 408, 768, 0, 0, 37},
          {9, 1008, 840, 0, 0, 38},
          {9, 144, 1128, 0, 0, 39},
          {9, 168, 1152, 0, 0, 40},
          {10, 312, 360, 0, 0, 41},
          {10, 48, 432, 0, 0, 42},
          {10, 120, 528, 0, 0, 43},
          {10, 1008, 768, 0, 0, 44},
          {10, 1032, 1032, 0, 0, 45},

        };
        break;
      case 2:
        itemData = new short[][]{
          {2, 215, 767, 0, 20, 0},
          {2, 335, 767, 0, 20, 1},
          {2, 599, 767, 0, 20, 2},
          {2, 743, 767, 0, 20, 3},
          {2, 1439, 815, 0, 20, 4},
          {2, 1367, 935, 0, 20, 5},
          {2, 1415, 1079, 0, 20, 6},
          {6, 143, 1080, 0, 30, 7},
          {7, 672, 1055, 0, 20, 8},
          {7, 384, 1079, 0, 20, 9},
          {7, 1032, 1079, 0, 20, 10},
          {7, 1152, 1079, 0, 20, 11},
          {8, 24, 744, 0, 0, 12},
          {8, 48, 744, 0, 0, 13},
          {8, 24, 768, 0, 0, 14},
          {8, 72, 768, 0, 0, 15},
          {8, 840, 1056, 0, 0, 17},
          {8, 792, 1080, 0, 0, 18},
          {8, 816, 1080, 0, 0, 19},
          {8, 840, 1080, 0, 0, 20},

          {9, 72, 744, 0, 0, 21},
          {9, 48, 768, 0, 0, 22},
          {9, 624, 960, 0, 0, 23},
          {10, 840, 768, 0, 0, 24},
          {10, 408, 936, 0, 0, 25},
          {10, 720, 984, 0, 0, 26},
          {11, 888, 768, 0, 0, 27},
          {11, 168, 960, 0, 0, 28},
          {11, 96, 1008, 0, 0, 29},
          {11, 288, 1008, 0, 0, 30},
          {11, 1032, 1008, 0, 0, 31},
          {11, 1320, 1080, 0, 0, 32},
          {16, 1152, 1033, 0, 0, 33},
        };
        break;
      case 3:
        itemData = new short[][]{
          {2, 359, 215, 0, 20, 0},
          {2, 1007, 215, 0, 20, 1},
          {2, 47, 575, 0, 20, 2},
          {2, 455, 815, 0, 20, 4},
          {2, 575, 815, 0, 20, 5},
          {2, 1103, 863, 0, 20, 6},
          {2, 839, 1103, 0, 20, 7},
          {2, 239, 1151, 0, 20, 8},
          {4, 839, 144, 0, 20, 9},
          {4, 527, 192, 0, 20, 10},
          {4, 647, 216, 0, 20, 11},
          {4, 863, 504, 0, 20, 12},
          {4, 959, 504, 0, 20, 13},
          {4, 743, 576, 0, 20, 14},
          {4, 1079, 576, 0, 20, 15},
          {4, 383, 816, 0, 20, 16},
          {4, 647, 816, 0, 20, 17},
          {4, 791, 816, 0, 20, 18},
          {4, 71, 864, 0, 20, 19},
          {4, 143, 1152, 0, 20, 21},
          {4, 287, 1152, 0, 20, 22},
          {4, 575, 1152, 0, 20, 23},
          {6, 983, 1152, 0, 30, 24},
          {7, 480, 575, 0, 20, 25},
          {7, 1032, 863, 0, 20, 26},
          {8, 816, 552, 0, 0, 27},
          {8, 840, 552, 0, 0, 28},
          {8, 864, 552, 0, 0, 29},
          {8, 888, 552, 0, 0, 30},
          {8, 912, 552, 0, 0, 31},
          {8, 936, 552, 0, 0, 32},
          {8, 960, 552, 0, 0, 33},
          {8, 984, 552, 0, 0, 34},
          {8, 816, 576, 0, 0, 35},
          {8, 888, 576, 0, 0, 36},
          {8, 912, 576, 0, 0, 37},
          {8, 984, 576, 0, 0, 38},
          {8, 768, 864, 0, 0, 39},
          {8, 792, 864, 0, 0, 40},
          {8, 816, 864, 0, 0, 41},
          {8, 696, 1104, 0, 0, 42},
          {8, 720, 1104, 0, 0, 43},
          {8, 744, 1104, 0, 0, 44},

          {9, 360, 528, 0, 0, 45},
          {9, 840, 576, 0, 0, 46},
          {9, 960, 576, 0, 0, 47},
          {9, 528, 768, 0, 0, 48},
          {9, 168, 864, 0, 0, 49},
          {10, 240, 144, 0, 0, 50},
          {10, 408, 408, 0, 0, 52},
          {10, 192, 504, 0, 0, 53},
          {10, 240, 576, 0, 0, 54},
          {10, 936, 792, 0, 0, 55},
          {16, 1008, 1021, 0, 0, 57},
        };
        break;
    }
    // Every Fighter is given this canvas, so its behaviour can reach this canvas's check methods
    // and lists.
    if (itemData != null) {
      items = new Fighter[itemData.length];
      for (int f = 0; f < itemData.length; f++) {
        items[f] = new Fighter(this);
        items[f].loadAttributes(itemData[f]);
      }
    }
    itemData = null;
  }

  /**
   * Only items is dropped here; npcs stays until loadNpcData replaces it.
   */
  public void clearLists() {
    bullets.removeAllElements();
    floaters.removeAllElements();
    pickups.removeAllElements();
    effects.removeAllElements();
    items = null;
  }

  /**
   * Every item updates each frame wherever it is, unlike drawing and collisions, which are limited
   * to bands around the camera.
   */
  public void updateItems() {
    if (items == null) return;
    for (int i = 0; i < items.length; i++) {
      items[i].update();
    }
  }

  public void drawProjectiles() {
    // The size is cast to byte before the loop starts, which holds for up to 127 floaters. At 128
    // the cast gives -128, so nothing would be drawn.
    for (int l = (byte) floaters.size() - 1; l >= 0; l--) {
      int[] flo = (int[]) floaters.elementAt(l);
      // Types 0, 2 and 3 draw a fixed frame of sprites 22, 21 and 23. Type 1 cycles frames 0 to 6
      // with one shared flickerFrame, which advances once for each type 1 floater drawn.
      switch (flo[9]) {
        case 0:
          MapData.drawMapSprite(22, 0, flo[0], flo[1], (byte) 0, 31);
          break;
        case 1:
          flickerFrame++;
          if (flickerFrame == 7) {
            flickerFrame = 0;
          }
          MapData.drawMapSprite(16, 1, flo[0], flo[1], (byte) flickerFrame, 31);
          break;
        case 2:
          MapData.drawMapSprite(21, 0, flo[0], flo[1], (byte) 0, 31);
          break;
        case 3:
          MapData.drawMapSprite(23, 0, flo[0], flo[1], (byte) 0, 31);
          break;
      }
    }
  }

  /**
   * The record slots are: 0 and 1 position, 2 spd, 3 direction (-1 when fl is true, otherwise 1),
   * 4 and 5 per-frame steps, 6 and 7 box size, 8 sprite, 9 type. The same layout serves bullets
   * and floaters.
   */
  public static void addRecord(int x, int y, int spd, boolean fl, int sx, int sy, int cW, int cH, int sprREF, int pType, Vector v) {
    int[] rec = new int[10];
    rec[0] = x;
    rec[1] = y;
    rec[2] = spd;
    rec[3] = fl ? -1 : 1;
    rec[4] = sx;
    rec[5] = sy;
    rec[6] = cW;
    rec[7] = cH;
    rec[8] = sprREF;
    rec[9] = pType;
    v.addElement(rec);
  }

  /**
   * [6] and [7] stay 0. kind is switched on by renderEffects and collectEffects.
   */
  public static void addEffect(int sprite, int ex, int ey, int cW, int cH, int kind) {
    // The slots are: 0 and 1 position, 2 and 3 box width and height, 4 sprite, 5 kind.
    // collectEffects uses [1] - [3] as the box top.
    int[] eff = new int[8];
    eff[0] = ex;
    eff[1] = ey;
    eff[2] = cW;
    eff[3] = cH;
    eff[4] = sprite;
    eff[5] = kind;
    effects.addElement(eff);
  }

  /**
   * type is the pickup type (0..3) that renderPickups switches on.
   */
  public static void addPickup(int epX, int epY, byte type, int extra) {
    // Slot 2 is always 0 and slot 4 holds extra, which renderPickups does not read.
    pickups.addElement(new int[]{epX, epY, 0, type, extra});
  }

  /**
   * Only type 17 npcs act as ground, each as a 24 x 24 box. The first match sets landingY to 24
   * above the npc's y (y 239 gives 215) and stops the scan.
   */
  public boolean checkNpcGround(int epX, int epY, int eW, int eH) {
    if (npcs == null) return false;
    for (int e = 0; e < npcs.length; e++) {
      switch (npcs[e].effectType) {
        case 17:
          if (GameRenderer.isInRangeMedium(epX, epY, eW, eH, npcs[e].x, npcs[e].y, 24, 24)) {
          landingY = (short) (npcs[e].y - 24);
          return true;
        }
          break;
      }
    }
    return false;
  }

  /**
   * A type 17 npc is tested as a 48 x 24 box starting 24 px left of and 5 px above it, against the
   * caller's box raised 12 px. Types 24 to 26 use a plain 24 x 24 box. landingY is left unchanged.
   */
  public boolean checkNpcOverhead(int epX, int epY, int eW, int eH) {
    if (npcs == null) return false;
    for (int e = 0; e < npcs.length; e++) {
      switch (npcs[e].effectType) {
        case 17:
          if (GameRenderer.isInRangeMedium(epX, epY - 12, eW, eH, npcs[e].x - 24, npcs[e].y - 5, 48, 24)) {
          return true;
        }
          break;
          case 24:
          case 25:
          case 26:
          if (GameRenderer.isInRangeMedium(epX, epY, eW, eH, npcs[e].x, npcs[e].y, 24, 24)) {
          return true;
          }
          break;
      }
    }
    return false;
  }

  /**
   * Type 14 is a 96 x 15 solid only once Player2.cleared or Fighter.isFinalDead is set. Type 15
   * lands platformHeight above its y.
   */
  public boolean checkNpcBlock(int epX, int epY, int eW, int eH) {
    // Rules hold in npc order, and the scan stops at the first match.
    if (npcs == null) return false;
    for (int e = 0; e < npcs.length; e++) {
      switch (npcs[e].effectType) {
        case 14:
          if (Player2.cleared) {
            if (GameRenderer.rectsOverlap(epX, epY, eW, eH, npcs[e].x, npcs[e].y, 96, 15)) {
              // Landing on a type 14 puts the caller 15 px above the npc's y.
              landingY = (short) ((npcs[e].y) - 15);
              return true;
            }
          } else {
            if (Fighter.isFinalDead) {
              if (GameRenderer.rectsOverlap(epX, epY, eW, eH, npcs[e].x, npcs[e].y, 96, 15)) {
                landingY = (short) ((npcs[e].y) - 15);
                return true;
              }
            }
          }
          break;
          case 15:
          if (GameRenderer.isInRangeNarrow(epX, epY, eW, eH, npcs[e].x, npcs[e].y, platformWidth, platformHeight)) {
          // For example, a type 15 npc at y 192 gives landingY 184.
          landingY = (short) ((npcs[e].y) - platformHeight);
          touchingSolid = true;
          return true;
          }
          // A type 15 npc that does not match clears touchingSolid before the scan moves on, so
          // after a full scan the flag is false unless a match ended it. handleNpcCollisions reads
          // this flag for types 13 and 14.
          touchingSolid = false;
          break;
      }
    }
    return false;
  }

  /**
   * Live items of variants 8, 9 and 11 give a landing height 24 px above their y, variant 10 gives
   * 48 px above using the wide test, and variant 16 gives 22 px above and sets onPlatform instead
   * of touchingTrap. An overlapped item that is already active falls through to the flag reset
   * below, just as a miss does.
   */
  public boolean checkItemHit(int epX, int epY, int eW, int eH) {
    if (items == null) return false;
    for (int e = 0; e < items.length; e++) {
      switch (items[e].variant) {
        case 8:
        case 9:
        case 11:
          if (GameRenderer.isInRangeMedium(epX, epY, eW, eH, items[e].speedX, items[e].speedY, items[e].damage, items[e].width)) {
          if (!items[e].active) {
              landingY = (short) (items[e].speedY - 24);
            touchingTrap = true;
            return true;
              }
          }
          touchingTrap = false;
          break;
        case 10:
          if (GameRenderer.isInRangeWide(epX, epY, eW, eH, items[e].speedX, items[e].speedY, items[e].damage, items[e].width)) {
          if (!items[e].active) {
              landingY = (short) (items[e].speedY - 48);
            touchingTrap = true;
            return true;
          }
          }
          touchingTrap = false;
          break;
          case 16:
          if (GameRenderer.isInRangeMedium(epX, epY, eW, eH, items[e].speedX, items[e].speedY, items[e].damage, items[e].width)) {
          if (!items[e].active) {
              landingY = (short) (items[e].speedY - 22);
            onPlatform = true;
            return true;
          }
          }
          onPlatform = false;
          break;
      }
    }
    return false;
  }

  /**
   * Only index 0 is stepped, because animSeq has one entry, and its frames come from
   * MapData.animFrameData[7][0]. When the counter reaches the list's length, the value becomes 0
   * and the counter becomes 1, so the list's first entry is used only on the first pass. With a
   * list of three values d0, d1, d2, the output runs d0, d1, d2, 0, d1, d2, 0 and so on.
   */
  private void updateAnimations() {
    for (int idx = 0; idx < animSeq.length; idx++) {
      if (animActive[idx]) {
        if (animFrames[idx] == MapData.animFrameData[animSeq[idx]][animIndex[idx]].length) {
          animFrames[idx] = 0;
          animValue[idx] = 0;
        } else {
          animValue[idx] = MapData.animFrameData[animSeq[idx]][animIndex[idx]][animFrames[idx]];
        }
        animFrames[idx]++;
      } else {
        animFrames[idx] = 0;
        animValue[idx] = 0;
      }
    }
  }

  public GameRenderer painter = new GameRenderer();
  public TileMap view;
  public int roll;
  public static Random random = new Random();
  /**
   * Used for the star positions and the variant 9 drop roll.
   */
  public static Random effectRandom = new Random();

  /**
   * Rebuilt by loadItemData for each level; array index follows the row order of the level's
   * table.
   */
  public Fighter[] items;
  public Effect[] npcs;
  /**
   * These hold level tables only while they are being loaded, and are null otherwise.
   */
  public short[][] itemData, npcData;

  public short groundY;
  public byte hitWidth;

  /**
   * Written by the check methods when they report a hit; it keeps its last value after a miss.
   */
  public short landingY;
  /**
   * level selects the tables, HUD extras and collision codes, from 0 to 3. subLevel survives a
   * reset only when GameScreen.levelConfirmed is set.
   */
  public static byte level = 0, subLevel = 0;

  public static boolean levelCleared, resetPending;
  public static byte phase = 0;
  /**
   * Set by checkNpcBlock and checkItemHit as side results of their last query.
   */
  public boolean onPlatform = false, touchingSolid, touchingTrap;

  public int tick = 0, gameOverTicks = 0;
  /**
   * dialogTimer is a byte, so counting past 127 wraps to -128; handleNpcCollisions acts only when
   * it equals exactly 100.
   */
  public byte dialogTimer = 0, sequence = 0;
  public static boolean dirty = false;

  public static int score, lastLevel = -1;
  public static byte spinFrame;
  public static byte sparkFrame;
  public static byte bubbleFrame;
  public static byte flashFrame;
  public static byte pulseFrame;
  /**
   * resetLevel sets health to 10; drawHud draws a bar only for values 1 to 10, and render starts
   * the game-over count at 0 or below.
   */
  public static int health = 120;
  public static boolean showingDialog = false, inMenu = false;

  /**
   * Increased once per render call.
   */
  public static long frameCount;

  /**
   * Filled again from effectRandom on every renderStars call, so the stars do not stay in place
   * between frames.
   */
  private int[] sparkX = new int[50];
  private int[] sparkY = new int[50];

 /**
  * Set when a variant 5 or 6 item is destroyed, and cleared again by resetLevel.
  */
 public boolean bonusAwarded = false;
  public int[][] hudRects = {
    {0, 0, 26, 24},
    {26, 5, 71, 7},
    {32, 0, 60, 5},
    {74, 12, 12, 12},
    {28, 12, 12, 12},
  };

  public int[][] healthBarRects = {
    {0, 0, 30, 5},
    {0, 5, 30, 5},
  };

  public int[][] frameRects = {
    {0, 0, 21, 26},
    {0, 26, 17, 23},
    {21, 0, 13, 5},
    {36, 0, 12, 26},
    {18, 28, 30, 25},
    {21, 5, 16, 23},
  };

  public byte[][] spriteRects = {
    {0, 0, 16, 23},
    {16, 0, 24, 23},
  };

  /**
   * Shared frame for type 1 floaters, kept between 0 and 6.
   */
  public int flickerFrame;
  /**
   * Static, so every instance shares them. bullets and floaters hold addRecord records, effects
   * holds addEffect records and pickups holds addPickup records, and clearLists empties all four.
   */
  public static Vector bullets = new Vector(20), pickups = new Vector(20), effects = new Vector(5), floaters = new Vector(20);

  // Player variables
  public static byte playerHeight = 60, fallSpeed = 4;
  /**
   * The view size used by every culling band, the projectile bounds and renderStars.
   */
  public int screenHeight = 208, screenWidth = 176;

   /**
    * The box of a type-15 npc in checkNpcBlock.
    */
   public static byte platformWidth = 29, platformHeight = 8;

  /**
   * These parallel arrays belong to updateAnimations. They hold one slot each, and animActive's
   * second slot is never read there.
   */
  public int animFrames[] = new int[]{0};
  public int animSeq[] = new int[]{7};
  public int animIndex[] = new int[]{0};
  public int animValue[] = new int[]{0};
    public boolean animActive[] = new boolean[]{false, false};
}
