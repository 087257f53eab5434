/*
 * Animates one game object frame by frame and moves on to its next animation when the current one
 * ends, with the hero when type is 0 and other kinds chosen by type. The owner calls update once
 * per tick and render when drawing. update advances the frame using the timings in
 * GameCanvas.sprites[type] and applies the hero's per-frame jump motion with collision probes. At
 * each animation end it calls chooseNextAnimation, which picks the follow-up animation and changes
 * shared static GameCanvas state such as hero and camera position, jumping and falling flags,
 * health and enemyState. Hero animations come in pairs, so base + GameCanvas.facing picks the
 * variant, with facing 1 meaning left.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

	/**
	 * Same restart as setAnimation, except the caller chooses visibility; the type 9 cycle uses it
	 * to restart animation 5 while keeping it hidden or shown.
	 */
	private void setAnimationFlag(int animIdx, boolean visible)
	{
		animation = animIdx;
		frameCount = GameCanvas.sprites[type].getFrameCount(animation);
		frame = 0;
		frameDelay = GameCanvas.sprites[type].getDuration(animation, frame);
		tick = 0;
		active = visible;
	}

	/**
	 * Until setAnimation runs, animation is 0 and frameCount is 0, so the first update ends
	 * animation 0 at once and chooseNextAnimation picks what follows; the actor starts hidden.
	 */
	public Actor(int i) { frame = 0; frameCount = 0; frameDelay = 0; tick = 0; active = false; type = i; }


	public Actor(int i, int column) { frame = 0; frameCount = 0; frameDelay = 0; tick = 0; active = false; this.type = i; this.column = column; }


	/**
	 * Restarts from frame 0 with that frame's delay and makes the actor visible; passing the
	 * current animation loops it.
	 */
	public final void setAnimation(int animationIdx)
	{
		animation = animationIdx;
		frameCount = GameCanvas.sprites[type].getFrameCount(animation);
		frame = 0;
		frameDelay = GameCanvas.sprites[type].getDuration(animation, frame);
		tick = 0;
		active = true;
	}

	/**
	 * Runs from update once frame has passed frameCount. Branches are tried in order by type and
	 * finished animation, and the final else loops the current animation. Branches that call
	 * setAnimation reset frame to 0; branches that only clear active leave frame past the end.
	 */
	private void chooseNextAnimation()

	{
		if(type == 0 && (animation == 4 || animation == 5))
		{
			if(GameCanvas.isWalkable( GameCanvas.heroX, GameCanvas.heroY))
			{
				// The jump ended over a walkable spot, so the hero starts falling. fallStartY is
				// stored in world space (screen y plus cameraY) for the later fall-depth check,
				// and the hero is pushed 20px further in the facing direction.
				setAnimation(8 + GameCanvas.facing);
				GameCanvas.jumping = false;
				GameCanvas.falling = true;
				GameCanvas.fallStartY = GameCanvas.heroY + GameCanvas.cameraY;
				GameCanvas.moveStep = GameCanvas.facing == 0 ? 20 : -20;

				// Scrolling the camera is preferred while it stays within the map and the hero is
				// left of x=192. Otherwise the hero moves on screen.
				if (GameCanvas.cameraX + GameCanvas.moveStep >= 0 && GameCanvas.cameraX + GameCanvas.moveStep <= GameCanvas.mapWidth - 240 && GameCanvas.heroX < 192)
					GameCanvas.cameraX += GameCanvas.moveStep;
				else
					GameCanvas.heroX += GameCanvas.moveStep;
			}else
			{
				// Landed on something: stand facing the same way and push out of any wall overlap.
				setAnimation(0 + GameCanvas.facing);
				GameCanvas.jumping = false;
				GameCanvas.escapeWall();
			}
		} 
		else if(type == 0 && animation == 18 + GameCanvas.facing)
			setAnimation(22 + GameCanvas.facing);
		else if(type == 0 && animation == 20 + GameCanvas.facing)
			setAnimation(0 + GameCanvas.facing);
		else if(type == 0 && animation == 38 + GameCanvas.facing)
			setAnimation(0 + GameCanvas.facing);
		else if(type == 0 && animation == 40 + GameCanvas.facing)
			setAnimation(0 + GameCanvas.facing);
		else if(type == 0 && animation == 32 + GameCanvas.facing)
			setAnimation(30 + GameCanvas.facing);
		else if(type == 0 && animation == 8 + GameCanvas.facing)
		{
			// look up to five 8px steps to the left for a rope
			boolean foundRope = false;
			for(int i = 0; i < 5; i++)
			{
				// Probes at heroX-16, -24, -32, -40 and -48, 24px above the hero; on a hit at step
				// i the hero moves i*8 px left before snapToRope runs.
				if(foundRope = GameCanvas.isRopeAt( GameCanvas.heroX - 16 - i * 8, GameCanvas.heroY - 24))	
				{
					GameCanvas.heroX -= i * 8;
					break;
				}
			}

			if(foundRope)
			{
				setAnimation(30 + GameCanvas.facing);
				GameCanvas.snapToRope();
				GameCanvas.onRope = true;
				return;
			} // otherwise continue normal dropping

			// The hero drops up to 16px per cycle in 8px probes (0, 8, 16). vertStep keeps the
			// first probe that hits ground.
			GameCanvas.vertStep = 16;
			boolean onGround = false;
			for(int i = 0, n = Math.abs(GameCanvas.vertStep / 8); i < n + 1; i++)	// check each 8px step so the hero doesn't fall through solid ground
			{
				// Example: ground found at the second probe leaves vertStep 8; ground at the
				// hero's own position leaves 0, so nothing moves.
				GameCanvas.vertStep = i * 8;
				onGround = !GameCanvas.isWalkable( GameCanvas.heroX, GameCanvas.heroY + GameCanvas.vertStep);
				if(onGround) break;
			}
			if(GameCanvas.outOfBounds)
				GameCanvas.vertStep = 16; // continue dropping if out of bounds

			if(GameCanvas.vertStep != 0)
			{
				if(GameCanvas.cameraY + GameCanvas.vertStep > GameCanvas.mapHeight - 320) //move hero if on map boundary
				{
					GameCanvas.heroY += GameCanvas.vertStep;
				}else 
				{
					GameCanvas.cameraY += GameCanvas.vertStep;
				}
			}

			if(!onGround)
			{
				setAnimation(8 + GameCanvas.facing);
				GameCanvas.jumping = false;
				GameCanvas.falling = true;
			}else
			{

				// On ground but out of bounds: the hero loses 100 health once heroY is above 368
				// (48px past y=320), and keeps falling either way.
				if(GameCanvas.outOfBounds)
				{
					if(GameCanvas.heroY - 48 > 320)
					{
						GameCanvas.addHealth(-100);
					}

					setAnimation(8 + GameCanvas.facing);
					GameCanvas.jumping = false;
					GameCanvas.falling = true;
					return;
				}


				System.out.println("dropped on");
				if(GameCanvas.attackNearby())
					setAnimation(38 + GameCanvas.facing);
				else
					setAnimation(0 + GameCanvas.facing);

				// Depth is measured in world space. With fallStartY 100, heroY 150 and cameraY 140
				// the depth is 190, over 180, so 100 health is taken and animation 40+facing
				// plays.
				if(GameCanvas.heroY + GameCanvas.cameraY - GameCanvas.fallStartY > 180) // fell too deep?
				{
					GameCanvas.addHealth(-100);
					setAnimation(40 + GameCanvas.facing);
				}
				GameCanvas.redraw=true;
				GameCanvas.jumping = false;
				GameCanvas.falling = false;
				// After landing the hero is snapped to the ground and pushed out of any wall it
				// overlaps.
				GameCanvas.dropToGround();
				GameCanvas.escapeWall();
			}

			return;
		} // falling
		else if(type == 0 && (animation == 36 || animation == 37))
			setAnimation(0 + GameCanvas.facing);
		else if(type == 0 && (animation == 10 || animation == 11))
			setAnimation(0 + GameCanvas.facing);
		else if(type == 0 && (animation == 28 || animation == 29 || animation == 34 || animation == 35))
			setAnimation(24 + GameCanvas.facing);
		else if(type == 13 && animation == 2)
		{
			active = false;
			// Death animation finished: hide the actor and set this column's entry in enemyState
			// row 14 to 19.
			GameCanvas.enemyState[14][column] = 19;
		}else if(type == 3 && (animation == 7 || animation == 6))
		{
			active = false;
			GameCanvas.enemyState[1][column] = 19;
		}else if(type == 3 && (animation == 5 || animation == 4))
		{
			// On a turn animation, the hit points left choose the next state (0 or 7) and the walk
			// animation that matches the current one.
			if(hitPoints > 0)
			{
				GameCanvas.enemyState[1][column] = 0;
				setAnimation(animation == 5 ? 3 : 2);
			}
			else
			{
				GameCanvas.enemyState[1][column] = 7;
				setAnimation(animation == 5 ? 7 : 6);
			}
		} else if(type == 3 && (animation == 19 || animation == 18))
		{
			active = false;
			GameCanvas.enemyState[5][column] = 19;
		}else if(type == 3 && (animation == 17 || animation == 16))
		{
			// Same rule as the branch above, but for enemyState row 5, where phase offsets the
			// animation: with phase 1 the live follow-up is 14 and the dead one is 20.
			if(hitPoints > 0)
			{
				GameCanvas.enemyState[5][column] = 0;
				setAnimation(13 + phase);
			}
			else
			{
				GameCanvas.enemyState[5][column] = 7;
				setAnimation(19 + phase);
			}
		}else if(type == 3 && (animation == 1 || animation == 0))
			setAnimation(animation == 1 ? 3 : 2);
		else if(type == 3 && (animation == 15 || animation == 14))
			setAnimation(animation == 15 ? 13 : 12);
		else if(type == 10 && animation == 1)
		{
			setAnimation(2);
			GameCanvas.startLevelExit();
		}
		else if(type == 9 && animation == 0)
			setAnimation(1);
		else if(type == 9 && animation == 2)
			setAnimation(3);
		else if(type == 9 && animation == 4)
		{
			// Type 9 cycle: 4 leads to 5, shown for a cooldown of 80 with its tiles marked; then 6
			// leads to 5, hidden for 20 with the tiles cleared; then back to 4. cooldown drops on
			// every update but is only checked when animation 5 ends, so the hold runs until the
			// first animation end after it reaches 0.
			setAnimation(5);
			cooldown = 80;
			GameCanvas.markSignTiles( column, true);
		}
		else if(type == 9 && animation == 6)
		{
			setAnimationFlag(5/*animation*/, false);
			cooldown = 20;
			GameCanvas.markSignTiles( column, false);
		}
		else if(type == 9 && animation == 5)
		{
			if(cooldown > 0)
			{
				// While cooling down, restart 5 and keep its visibility, which setAnimation would
				// force to true.
				setAnimationFlag(animation, active);
				return;	// keep the animation while on cooldown
			}
			// active tells which half of the cycle animation 5 belonged to.
			if(active) 
				setAnimation(6);
			else
				setAnimation(4);
		}
		else if(type == 9 && animation == 7)
		{
			// Animation 7 is the pause at each end of a patrol; animation 9 resumes once the
			// cooldown has run out.
			if(cooldown <= 0)
				setAnimation(9);	
			else 
				setAnimation(animation);
		}
		else if(type == 9 && animation == 9) // move along the patrol range, carrying the hero along if standing on it
		{
			// Each loop of animation 9 moves 8px along the patrol axis: phase 0 right, 1 left, 2
			// up, 3 down. Movement is clamped to spawnSlots[column][0] as the minimum and [1] as
			// the maximum. At a bound the direction flips and animation 7 pauses for 30 ticks.
			// When onPortal is set and portalIndex equals column, the hero or camera also moves by
			// 8px.
			setAnimation(animation);
			// markPortalTiles receives the position from before this step together with the
			// column.
			int oldX = offsetX;
			int oldY = offsetY;
			if(phase == 1)
			{
				offsetX -= 8;
				if(offsetX <= GameCanvas.spawnSlots[column][0])
				{
					offsetX = GameCanvas.spawnSlots[column][0];
					phase = 0;
					setAnimation(7);
					cooldown = 30;
				}

				if(GameCanvas.onPortal && GameCanvas.portalIndex == column)
				{
					// Carrying left, the camera scrolls while it stays at or above 0 and the hero
					// is left of x=192; otherwise the hero moves on screen.
					if (GameCanvas.cameraX - 8 >= 0 && GameCanvas.heroX < 192)
						GameCanvas.cameraX -= 8;
					else
						GameCanvas.heroX -= 8;
				}

			} else if(phase == 0)
			{
				offsetX += 8;
				if(offsetX >= GameCanvas.spawnSlots[column][1])	// switch directions once reached boundary
				{
					offsetX = GameCanvas.spawnSlots[column][1];
					phase = 1;
					setAnimation(7);
					cooldown = 30;
				}	

				if(GameCanvas.onPortal && GameCanvas.portalIndex == column)
				{
					if (GameCanvas.cameraX + 8 <= GameCanvas.mapWidth - 240 && GameCanvas.heroX > 48)
						GameCanvas.cameraX += 8;
					else
						GameCanvas.heroX += 8;
				}

			}else if(phase == 2)
			{
				offsetY -= 8;
				if(offsetY <= GameCanvas.spawnSlots[column][0])
				{
					offsetY = GameCanvas.spawnSlots[column][0];
					phase = 3;
					setAnimation(7);
					cooldown = 30;
				}	

				if(GameCanvas.onPortal && GameCanvas.portalIndex == column)
				{
					// Vertical carry moves the hero on screen when the camera would go above 0
					// (up) or past mapHeight - 320 (down); otherwise the camera moves.
					if (GameCanvas.cameraY - 8 < 0)
						GameCanvas.heroY -= 8;
					else
						GameCanvas.cameraY -= 8;
				}	

			}else if(phase == 3)
			{
				offsetY += 8;
				if(offsetY >= GameCanvas.spawnSlots[column][1])
				{
					offsetY = GameCanvas.spawnSlots[column][1];
					phase = 2;
					setAnimation(7);
					cooldown = 30;
				}	

				if(GameCanvas.onPortal && GameCanvas.portalIndex == column)
				{
					if (GameCanvas.cameraY + 8 > GameCanvas.mapHeight - 320)
						GameCanvas.heroY += 8;
					else
						GameCanvas.cameraY += 8;
				}
			}
			else
				return;
			GameCanvas.markPortalTiles(column, oldX, oldY);
			return;
		}
		else
			setAnimation(animation);	// restart the current animation
	}

	/**
	 * Call once per tick. Each frame lasts frameDelay + 1 calls: a stored duration of 3 gives
	 * frameDelay 2, so the frame advances on the third call, when tick reaches 2. cooldown counts
	 * down on every call, whatever animation is playing.
	 */
	public final void update()
	{
		if (cooldown > 0)
			cooldown--;

		if(tick >= frameDelay)
		{
			
			frame++;
			
			// Hero jump (animation 4 or 5): each new frame shifts the hero vertically and, from
			// frame 2 on, horizontally with probes.
			if((animation == 4 || animation == 5) && type == 0)
			{
				// vertical offset of the hero for each frame
				if(frame == 1)
					GameCanvas.heroY -= 4;
				if(frame == 2)
					GameCanvas.heroY -= 26;
				if(frame == 3)
					GameCanvas.heroY -= 15;
				if(frame == 4)
					GameCanvas.heroY -= 3;
				
				// Frames 1 to 4 rise 4+26+15+3 = 48px and frames 5 and 6 fall 36+12 = 48px, so the
				// hero ends at the starting height.
				if(frame == 5)
					GameCanvas.heroY += 36;
				if(frame == 6)
					GameCanvas.heroY += 12;

				if (GameCanvas.facing == 1 && frame > 1) // facing left
				{
					GameCanvas.moveStep = -22;
					// check several positions ahead, since the hero moves by several pixels per frame
					boolean pathClear = false, canJump = false;
					// The hero covers up to 22px per frame, probed in 6px steps: s = 22/6 = 3,
					// giving offsets 0, 6, 12 and 18. moveStep keeps the offset of the last probe
					// tried, where the loop stopped.
					int s = Math.abs(GameCanvas.moveStep / 6);
					// From frame 6 on, the hero moves only over floor and only if this jump was
					// never blocked.
					if(frame >= 6)
					{
						if(!GameCanvas.jumpBlocked)
						{
							for (int i = 0; i < s + 1; i++)
							{
								GameCanvas.moveStep = -i * 6;
								boolean onFloor = GameCanvas.isFloorAt( GameCanvas.heroX - i * 6, GameCanvas.heroY);
								if(!onFloor) break;
							}
							
							if (GameCanvas.moveStep != 0)
							{
								if (GameCanvas.cameraX + GameCanvas.moveStep >= 0 && GameCanvas.heroX < 192)
									GameCanvas.cameraX += GameCanvas.moveStep;
								else
									GameCanvas.heroX += GameCanvas.moveStep;
							}
						}
					}else
					{
						// Airborne frames scan ahead for a clear path at peak height and for a
						// ledge to grab.
						for (int i = 0; i < s + 1; i++)
						{
							GameCanvas.moveStep = -i * 6;
							// The probes are taken relative to jumpStartY in world space. A passable
							// tile 48px above it keeps the path open, and a high ledge 80px above it
							// triggers the hang.
							pathClear = GameCanvas.isPassableAt( GameCanvas.heroX - i * 6, GameCanvas.jumpStartY - 48 - GameCanvas.cameraY);
							canJump = GameCanvas.isHighLedgeAt( GameCanvas.heroX - i * 6, GameCanvas.jumpStartY - 80 - GameCanvas.cameraY);
							if(!pathClear) break;
							pathClear = !GameCanvas.touchesEntity(GameCanvas.heroX - i * 6 - 4, GameCanvas.heroY);
							if(!pathClear) break;	// stop at object we're about to collide with
						}

						if(GameCanvas.jumpBlocked)
							pathClear = false;
						
						// A ledge wins over everything else: the hero moves moveStep forward, is
						// placed 80px above the jump start in screen space and switches to hanging
						// with animation 12+facing.
						if(canJump)
						{
								setAnimation(12 + GameCanvas.facing);

								if(GameCanvas.cameraX + GameCanvas.moveStep >= 0 && GameCanvas.heroX < 192)
									GameCanvas.cameraX += GameCanvas.moveStep;
								else
									GameCanvas.heroX += GameCanvas.moveStep;
									
								GameCanvas.heroY = GameCanvas.jumpStartY - GameCanvas.cameraY - 80;
								
								GameCanvas.hanging = true;
								GameCanvas.jumping = false;
						}
						else if(!pathClear)
						{   
							// On the first block in a jump the hero moves up to the stopping probe
							// and jumpBlocked is set. If the spot at jump-start height is
							// walkable, a fall starts and jumpBlocked is cleared again.
							if(!GameCanvas.jumpBlocked)
							{
								if(GameCanvas.moveStep != 0)
								{
									if(GameCanvas.cameraX + GameCanvas.moveStep >= 0 && GameCanvas.heroX < 192)
										GameCanvas.cameraX += GameCanvas.moveStep;
									else
										GameCanvas.heroX += GameCanvas.moveStep;
								}

								// jumpBlocked marks that the hero was blocked during this jump.
								// Later frames then skip horizontal movement.
								GameCanvas.jumpBlocked = true;

								if (GameCanvas.isWalkable( GameCanvas.heroX, GameCanvas.jumpStartY - GameCanvas.cameraY))
								{
									setAnimation(8 + GameCanvas.facing);
									GameCanvas.jumping = false;
									GameCanvas.falling = true;
									GameCanvas.jumpBlocked = false;
									GameCanvas.fallStartY = GameCanvas.heroY + GameCanvas.cameraY;
									System.out.println("right last jump drop");
								} 
							}
						}
						else
						{
							if(GameCanvas.cameraX + GameCanvas.moveStep >= 0 && GameCanvas.heroX < 192)
								GameCanvas.cameraX += GameCanvas.moveStep;
							else
								GameCanvas.heroX += GameCanvas.moveStep;
						}
					}
				}
				
				// Mirror of the left-facing case with positive steps; the camera scrolls right
				// only while cameraX + moveStep stays within mapWidth - 240 and the hero is right
				// of x=48.
				if (GameCanvas.facing == 0	&& frame > 1) // facing right
				{
					GameCanvas.moveStep = 22;
					// check several positions ahead, since the hero moves by several pixels per frame
					boolean pathClear = false, canJump = false;
					int s = Math.abs(GameCanvas.moveStep / 6);
					if(frame >= 6)
					{
						if(!GameCanvas.jumpBlocked)
						{
							for (int i = 0; i < s + 1; i++)
							{
								GameCanvas.moveStep = i * 6;
								boolean onFloor = GameCanvas.isFloorAt( GameCanvas.heroX + i * 6, GameCanvas.heroY);
								if(!onFloor) break;
							}
							
							if (GameCanvas.moveStep != 0)
							{
								if (GameCanvas.cameraX + GameCanvas.moveStep <= GameCanvas.mapWidth - 240 && GameCanvas.heroX > 48)
									GameCanvas.cameraX += GameCanvas.moveStep;
								else
									GameCanvas.heroX += GameCanvas.moveStep;
							}
						}
					}else
					{
						for (int i = 0; i < s + 1; i++)
						{
							GameCanvas.moveStep = i * 6;
							pathClear = GameCanvas.isPassableAt( GameCanvas.heroX + i * 6, GameCanvas.jumpStartY - 48 - GameCanvas.cameraY);
							canJump = GameCanvas.isHighLedgeAt( GameCanvas.heroX + i * 6, GameCanvas.jumpStartY - 80 - GameCanvas.cameraY);
							if(!pathClear) break;
							pathClear = !GameCanvas.touchesEntity(GameCanvas.heroX + i * 6 + 4, GameCanvas.heroY);
							if(!pathClear) break;	// stop at object we're about to collide with
						}

						if(GameCanvas.jumpBlocked)
							pathClear = false;
						
						if(canJump)
						{
								setAnimation(12 + GameCanvas.facing);

								if (GameCanvas.cameraX + GameCanvas.moveStep <= GameCanvas.mapWidth - 240 && GameCanvas.heroX > 48)
									GameCanvas.cameraX += GameCanvas.moveStep;
								else
									GameCanvas.heroX += GameCanvas.moveStep;
									
								GameCanvas.heroY = GameCanvas.jumpStartY - GameCanvas.cameraY - 80;
								
								GameCanvas.hanging = true;
								GameCanvas.jumping = false;
						}
						else if(!pathClear)
						{
							if(!GameCanvas.jumpBlocked)
							{
								if(GameCanvas.moveStep != 0)
								{
									if (GameCanvas.cameraX + GameCanvas.moveStep <= GameCanvas.mapWidth - 240 && GameCanvas.heroX > 48)
										GameCanvas.cameraX += GameCanvas.moveStep;
									else
										GameCanvas.heroX += GameCanvas.moveStep;
								} 

								GameCanvas.jumpBlocked = true;

								if (GameCanvas.isWalkable( GameCanvas.heroX, GameCanvas.jumpStartY - GameCanvas.cameraY))
								{

									setAnimation(8 + GameCanvas.facing);
									GameCanvas.jumping = false;
									GameCanvas.falling = true;
									GameCanvas.jumpBlocked = false;
									GameCanvas.fallStartY = GameCanvas.heroY + GameCanvas.cameraY;
								} 
							}
						}
						else
						{
							if (GameCanvas.cameraX + GameCanvas.moveStep <= GameCanvas.mapWidth - 240 && GameCanvas.heroX > 48)
								GameCanvas.cameraX += GameCanvas.moveStep;
							else
								GameCanvas.heroX += GameCanvas.moveStep;
						}
					}
				}
			}

			// At the last frame chooseNextAnimation decides what plays next; otherwise the new
			// frame's delay is loaded and the tick count restarts.
			if(frame >= frameCount)
			{
				chooseNextAnimation();
				
			}else
			{
				frameDelay = GameCanvas.sprites[type].getDuration(animation, frame);
				tick = 0;
			}
		}else
			tick++;
	}

	/**
	 * Draws the current frame at the caller's screen point; offsetX and offsetY are not used here,
	 * and hidden actors draw nothing.
	 */
	public final void render(int x, int y, Graphics g)
	{
		if(!active) return;

		GameCanvas.sprites[type].drawAnimation(type, animation, frame, x, y, g);
	}

	/**
	 * Also selects the image slot, because drawAnimation receives it as the image index.
	 */
	public int type;		// sprite sheet index
	public int animation;	// which animation we're playing
	public int frame = 0;		// which frame of the current animation we're on
	public int frameCount = 0;	// how many frames has the current animation
	public int frameDelay = 0;	// how many ticks the current frame persists for
	public int tick = 0;		// how many ticks have we spent in the current frame
	public boolean active = false;	// should this actor be rendered?
	public int hitPoints; 		// an enemy's hit points
	/**
	 * For type 9 it is the patrol direction (0 right, 1 left, 2 up, 3 down); for type 3 in
	 * enemyState row 5 it offsets the animation index.
	 */
	public int phase; // movement direction for patrolling actors
	public int offsetX,offsetY; // patrol position
	public int cooldown;	 // ticks left before the next transition
	/**
	 * Index of this actor in enemyState[row][column] and spawnSlots[column], also compared with
	 * portalIndex.
	 */
	public int column;
}
