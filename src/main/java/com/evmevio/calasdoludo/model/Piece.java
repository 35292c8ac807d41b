/*
 * Represents a player's token, holding its logical field and its on-screen Physics position.
 * Calling setField changes only the target; each move call steps the position toward the centre of
 * that field until onField reports that it has arrived. speed chooses the step size.
 */
package com.evmevio.calasdoludo.model;

public class Piece {

	public static enum SPEED {STANDARD, HIGH};
	
	private Field field;
	private Field homeField;
	private Player player;
	private Physics physics;
	private SPEED speed;
	private long lastPositionUpdate;
	private boolean isMoving = false;
	
	public Piece(Player player) {
		super();
		this.player = player;
		isMoving = false;
		speed = SPEED.STANDARD;
	}
	
	public boolean onField() {
		boolean onField;
		try {
			// The target is the centre of the field's rectangle.
			int targetX = field.getPhysics().getX() + field.getPhysics().getWidth() / 2;
			int targetY = field.getPhysics().getY() + field.getPhysics().getHeight() / 2;
			onField = physics.getX() == targetX && physics.getY() == targetY;
			if( onField )
			{
				// Clears the timestamp on arrival so that the next move starts timing afresh.
				lastPositionUpdate = 0;
			}
		}catch (Exception e) {
			// Any exception, such as no field or physics being set yet, counts as being on the
			// field.
			onField = true;
		}
		return onField;
	}

	public void move() {
		long lastTime = System.nanoTime();
		if( lastPositionUpdate == 0 )
			lastPositionUpdate = lastTime;
		try {
			if( !onField() ) {
				int targetX = field.getPhysics().getX() + field.getPhysics().getWidth() / 2;
				int targetY = field.getPhysics().getY() + field.getPhysics().getHeight() / 2;
				// The step is width/8 at STANDARD speed or width/7 at HIGH; for example, a width
				// of 80 gives 10 or 11. An axis within one step snaps to the target, so both X and
				// Y land exactly on it.
				int delta = field.getPhysics().getWidth() / (speed == SPEED.STANDARD ? 8 : 7);
				if( Math.abs( targetX - physics.getX() ) < delta ) {
					physics.setX( targetX );
				} else if( targetX > physics.getX() ) {
					physics.setX( physics.getX() + delta );
				} else if( targetX < physics.getX() ) {
					physics.setX( physics.getX() - delta );
				}
				if( Math.abs( targetY - physics.getY() ) < delta ) {
					physics.setY( targetY );
				} else if( targetY > physics.getY() ) {
					physics.setY( physics.getY() + delta );
				} else if( targetY < physics.getY() ) {
					physics.setY( physics.getY() - delta );
				}
				// The timestamp is updated only when the step is nonzero.
				if( delta > 0 ) {
					lastPositionUpdate = lastTime;
				}
			}
		}catch (Exception e) { }
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}
	
	public Physics getPhysics() {
		return physics;
	}

	public void setPhysics(Physics physics) {
		this.physics = physics;
	}


	public SPEED getSpeed() {
		return speed;
	}

	public void setSpeed(SPEED speed) {
		this.speed = speed;
	}

	public Player getPlayer() {
		return player;
	}

	public Field getHomeField() {
		return homeField;
	}

	public void setHomeField(Field homeField) {
		this.homeField = homeField;
	}

	public boolean isMoving() {
		return isMoving;
	}

	public void setMoving(boolean isMoving) {
		this.isMoving = isMoving;
	}
}
