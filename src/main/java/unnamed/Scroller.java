/*
 * Moves a sprite between its starting x and positions beside other actors. slideTo and
 * returnToOrigin set a target and a signed speed, and update advances posX each tick.
 * reachedTarget, which callers must poll, snaps the sprite onto the target and stops it. compute
 * has the argument's Vitals calculate damage against this sprite's Vitals.
 */
package unnamed;

/**
 * A sprite that slides horizontally towards a target x stored in moveTargetX, moving 20 units per
 * update.
 */
public final class Scroller extends Actor {
	private final int origin;
	public Vitals vitals;

	public Scroller(Vitals source, int x, int y) {
		this.origin = x;
		this.posX = x;
		this.posY = y;
		this.flipX = false;
		this.vitals = source;
	}

	public final int compute(Scroller scroller, Skill skill) {
		return scroller.vitals.calcDamage(vitals, skill);
	}

	public final void returnToOrigin() {
		if (posX > origin) {
			moveTargetX = origin;
			velocityX = -20;
			playAction(2);
		} else {
			moveTargetX = origin;
			velocityX = 20;
			playAction(2);
		}
		toggleFlag();
	}

	public final void slideTo(Actor sprite) {
		if (posX > sprite.posX) {
			// Stops 80 units short on the near side: at posX 300 heading for a sprite at 100, the
			// target is 180 and the speed is -20.
			moveTargetX = (sprite.posX + 80);
			velocityX = -20;
			playAction(2);
		} else {
			moveTargetX = (sprite.posX - 80);
			velocityX = 20;
			playAction(2);
		}
	}

	public final void toggleFlag() {
		flipX = !flipX;
	}

	@Override
	public final void update() {
		prevX = posX;
		posX += velocityX;
	}

	public final boolean reachedTarget() {
		// The window is narrower than one step, so polling each tick catches the target: from 215
		// toward 180, one step gives 195, 15 away, which snaps to 180.
		if (Math.abs(posX - moveTargetX) < 20) {
			velocityX = 0;
			posX = moveTargetX;
			playAction(0);
			return true;
		} else {
			return false;
		}
	}

	public final boolean isDone() {
		return animEnded;
	}

	@Override
	public final void cycleAction() {
		playAction(0);
	}
}
