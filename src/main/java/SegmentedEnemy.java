/**
 * A multi-mode entity whose mode byte, read from the level stream, selects both its animation and
 * its behaviour. Mode 0 follows a linked path toward a target index moved by advance and retreat,
 * and catches the player when its countdown expires. Mode 1 keeps the camera on itself while the
 * player interacts with it. Mode 2 runs a staged sequence with ten segment sprites, colour
 * blending and a sliding overlay icon. Modes 3 to 5 die, blink and vanish. reset sets each mode's
 * starting fields, and update runs that mode's state machine, whose fields draw and drawOverlay
 * then render.
 */
public final class SegmentedEnemy extends Entity
{
	/**
	 * Filled by readState with three bytes that follow the mode byte.
	 */
	public int[] values = new int[ 3 ];
	
	/**
	 * Cleared at the start of each mode-2 update and set again by animateSegments, so segments are
	 * drawn only in states that animated them that frame.
	 */
	public boolean segmentsVisible;
	public int stateTimer;
	public Entity[] segments;
	
	public short tint;
	
	/**
	 * Vertical offset of the overlay icon in 1/64 pixel units, used by drawOverlay.
	 */
	public int progress;
	/**
	 * The path node or stage reached so far; movement and colour steps change it gradually.
	 */
	public int nextPoint;
	/**
	 * The node or stage asked for by advance and retreat, which nextPoint moves toward.
	 */
	public int pointIndex;
	public int timer;
	
	public Path path;
	
	public boolean finished;
	
	public boolean active;
	
	/**
	 * Position in 1/64 pixel units, so slow movement builds up before posX and posY change.
	 */
	public int fixedX, fixedY;
	
	/**
	 * Offset added by advance and removed by retreat, then decayed toward zero in updateAttack.
	 */
	public short wobble;
	
	public byte mode;
	
	public SegmentedEnemy( short x, short y, byte direction )
	{
		super( x, y, direction, ( byte )9 );
		
		this.direction = direction;
		timer = 0;
		
		segments = null;
		active = true;
		
		stateTimer = 0;
	}
	
	public final void readState()
	{
		mode = Game.readByte();
		
		for ( int i = 0; i < 3; i++ )
			values[ i ] = Game.readByte();
		
		animation = Game.getAnimation( ( byte )9, mode );
		
		if ( mode == 2 )
			initSegments();
	}
	
	/**
	 * The low 12 bits of the link pick the entry and the next 4 bits pick the layer, e.g. 0x3005
	 * gives layer 3, entry 5.
	 */
	private Character getLinked( int which )
	{		
		int link = links[ which ] & 0xffff;
		int entry = link & 0xfff;
		
		int list = link >> 12;
		
		return Game.current.layers[ list ][ entry ];
	}
	
	/**
	 * For mode 0, reset leaves state 0, where updateChase does nothing, so state 1 is what starts
	 * the chase.
	 */
	public final void restart()
	{
		reset();
		
		if ( mode == 0 )
			state = 1;
	}
	
	/**
	 * Each segment gets its own Entity and Animation using sprite sheet 15 and a random start
	 * frame, so the ten segments do not animate in step.
	 */
	private void initSegments()
	{
		segments = new Entity[ 10 ];

		for ( int i = 0; i < 10; i++ )
		{
			segments[ i ] = new Entity();
			segments[ i ].animation = new Animation();
			segments[ i ].animation.spriteSheet	= Game.sprites[ 15 ];
			segments[ i ].animation.frameTable	= Game.defaultFrameTable;
		}
		
		for ( int i = 0; i < 10; i++ )
		{
			Entity seg = segments[ i ];
			
			seg.setAnimation( 3 );
			
			seg.frame = ( byte )Game.random( 0, 3 );
			
			seg.applyFrame();
		}

		// Fixed offsets around this entity's position at the time readState runs; the segments are
		// never moved afterwards.
		segments[ 0 ].posX = posX;
		segments[ 0 ].posY = ( short )( posY - 4 );

		segments[ 1 ].posX = ( short )( posX - 4 );
		segments[ 1 ].posY = ( short )( posY - 10 );

		segments[ 2 ].posX = ( short )( posX - 10 );
		segments[ 2 ].posY = ( short )( posY - 12 );

		segments[ 3 ].posX = ( short )( posX + 1 );
		segments[ 3 ].posY = ( short )( posY - 15 );

		segments[ 4 ].posX = ( short )( posX - 12 );
		segments[ 4 ].posY = ( short )( posY - 6 );

		segments[ 5 ].posX = ( short )( posX - 6 );
		segments[ 5 ].posY = ( short )( posY - 4 );

		segments[ 6 ].posX = posX;
		segments[ 6 ].posY = posY;

		segments[ 7 ].posX = ( short )( posX + 3 );
		segments[ 7 ].posY = ( short )( posY - 9 );

		segments[ 8 ].posX = ( short )( posX + 4 );
		segments[ 8 ].posY = ( short )( posY - 9 );

		segments[ 9 ].posX = ( short )( posX + 10 );
		segments[ 9 ].posY = ( short )( posY - 7 );
	}
	
	private void animateSegments( int dt )
	{
		segmentsVisible = true;
		
		for ( int i = 0; i < 10; i++ )
		{
			Entity seg = segments[ i ];
			
			seg.animate( 3, dt );
		}
	}

	private void drawSegments( Camera viewport )
	{
		for ( int i = 0; i < 10; i++ )
		{
			Entity seg = segments[ i ];
			
			seg.draw( viewport );
		}
	}	
	
	/**
	 * Moves at a constant speed along the longer axis and scales the shorter one. For a=(0,0),
	 * b=(10,5): dir_x=64, dir_y=(5<<6)/10=32, and dt 16 gives change 32, so fixedX grows by 32
	 * (half a pixel) and fixedY by 16. Returns true, snapped to b, once the Manhattan distance
	 * from a reaches the segment's Manhattan length.
	 */
	private boolean moveAlong( Point a, Point b, int dt )
	{
		int dist_x = b.x - a.x;
		int dist_y = b.y - a.y;
		
		// direction components scaled to -64..64
		int dir_x, dir_y;
		
		if ( Character.abs( dist_x ) >= Character.abs( dist_y ) )
		{
			// move in x direction
			dir_y = ( dist_y << 6 ) / Character.abs( dist_x );
			
			if ( dist_x > 0 )
				dir_x = 64;
			else
				dir_x = -64;
		}
		else
		{
			// move in y direction
			dir_x = ( dist_x << 6 ) / Character.abs( dist_y );
			
			if ( dist_y > 0 )
				dir_y = 64;
			else
				dir_y = -64;
		}
		
		// Equals dt*2, so the major axis advances dt/32 pixels per update.
		int change = ( dt << 7 ) >> 6;
		
		fixedX += ( dir_x * change ) >> 6;
		fixedY += ( dir_y * change ) >> 6;
		
		posX = ( short )( fixedX >> 6 );
		posY = ( short )( fixedY >> 6 );
		
		int gap	= ( Character.abs( b.x - a.x ) + Character.abs( b.y - a.y ) );
		int dist =	( Character.abs( posX - a.x ) + Character.abs( posY - a.y ) );
		
		if ( dist >= gap )
		{
			posX = b.x;
			posY = b.y;
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Returns true only on the update where the countdown drops below zero, and holds it at zero
	 * afterwards.
	 */
	private boolean tickTimer( int dt )
	{
		timer -= dt;
		
		if ( timer < 0 )
		{
			timer = 0;

			return true;
		}
		else
			return false;
	}
	
	public final void update( int dt )
	{
		switch ( mode )
		{
			// Mode 1 only moves the camera. The player must be interacting with this
			// enemy.
			case 1:
			{
				final Player player = Game.current.player;
				
				// Only the entity the interacting player targets takes the camera.
				if ( player.state == Player.STATE_INTERACTING && player.target == this )
				{
					Game.current.camera.snapToActor( this, true );
				}
				
				break;
			}
				
			case 0:
			{
				updateChase( dt );
				
				return;
			}
				
			case 3:
			case 4:
			case 5:
			{
				updateIdle( dt );
				
				return;
			}
			
			case 2:
			{
				updateAttack( dt );
				
				return;
			}
		}
	}
	
	private void updateChase( int dt )
	{
		animate( 0, dt );
	
		final Monster enemy = ( Monster )getLinked( 1 );
		final Camera viewport = Game.current.camera;
		final Player player = Game.current.player;
		
		switch ( state )
		{
			case 0:
			{
				return;
			}
			
			case 1:
			{
				// When the target is the last node and the entity is one node short, the timer
				// still counts down, but running out does not catch the player here.
				if ( pointIndex == path.count - 1 )
				{
					if ( nextPoint == pointIndex - 1 )
					{
						viewport.snapToActor( this, false );
						
						tickTimer( dt );
						
						break;
					}
					
					if ( posX == path.points[ nextPoint ].x && posY == path.points[ nextPoint ].y && nextPoint == pointIndex )
					{
						finished = true;
						state = 0;
						return;
					}
				}
				
				// the player is caught once the timer runs out
				if ( tickTimer( dt ) )
				{
					// State 2 of the linked monster and STATE_CAUGHT on the player start the
					// capture, and state 2 here keeps re-running the capture view each update.
					enemy.state = 2;
					enemy.stateTime = 0;
					
					player.state = Player.STATE_CAUGHT;
					
					state = 2;
					
					return;
				}
				
				viewport.snapToActor( this, false );
				
				break;
			}
			
			case 2:
			{
				// Centres the view on the midpoint of player and enemy, e.g. x 60 and 100 with
				// view width 160 give (80 - 80) = 0.
				Game.current.mode = 12;
				
				// point towards enemy
				player.direction =	player.directionTo(
								( enemy.posX - player.posX ),
								( enemy.posY - player.posY ) );
				
				viewport.snapTo(
					( short )( ( ( enemy.posX + player.posX ) >> 1 ) - ( viewport.viewWidth >> 1 ) ),
					( short )( ( ( enemy.posY + player.posY ) >> 1 ) - ( viewport.viewHeight >> 1 ) ), false );
				
					return;
			}
		}
				
		// move along path
		
		if ( posX == path.points[ nextPoint ].x && posY == path.points[ nextPoint ].y && nextPoint == pointIndex )
		{
			// already at the target point
			
			return;
		}

		// Once moveAlong reaches a node it keeps stepping nodes until nextPoint equals pointIndex,
		// in either direction.
		if ( pointIndex <= nextPoint )
		{
			// move backwards along the path
			if ( moveAlong( path.points[ nextPoint + 1 ], path.points[ nextPoint ], dt ) )
			{
				// reached a node
				
				if ( pointIndex < nextPoint )
					nextPoint--;
			}
		}
		else
		{
			// move forwards along the path
			if ( moveAlong( path.points[ nextPoint ], path.points[ nextPoint + 1 ], dt ) )
			{
				// reached a node
				
				nextPoint++;
				
				// reaching the final node ends the path
				if ( nextPoint == path.count - 1 )
					finished = true;
			}
		}
	}
	
	private void updateAttack( int dt )
	{
		// the time ran out before the last stage was reached
		if ( pointIndex != Game.current.stageCount && tickTimer( dt ) )
		{
			Game.triggerEvent( 11 );
			Game.setScreen( 18 );
			
			return;
		}
		
		final short[] tints = Game.current.stageColors;
		
		segmentsVisible = false;
		
		switch ( state )
		{
			case 0:
			{
				animateSegments( dt );
				animate( animation.idleAnim, dt );
				
				if ( nextPoint == Game.current.stageCount )
				{
					finished = true;
					
					break;
				}

				// More stages asked for than shown starts the icon slide, and fewer starts the
				// move animation.
				if ( nextPoint < pointIndex )
				{
					state = 1;
					
					progress = 0;
				}
				else if ( nextPoint > pointIndex )
				{
					state = 4;
					
					Game.signalBack();
				}
				
				break;
			}
			
			case 1:
			{
				animateSegments( dt );
				
				// Adds 10*dt per update until half the screen height in 1/64 units, e.g. height
				// 320 gives 10240, which takes 64 updates at dt 16.
				progress += ( 640 * dt ) >> 6;
				
				if ( progress >= ( Game.screenHeight << 5 ) )
				{
					state = 2;
					
					Game.signal( 2 );
				}
				
				break;
			}
			
			case 2:
			{
				animate( animation.attackAnim, dt );
				
				if ( isAnimationFinished() )
				{
					stateTimer = 0;
					
					state = 3;
				}
				
				break;
			}
			
			case 3:
			{
				animateSegments( dt );
				animate( animation.idleAnim, dt );
				
				stateTimer += dt;
				
				// stateTimer serves as the blend factor out of 256, so the tint reaches the next
				// stage colour within 256 units of time and the state then returns to 0.
				tint = ( short )blendColor( tints[ nextPoint ], tints[ nextPoint + 1 ], stateTimer );
				
				if ( tint == tints[ nextPoint + 1 ] )
				{
					nextPoint++;
					
					state = 0;
				}
				
				break;
			}

			case 4:
			{
				// The shake is started only when animate reports a frame change onto frame 0.
				if ( animate( animation.moveAnim, dt ) && frame == 0 )
					Game.current.camera.setShake( ( short )4, ( short )-4 );
				
				if ( isAnimationFinished() )
					state = 0;
				
				break;
			}
		}
		
		if ( wobble < 0 )
		{
			// Decays by dt/8 per update, e.g. dt 16 takes 2 off, and the clamp stops it from
			// crossing zero.
			wobble += ( dt << 3 ) >> 6;
			
			if ( wobble > 0 )
				wobble = 0;
		}
		else if ( wobble > 0 )
		{
			wobble -= ( dt << 3 ) >> 6;
			
			if ( wobble < 0 )
				wobble = 0;
		}
	}
	
	/**
	 * Runs idle in state 0, dying in state 1 until its animation ends, a waiting phase in state 2
	 * of just over 2000 time units, and state 3 as the final gone state.
	 */
	private void updateIdle( int dt )
	{
		if ( state == 0 )
		{
			animate( animation.idleAnim, dt );
		}
		else if ( state == 1 )
		{
			animate( animation.deathAnim, dt );
			
			if ( isAnimationFinished() )
			{
				state = 2;
				stateTimer = 0;
			}
		}
		else if ( state == 2 )
		{
			stateTimer += dt;
			
			if ( stateTimer > 2000 )
			{
				state = 3;
				stateTimer = 0;
			}
		}
	}
	
	public final void draw( Camera viewport )
	{
		if ( Game.screen == 18 )
		return;
		
		switch ( mode )
		{
			case 2:
			{
				super.draw( viewport );
				
				if ( segmentsVisible )
					drawSegments( viewport );
				
				break;
			}
			
			case 3:
			case 4:
			case 5:
			{
				// hidden when gone, blinking while waiting
				if ( state == 3 ||
					 ( state == 2 && ( stateTimer / 200 & 1 ) != 0 ) )
					return;
				
				super.draw( viewport );
				
				return;
			}
			
			default:
			{
				super.draw( viewport );
				
				break;
			}
		}
		
		if ( mode == 0 && state == 2 )
			return;
		
		// An exclamation mark is centred above the bounds top, 4 pixels higher on maps under 128
		// high and 8 otherwise.
		if ( Game.current.player.state != Player.STATE_INTERACTING && !finished )
		{
			final SpriteSheet s_exclaim = Game.sprites[ 9 ];
			final Bounds b = new Bounds();
			
			getBounds( b );
		
			if ( Game.current.mapHeight < 128 )
			{
				s_exclaim.drawFrame( 16, posX - ( s_exclaim.frameWidths[ 16 ] >> 1 ), b.top - 4 - s_exclaim.frameHeights[ 16 ], 0, viewport, false, 0 );
				
				return;
			}
			
			s_exclaim.drawFrame( 16, posX - ( s_exclaim.frameWidths[ 16 ] >> 1 ), b.top - 8 - s_exclaim.frameHeights[ 16 ], 0, viewport, false, 0 );
		}
	}
	
	public final void drawOverlay( Camera viewport )
	{
		// Draws the current stage's icon centred horizontally, starting 20 pixels above the top
		// and sliding down with progress.
		Game.sprites[ 22 ].drawFrame( Game.current.stageIcons[ nextPoint ], ( Game.screenWidth >> 1 ) - 5, ( progress >> 6 ) - 20, 0, viewport, true, 0 );
	}
	
	public final void reset()
	{
		finished = false;
		active = true;
		
		switch ( mode )
		{
			case 0:
			{
				// Mode 0 starts at the first path node with both indices 0 and fixed position in
				// step with posX and posY.
				timer = 12000;
				
				path = ( Path )getLinked( 0 );
				nextPoint = 0;
				pointIndex = 0;
				
				final Point start = path.points[ nextPoint ];
				
				posX = start.x;
				posY = start.y;
				
				fixedX = posX << 6;
				fixedY = posY << 6;
				
				state = 0;
				
				return;
			}
			
			case 1:
			{
				path = ( Path )getLinked( 0 );
				setAnimation( animation.attackAnim );
				
				return;
			}
			
			case 2:
			{
				setAnimation( 0 );
								
				state = 0;
				nextPoint = 0;
				pointIndex = 0;
				
				// The tint starts at the first stage colour, and the countdown comes from the game
				// state's stageTime.
				tint = Game.current.stageColors[ nextPoint ];
				
				timer = Game.current.stageTime;
				
				return;
			}
			
			case 3:
			case 4:
			case 5:
			{
				posX = spawnX;
				posY = spawnY;

				fixedX = posX << 6;
				fixedY = posY << 6;
				
				// Health 1 means any hit with power 1 or more kills it.
				health = 1;
				
				state = 0;
				
				break;
			}
		}
	}

	public final void advance()
	{
		if ( finished )
			return;
		
		switch ( mode )
		{
			case 0:
			{
				// pointIndex is clamped to the last node, and signal 1 fires only when it actually
				// moved.
				pointIndex++;
				
				if ( pointIndex >= path.count )
				{
					pointIndex = path.count - 1;
					
					return;
				}
				else
				{
					Game.signal( 1 );
				}
				
				return;
			}
			
			case 1:
			{
				// A false return from advanceStep ends this mode and blocks further advance and
				// retreat.
				if ( !advanceStep() )
				{
					finished = true;
					return;
				}
				else
				{
					Game.signal( 3 );
				}
				
				return;
			}
			
			case 2:
			{
				// The stage count caps pointIndex, and reaching it clears active.
				pointIndex++;
				
				if ( pointIndex > Game.current.stageCount )
				{
					pointIndex = Game.current.stageCount;
					
					return;
				}
				else
				{
					wobble += ( Game.sprites[ 22 ].frameWidths[ 5 + Game.current.stageIcons[ nextPoint ] ] );
					
					Game.signal( 1 );
					
					if ( pointIndex == Game.current.stageCount )
						active = false;
				}
				
				break;
			}
		}
	}
	
	public final void retreat()
	{
		if ( finished )
			return;
	
		switch ( mode )
		{
			case 0:
			{
				Game.signalBack();
				
				pointIndex--;
				
				if ( pointIndex < 0 )
				{
					pointIndex = 0;
					
					return;
				}
				
				break;
			}

			case 1:
			{
				Game.signalBack();
				
				if ( retreatStep() )
					Game.signal( 3 );

				break;
			}
			
			case 2:
			{
				Game.signalBack();
				
				// The wobble is removed only when nextPoint really stepped back, and pointIndex is
				// pulled down with it so state 0 does not immediately restart the slide.
				nextPoint--;
				
				if ( nextPoint < 0 )
					nextPoint = 0;
				else
					wobble -= Game.sprites[ 22 ].frameWidths[ 5 + Game.current.stageIcons[ nextPoint ] ];
				
				pointIndex = nextPoint;
			
				state = 4;
				
				break;
			}
		}
	}
	
	public final void drawPath()
	{
		switch ( mode )
		{
			case 0:
			{
				super.drawPath();
						
				return;
			}
					
			case 1:
			{
				// Draws the 512 by 512 area starting at the game state's area origin, only once
				// this mode has finished.
				if ( path != null && finished )
				{
					final GameState s = Game.current;
					
					path.drawArea(
						s.areaX, s.areaY,
						s.areaX + 512, s.areaY + 512 );
				}
				
				return;
			}
		}
	}

	// blends two colours with 5-bit channels, a is the blend factor out of 256
	private static int blendColor( int start, int end, int a )
	{
		// Uses 15-bit colours, five bits per channel. For start 0, end 31<<10 and a = 128, red
		// becomes 31*128>>8 = 15, giving 15<<10, and any a of 256 or more gives end exactly.
		if ( a >= 256 )
			return end;
		
		final int r_start =								( start >> 10 ) & 31;
		final int g_start =								( start >> 5 ) & 31;
		final int b_start =								start & 31;

		return ( ( r_start + ( ( ( ( end >> 10 ) & 31 ) - r_start ) * a >> 8 ) ) << 10 ) |
				( ( g_start + ( ( ( ( end >> 5 ) & 31 ) - g_start ) * a >> 8 ) ) << 5 ) |
				( b_start + ( ( ( end & 31 ) - b_start ) * a >> 8 ) );
	}
	
	public final void takeHit( short power )
	{
		switch ( mode )
		{
			case 3:
			case 4:
			case 5:
			{
				// Damage applies only in modes 3 to 5; other modes ignore hits.
				health -= power;
				
				// Only a living enemy (state 0) starts dying; one that is dying, blinking or
				// hidden stays so.
				if ( health <= 0 && state == 0 )
					state = 1;

				break;
			}
		}
	}

	public final void activate()
	{
		switch ( mode )
		{
			case 0:
			{
				path = ( Path )getLinked( 0 );
				
				// Places mode 0 at the final node with both indices there, keeping the fixed
				// position in step.
				nextPoint = pointIndex = path.count - 1;
				
				final Point end = path.points[ nextPoint ];
				
				posX = end.x;
				posY = end.y;
				
				fixedX = posX << 6;
				fixedY = posY << 6;
				
				return;
			}
			
			case 1:
			{
				setAnimation( animation.attackAnim );
				// Mode 1 shows the end pose of its attack animation at once.
				jumpToLastFrame();

				break;
			}
		}
	}
}
