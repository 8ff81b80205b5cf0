/*
 * Runs each level enemy as a tick-based state machine. loadAttributes applies a spawn record; then
 * update runs once per tick, calling the behaviour routine for the variant, choosing a frame for
 * the current state and calling advanceAnimation. animFrame holds the state code and frame picks a
 * sequence in MapData for sprite set posX. direction holds the current sequence value, used by
 * draw and getFrameInfo, and flags is the step counter. The behaviour routines compare the enemy
 * with game.player, change states, lower game.health and push both actors apart, while moveBy
 * handles landing and tile snapping. The canvas reference and isFinalDead are static, so every
 * Fighter shares them.
 */
import java.util.Random;

//class for handling the level enemies
public class Fighter extends Actor {
   /**
    * Stays null until the first Fighter is built; after that, all behaviour, movement and drawing
    * code in every instance reads it.
    */
   public static GameCanvas game;
   /**
    * Set to false by loadAttributes, so it tells whether a spawn record has been applied.
    */
   public boolean needsInit = true;
   public static short frameList[][][]=new short[12][][];
   /**
    * Selects the sequence within MapData.frameSequences[posX]; init and update pick it from
    * facingLeft.
    */
   public int frame=0;
   public Random rand=new Random();
   /**
    * Holds one row of accepted energy codes for each level, 0 to 3; check searches the row for
    * game.level.
    */
   public static int actionCodes[][]=new int[][]{{50,51,52,53},{41,42,43,44,45},{25,26,28, 29,30,31,32}, {50,51,52,53,54,55,56}};
   /**
    * Set by collectAndDie when an energy-51 object comes to rest at y 856; flyingShoot reads it to
    * widen the energy-16 patrol.
    */
   public static boolean isFinalDead=false;
   public byte data[]=null,data2[]=null,data3[]=null;
    public short flag=0;
    public short tick=0;
    public Fighter(GameCanvas canvas) {

	// Only the first canvas passed in is kept; later constructions reuse that reference.
	if (game == null) {
	    game = canvas;//keep a shared reference to the canvas
	}

    }
    /**
     * Reads d[0] as variant and sprite set, d[1] and d[2] as starting x and y, d[3] as facing (0
     * means left), d[4] as the patrol offset kept in gravity, and d[5] as the energy code. A
     * variant not listed in the switch keeps its previous posX, animFrame, height and stats.
     */
    public void loadAttributes(short[] d) {
    		    speedX = d[1];
    		    speedY = d[2];
	    	    variant=(byte) d[0];
    		    gravity=(d[4]);
    		    energy=(byte)d[5];
    		    if (d[3]==0)
	    	    facingLeft=true;
	    	    else
	    		facingLeft=false;
	    	    
	    	    //patrol centre
	    	    attackRange=(d[1]);
	    	    mass=(d[2]);
    	    needsInit=false;
    	// Variants 1 to 7 start in patrol state 33 and variants 8 to 11 and 16 in state 7.
    	// maxHealth always copies height, and variants 8 and up leave maxSpeed and attackPower
    	// unchanged.
    	switch (variant) {
	    case 1:
		    posX = (byte) d[0];
		    animFrame  = 33;
		    height=3;
		    maxHealth=height;
		    maxSpeed=1;
		    attackPower=10;
		break;
	    case 2:
		    posX = (byte) d[0];
		    animFrame  = 33;
		    height=3;
		    maxHealth=height;
		    maxSpeed=2;
		    attackPower=15;
		break;
	    case 3:
		    posX = (byte) d[0];
		    animFrame  = 33;
		    height=3;
		    maxHealth=height;
		    maxSpeed=1;
		    attackPower=15;
		break;	
	     case 4:
		    posX = (byte) d[0];
		    animFrame  = 33;
		    height=3;
		    maxHealth=height;
		    maxSpeed=1;
		    attackPower=15;
		break;	    	
	     case 5:
		    posX = (byte) d[0];
		    animFrame  = 33;
		    height=5;
		    maxHealth=height;
		    maxSpeed=1;
		    attackPower=30;
		break;	    	
	    case 6:
		    posX = (byte) d[0];
		    animFrame  = 33;
		    height=5;
		    maxHealth=height;
		    maxSpeed=5;
		    attackPower=25;
		break; 
	    case 7:
		    posX = (byte) d[0];
		    animFrame  = 33;
		    height=4;
		    maxHealth=height;
		    maxSpeed=5;
		    attackPower=25;
		break; 	    
	    case 8:
		posX = (byte) d[0];
		animFrame  = 7;
		height=1;
		maxHealth=height;
		break;	
	    case 9:
		posX = (byte) d[0];
		animFrame  = 7;
		height=1;
		maxHealth=height;
		break;
	    case 10:
		posX = (byte) d[0];
		animFrame  = 7;
		height=1;
		maxHealth=height;
		break;
	    case 11:
		posX = (byte) d[0];
		animFrame  = 7;
		height=1;
		maxHealth=height;
		break;
	    case 16:
		posX = (byte) d[0];
	    	animFrame =7;
	    	height=1;
		maxHealth=height;
		break;	
	}
    }


    //change animation
    public void enterState(int anim) {
	// Clears the sequence counters so the new state starts from its first step; unlike init, it
	// leaves frame unchanged.
	this.animFrame  = (byte) anim;
	this.kind = 0;
	this.flags = 0;
	this.direction = 0;
    }
    public void init(int anim, int left,int right) {
    	// advanceAnimation calls this when a sequence ends, and moveBy calls it on landing, so the
    	// new state always gets a frame that matches the facing.
    	this.animFrame  = (byte) anim;

    	if (facingLeft){
    		// Picks the left or the right frame from the current facing.
    		frame=left;
    	}
    	else
    		frame=right;
    	this.kind = 0;
	this.flags = 0;
	this.direction = 0;
    }
    //whether the energy code is listed for the given level
    public boolean check(int level) {
		// check indexes actionCodes by game.level, so only levels 0 to 3 are valid. A higher level
		// throws ArrayIndexOutOfBoundsException.
		for (int v1=actionCodes[level].length-1;v1>=0;v1--){
		   // energy is a byte, and all the listed codes are below 128, so the comparison works
		   // without casting.
		   if (energy==actionCodes[level][v1]){
			   return true;
		   }
		}
		return false;
	}
    public void walking(Actor enemy,Actor target,byte firing){
		// The enemy centre uses a fixed half-width of 12, while the target centre uses the
		// target's own boxWidth; every distance test below compares these two centres.
		int enemyCYX = enemy.speedX+12;
		int targetCYX=target.speedX+target.boxWidth/2;
		// States are 7 (start attack, then 8), 8 (attack), 10 (recoil) and 33 (patrol). Example
		// patrol with attackRange 200 and gravity 40: the enemy turns right once its centre is
		// below 160 and turns left once it is above 260.
		switch(enemy.animFrame){
		 case 7:
			 enemy.animFrame=8;
		 break;
		 case 8:
			if (targetCYX < enemyCYX) {
			    enemy.facingLeft = true;
			}
			else  enemy.facingLeft = false;

			// direction is this fighter's current sequence value, so the hit lands on the tick the
			// attack sequence reaches the firing value (3 for variant 1, 9 for variant 4). The
			// state-10 check stops health dropping again while the player is still in its hurt
			// state.
			if (direction==firing){
				if (target.animFrame!=10){
					game.health--;
					target.advanceAnimation(10,74,75);
				}
				if (game.health<=0)
					target.advanceAnimation(6,73,73);

				// Knockback moves the player 24 away and the enemy 10 back, so the gap between
				// them widens by 34.
				if (targetCYX<enemyCYX){
					target.facingLeft=false;
					target.speedX-=24;
					enemy.speedX+=10;
				}
				else {
					target.speedX+=24;
					enemy.speedX-=10;
					target.facingLeft=true;
				}
			}
			// If the centres are more than 50 apart, the attack is dropped and patrol resumes.
			if (Math.abs(enemyCYX-targetCYX)>50)
				enemy.animFrame=33;
		 break;	
		 case 10:
				if (targetCYX < enemyCYX) 	enemy.speedX+= 20;
				 else enemy.speedX-= 20;
				enemy.animFrame=8;
		break;
		 case 33:
			 if (enemy.facingLeft){
					if (enemyCYX<(attackRange-gravity))
						enemy.facingLeft=false;
					else
						enemy.speedX--;
				}
				else {
					if (enemyCYX>(attackRange+gravity+20))
						enemy.facingLeft=true;
					else
						enemy.speedX++;
				}
				// To engage, the horizontal gap must be under 30 and the vertical gap under half
				// of this fighter's width value from getFrameInfo.
				if (Math.abs(enemyCYX -targetCYX)<30
						&& Math.abs(enemy.speedY -target.speedY)<width/2){
					if (targetCYX < enemyCYX) {
						enemy.facingLeft = true;
					}
					else  enemy.facingLeft = false;
					enemy.animFrame=7;
				}
		 break;
		}
    }
    /**
     * Works like walking but with wider ranges: it engages under 80 and gives up over 85. Here
     * state 7 leads to the dash state 34, and update ends that sequence in 8, then 53, then 33.
     * State 10 only recoils, and update's own sequence end moves it back to 33.
     */
    public void kickWalk(Actor enemy,Actor target,byte firing){
		int enemyCYX = enemy.speedX+12;
		int targetCYX=target.speedX+target.boxWidth/2;
		switch(enemy.animFrame){
		 case 7:
			 enemy.animFrame=34;
		 break;
		 case 8:
			if (targetCYX < enemyCYX) {
			    enemy.facingLeft = true;
			}
			else  enemy.facingLeft = false;

			if (direction==firing){
				if (target.animFrame!=10){
					game.health--;
					target.advanceAnimation(10,74,75);
				}
				if (game.health<=0)
					target.advanceAnimation(6,73,73);

				if (targetCYX<enemyCYX){
					target.facingLeft=false;
					target.speedX-=24;
					enemy.speedX+=10;
				}
				else {
					enemy.speedX-=10;
					target.speedX+=24;
					target.facingLeft=true;
				}
			}
			if (Math.abs(enemyCYX-targetCYX)>85)
				enemy.animFrame=33;
		 break;
		 case 10:
				if (targetCYX < enemyCYX) enemy.speedX+= 20;
				 else enemy.speedX-= 20;
		break;
		 case 33:
			 if (enemy.facingLeft){
					if (enemyCYX<(attackRange-gravity))
						enemy.facingLeft=false;
					else
						enemy.speedX--;
			}
			else {
					if (enemyCYX>(attackRange+gravity+20))
						enemy.facingLeft=true;
					else
					enemy.speedX++;
			}
			if (Math.abs(enemyCYX -targetCYX)<80
						&& Math.abs(enemy.speedY -target.speedY)<width/2){
					if (targetCYX < enemyCYX) {
							enemy.facingLeft = true;
					}
					else  enemy.facingLeft = false;
			    enemy.animFrame=7;
			}
		 break;
		 // State 53 follows the attack: it only turns this fighter toward the player while update
		 // slides it 6 per tick.
		 case 53:
				if (targetCYX < enemyCYX) {
					 facingLeft = true;
				}
				else  facingLeft = false;
		break;
		}
     }
    /**
     * At sequence value 5 this adds two records to game.floaters just ahead of the facing side,
     * then pushes both actors apart. It gives up beyond 80 and engages under 75.
     */
    public void flyingShoot(Actor enemy,Actor target){
		int enemyCYX = enemy.speedX+12;
		int targetCYX=target.speedX+target.boxWidth/2;
		switch(enemy.animFrame){
		 case 7:
			 enemy.animFrame=8;
		 break;
		 case 8:
			if (targetCYX < enemyCYX) {
			    enemy.facingLeft = true;
			}
			else  enemy.facingLeft = false;
			if (direction==5){
				// The offsets use this fighter's own speedX, speedY and facingLeft; update always
				// passes this as enemy, so they match enemy's values.
				game.addRecord(facingLeft?speedX-18:speedX+34,
					    speedY-17, 23, facingLeft, 10,0, 8,8,0,3, game.floaters);
				game.addRecord(facingLeft?speedX-20:speedX+38,
							    speedY-15, 23, facingLeft, 10,0, 8,8,0,3, game.floaters);
				if (targetCYX<enemyCYX){
					target.facingLeft=false;
					target.speedX-=24;
					enemy.speedX+=10;
				}
				else {
					target.facingLeft=true;
					target.speedX+=24;
					enemy.speedX-=10;
				}

			}
			if (Math.abs(enemyCYX-targetCYX)>80)
				enemy.animFrame=33;
		 break;
		 case 10:
				if (targetCYX < enemyCYX) 	enemy.speedX+= 20;
				 else enemy.speedX-= 20;
				enemy.animFrame=8;
		break;
		 case 33:
			 // By Java precedence this reads (!extendedPatrol && !isFinalDead) || energy != 16, so
			 // the wider bound applies only to energy 16 once either flag is set. The normal
			 // bounds run from attackRange-gravity+20 to attackRange+gravity.
			 if (!GameFlags.extendedPatrol && !isFinalDead || energy != 16) {
				 if (enemy.facingLeft){
						if (enemyCYX<(attackRange-gravity+20))
							enemy.facingLeft=false;
						else
							enemy.speedX--;
					}
					else {
						if (enemyCYX>(attackRange+gravity))
							enemy.facingLeft=true;
						else
							enemy.speedX++;
					}
			 }
			 //the left patrol bound reaches further here
			 else if (enemy.facingLeft){
					if (enemyCYX<(attackRange-gravity-60))
						enemy.facingLeft=false;
					else
						enemy.speedX--;
				}
				else {
					if (enemyCYX>(attackRange+gravity))
						enemy.facingLeft=true;
					else
						enemy.speedX++;
				}
				// This runs after either patrol branch, and it uses the full enemy.width for the
				// vertical gap, unlike walking's half width.
				if (Math.abs(enemyCYX -targetCYX)<75
						&& Math.abs(enemy.speedY -target.speedY)<enemy.width){
					if (targetCYX < enemyCYX) {
						enemy.facingLeft = true;
					}
					else  enemy.facingLeft = false;
					enemy.animFrame=7;
				}
		 break;
		}
    }
    /**
     * At sequence value 9 this adds one record to floaters and pushes only the player. Its recoil
     * is 5 and goes straight back to patrol; it engages under 110 and gives up beyond 115.
     */
    public void airThrow(Actor enemy,Actor target){
		int enemyCYX = enemy.speedX+12;
		int targetCYX=target.speedX+target.boxWidth/2;
		switch(enemy.animFrame){
		 case 7:
			 enemy.animFrame=8;
		 break;
		 case 8:
			if (targetCYX < enemyCYX) {
			    enemy.facingLeft = true;
			}
			else  enemy.facingLeft = false;
			if (direction==9){
			game.addRecord(facingLeft?speedX:speedX+20,
				    speedY-18, 22, facingLeft, 15,0, 8,8,0,0, game.floaters);
			if (targetCYX<enemyCYX){
				target.facingLeft=false;
				target.speedX-=24;
			}
			else {
				target.facingLeft=true;
				target.speedX+=24;
			}
			}
			if (Math.abs(enemyCYX-targetCYX)>115)
				enemy.animFrame=33;
		 break;
		 case 10:
				if (targetCYX < enemyCYX)  enemy.speedX+= 5;
				 else enemy.speedX-= 5;
				enemy.animFrame=33;
		break;
		 case 33:
			 if (enemy.facingLeft){
					if (enemyCYX<(attackRange-gravity))
						enemy.facingLeft=false;
					else
						enemy.speedX--;
				}
				else {
					if (enemyCYX>(attackRange+gravity))
						enemy.facingLeft=true;
					else
						enemy.speedX++;
				}
				if (Math.abs(enemyCYX -targetCYX)<110
						&& Math.abs(enemy.speedY -target.speedY)<enemy.width){
					if (targetCYX < enemyCYX) {
						enemy.facingLeft = true;
					}
					else  enemy.facingLeft = false;
					enemy.animFrame=7;
				}
		 break;
		}
    }
    /**
     * A homing flyer: its centre uses its own boxWidth, and it aims at the player's top, which is
     * speedY minus height.
     */
    public void flyDive(Actor enemy,Actor target){
		int enemyCYX = enemy.speedX+(enemy.boxWidth/2);
		int targetCYX=target.speedX+target.boxWidth/2;
		int targetCY=(target.speedY-target.height);
		switch(enemy.animFrame){
		 case 8:
			// A contact hit at sequence value 3 puts the flyer in state 6 and marks it active. In
			// update, state 6 rises and leads to 31, which falls and ends in 35.
			if (direction==3){
				if (target.animFrame!=10){
					game.health--;
					target.advanceAnimation(10,74,75);
				}
				if (game.health<=0)
					target.advanceAnimation(6,73,73);

				enemy.animFrame=6;
				enemy.active=true;
				if (targetCYX<enemyCYX){
					enemy.speedX+=10;
				}
				else {
					enemy.speedX-=10;
				}
			}
			if (Math.abs(enemyCYX-targetCYX)>65)
				enemy.animFrame=33;
		 break;
		 case 10:
				if (targetCYX < enemyCYX) 	enemy.speedX+= 20;
				 else enemy.speedX-= 20;
				enemy.animFrame=46;
		break;
		 case 33:
			 if (targetCYX < enemyCYX) {
				    enemy.facingLeft = true;
				}
				else  enemy.facingLeft = false;
				// When both gaps are under 50, the chase state 46 begins.
				if (Math.abs(enemyCYX-targetCYX)<50
						&& Math.abs(enemy.speedY-target.speedY)<50){
					if (targetCYX < enemyCYX) {
						enemy.facingLeft = true;
					}
					else  enemy.facingLeft = false;
					enemy.animFrame=46;
				}
		 break;
		 case 46:
			 if (Math.abs(enemyCYX - targetCYX)>1){
				   // Moves maxSpeed per frame toward the target's centre, then vertically toward its
				   // top (speedY minus height).
				   enemy.speedX+=(enemyCYX>targetCYX?-enemy.maxSpeed:enemy.maxSpeed);
				}
				else if (Math.abs(enemyCYX - targetCYX)<1){
				   enemy.speedX+=(enemyCYX>targetCYX?enemy.maxSpeed:-enemy.maxSpeed);
				}
				// Example: an aim point of 100 with y at 90 gives 10, so y grows by maxSpeed (2
				// for variant 2). A difference of exactly 1 leaves y unchanged.
				if ((targetCY-enemy.speedY)>1){
					   enemy.speedY+=enemy.maxSpeed;
				}
				else if ((targetCY-enemy.speedY)<1){
					   enemy.speedY-=enemy.maxSpeed;
				}
				
				
				if (Math.abs(enemyCYX - targetCYX)<5
						&& Math.abs(enemyCYX - targetCYX)>5){
					enemy.animFrame=34;
				}
				
		     // Once the flyer is within 1 pixel horizontally, the dive attack state 8 begins.
		     if (Math.abs(enemyCYX - targetCYX)<=1){
					enemy.animFrame=8;
				}				
		 break;
		}
    }
    /**
     * In state 7 this waits on level 3 for GameFlags.triggered, then enters state 6 and becomes
     * active. State 6 clears the flag, and update spawns bullets while the fighter is in that
     * state.
     */
    public void watchTrigger(Actor enemy,Actor target){
		switch(enemy.animFrame){
		 case 6:
			 GameFlags.triggered=false;
		 break;
		 case 7:
			 if (game.level==3 && GameFlags.triggered){
				 enemy.animFrame=6;
				 enemy.active=true;
			 }
		 break;
		}
    }
    //keep the target from walking through the enemy
    public void blockPlayer(Actor enemy,Actor target){
		// Only state 7 blocks, and only while enemy.active is false. Here damage acts as the
		// enemy's horizontal extent and width as its vertical extent, with speedY as the bottom
		// edge. The player's vertical span must overlap that band.
		switch(enemy.animFrame){
		 case 7:
	 		if (!target.facingLeft){
		         // When the player moves right, its right edge must lie 1 to 11 past the enemy's
		         // left edge; the player is then set 25 left of the enemy. The break skips the
		         // left-facing test.
		         if (Math.abs(target.speedX+target.boxWidth-enemy.speedX-6)<6
		        	     && target.speedY>enemy.speedY-enemy.width && (target.speedY-target.height)<enemy.speedY &&!enemy.active){
		                  target.speedX = (short) (enemy.speedX-25);
		         }
		         break;
	        }
	         // When the player moves left and its left edge is within 8 of the enemy's right edge,
	         // it is placed 5 beyond that edge.
	         if (Math.abs(target.speedX-enemy.speedX-enemy.damage)<8
	        	     && target.speedY>enemy.speedY-enemy.width && (target.speedY-target.height)<enemy.speedY &&!enemy.active){
	                 target.speedX = (short) (enemy.speedX+enemy.damage+5);
	         }
	 		break;
		}
    }
    /**
     * A pushable object. In state 7 it blocks like blockPlayer. When the player is in state 25 and
     * check(game.level) accepts this energy, the object enters 33 and the player 44, and they move
     * together. In 33 the object stays against the player's leading side while the player remains
     * in 44; otherwise it returns to 7.
     */
    public void collectAndDie(Actor enemy,Actor target){
		switch(enemy.animFrame){
		 case 33:

			 if (!target.facingLeft){
				   if (target.animFrame==44){
					   enemy.facingLeft=false;
					   enemy.speedX=(short) (target.speedX+target.boxWidth);
					  // Reaching x of at least 696 at y exactly 768 with energy 51 starts the fall
					  // state 3; update then moves the object down 2 per tick.
					  if (enemy.speedX>=696 && enemy.speedY == 768 && energy==51)
						 enemy.animFrame=3;
				   }
				   else
					   enemy.animFrame=7;
				}
			 else if (target.facingLeft) {
				   if (target.animFrame==44){
					   enemy.facingLeft=true;
					   enemy.speedX=(short) (target.speedX-enemy.damage);
				   }
				  else
					   enemy.animFrame=7;
				}
		 break;
		 case 7:
	 		if (!target.facingLeft){
		         if (Math.abs(target.speedX+target.boxWidth-enemy.speedX)<6
		        	     && target.speedY>enemy.speedY-enemy.width && (target.speedY-target.height)<enemy.speedY &&!enemy.active){
		        	 	if (target.animFrame==25) {
		        	 		if (check(game.level))  {
			        	 		enemy.facingLeft=false;
			        	 		enemy.animFrame=33;
			        	 		target.animFrame=44;
		        	 		}
		        	 		else
		        	 		target.speedX = (short) (enemy.speedX-25);
		        	 	}
		        	 	else
		                  target.speedX = (short) (enemy.speedX-25);
		         }
	        }
	 		else {
		         if (Math.abs(target.speedX-enemy.speedX-enemy.damage)<8
		        	     && target.speedY>enemy.speedY-enemy.width && (target.speedY-target.height)<enemy.speedY &&!enemy.active){
		        	 	if (target.animFrame==25) {
		        	 		if (check(game.level))
		        	 		{
		        	 			enemy.facingLeft=true;
			        	 		enemy.animFrame=33;
			        	 		target.animFrame=44;
		        	 		}
		        	 		else
		        	         target.speedX = (short) (enemy.speedX+enemy.damage+5);
		        	 	}
		        	 	else
		                 target.speedX = (short) (enemy.speedX+enemy.damage+5);
		        }
	 		}
	 		break;
		 case 3:
			 // The fall ends at y 856. The position is pinned there, isFinalDead is set, Effect
			 // restarts at sub-state 1 and the object rests in state 7.
			 if (enemy.speedY>=856 && enemy.energy==51){
			 enemy.speedY+=2;
			 enemy.speedY=856;
			 isFinalDead=true;
			 Effect.subState=1;
			 Effect.tick=0;
			 enemy.animFrame=7;
			 }
			 break;
		}
    }
    
    /**
     * At sequence value 3 this adds a record to floaters and pushes only the player. Engaging
     * under 50 enters state 45, which becomes 7 on the next tick and 8 on the tick after.
     */
    public void flyAndPunch(Actor enemy,Actor target){
		int enemyCYX = enemy.speedX+12;
		int targetCYX=target.speedX+target.boxWidth/2;
		switch(enemy.animFrame){
		 case 7:
			 enemy.animFrame=8;
		 break;
		 case 8:
			if (targetCYX < enemyCYX) {
			    enemy.facingLeft = true;
			}
			else  enemy.facingLeft = false;
			if (direction==3){
				game.addRecord(facingLeft?speedX-20:speedX+38,
					    speedY-16, 21, facingLeft, 5,0, 8,8,0,2, game.floaters);
				if (targetCYX<enemyCYX){
					target.facingLeft=false;
					target.speedX-=24;
				}
				else {
					target.facingLeft=true;
					target.speedX+=24;
				}

			}
			if (Math.abs(enemyCYX-targetCYX)>65)
				enemy.animFrame=33;
		 break;
		 // This recoil returns to patrol rather than to the attack.
		 case 10:
				if (targetCYX < enemyCYX) 	enemy.speedX+= 20;
				 else enemy.speedX-= 20;
				enemy.animFrame=33;
		break;
		 case 33:
			 if (enemy.facingLeft){
					if (enemyCYX<(attackRange-gravity))
						enemy.facingLeft=false;
					else
						enemy.speedX--;
				}
				else {
					if (enemyCYX>(attackRange+gravity))
						enemy.facingLeft=true;
					else
						enemy.speedX++;
				}
				if (Math.abs(enemyCYX -targetCYX)<50
						&& Math.abs(enemy.speedY -target.speedY)<enemy.width){
					if (targetCYX < enemyCYX) {
						enemy.facingLeft = true;
					}
					else  enemy.facingLeft = false;
					enemy.animFrame=45;
				}
		 break;
		 case 45:
			enemy.animFrame=7;
		 break;
		}
    }
    /**
     * State 35 is the finished state. Outside level 0 this method returns before doing any work;
     * on level 0 it still runs everything below.
     */
    public void update() {
    	if (animFrame==35) {
    		if (game.level!=0){
    			return;
    		}
    		else {
    	    	// An active variant-16 object counts kind up to 127 ticks, then goes inactive and
    	    	// moves back to 456,1081 (19*24), the spot where draw shows it while it waits.
    	    	if (variant == 16 && active) {
    	    		kind++;
    	    		if(kind == 127) {
    	    			kind = 0;
    	    			active=false;
    	    			 speedX = 19*24;
    		    		 speedY = 1081;
    	    		}
    	    	}
    		}
    	}
    	// The frame size is refreshed first so the behaviour routines use this tick's extents.
    	getFrameInfo();
    	switch (variant) {
			case 1: 
				walking(this,game.player,(byte)3);
				switch(animFrame){
				// This is the shared death chain: state 6 rises 3 per tick and at its sequence end
				// passes to 31, which drops 10 per tick until its sequence ends in 35.
				case 6:	moveBy(0,-3);	frame=(facingLeft)?4:5;advanceAnimation(31,4,5);	break;
				case 7: frame=(facingLeft)?0:1;	advanceAnimation(-1,0,1);break;
				case 8:frame=(facingLeft)?2:3;advanceAnimation(-1,2,3);break;
				case 10:frame=(facingLeft)?4:5;advanceAnimation(-1,4,5);	break;
				case 31: moveBy(0,10); frame=(facingLeft)?4:5;advanceAnimation(35,4,5);	break;
				case 33: frame=(facingLeft)?0:1;advanceAnimation(-1,0,1);	break;
				}
			break;
			case 2:
				 flyDive(this,game.player);
				 switch(animFrame){
					case 6:	moveBy(0,-3);	frame=(facingLeft)?4:4;advanceAnimation(31,4,4);break;
					case 8:frame=(facingLeft)?2:3;advanceAnimation(-1,2,3);break;
					case 10:frame=(facingLeft)?2:3;advanceAnimation(-1,2,3);	break;
					case 31: moveBy(0,10); frame=(facingLeft)?4:4;advanceAnimation(35,4,4);	break;
					case 33: frame=(facingLeft)?0:1;advanceAnimation(-1,0,1);	break;
					case 46: frame=(facingLeft)?0:1;advanceAnimation(-1,0,1);break;
					case 34: frame=(facingLeft)?0:1;advanceAnimation(-1,2,3);	break;
					}
	    	 break;
			case 3:
				 flyAndPunch(this,game.player);
				 switch(animFrame){
					case 3: moveBy((facingLeft)?0:0,2);	frame=(facingLeft)?0:1;advanceAnimation(-1,0,1);	break;
					case 6:	moveBy(0,-3);	frame=(facingLeft)?4+4:5+4;advanceAnimation(31,4+4,5+4);	break;
					case 7: frame=(facingLeft)?0+4:1+4;	advanceAnimation(-1,0+4,1+4);break;
					// State 50 drifts sideways and falls 2 per tick, then ends in fall state 3,
					// which moveBy turns into patrol on landing.
					case 50:moveBy((facingLeft)?(-1):1,2);	frame=(facingLeft)?2:3;	advanceAnimation(3,0,1);break;
					case 8: frame=(facingLeft)?2+4:3+4;	advanceAnimation(-1,2+4,3+4);break;
					case 10:frame=(facingLeft)?0+4:1+4;	advanceAnimation(-1,0+4,1+4);break;
					case 45: frame=(facingLeft)?2:3;	advanceAnimation(-1,2,3);break;
					case 31: moveBy(0,10); frame=(facingLeft)?4+4:5+4;advanceAnimation(35,4+4,5+4);	break;
					case 33: moveBy((facingLeft)?(-1):1,2);	frame=(facingLeft)?0:1;	advanceAnimation(-1,0,1);break;

					}
	    	 break;
			case 4:
				 walking(this,game.player,(byte)9);
				 switch(animFrame){
					case 3: moveBy((facingLeft)?0:0,2);	frame=(facingLeft)?0:0;advanceAnimation(-1,0,1);	break;
					case 6:	moveBy(0,-3);	frame=(facingLeft)?3:3;advanceAnimation(31,3,3);break;
					case 7: frame=(facingLeft)?0:0;	advanceAnimation(-1,0,0);break;
					case 8:frame=(facingLeft)?1:2;advanceAnimation(-1,1,2);break;
					case 10:frame=(facingLeft)?0:0;advanceAnimation(-1,1,2);	break;
					case 31: moveBy(0,10); frame=(facingLeft)?3:3;advanceAnimation(35,3,3);	break;
					case 33: moveBy((facingLeft)?(-1):1,2);	frame=(facingLeft)?0:0;advanceAnimation(-1,0,0);break;
					}
	    	 break;
			case 5:
				airThrow(this,game.player);
				 switch(animFrame){
					case 6:	moveBy(0,-3);	frame=(facingLeft)?10:11;advanceAnimation(31,10,11);break;
					case 7: frame=(facingLeft)?4:5;	advanceAnimation(-1,4,5);break;
					case 8:frame=(facingLeft)?8:9;advanceAnimation(-1,8,9);break;
					case 10:frame=(facingLeft)?2:3;advanceAnimation(-1,2,3);	break;
					case 36: frame=(facingLeft)?6:7;	advanceAnimation(-1,6,7);break;
					case 50:moveBy((facingLeft)?(-1):1,2);	frame=(facingLeft)?0:1;	advanceAnimation(7,4,5);break;
					case 31: moveBy(0,10); frame=(facingLeft)?10:11;advanceAnimation(35,10,11);	break;
					case 33: moveBy((facingLeft)?(-1):1,2);	frame=(facingLeft)?0:1;	advanceAnimation(-1,0,1);break;

					}
	    	 break;
			case 6:
   			 kickWalk(this,game.player,(byte)3);
			 switch(animFrame){
				case 6:	moveBy(0,-3);	frame=(facingLeft)?7:7;advanceAnimation(31,7,7);	break;
				case 7: moveBy(0,0);frame=(facingLeft)?0:1;	advanceAnimation(-1,0,1);break;
				// The dash moves 6 per tick in the facing direction and ends in the attack state
				// 8.
				case 34:moveBy((facingLeft)?-6:6,0);frame=(facingLeft)?4:5;	advanceAnimation(8,6,6);break;
				case 8:moveBy(0,0);frame=(facingLeft)?6:6;	advanceAnimation(53,6,6);break;
				case 10:moveBy((facingLeft)?(-1):1,0);frame=(facingLeft)?2:3;	advanceAnimation(33,0,1);break;
				case 31: moveBy(0,10); frame=(facingLeft)?7:7;advanceAnimation(35,7,7);	break;
				case 33: moveBy((facingLeft)?-1:1,0);frame=(facingLeft)?0:1;	advanceAnimation(-1,0,1);break;
				case 53: moveBy((facingLeft)?-6:6,0);frame=6;	advanceAnimation(33,0,1);break;
					}
	    	 break;
			case 7:
				 flyingShoot(this,game.player);
				 switch(animFrame){
					case 6:	moveBy(0,-3);	frame=(facingLeft)?4:5;advanceAnimation(31,4,5);	break;
					case 7: frame=(facingLeft)?0:1;	advanceAnimation(-1,0,1);break;
					case 8:moveBy((facingLeft)?0:0,2);frame=(facingLeft)?2:3;advanceAnimation(-1,2,3);break;
					case 10:moveBy((facingLeft)?0:0,2);frame=(facingLeft)?4:5;advanceAnimation(-1,4,5);	break;
					case 31: moveBy(0,10); frame=(facingLeft)?4:5;advanceAnimation(35,4,5);	break;
					case 33: moveBy((facingLeft)?(-1):1,2);	frame=(facingLeft)?0:1;advanceAnimation(-1,0,1);break;
					case 50:moveBy((facingLeft)?-1:1,2);	frame=(facingLeft)?0:1;advanceAnimation(7,0,1);break;
					}
	    	 break;
			case 8:
				blockPlayer(this,game.player);
				 switch(animFrame){
					// Blockers have no movement; state 6 plays a single frame and then ends in 35.
					case 6:	frame=(facingLeft)?1:1;advanceAnimation(35,1,1);	break;
					case 7: frame=(facingLeft)?0:0;	advanceAnimation(-1,0,0);break;
				}
		    	 break;
			case 9:
				blockPlayer(this,game.player);
				switch(animFrame){
					case 6:	frame=(facingLeft)?1:1;advanceAnimation(35,1,1);	break;
					case 7: frame=(facingLeft)?0:0;	advanceAnimation(-1,0,0);break;
				}
			break;
			case 10:
				 collectAndDie(this,game.player);
				 switch(animFrame){
					case 3: moveBy(0,2);	frame=(facingLeft)?0:0;advanceAnimation(-1,0,0);	break;
					case 6:	frame=(facingLeft)?0:0;advanceAnimation(35,0,0);	break;
					case 7: frame=(facingLeft)?0:0;	advanceAnimation(-1,0,0);break;
					case 33: moveBy((facingLeft)?(-1):1,0);	frame=(facingLeft)?0:0;advanceAnimation(-1,0,0);break;
				}
			break;
			case 11:
				 collectAndDie(this,game.player);
				 switch(animFrame){
					case 3: moveBy((facingLeft)?0:0,2);	frame=(facingLeft)?0:0;advanceAnimation(-1,0,0);	break;
					case 6:	frame=(facingLeft)?0:0;advanceAnimation(35,0,0);	break;
					case 7: frame=(facingLeft)?0:0;	advanceAnimation(-1,0,0);break;
					case 33:if (facingLeft){ frame=(0); moveBy(-1,0);}
					else {frame=(0);moveBy(1,0);}
					advanceAnimation(-1,0,0);break;
				}

			break;
			case 16:
		    	 watchTrigger(this,game.player);
					switch(animFrame){
						// Every tick spent in state 6 adds a record to game.bullets; level 3
						// passes 9 where other levels pass 1.
						case 6:	frame=(facingLeft)?1:1;advanceAnimation(35,1,1);
						if (game.level!=3)
							game.addRecord(speedX,
								    speedY, 16, facingLeft, 0, 1,72, 24,0,1, game.bullets);
						else
							game.addRecord(speedX,
								    speedY, 16, facingLeft, 0, 9,72, 24,0,1, game.bullets);
						break;
						case 7: frame=(facingLeft)?0:0;	advanceAnimation(-1,0,0);break;
					}
			break;
    	}
    }
    public void draw() {
    	// In state 35 nothing is drawn, except an inactive variant-16 object on level 0, shown at
    	// its reset spot. direction is cleared either way.
    	if (animFrame==35){
    		if (game.level==0){
    			if (variant == 16 && !active)
    			    MapData.drawMapSprite(posX, frame, 19*24, 1081, direction,20);
    		}
    		direction=0;
    		return;
    	}

	MapData.drawMapSprite(posX, frame, speedX, speedY, direction,20);
	
    }
    
  /**
   * MapData.getFrameData returns a short array; element 2 goes to damage and element 3 to width,
   * which the collision code uses as horizontal and vertical extents.
   */
  public void getFrameInfo(){
	  short frameSize[]=MapData.getFrameData(posX, frame, direction);
	  damage=frameSize[2];
	  width=frameSize[3];
	  }
  /**
   * Moves by dx and dy, then handles ground and tile contact for each variant. orgdx keeps the raw
   * step, while dx gains the frame extent when facing right, so the probes test the leading edge.
   * Variants 1, 2, 8, 9 and 16 move with no checks.
   */
  public void moveBy(int dx, int dy) {
    	int orgdx=dx;
    	getFrameInfo();
	speedX += dx;
	speedY += dy;
    	dx+=(facingLeft) ? 0 : damage;
	  switch (variant) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// State 31 is the scripted drop, so the ground handling is skipped.
			if (animFrame==31)break;
	    	// This probes just below the feet, 24 further when facing left. A false result snaps y
	    	// down to a tile multiple: with tileHeight 24, y+dy+1 = 100 gives 96. A fighter
	    	// falling in state 3 then switches to patrol.
	    	if (!game.view.isWallAt(
		    speedX + ((facingLeft) ? 24 : 0) + orgdx, speedY
			    + dy + 2)) {
		    speedY = (short) (((speedY + dy + 1)
			    / game.view.tileHeight)* game.view.tileHeight);
	    	if (animFrame ==3) init(33,0,0);
		}
		else {
		 // Otherwise the landing checks run in order, and the first match sets y to game.landingY.
		 // An item hit leads to patrol, NPC ground to state 6 with active set, and an NPC block to
		 // patrol only if the fighter was falling.
		 if (game.checkItemHit(speedX, speedY + dy, boxWidth, height)) {
			speedY=game.landingY;
			init(33,0,0);
		 }
		 else if (game.checkNpcGround(speedX, speedY + dy, boxWidth, height)) {
			speedY=game.landingY;
			init(6,0,0);
			active=true;

		 }
		 else if (game.checkNpcBlock(speedX, speedY + dy, boxWidth, height)) {
				speedY=game.landingY;
				if (animFrame ==3) init(33,0,0);
		 }
		 else {
			// With no support, y advances by dy a second time, and a fighter in patrol or state 7
			// whose energy check passes starts falling.
			speedY += dy;
			if ((animFrame ==33||animFrame==7)
				&& (check(game.level))){
				init(3,0,0);
			}
		 }
		}
	    // For the horizontal snap, facing left moves x to the right edge of the tile containing
	    // x+dx+orgdx, and facing right to that tile's left edge minus damage. Example with
	    // tileWidth 24 facing left: 100 becomes 4*24+24 = 120.
	    if (!game.view.isBlockingAt(speedX + dx, speedY - 5)) {
		if (facingLeft) {
		    speedX = (short) (((speedX + dx + orgdx)
			    / game.view.tileWidth)* game.view.tileWidth + game.view.tileWidth);
		}
		else if (!facingLeft) {
		    speedX = (short) (((speedX + dx + orgdx)
			    / game.view.tileWidth)* game.view.tileWidth -damage);
		}
	    }
	    // In the recoil, attack and patrol states a second snap runs toward the opposite side,
	    // unless the probe reports blocking, which ends the move.
	    if (animFrame ==10||animFrame==8||animFrame==33){
	 	    if (game.view.isBlockingAt(speedX + dx, speedY - 5)){
	 	    	return;
	 	    }
	    	if (!facingLeft) {
	 		    speedX = (short) (((speedX + dx + orgdx)
	 			    / game.view.tileWidth)* game.view.tileWidth + game.view.tileWidth);
	 		}
	 		else if (facingLeft) {
	 		    speedX = (short) (((speedX + dx+orgdx)
	 			    / game.view.tileWidth)* game.view.tileWidth - boxWidth);
	 		}
		}
		break;
		// Case 10 probes 48 ahead when facing left and lands into state 7; its horizontal snap
		// also moves the player against it.
		case 10:
			if (!game.view.isWallAt(
				    speedX + ((facingLeft) ? 48 : 0) + orgdx, speedY
					    + dy + 2)) {
				    speedY = (short) (((speedY + dy + 1)
					    / game.view.tileHeight)* game.view.tileHeight);
			    	if (animFrame ==3) init(7,0,0);
				}
				else {
				 if (game.checkItemHit(speedX, speedY + dy, damage,width)) {
					speedY=game.landingY;
					init(7,0,0);
				 }
				  else if (game.checkNpcGround(speedX, speedY + dy, boxWidth, height)) {
						speedY=game.landingY;
						init(7,0,0);
				  }
				  else {
					speedY += dy;
					if ((animFrame ==33||animFrame==7)
						&& (check(game.level))){
						init(3,0,0);
					}
				 }
				}
			    if (!game.view.isBlockingAt(speedX + dx, speedY - 5)) {
					if (facingLeft) {
					    speedX = (short) (((speedX + dx + orgdx)
						    / game.view.tileWidth)* game.view.tileWidth + game.view.tileWidth);
					    // GameCanvas.player is static, so this is the same actor that update
					    // passes in as game.player; it ends up flush with this object's right
					    // side.
					    GameCanvas.player.speedX=(short) (speedX+damage);
					}
					else if (!facingLeft) {
					    speedX = (short) (((speedX + dx + orgdx)
						    / game.view.tileWidth)* game.view.tileWidth -damage);
					    GameCanvas.player.speedX=(short) (speedX-GameCanvas.player.boxWidth);
					}
			    }

		break;
		// Case 11 has no item or NPC landing checks. It snaps only when check(game.level) passes,
		// and it leaves the player 3 further off.
		case 11:
			if (!game.view.isWallAt(
				    speedX + ((facingLeft) ? 24 : 0) + orgdx, speedY
					    + dy + 1)) {
				    speedY = (short) (((speedY + dy + 1)
					    / game.view.tileHeight)* game.view.tileHeight);
			    	if (animFrame ==3) init(7,0,0);
				}
				else {
					speedY += dy;
					if ((animFrame ==7||animFrame ==33)
						&& (check(game.level))){
							init(3,0,0);
					}
				}
			if (!game.view.isBlockingAt(speedX + dx, speedY - width)){
			  if (check(game.level)){
				if (facingLeft) {
				    speedX = (short) (((speedX + dx + orgdx)
					    / game.view.tileWidth)* game.view.tileWidth + game.view.tileWidth);
				    GameCanvas.player.speedX=(short) (speedX+damage);
				}
				else if (!facingLeft) {
				    speedX = (short) (((speedX + dx + orgdx)
					    / game.view.tileWidth)* game.view.tileWidth -damage);
				    GameCanvas.player.speedX=(short) (speedX-GameCanvas.player.boxWidth-3);
				}
			   }
		    }
		break;
    	}
    }
	
    //step through the animation sequence, switching to animNext when it ends
    public void advanceAnimation(int animNext, int left, int right) {
		// This resets counters that exceed the current sequence length, as can happen when frame
		// switches to a shorter sequence.
		if (flags>MapData.frameSequences[posX][frame].length){
			direction=0;
			flags=0;
		}
		if (direction>MapData.frameSequences[posX][frame].length){
			direction=0;
		}
		// State 7 holds direction at 0 without advancing flags.
		if (animFrame==7)  direction = 0;
		else {
			// When flags reaches the length, direction shows 0 and the state may switch. flags is
			// still incremented afterwards, so a length-3 sequence runs seq[0], seq[1], seq[2], 0,
			// then seq[1] of whichever sequence follows.
			if (flags == MapData.frameSequences[posX][frame].length){direction=0;flags=0;
				if (animNext!=-1)init(animNext, left, right);}
			else direction = MapData.frameSequences[posX][frame][flags];
			flags++;
		}
    }
}
