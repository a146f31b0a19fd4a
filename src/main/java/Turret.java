/**
 * A track object that a RaceCar can run into, whose behaviour is picked by kind. setup copies the
 * source car's segment, x position and progress. interact is called with a car and a segment
 * offset. In trial mode it only marks the covered span through Game.markHazard; otherwise it
 * applies the kind's effect, which may be an item pickup, damage, a nudge and slowdown, a speed
 * cap and boost, or an obstacle push-out with nitro loss. The done flag ends interaction, and
 * consumeLifetime counts lifetime down to a one-time score reward. reset runs from both the
 * constructor and setup, so instances can be reused.
 */
public final class Turret implements Hittable {
	int kind;
	int itemId;
	int startSegment;
	int segment;
	int slot;
	int centerX;
	int progress;
	int effectFrame;
	int baseX;
	int offsetX;
	int offsetY;
	int counter;
	int frameCount;
	int delay;
	int cooldown;
	int posX;
	int posY;
	boolean done;
	boolean active;
	RaceCar owner;
	int state;
	int spriteIndex;
	boolean locked;
	boolean reversed;
	boolean blocked;
	boolean hasDamage;
	boolean triggered;
	byte boostLevel;
	int ratio;
	int linkId;
	int decay;
	int bonus;
	int tag;
	boolean paused;
	boolean visible;
	boolean persistent;
	int phase;
	int resetTicks;
	long startTime;
	int lastTick;
	int subMode;
	int lifetime;

	Turret() {
	    reset();
	}

	/**
	 * A value of -1 in kind, spriteIndex, linkId, tag or subMode means unset, and interact and
	 * isArmed test for it. Fields not listed here, such as itemId, ratio, reversed, posX and posY,
	 * keep whatever they held before.
	 */
	public final void reset() {
	    kind = -1;
	    done = false;
	    segment = 0;
	    startSegment = 0;
	    slot = 0;
	    active = true;
	    owner = null;
	    blocked = false;
	    hasDamage = false;
	    spriteIndex = -1;
	    state = 0;
	    boostLevel = 0;
	    baseX = 0;
	    offsetX = 0;
	    offsetY = 0;
	    triggered = false;
	    decay = 0;
	    linkId = -1;
	    counter = 0;
	    frameCount = 0;
	    delay = 0;
	    cooldown = 0;
	    paused = false;
	    visible = true;
	    phase = 0;
	    resetTicks = 0;
	    startTime = 0L;
	    lastTick = 0;
	    bonus = 0;
	    tag = -1;
	    subMode = -1;
	    lifetime = 300;
	    locked = false;
	}

	/**
	 * Calls reset first, so nothing from an earlier use survives before the car's values are
	 * copied in.
	 */
	public final void setup(RaceCar carSource, int modeType) {
	    reset();
	    kind = modeType;
	    startSegment = segment = carSource.segment;
	    centerX = carSource.trackX;
	    progress = carSource.trackProgress;
	    owner = carSource;

	    switch (kind) {
	        default:
	            break;

	        // Progress is cleared for this kind. Every other kind keeps the car's progress.
	        case 1:
	            progress = 0;
	            break;

	        // Snaps to a lane: slot gets the lane index for the car's x and baseX that lane's x,
	        // while centerX keeps the car's exact x, which the kind 2 span in interact uses.
	        case 2:
	            decay = 0;
	            spriteIndex = 85;
	            slot = Game.laneForTrackPos(carSource.trackX);
	            baseX = Game.trackPosForLane(slot);
	            return;
	    }
	}

	/**
	 * Checks the car against this object. With trial set only the covered span is
	 * marked and the kind is returned; otherwise the hit is applied.
	 */
	public final int interact(RaceCar car, int ahead, boolean trial) {
	    // Any exception thrown during the checks is caught and reported as -1, the same result as
	    // a miss.
	    try {
	        int left, right;

	        if (done) {
	            return -1;
	        }

	        // Matches only when the object lies exactly ahead segments past the car; an ahead of 0
	        // checks the car's own segment.
	        if(car.segment + ahead != segment)
	            return -1;

	        if(decay == -1)
	            return -1;

	        // Blocked objects are left out of trial marking but can still be hit for real.
	        if (blocked && trial) {
	            return -1;
	        }

	        if (car.state == 5) {
	            return -1;
	        }

	        if (car.state == 4) {
	            return -1;
	        }

	        switch (kind) {
	            case 0:
	                // The span starts half a slot before the slot and ends one and a half slots
	                // after its start, shifted by scrollX. With slotWidth 40, slot 2 and scrollX
	                // 0, this gives left 60 and right 140.
	                left = -Game.scrollX + Game.slotWidth * slot - (Game.slotWidth >> 1);
	                right = -Game.scrollX + Game.slotWidth * slot + (3 * Game.slotWidth >> 1);
	                int halfWidth = car.trackWidths[car.pose] >> 1;

	                if (trial) {
	                    if (itemId == 4) {
	                        Game.markHazard(left, right, 4);
	                    } else {
	                        Game.markHazard(left, right, kind);
	                    }
	                    return kind;
	                }

	                // The car covers trackX plus or minus halfWidth and misses only when that
	                // range lies wholly right or wholly left of the span.
	                if (car.trackX - halfWidth > right || car.trackX + halfWidth < left) {
	                    return -1;
	                }

	                // When collecting is not allowed on the car's segment, the kind is still
	                // returned but the item stays in place.
	                if (!Game.canCollect(car.segment)) {
	                    return kind;
	                }

	                done = true;

	                // An aiFlag of 0 marks the player car; other cars count as an AI pickup and
	                // receive only item ids 4, 5 and 6.
	                if (car.aiFlag == 0) {
	                    Game.collectItem(itemId);
	                } else {
	                    Game.aiPickups++;

	                    switch (itemId) {
	                        case 4:
	                        case 5:
	                        case 6:
	                        Game.giveItem(car, itemId);
	                        break;
	                    }
	                }

	                return kind;

	            case 1:
	                // Never hits the car that set it up, and an object with no owner hits nothing.
	                if (owner == car || owner == null) {
	                    return -1;
	                }

	                left = centerX - (Game.slotWidth >> 1);
	                right = centerX + (Game.slotWidth >> 1);
	                halfWidth = car.trackWidths[car.pose] >> 1;

	                if (trial) {
	                    Game.markHazard(left, right, kind);
	                    return kind;
	                }

	                if (car.trackX - halfWidth > right || car.trackX + halfWidth < left) {
	                    return -1;
	                } else {
	                    // A hit returns -1 like a miss, so its only trace is the popup, the damage
	                    // and the car changes below; heightOffset is raised only for the player
	                    // car.
	                    EffectManager.addPopup(0, posX, posY, effectFrame);
	                    done = true;
	                    car.applyDamage(-CarBody.stats[11][5], (byte) 0);

	                    if (car.aiFlag == 0) {
	                        car.heightOffset = 75;
	                    }

	                    car.spunOut = false;
	                    return -1;
	                }

	            case 2:
	                if (owner == car) {
	                    return -1;
	                }

	                // A quarter slot on each side of centerX, half the span width that kind 1
	                // uses.
	                left = centerX - (Game.slotWidth >> 2);
	                right = centerX + (Game.slotWidth >> 2);
	                halfWidth = car.trackWidths[car.pose] >> 1;

	                if (trial) {
	                    Game.markHazard(left, right, kind);
	                    return kind;
	                }

	                if (car.trackX - halfWidth <= right && car.trackX + halfWidth >= left) {
	                    // A car in state 2 gets spinTimer 1000; any other car is shifted 30 right
	                    // and loses 170 speed.
	                    if (car.state == 2) {
	                        car.spinTimer = 1000;
	                        return -1;
	                    } else {
	                        car.trackX += 30;
	                        car.speed -= 170;
	                        return -1;
	                    }
	                }
	                return -1;

	            case 3:
	                // The span is the sprite's x range from spriteSpansX, moved by baseX and
	                // offsetX.
	                left = Game.spriteSpansX[spriteIndex][0] + baseX + offsetX;
	                right = Game.spriteSpansX[spriteIndex][1] + baseX + offsetX;
	                halfWidth = car.trackWidths[car.pose] >> 1;

	                if (trial) {
	                    if (spriteIndex == 88) {
	                        Game.markHazard(left, right, 4);
	                    } else {
	                        Game.markHazard(left, right, kind);
	                    }
	                    return kind;
	                }

	                if (car.trackX - halfWidth > right || car.trackX + halfWidth < left) {
	                    return -1;
	                }

	                // The boost applies to any car, but the speed cap below is skipped for AI cars
	                // and when ratio is -1.
	                if (hasDamage) {
	                    car.startBoost(boostLevel);
	                }

	                if (ratio == -1 || car.aiFlag != 0) {
	                    return -1;
	                }

	                // For example, topSpeed 300 with ratio 60 gives a speedTarget of 180. This
	                // applies only to the player.
	                car.speedTarget = car.topSpeed * ratio / 100;

	                if (Game.camera.messageId == -1) {
	                    Game.camera.addShake(170, 24, 8, 0);
	                }

	                return -1;

	            case 4:
	                left = Game.spriteSpansX[spriteIndex][0] + baseX + offsetX;
	                right = Game.spriteSpansX[spriteIndex][1] + baseX + offsetX;
	                int yLow = Game.spriteSpansY[spriteIndex][0] + offsetY;
	                int yHigh = Game.spriteSpansY[spriteIndex][1] + offsetY;
	                halfWidth = car.trackWidths[car.pose] >> 1;

	                if (trial) {
	                    Game.markHazard(left, right, kind);
	                    return kind;
	                }

	                // Height is checked as well. With yLow 0 and yHigh 40, a car at heightOffset
	                // 50 passes over, while one at -10 still overlaps because 0 is at most -10 +
	                // 18.
	                if (car.trackX - halfWidth <= right && car.trackX + halfWidth >= left && yLow <= car.heightOffset + 18 && car.heightOffset <= yHigh) {

	                    // An obstacle with a linkId is used up by its first hit and shows its text
	                    // popup.
	                    if (linkId != -1) {
	                        done = true;
	                        EffectManager.addTextPopup(linkId, 0, segment, slot, 0, yLow);
	                    }

	                    if (decay != -1) {
	                        // Scales nitro down by decay percent. For example, nitro 200 with
	                        // decay 25 gives 150.
	                        car.nitro = car.nitro * (100 - decay) / 100;
	                    }

	                    // A locked obstacle moves the car into this object's lane and skips every
	                    // step below.
	                    if (locked) {
	                        car.setLane(slot, true);
	                        return kind;
	                    }

	                    // The car is nudged 20 left in slots below 3 and 20 right otherwise, then
	                    // the remaining steps are skipped.
	                    if(reversed) {
	                        if (slot < 3) {
							car.trackX -= 20;
	                        } else {
							car.trackX += 20;
	                        }

	                        return kind;
	                    }

	                    if (tag != -1) {
						// tag is a percentage of 600. For example, tag 50 applies -300.
						car.applyDamageWithScaling(-600 * tag / 100, (byte) 3, false);
	                    }

	                    // push a moving player car out of the obstacle's span
	                    if (linkId == -1 && car.speed > 0 && car.aiFlag == 0) {
	                        switch(subMode) {
	                            case -1: {
	                                // Shift binds looser than plus, so this compares against the
	                                // span midpoint. With left 100, right 160 and halfWidth 10, a
	                                // car at 120 is at or left of 130 and moves to 80, two
	                                // half-widths clear of the edge.
	                                if (car.trackX <= left + right >> 1)
	                                    car.trackX = left - (halfWidth << 1);
	                                else
	                                    car.trackX = right + (halfWidth << 1);
	                            } break;

	                            case 0:
	                            case 1: {
	                                // Slots above 3 push the car out to the left and the rest to
	                                // the right; any other subMode leaves the car where it is.
	                                if (slot > 3)
	                                    car.trackX = left - (halfWidth << 1);
	                                else
	                                    car.trackX = right + (halfWidth << 1);
	                            }
	                                break;
	                        }
	                    }
	                }
	                return -1;
	        }

	        return -1;
	    } catch (Exception e) {
	        return -1;
	    }
	}

	/**
	 * Returns true once the object is spent. From 300, amounts of 120 leave 180 and then 60, both
	 * returning false; the next call goes to -60 and pays the reward once, and after that done
	 * makes every call return true at once.
	 */
	public final boolean consumeLifetime(int amount) {
	    try {
	        if (lifetime < 0 || done) {
	            return true;
	        }

	        lifetime -= amount;

	        if (lifetime >= 0) {
	            return false;
	        }

	        // In game mode 3, expiry also ORs bits into unlockFlags.
	        if (Game.gameMode == 3) {
	            Game.unlockFlags |= 0x13;
	        }

	        Game.score += 100;

	        Game.refreshScore();
	        done = true;

	        EffectManager.addTextPopup(linkId, 0, segment, slot, 0, offsetY);

	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}

	public final int getY() {
	    return posY;
	}

	/**
	 * The argument is ignored. The rating depends only on this object's segment.
	 */
	public final int distanceTo(Hittable h) {
	    return Game.segmentsFromPlayer(0, segment);
	}

	public final int getX() {
	    return posX;
	}

	/**
	 * True only while a linkId is set and the object is not done; kind 4 hits and lifetime expiry
	 * both set done after showing that linkId's popup.
	 */
	public final boolean isArmed() {
	    if (linkId == -1 || done) {
	        return false;
	    }

	    return true;
	}
}
