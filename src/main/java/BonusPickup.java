/**
 * A collectible entity whose kind and amount come from the level stream. Each update tests the
 * player's collision box against the pickup's own box. While the pickup is in the ready state, a
 * hit applies the bonus once and marks it dead, and draw then skips it until reset makes it ready
 * again. Health is taken only below the player's maximum and is clamped to it. Money shows a
 * message whose first digit is replaced by the amount.
 */
public	final class BonusPickup extends Entity
{
	static final byte BONUS_HEALTH	=	0;
	static final byte BONUS_MONEY =		1;
	
	static final byte STATE_READY =		0;
	static final byte STATE_DEAD	=	1;
	
	public byte kind;
	public byte amount;
	
	public BonusPickup( short x, short y, byte direction )
	{
		super( x, y, direction, ( byte )8 );
		
		this.direction = direction;
	}
	
	public final void readState()
	{
		kind =	Game.readByte();
		amount =	Game.readByte();
		
		// The animation entry depends on kind, so it is looked up only after kind has been read.
		animation = Game.getAnimation( ( byte )8, kind );
	}

	/**
	 * Rebuilds the string around the first decimal digit only; text without a digit comes back
	 * unchanged, e.g. "x5 of 9" with '3' gives "x3 of 9".
	 */
	private static String replaceDigit( String text, final char digit )
	{
		final int length = text.length();
		
		for ( int i = 0; i < length; i++ )
		{
			final char c = text.charAt( i );
			
			if ( '0' <= c && c <= '9' )
			{
				String newText = "";
				
				if ( i != 0 )
					newText += text.substring( 0, i );
				
				newText += digit;
				
				if ( i != length - 1 )
					newText += text.substring( i + 1, length );
				
				return newText;
			}
		}
		
		return text;
	}
	
	public final void update( int dt )
	{
		final Player player = Game.current.player;
		
		final Bounds b = new Bounds();
		
		b.left = ( short )( player.posX + player.animation.boxLeft );
		b.right = ( short )( player.posX + player.animation.boxRight );
		b.top = ( short )( player.posY + player.animation.boxTop );
		b.bottom = ( short )( player.posY + player.animation.boxBottom );
		
		boolean hit =	b.intersects( posX + animation.boxLeft, posY + animation.boxTop, posX + animation.boxRight, posY + animation.boxBottom );
		
		switch ( kind )
		{
			case BONUS_HEALTH:
			{
				if ( hit && state == STATE_READY )
				{
					if ( player.health < player.animation.maxHealth )
					{
						state = STATE_DEAD;
						
						player.state = 27;
						
						// The sum may pass the maximum before the clamp below, e.g. maximum 10,
						// health 8 and amount 5 give 13 and then 10.
						player.health += amount;
						
						if ( player.health > player.animation.maxHealth )
							player.health = player.animation.maxHealth;
					}
				}

				animate( 0, dt );

				if ( state == STATE_READY && isVisible( Game.current.camera ) )
				{
					// Game.current holds one sparkle, so every visible ready health pickup moves
					// it to 6 left and 12 above itself and updates it.
					Game.current.sparkle.x = posX - 6;
					Game.current.sparkle.y = posY - 12;
					
					Game.current.sparkle.update( dt );
				}
				
				break;
			}
						
			case BONUS_MONEY:
			{
				if ( hit && state == STATE_READY )
				{
					state = STATE_DEAD;
					
					if ( amount == 1 )
					{
						Game.showMessage( 1000, 428, 6, 5, -1 );
					}
					else
					{
						String text;
						int id;
						
						// amounts from 2 to 4 use a different text than larger ones
						if ( amount > 1 && amount < 5 )
							id = 429;
						else
							id = 430;
						
						text = Game.getText( id );
						// The amount becomes a digit character (3 gives '3'), and the edited text
						// is stored back under the same id because showMessage takes the id rather
						// than the string.
						text = replaceDigit( text, ( char )( '0' + amount ) );
						
						Game.setText( id, text );
														
						Game.showMessage( 1000, id, 6, 5, -1 );
					}
					
					player.state = 27;
					player.money += amount;
					
					if ( player.health > player.animation.maxHealth )
						player.health = player.animation.maxHealth;
				}
				
				animate( animation.idleAnim, dt );
				
				break;
			}
		}
	}
	
	public final void draw( Camera viewport )
	{
		if ( state == STATE_DEAD )
			return;
		
		super.draw( viewport );
	}
	
	public final void reset()
	{
		state = STATE_READY;
	}
}
