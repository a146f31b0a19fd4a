/*
 * Simulates one car in a pseudo-3D race, both the player car (aiFlag 0) and computer cars (aiFlag
 * 1), and draws it. Each frame update() advances a state machine. It reads keys through
 * readControls for the player, turns speed and lateralOffset into motion along segments of 1024
 * progress units, wraps laps, then settles gear, boost, slide and recoil. updatePosition projects
 * that track position to screenX, screenY and scale for paint. handleCollision,
 * resolveSideCollision and the applyDamage chain move cars apart, lower fuel and score wrecks.
 * loadCarStats must fill the tuning arrays before update or paint read them. The static carData
 * and garageData caches are shared by every car.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Per-car state lives in instance fields. The static fields are shared by every car: spriteOffsets
 * is the scratch buffer that Game.setCarFrame fills, crashDrift is the sideways shove from a side
 * hit, and carData, garageData and loadedCarType cache the loaded stats.
 */
public final class RaceCar implements Effect, Hittable {

  // x,y pairs of the attachment point read back by Game.setCarFrame.
  public static int[] spriteOffsets = {0, 0, 0, 0};
  static int raceCounter;
  /**
   * Set to direction*10 by resolveSideCollision. While slideMode is 0, a player update outside
   * game mode 3 adds it to trackX and then moves it 2 toward zero, so a shove of 10 lasts five
   * frames (10, 8, 6, 4, 2). It is zeroed when the player is outside leftBound..rightBound.
   */
  private static int crashDrift = 0;
  int carType;
  private int laneBase;
  int aiFlag;
  int state;
  int speed;
  private int curLateralMin;
  private int curLateralMax;
  private int minLateral;
  private int maxLateral;
  private int[] gearKeys;
  private int[] gearValues;
  private int maxGearValue;
  /**
   * Used as a heading offset: update takes 1024 - |lateralOffset| as the angle for the sin and cos
   * motion terms. It is kept inside curLateralMin..curLateralMax after every change the player
   * makes.
   */
  int lateralOffset;
  /**
   * 5000 means no target. readControls stores the current lateralOffset here when steering starts
   * or reverses, and writes 5000 back on release. While a target is set, update changes speed by
   * the shift tables once lateralOffset moves shiftWindow[gear] or more away from it.
   */
  private int targetLateral = 5000;
  /**
   * Bits rebuilt by readControls each frame. Bit 1 means a steer key is held, bit 2 adds
   * accelTable thrust, bit 4 adds brakeForce with a floor of 0, and bit 8 asks for a nitro boost.
   * update later keeps only bit 1, so that is all prevInputFlags carries into the next frame.
   */
  private int inputFlags;
  private int prevInputFlags;
  int topSpeed;
  private int[] gearSpeeds;
  private int[] accelTable;
  private int brakeForce;
  int gear;
  private int gearCount;
  private int[] shiftWindow;
  private int[] shiftLow;
  private int[] shiftHigh;
  private int lowSpeedLimit;
  int steerLimit;
  private int spinAccel;
  private int spinDecel;
  private int maxDrift;
  boolean spunOut;
  private boolean boostReady;
  int spinDirection;
  int[] trackWidths;
  private int contactRange;
  private int wobbleTimer;
  private int boostPending;
  private int boostSpeedCap;
  private int animState;
  int speedKick;
  int speedTarget;
  private int speedRate;
  private boolean wasBraking;
  private int boostTimer;
  private int nitroLevel;
  private int boostDuration;
  boolean raceActive;
  boolean onTrack;
  private int lateralSpeed;
  private int minSteer;
  private int maxSteer;
  private int[] speedCurveKeys;
  private int[] speedCurveValues;
  /**
   * updateSteerAngle turns steerAngle into a pose offset of ±(i+1) from the largest threshold i
   * that |steerAngle| reaches. Example: steerAngle -150 reaches 147 at index 2, giving
   * setPose(-3). Below 45 the offset is 0.
   */
  private int[] steerThresholds = {45, 91, 147, 204, 273};
  int steerAngle;
  private int steerReturnRate;
  private int counterSteer;
  int pose;
  private int steerInput;
  private int prevSteerInput;
  int screenX;
  int screenY;
  int scale;
  int segment;
  private int prevSegment;
  int trackX;
  private int prevTrackX;
  int trackProgress;
  private int prevProgress;
  int heightOffset;
  int lapCount;
  private int groundY;
  int shakeOffset;
  int racePosition;
  int laneIndex;
  int laneCooldown;
  private int lateralAdjust;
  int targetLane;
  private int collisionCooldown;
  int frameTime;
  private int recoilLateral;
  private int recoilSteer;
  /**
   * -1 means the steering assist is off. 0 and up counts elapsed milliseconds, capped at
   * assistLimit.
   */
  private int assistTimer = -1;
  private int assistFrom;
  private int assistTo;
  private int assistLimit;
  /**
   * Pixels per frame that the mode-3 cursor moves. It climbs by 1 per frame while a key is held
   * and falls back the same way, within 2..10.
   */
  private int cursorStep = 2;
  /**
   * startBoost records the segment and lap it fired on here and refuses a second start until the
   * car is on a different segment or lap.
   */
  private int boostLockSegment = -1;
  private int boostLockLap = -1;
  private int slideTotal;
  /**
   * Milliseconds spent in the current slideMode phase. Phase 1 rises for 500 ms, phase 2 falls for
   * 750 ms, phase 3 smokes for 500 ms, and phase 0 means no slide.
   */
  private int slideTimer = -1;
  private int slideMode = 0;
  private int slideSmoke = 0;
  CarBody weapon;
  CarBody secondWeapon;
  CarBody thirdWeapon;
  CarBody activeWeapon;
  CarBody spareWeapon;
  private int damage;
  /**
   * Fixed point with 4096 per displayed unit, because the HUD is flagged only when nitro >> 12
   * changes. It starts at 102400 (25 units) and addNitro caps it at 409600 (100 units).
   */
  int nitro;
  private int nitroMark;
  /**
   * Acts as the car's health, between 0 and 600. paint adds fire at 90 or less and smoke from 90
   * to 360, and applyDamageInternal moves the car to state 4 when fuel reaches 0.
   */
  int fuel;
  int totalHits;
  private int sideHits;
  private int frontHits;
  int sideHitsTotal;
  int frontHitsTotal;
  private int leftBound;
  private int rightBound;
  int blinkTimer;
  private int aiTargetSegment;
  int trackProbeX;
  int trackProbeY;
  private int lateralVelocity;
  int aiBaseSpeed;
  int passCount;
  int aiSpeedBonus;
  int passPending;
  private int minSpeed;
  int blockInterval;
  int blockTimer;
  int rivalMode;
  int rivalAmmo;
  int rivalCountdownReset;
  private int rivalCountdown;
  boolean hasRival;
  private int aiChangeTimer;
  private boolean drafting;
  int startSlot;
  private int aiAggression;
  private int draftRoll;
  private int yawRate;
  private boolean isDuelRival;
  private int rivalGap;
  private int rivalTargetX;
  private int rivalWaitMin;
  private int rivalCooldown;
  boolean rivalPassed;
  boolean finished;
  private boolean shrinking;
  private int targetX = 0;
  private int targetProgress = 0;
  int spinTimer;
  int centerPose;
  private boolean raceOver;
  int remainingLives;
  /**
   * One row per carType. Column 0 picks the record read from car_data and the garage entry in
   * loadCarStats. Column 2 is the divisor for laneBase in the constructor, so with every row
   * holding 1, laneBase is always 0.
   */
  public static final int[][] carStats = {
    {0, 0, 1}, {1, 1, 1}, {2, 2, 1}, {3, 3, 1}, {4, 4, 1}, {5, 5, 1}, {6, 6, 1}, {7, 7, 1},
  };

  public static final String[] carAssetPaths = {
    "/car_bmw", "/car_buick", "/car_chrysler", "/car_dodge",
    "/car_dreadnought", "/car_jaguar", "/car_mustang", "/car_porsche"
  };
  /**
   * setAnimState loads EffectManager.flashTimer from the entry for states 0..2. State -1 never
   * reads the table.
   */
  private static int[] animFrameTable = {-1, 0, 0};
  /**
   * Indexed in the spin state by rateFactor = ((|curve| * 360 >> 12) + 1) >> 3. Example: a curve
   * of 272 gives 97920 >> 12 = 23, (23 + 1) >> 3 = 3, so steerInput moves yawRate by steerCurve[3]
   * = 14.
   */
  private static int[] steerCurve = {
    6, 6, 12, 14, 16, 18, 20, 21, 22, 22, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12
  };

  static boolean initialized = false;

  private int aiSlot;

  // Car data is read again only when the car type changes.
  static byte[] carData = null;
  /**
   * Loaded once on first use and then reused by every car and every later loadCarStats call.
   */
  static byte[] garageData = null;
  static int loadedCarType = -1;

  /**
   * Called only from update for the player car. States 4 and 5 clear the input and still rotate
   * the prev values, so a key held through a crash counts as a fresh press when driving resumes.
   */
  private void readControls() {
    if (state == 4 || state == 5) {
      prevInputFlags = inputFlags;
      prevSteerInput = steerInput;
      steerInput = 0;
      inputFlags = 0;
      return;
    }
    // Mode 3 turns the keys into a cursor that moves activeWeapon while throttle stays held. The
    // step grows while a key is held and shrinks when none is, always within 2..10.
    if (Game.gameMode == 3) {
      inputFlags |= 2;
      inputFlags |= 1;
      boolean moved = false;
      if ((Game.keyState & 0x1012) != 0) {
        moved = true;
        activeWeapon.x -= cursorStep;
      }
      if ((Game.keyState & 0x2048) != 0) {
        moved = true;
        activeWeapon.x += cursorStep;
      }
      if ((Game.keyState & 0x404) != 0) {
        moved = true;
        activeWeapon.y -= cursorStep;
      }
      if ((Game.keyState & 0x900) != 0) {
        moved = true;
        activeWeapon.y += cursorStep;
      }
      if (moved) {
        cursorStep++;
      } else {
        cursorStep--;
      }
      cursorStep = cursorStep < 2 ? 2 : (cursorStep > 10 ? 10 : cursorStep);
      // The cursor stays in a box of 20..108 by 40..105 pixels whatever cursorStep is.
      activeWeapon.x = activeWeapon.x < 20 ? 20 : (activeWeapon.x > 108 ? 108 : activeWeapon.x);
      activeWeapon.y = activeWeapon.y < 40 ? 40 : (activeWeapon.y > 105 ? 105 : activeWeapon.y);
      return;
    }
    // Saving the previous frame first lets the checks below tell a fresh press or a change of
    // direction from a held key.
    prevInputFlags = inputFlags;
    prevSteerInput = steerInput;
    steerInput = 0;
    inputFlags = 0;
    if ((Game.keyState & 0x1012) != 0) {
      steerInput = -1;
    }
    if ((Game.keyState & 0x2048) != 0) {
      steerInput = 1;
    }
    if (steerInput != 0) {
      inputFlags |= 1;
    }
    // A new press, or a switch from one side to the other, records the current lateralOffset as
    // the reference and restarts the assist timer at 0. Releasing both keys turns the assist off
    // with -1.
    if ((prevInputFlags & 1) == 0 && (inputFlags & 1) != 0) {
      targetLateral = lateralOffset;
      assistTimer = 0;
    } else if ((prevInputFlags & 1) != 0 && (inputFlags & 1) != 0) {
      if (steerInput != prevSteerInput) {
        targetLateral = lateralOffset;
        assistTimer = 0;
      }
    } else if ((inputFlags & 1) == 0 && targetLateral != 5000) {
      targetLateral = 5000;
      assistTimer = -1;
    }
    // Returning here leaves bits 2 and 8 clear, so braking, throttle and boost never share a
    // frame. While slideMode is non-zero the brake keys are ignored and throttle is applied
    // instead.
    if ((Game.keyState & 0x900) != 0 && slideMode == 0) {
      inputFlags |= 4;
      return;
    }
    inputFlags |= 2;
    boolean left = (Game.keyState & 2) != 0;
    boolean right = (Game.keyState & 8) != 0;
    // Only the sign of the current segment's curve is kept. Pressing the key tested with mask 2 on
    // a positive curve, or mask 8 on a negative one, while boostReady is true, spins the car
    // opposite to the curve. Example: curve +300 with mask 2 held calls startSpinOut(-1).
    int sideOfTrack = Game.steerInputs[0][segment] < 0 ? -1 : (Game.steerInputs[0][segment] > 0 ? 1 : 0);
    if ((left && sideOfTrack == 1 || right && sideOfTrack == -1) && boostReady) {
      startSpinOut(-sideOfTrack);
    }
    if ((Game.keyState & 0x404) != 0) {
      inputFlags |= 8;
    }
  }

  // Projects a world-space value to screen-space pixels using perspective.
  // Fixed-point 4.12: result = offset + (scaleValue * scale >> 12)
  public final int project(int scaleValue, int sx) {
    // Example: scaleValue 20 at scale 2048, which is half size in 4.12, adds 10 pixels to sx.
    return sx + (scaleValue * scale >> 12);
  }

  /**
   * Reads the screenX, screenY, scale and pose left by updatePosition and update, so those must
   * have run first in the frame. Both onTrack and raceActive must be true for anything to be
   * drawn.
   */
  public final void paint(Graphics gfx) {
    if (!raceActive || !onTrack) return;
    // The old blinkTimer is compared before the decrement and the new value's parity decides the
    // skip. From 20 the car is drawn at 19, hidden at 18, and so on. Once the count passes 0,
    // every frame is drawn.
    if (Game.gameState == Game.STATE_BLINK && blinkTimer-- > 0 && (blinkTimer & 1) == 0) return;

    switch (state) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        if (Game.stage > 18 && state == 4) return;
        if (state == 4 && aiFlag == 0) return;
        // When the pose sits lateralSpeed steps away from centre on the side opposite the curve,
        // in any gear but 0, the car is jiggled by -1..1 pixels to show strain.
        if (Game.steerInputs[0][segment] != 0 && pose == centerPose + lateralSpeed * (
            -Game.steerInputs[0][segment] < 0 ? -1 : (-Game.steerInputs[0][segment] > 0 ? 1 : 0)) && gear != 0) {
          shakeOffset = MathUtil.randomRange(-1, 1);
        }
        if (state == 4 && Game.stage >= 13) {
          pose = 12;
        }
        if (state == 5 && scale < 3072) {
          pose = 12;
        }
        // The shadow is drawn only for the player and only for steer poses. Slide poses 11 and 12
        // leave it out because the car is raised.
        if (this == Game.player && pose <= 10) {
          Game.shadowSprite.drawSequence(0, screenX, groundY + shakeOffset, 0);
        }
        iconDraw:
        if (aiFlag == 0 && animState != -1) {
          if (Game.gameState != 20) {
            switch (animState) {
              case 0:
                if (++EffectManager.flashTimer > 2) setAnimState(1);
                break;
              case 1:
                if (++EffectManager.flashTimer > 2) EffectManager.flashTimer = 0;
                break;
              case 2:
                if (++EffectManager.flashTimer >= 2) setAnimState(-1);
                break;
              default:
                break iconDraw;
            }
          }
          // Both icons use the same frame, EffectManager.flashTimer. setCarFrame with 4 and 5 loads the
          // two attachment points into spriteOffsets.
          if (nitroLevel == 0) {
            EffectManager.iconSprites.setPage(0);
          } else if (nitroLevel == 1) {
            EffectManager.iconSprites.setPage(1);
          }
          Game.setCarFrame(Game.player, 4);
          // The icon offsets are scaled by the player's scale and placed from the player's
          // position, not from this car's.
          int iconX = (spriteOffsets[0] * Game.player.scale >> 12) + Game.player.screenX;
          int iconY = (spriteOffsets[1] * Game.player.scale >> 12) + Game.player.screenY + Game.player.shakeOffset;
          EffectManager.iconSprites.drawSequence(EffectManager.flashTimer, iconX, iconY, 0);
          Game.setCarFrame(Game.player, 5);
          iconX = (spriteOffsets[0] * Game.player.scale >> 12) + Game.player.screenX;
          iconY = (spriteOffsets[1] * Game.player.scale >> 12) + Game.player.screenY + Game.player.shakeOffset;
          EffectManager.iconSprites.drawSequence(EffectManager.flashTimer, iconX, iconY, 1);
        }
        int poseIndex = 0;
        if (this == Game.player) {
          // The player always uses pose column 6 of carSheet. Other cars pick a tile from
          // laneBase*13 + pose, and carType 4 uses its own table.
          Game.carSheet.drawGlyph(pose, 6, screenX, screenY + shakeOffset, 0);
        } else {
          if (carType == 0) {
            poseIndex = 0;
          } else if (carType != 4 && pose >= 6 && pose <= 10
              || carType == 4 && pose >= 3) {
            poseIndex = 2;
          }
          short tile;
          if (carType == 4) {
            tile = Game.tileFramesAlt[laneBase * 13 + pose];
          } else {
            tile = Game.tileFrames[laneBase * 13 + pose];
          }
          Game.drawTile(SpriteSheet.canvas, tile, scale, screenX, screenY + shakeOffset, poseIndex);
        }
        // Both checks include 90, so at exactly fuel 90 the fire and the smoke are drawn together.
        if (fuel <= 90) {
          Game.drawScrolling(gfx, Game.fireSprite, scale, screenX, screenY + shakeOffset, 0,
              Game.scrollX % Game.scrollPeriods[0], Game.scrollPeriods[0]);
        }
        if (fuel <= 360 && fuel >= 90) {
          Game.drawScrolling(gfx, Game.smokeSprite, scale, screenX, screenY + shakeOffset, 0,
              Game.frameTick % Game.scrollPeriods[0], Game.scrollPeriods[0]);
        }
        // Only computer cars in the first three places get a position badge, and never aiCarRef.
        // The glyph is 103 + racePosition.
        if (racePosition < 3 && this != Game.aiCarRef && aiFlag == 1 && Game.gameMode != 1 && Game.gameMode != 3
            && Game.gameMode != 4 && Game.gameState != Game.STATE_OVER) {
          Game.setFont(1);
          Game.setFontPage(0);
          Game.drawBadge(gfx, 103 + racePosition, screenX, screenY - (28 * scale >> 12), 33);
        }
        break;
      default:
        break;
    }
    // paint ends by restoring the clip to the 128 by 103 rectangle that starts at y 23.
    gfx.setClip(0, 23, 128, 103);
  }

  /**
   * The scan runs from the largest threshold down, so the first match is the strongest pose step.
   * Poses stay within centerPose ±5.
   */
  public final void updateSteerAngle() {
    for (int i = steerThresholds.length - 1; i >= 0; i--) {
      if (Math.abs(steerAngle) >= steerThresholds[i]) {
        setPose((i + 1) * (steerAngle < 0 ? -1 : (steerAngle > 0 ? 1 : 0)));
        return;
      }
    }
    setPose(0);
  }

  /**
   * onTrack stays false unless the segment is loaded and the point is in front of the camera.
   * paint and the collision checks skip cars that are off the track in this sense.
   */
  public final void updatePosition() {
    onTrack = false;
    if (!Game.isSegmentLoaded(segment)) return;

    // Wrap signed segment to lap bounds for track coordinate lookup
    int viewSegment = segment - Game.trackBase[0][0];
    // Example: with trackBase 40 and a lap of 100 segments, segment 10 gives -30 and wraps to 70.
    if (viewSegment < 0) viewSegment += Game.lapSegments[0];

    int worldX = Game.trackSegX[0][viewSegment];
    int worldY = Game.trackSegY[0][viewSegment];
    int worldZ = Game.trackSegZ[0][viewSegment];
    // Progress through the segment, 0..1023, blends the segment's world vector with its curve
    // offset, which is stored per segment at stride 4 and scaled by 4.
    int depth = (worldY * trackProgress >> 10) + (Game.trackCurveA[0][viewSegment << 2] << 2);
    if (depth <= 0) return;

    int camX = (worldX * trackProgress >> 10) + (trackX + Game.trackCurveB[0][viewSegment << 2] << 2);
    int camZ = (worldZ * trackProgress >> 10) + (Game.trackCurveC[0][viewSegment << 2] << 2);
    // 64 is the horizontal middle of the 128-pixel clip, and y is measured down from horizonY.
    int projectedX = 64 + camX * Game.camera.focalLength / depth;
    int projectedY = Game.camera.horizonY - camZ * Game.camera.focalLength / depth;
    int liftedY;
    if (heightOffset == 0) {
      liftedY = projectedY;
    } else {
      int liftedZ = camZ + (heightOffset << 2);
      liftedY = Game.camera.horizonY - liftedZ * Game.camera.focalLength / depth;
    }
    // Equal to 8388608 / depth, so a depth of 2048 gives 4096, full size in 4.12.
    int depthScale = (512 << 12 << 2) / depth;

    screenX = projectedX;
    screenY = liftedY;
    onTrack = true;
    groundY = projectedY;

    // For the player, state 5 shrinks scale by 1/16 each frame, from 4096 to under 1024 in about
    // 22 frames. resetToDriving sets state back to 1, so the 600 damage that follows is what
    // empties fuel (600 at most) and puts the car in state 4 with a life lost, except for carType
    // 4.
    if (state == 5 && aiFlag == 0) {
      shrinking = true;
      scale = scale * 15 >> 4;
      if (scale < 1024) {
        state = 4;
        resetToDriving();
        applyDamageWithScaling(-600, (byte) 3, false);
      }
    } else if (!shrinking || aiFlag != 0) {
      scale = depthScale;
    }
    // carType 4 is drawn 1.8 times larger. The player's scale snaps to exactly 4096 within 16 so
    // its sprite is not resampled.
    if (carType == 4) scale = scale * 180 / 100;
    if (this == Game.player && Math.abs(scale - 4096) < 16) scale = 4096;
    if (aiFlag == 0) screenY = screenY < 0 ? 0 : (screenY > 135 ? 135 : screenY);
  }

  /**
   * Sets the pose to centerPose + offset, the centre pose being straight ahead. carType 4
   * halves the offset. While sliding, only poses 11 and 12 are taken, or the centre pose for
   * carType 4.
   */
  private void setPose(int target) {
    int offset;
    if (carType == 4) {
      offset = target / 2;
    } else {
      offset = target;
    }
    if (pose == centerPose + offset) return;
    if (slideMode != 1 && slideMode != 2) {
      pose = centerPose + offset;
      return;
    }
    if (carType == 4) {
      pose = centerPose;
      return;
    }
    // For sliding cars pose is set straight to 11 or 12, not to centerPose + offset. Steer poses
    // 0..10 and the two slide poses do not overlap.
    if (offset != 12 && offset != 11) return;
    pose = offset;
  }

  /**
   * dt is the frame time in milliseconds, as every rate * dt / 1000 assumes. The order matters:
   * controls and speed come first, then motion and lap wrap, then gear, then the timers for
   * speedTarget, boost, slide and recoil.
   */
  public final void update() {
    int dt = (int) Game.frameDelta;
    if (dt < 0) return;
    if (!raceActive) return;

    shakeOffset = 0;
    boostReady = canUseBoost();
    leftBound = -1024;
    rightBound = 1024;

    // When minLateral or maxLateral changes, the live bounds ease toward them with interpolate at
    // 25 of 0..100 each frame and snap once within 11. A positive lateralOffset is eased toward 0
    // along with them.
    if (curLateralMin != minLateral) {
      curLateralMin = MathUtil.interpolate(curLateralMin, minLateral, 0, 25, 100);
      if (lateralOffset > 0) lateralOffset = MathUtil.interpolate(lateralOffset, 0, 0, 25, 100);
      if (Math.abs(curLateralMin - minLateral) < 11) curLateralMin = minLateral;
    }
    if (curLateralMax != maxLateral) {
      curLateralMax = MathUtil.interpolate(curLateralMax, maxLateral, 0, 25, 100);
      if (lateralOffset > 0) lateralOffset = MathUtil.interpolate(lateralOffset, 0, 0, 25, 100);
      if (Math.abs(curLateralMax - maxLateral) < 11) curLateralMax = maxLateral;
    }
    switch (state) {
      // Runs for one frame only: it resets the race values, sets state 1 and falls through to the
      // driving code.
      case 0:
        steerAngle = 0;
        state = 1;
        speed = 0;
        setPose(0);
        gear = 0;
        Game.camera.heading = 0;
        lapCount = 0;
        nitro = 102400;
        wasBraking = false;
        speedTarget = -1;
        // fall through
      case 1:
      case 3:
        if (aiFlag == 0) {
          readControls();
          // Steering does nothing at speed 102 or below. The steer rate comes from a step table
          // that has one more value than it has keys. Example: keys {1000, 2000} and speed 1500
          // stop at key 0 and take speedCurveValues[1]. Below 1000 the rate is
          // speedCurveValues[0].
          if ((inputFlags & 1) != 0 && speed > 102) {
            int maxSteerRate = speedCurveValues[0];
            for (int i = speedCurveKeys.length - 1; i >= 0; i--) {
              if (speed >= speedCurveKeys[i]) {
                maxSteerRate = speedCurveValues[i + 1];
                break;
              }
            }
            int steerRate = maxSteerRate * dt / 1000;
            // counterSteer is added only on a direct switch from one side to the other.
            if (steerInput != prevSteerInput && prevSteerInput != 0) {
              steerRate += counterSteer * dt / 1000;
            }
            // In gear 0 the steer rate grows with speed from 0 up to its full value at
            // gearSpeeds[0].
            if (gear == 0) {
              steerRate = MathUtil.interpolate(0, steerRate, 0, speed, gearSpeeds[0]);
            }
            // On a reversal, if steerAngle crosses zero it is set to 0, so the car straightens
            // before it turns the other way.
            if (steerInput != prevSteerInput) {
              int prevSign = steerAngle < 0 ? -1 : (steerAngle > 0 ? 1 : 0);
              steerAngle += steerRate * steerInput;
              if ((steerAngle < 0 ? -1 : (steerAngle > 0 ? 1 : 0)) != prevSign && prevSign != 0) {
                steerAngle = 0;
              }
            } else {
              steerAngle += steerRate * steerInput;
            }
            // The lateral rate follows gearValues between the gear's speed points, and the top
            // gear ends at topSpeed. gearValues therefore needs gearKeys.length + 1 entries.
            int lateralRate = gearValues[0];
            if (gear != 0 && gear != gearKeys.length) {
              lateralRate = MathUtil.interpolate(gearValues[gear - 1], gearValues[gear], gearSpeeds[gear - 1], speed, gearSpeeds[gear]);
            }
            if (gear == gearKeys.length) {
              lateralRate = MathUtil.interpolate(gearValues[gear - 1], gearValues[gear], gearSpeeds[gear - 1], speed, topSpeed);
            }
            int lateralStep = lateralRate * dt / 1000;
            int prevLateral = lateralOffset;
            lateralOffset += lateralStep * steerInput;
            steerAngle = steerAngle < minSteer ? minSteer : (steerAngle > maxSteer ? maxSteer : steerAngle);
            lateralOffset = lateralOffset < curLateralMin ? curLateralMin : (lateralOffset > curLateralMax ? curLateralMax : lateralOffset);
            // The camera pans by the opposite of the change, so the track scrolls under the car.
            Game.camera.panX -= lateralOffset - prevLateral;
          }
          // With no steer key, steerAngle returns toward 0 at steerReturnRate per second and is
          // set to 0 if it would pass it.
          if ((inputFlags & 1) == 0 && steerAngle != 0) {
            int prevAngle = steerAngle;
            steerAngle -= steerReturnRate * (steerAngle < 0 ? -1 : (steerAngle > 0 ? 1 : 0)) * dt / 1000;
            if ((prevAngle < 0 ? -1 : (prevAngle > 0 ? 1 : 0)) != (steerAngle < 0 ? -1 : (steerAngle > 0 ? 1 : 0))) {
              steerAngle = 0;
            }
          }
          if ((inputFlags & 2) != 0) {
            // Boost thrust is 120% of accelTable at level 0 and 140% at level 1. Example:
            // accelTable 1000 with dt 50 adds 1200 * 50 / 1000 = 60 per frame at level 0, up to
            // boostSpeedCap.
            if (state == 3) {
              int boostRate = 0;
              if (nitroLevel == 0) {
                boostRate = accelTable[gear] * 120 / 100 * dt / 1000;
              } else if (nitroLevel == 1) {
                boostRate = accelTable[gear] * 140 / 100 * dt / 1000;
              }
              speed += boostRate;
              if (speed > boostSpeedCap) speed = boostSpeedCap;
            }
            if (state == 1) {
              int accel = accelTable[gear] * dt / 1000;
              speed += accel;
              if (speed > topSpeed) speed = topSpeed;
            }
          }
          if ((inputFlags & 4) != 0) {
            speed += brakeForce * dt / 1000;
            if (speed < 0) speed = 0;
          }
          if (aiFlag == 0) {
            // Fires only on the frame the boost key goes down, since wasBraking holds last frame's
            // bit 8, and only when nitro is above 0.
            if ((inputFlags & 8) != 0 && !wasBraking && (state == 1 || state == 3) && nitro > 0) {
              if (nitroLevel != -1 && state != 1) {
                // Second press during a boost raises it to the stronger level.
                if (nitroLevel == 0 && nitro >= 122880) {
                  boostPending = 122880;
                  boostSpeedCap = topSpeed * 120 / 100;
                  speed += 500;
                  speed = speed < 0 ? 0 : (speed > topSpeed ? topSpeed : speed);
                  nitroLevel = 1;
                  boostDuration = 2000;
                  boostTimer = 0;
                }
              } else if (nitro >= 20480) {
                boostPending = 81920;
                boostSpeedCap = topSpeed * 110 / 100;
                state = 3;
                setAnimState(0);
                Game.boostTriggered = 1;
                speed += 500;
                speed = speed < 0 ? 0 : (speed > topSpeed ? topSpeed : speed);
                nitroLevel = 0;
                boostDuration = 2000;
                boostTimer = 0;
                Game.camera.addShake(170, 24, 8, 0);
              }
            }
            wasBraking = (inputFlags & 8) != 0;
          }
          if ((inputFlags & 2) != 0 || (inputFlags & 4) != 0) {
            inputFlags &= 1;
          }
          // Adds 256 (1/16 unit) per frame while nitro still equals nitroMark. A pickup through
          // sources 0..3 moves nitro off the mark and stops the trickle until consumeBoost lines
          // them up again.
          addNitro((byte) 4);
        }
        break;
      case 2:
        {
          if (aiFlag == 0) {
            readControls();
            addNitro((byte) 4);
          }
          // While spunOut is false the spin builds. For the player outside game over it ends as
          // soon as the curve is under 272 or bends the same way as spinDirection.
          if (!spunOut) {
            boolean recovered;
            if (aiFlag != 1 && Game.gameState != Game.STATE_OVER) {
              if (Math.abs(Game.steerInputs[0][segment]) < 272) {
                recovered = true;
              } else if ((Game.steerInputs[0][segment] < 0 ? -1 : (Game.steerInputs[0][segment] > 0 ? 1 : 0))
                  == (spinDirection < 0 ? -1 : (spinDirection > 0 ? 1 : 0))) {
                recovered = true;
              } else {
                recovered = false;
              }
            } else {
              recovered = false;
            }
            if (recovered) {
              clearSpinOut();
            }
            // spinTimer shakes steerAngle from side to side every two frames, with a size that
            // falls with the time left: 1000 ms gives ±284. Without it, steerAngle keeps growing
            // by spinAccel.
            if (spinTimer > 0) {
              spinTimer -= dt;
              steerAngle = 284 * spinTimer / 1000 * (Game.frameTick % 4 < 2 ? 1 : -1);
            } else {
              steerAngle += spinAccel * spinDirection;
            }
            int rateFactor = (Math.abs(Game.steerInputs[0][segment]) * 360 >> 12) + 1 >> 3;
            if (steerInput != 0) {
              yawRate += steerCurve[rateFactor] * steerInput;
            } else {
              yawRate -= 4 * (Game.steerInputs[0][segment] < 0 ? -1 : (Game.steerInputs[0][segment] > 0 ? 1 : 0));
            }
          } else if (Game.camera.effectTimer == 0) {
            steerAngle -= spinDecel * spinDirection;
            if (Math.abs(lateralOffset) <= Math.abs(curLateralMax)) {
              state = 1;
            }
          }
          if (Game.gameState == Game.STATE_OVER) {
            speedKick = 0;
            // At game over the car coasts down by the smaller of 102 and speed/8 per frame.
            speed -= 102 < speed >> 3 ? 102 : speed >> 3;
          } else {
            int accel = accelTable[gear] * dt / 1000;
            speed += accel;
            // A negative kick cannot pull the car below 1422 (about 49 km/h): if speed plus the
            // kick would fall under that, speed is only capped at 1422. Example: speed 2000 with
            // kick -1500 gives 500, so speed becomes 1422.
            if (speedKick < 0 && Math.abs(speed + speedKick) < 1422) {
              speed = speed < 1422 ? speed : 1422;
            } else {
              speed += speedKick;
            }
            if (Math.abs(speedKick) > 50) {
              // The kick decays toward 0 by a 32nd of its size with a floor of 30 per frame, and
              // snaps to 0 once within 50.
              speedKick -= (speedKick < 0 ? -1 : 1) * (30 > Math.abs(speedKick) >> 5 ? 30 : Math.abs(speedKick) >> 5);
            } else {
              speedKick = 0;
            }
          }
          speed = speed < 0 ? 0 : (speed > topSpeed + speedKick ? topSpeed + speedKick : speed);
          lateralOffset = lateralOffset < -maxDrift ? -maxDrift : (lateralOffset > maxDrift ? maxDrift : lateralOffset);
          steerAngle = steerAngle < -steerLimit ? -steerLimit : (steerAngle > steerLimit ? steerLimit : steerAngle);
          yawRate = yawRate < -40 ? -40 : (yawRate > 40 ? 40 : yawRate);
          break;
        }
      case 4:
        // When not paused, a state-4 car ends its update here. The speed decay below runs only
        // while Game.paused is set.
        if (!Game.paused) {
          if (aiFlag != 0) {
            // A computer car that is not a duel rival and is more than three segments behind the
            // player re-enters the race. In modes 1 and 3 it goes 15 segments ahead of the player
            // when randomRange(0, 100) is 75 or less, and otherwise 5 behind.
            if (!isDuelRival && relativeTrackDistance(Game.player) > 3) {
              if (Game.gameMode != 1 && Game.gameMode != 3) {
                startAiRace(segment + 1, 0);
              } else {
                boolean ahead = MathUtil.randomRange(0, 100) <= 75;
                if (ahead) {
                  startAiRace(Game.player.segment + 15, 0);
                } else {
                  startAiRace(Game.player.segment - 5, 0);
                }
              }
            }
            Game.refreshStandings();
          }
          return;
        }
        speed -= speed >> 3;
        break;
      default:
        break;
    }
    motion:
    if (aiFlag == 0) {
      // In state 5 the player glides toward the lane and quarter-segment point set by explode.
      // Other states move only above speed 102.
      if (state == 5) {
        trackX = MathUtil.lerp(targetX, trackX, 75);
        trackProgress = MathUtil.lerp(targetProgress, trackProgress, 75);
      } else if (speed > 102) {
        prevTrackX = trackX;
        prevProgress = trackProgress;
        int startProgress = trackProgress;
        prevSegment = segment;
        switch (state) {
          case 1:
          case 3:
          case 4:
            {
              // While steering away from the reference lateral by at least shiftWindow[gear],
              // speed changes by the shift table for that gear. The amount grows from shiftLow at
              // the window edge to shiftHigh at twice curLateralMax. Boosting skips this.
              if (targetLateral != 5000 && Math.abs(lateralOffset - targetLateral) >= shiftWindow[gear] && state != 3) {
                int lateralChange = MathUtil.interpolate(shiftLow[gear], shiftHigh[gear], shiftWindow[gear],
                    Math.abs(lateralOffset - targetLateral), curLateralMax << 1) * dt / 1000;
                speed += lateralChange;
              }
              if (speedKick < 0 && Math.abs(speed + speedKick) < 1422) {
                speed = speed < 1422 ? speed : 1422;
              } else {
                speed += speedKick;
              }
              if (Math.abs(speedKick) > 50) {
                speedKick -= (speedKick < 0 ? -1 : 1) * (30 > Math.abs(speedKick) >> 5 ? 30 : Math.abs(speedKick) >> 5);
              } else {
                speedKick = 0;
              }
              if (state == 1) {
                speed = speed < 0 ? 0 : (speed > topSpeed + speedKick ? topSpeed + speedKick : speed);
              }
              if (state == 3) {
                speed = speed < 0 ? 0 : (speed > boostSpeedCap + speedKick ? boostSpeedCap + speedKick : speed);
              }
              // Mode 3 steers by itself: lateralOffset eases toward -curve * 360 >> 12 at rate 40.
              if (Game.gameMode == 3) {
                int autoLateral = -Game.steerInputs[0][segment] * 360 >> 12;
                int prevLateral = lateralOffset;
                lateralOffset = MathUtil.lerp(autoLateral, lateralOffset, 40);
                lateralOffset = lateralOffset < curLateralMin ? curLateralMin : (lateralOffset > curLateralMax ? curLateralMax : lateralOffset);
                Game.camera.panX -= lateralOffset - prevLateral;
              }
              // The assist timer runs at a quarter of the rate while steering into the curve, so
              // the assist grows more slowly.
              if (assistTimer != -1 && this == Game.player) {
                int curve = Game.steerInputs[0][segment];
                if (curve != 0 && steerInput == (curve < 0 ? -1 : (curve > 0 ? 1 : 0))) {
                  assistTimer += dt / 4;
                } else {
                  assistTimer += dt;
                }
                if (assistTimer > assistLimit) {
                  assistTimer = assistLimit;
                }
                // The rate rises from assistFrom to assistTo as the timer nears assistLimit, then
                // is scaled by |curve| over 0..136. A curve of 68 gets half of it.
                int assist = MathUtil.interpolate(0,
                    MathUtil.interpolate(assistFrom, assistTo, 0, assistTimer, assistLimit) * dt / 1000,
                    0, Math.abs(curve), 136);
                if (aiFlag == 0) {
                  int prevLateral = lateralOffset;
                  lateralOffset += assist * steerInput;
                  lateralOffset = lateralOffset < curLateralMin ? curLateralMin : (lateralOffset > curLateralMax ? curLateralMax : lateralOffset);
                  Game.camera.panX -= lateralOffset - prevLateral;
                }
              }
              // The lateral offset acts as a heading angle: 1024 means straight ahead. Sideways
              // drift is cos(heading)·speed and forward motion is sin(heading)·speed, both >>12.
              int heading = 1024 - Math.abs(lateralOffset);
              int drift = (int) ((lateralOffset < 0 ? -1 : (lateralOffset > 0 ? 1 : 0))
                  * ((long) MathUtil.cos(heading) * speed * dt / 1000L) >> 12);
              // difficulty[1] is a percentage added to the drift. Example: drift 40 at 25 becomes
              // 50.
              int lateralStep = drift + drift * Game.difficulty[1] / 100;
              if (aiFlag == 0) {
                // In this branch aiFlag is 0, so lookAhead is 3 and scanAhead probes the next two
                // segments. Any lane with occupancy 0 is taken at once.
                if (Game.gameMode == 3) {
                  if (aiTargetSegment < segment) {
                    aiTargetSegment = -1;
                  }
                  if (aiTargetSegment == -1 && (collisionCooldown <= 0 || isDuelRival) && onTrack) {
                    int lookAhead = aiFlag == 0 ? 3 : 6;
                    if (segment + lookAhead < Game.lapSegments[0]) {
                      scan:
                      for (int ahead = 1; ahead < lookAhead; ahead++) {
                        Game.scanAhead(this, ahead);
                        if (aiFlag == 0) {
                          for (int lane = 0; lane < Game.laneOccupancy.length; lane++) {
                            if (Game.laneOccupancy[lane] == 0) {
                              aiTargetSegment = segment + ahead;
                              setLane(lane, false);
                              laneCooldown = 12;
                              break scan;
                            }
                          }
                        }
                        // A lane with occupancy 4 between the current and target lanes sets
                        // blocked to 1, and it then stays 1 for the rest of the loop.
                        int blocked = 0;
                        for (int lane = laneIndex < targetLane ? laneIndex : targetLane;
                            lane <= (laneIndex > targetLane ? laneIndex : targetLane); lane++) {
                          blocked = blocked == 0 && Game.laneOccupancy[lane] != 4
                              && (Game.laneOccupancy[lane] != 0 || Game.slotFree()) ? 0 : 1;
                        }
                        if (blocked != 0) {
                          aiTargetSegment = segment + ahead;
                          // The search checks lanes at growing distance, first to the right and
                          // then to the left, and needs occupancy -1 or 3. For the player it takes
                          // the next lane beyond the free one, and only if that lane is also -1 or
                          // 3.
                          search:
                          for (int offset = 0; offset < Game.laneOccupancy.length; offset++) {
                            for (int side = 0; side < 2; side++) {
                              int lane;
                              if ((lane = side == 0 ? laneIndex + offset : laneIndex - offset) >= 0
                                  && lane < Game.laneSlots
                                  && (Game.laneOccupancy[lane] == -1 || Game.laneOccupancy[lane] == 3)) {
                                if (aiFlag == 0) {
                                  int nextLane;
                                  if ((nextLane = lane + (side == 0 ? 1 : -1)) >= 0
                                      && nextLane < Game.laneSlots
                                      && (Game.laneOccupancy[nextLane] == -1 || Game.laneOccupancy[nextLane] == 3)) {
                                    setLane(nextLane, false);
                                  }
                                } else {
                                  setLane(lane, false);
                                }
                                laneCooldown = 12;
                                break search;
                              }
                            }
                          }
                          // Only the first blocked segment is handled, and aiTargetSegment then
                          // holds off new scans until the car passes it.
                          break;
                        }
                      }
                    }
                  }
                  // With no target segment set, updateAiLane may pick a random lane every
                  // blockInterval (2000 ms for the player).
                  if (aiTargetSegment == -1) {
                    updateAiLane(dt);
                  }
                  steerTowardLane(targetLane);
                } else {
                  // Outside mode 3 the player moves sideways by the drift plus crashDrift. Raised
                  // by a slide it moves only an eighth of the drift and crashDrift is not added.
                  if (slideMode == 0) {
                    trackX += lateralStep + crashDrift;
                  } else {
                    trackX += lateralStep >> 3;
                  }
                  if (crashDrift != 0) {
                    crashDrift -= 2 * (crashDrift < 0 ? -1 : (crashDrift > 0 ? 1 : 0));
                  }
                }
              }
              trackProgress += (int) ((long) MathUtil.sin(heading) * speed * dt / 1000L >> 12);
              shakeOffset = 0;
              // Mode 3 eases recoilSteer toward the automatic lateral. On straight segments it
              // leans toward -steerAngle when trackX barely changed, or ±227 in the direction
              // trackX moved.
              if (Game.gameMode == 3) {
                int autoLateral = -Game.steerInputs[0][segment] * 360 >> 12;
                recoilSteer = MathUtil.lerp(recoilSteer, (autoLateral - lateralOffset << 12) / 360, 25);
                if (Game.steerInputs[0][segment] == 0) {
                  if (Math.abs(prevTrackX - trackX) < 10) {
                    recoilSteer = MathUtil.lerp(recoilSteer, -steerAngle, 25);
                    break;
                  }
                  if (prevTrackX < trackX) {
                    recoilSteer = MathUtil.lerp(recoilSteer, 227, 25);
                    break;
                  }
                  if (prevTrackX > trackX) {
                    recoilSteer = MathUtil.lerp(recoilSteer, -227, 25);
                  }
                }
              }
              break;
            }
          // A spinning car slides sideways by yawRate only once the spin is building and spinTimer
          // has run out. Reaching a bound zeroes yawRate.
          case 2:
            {
              int heading = 1024 - Math.abs(lateralOffset);
              if (!spunOut && spinTimer <= 0) {
                trackX += yawRate;
              }
              trackProgress += (int) ((long) MathUtil.sin(heading) * speed * dt / 1000L >> 12);
              if (trackX < leftBound || trackX > rightBound) {
                yawRate = 0;
              }
              break;
            }
          default:
            break;
        }
        Game.updateCarLane(this);
        if (trackX < leftBound || trackX > rightBound) {
          if (aiFlag == 0) {
            crashDrift = 0;
          }
          if (Game.probeTrack(trackProbeX, trackProbeY, 0) != -1) {
            crashDrift = 0;
          }
        }
        if (aiFlag == 0 && (trackX < leftBound || trackX > rightBound)) {
          // Scraping the track edge pushes the car back and costs speed.
          recoilLateral = -lateralOffset;
          recoilSteer = -steerAngle - (lateralOffset < 0 ? -1 : (lateralOffset > 0 ? 1 : 0)) * maxSteer;
          speed = speed * 99 / 100;
          if (trackX < leftBound) {
            emitTireSmoke(0);
          } else {
            emitTireSmoke(1);
          }
        }
        // The clamp comes after the edge checks above, which need the unclamped trackX.
        trackX = trackX < leftBound ? leftBound : (trackX > rightBound ? rightBound : trackX);
        int carriedCurve = 0;
        // carriedCurve keeps the old segment's curve for the part of it just covered. Example:
        // from progress 900 on a curve of 100 this gives 100 * 124 >> 10 = 12, and the new segment
        // adds its own share.
        if (trackProgress >= 1024) {
          carriedCurve = Game.steerInputs[0][segment] * (1024 - startProgress) >> 10;
          startProgress = 0;
          trackProgress -= 1024;
          segment++;
          if (segment >= Game.lapSegments[0]) {
            segment = 0;
            lapCount++;
            Game.redrawFlags |= 0x13;
            if (aiFlag == 0) {
              Game.recordLapTime();
              Game.refreshStandings();
              Game.updateLapDisplay();
              int lapsLeft;
              // lapsLeft is the laps still to race after this one. The count-down effect is
              // skipped at game over and in mode 4.
              if ((lapsLeft = Game.lapTotal(5) - lapCount - 1) >= 0 && Game.gameState != Game.STATE_OVER && Game.gameMode != 4) {
                EffectManager.spawnBeat(lapsLeft + 137, 300, 1500);
              }
              // On a player lap, computer cars in state 4 beyond segment 10 restart one segment
              // further on.
              if (Game.cars != null) {
                for (int i = 0; i < Game.cars.length; i++) {
                  if (Game.cars[i].state == 4 && Game.cars[i].segment > 10) {
                    Game.cars[i].startAiRace(Game.cars[i].segment + 1, 0);
                  }
                }
              }
            }
          }
        }
        // The curve covered this frame shifts lateralOffset by a sixteenth, so a curved segment
        // drifts the car unless it is steered against. Spinning cars skip this.
        if (state != 2) {
          int curveShift = carriedCurve + (Game.steerInputs[0][segment] * (trackProgress - startProgress) >> 10);
          lateralVelocity = curveShift;
          lateralOffset += MathUtil.lerp(lateralVelocity, curveShift, 25) / 16;
          lateralOffset = lateralOffset < curLateralMin ? curLateralMin : (lateralOffset > curLateralMax ? curLateralMax : lateralOffset);
        }
      }
    } else if (raceActive) {
      if (finished && !onTrack) {
        raceActive = false;
        onTrack = false;
      } else {
        // A computer car in state 4 keeps following the player's pace from stage 18 on it does not
        // move at all.
        if (state == 4) {
          if (Game.stage >= 18) {
            break motion;
          }
          followPlayer(dt);
        }
        Game.player.laneIndex = Game.laneForTrackPos(Game.player.trackX);
        // The costly decisions for computer cars run on only one frame in cars.length, chosen by
        // aiSlot. With six cars each decides every sixth frame and just moves on the others.
        if (Game.frameTick % Game.cars.length == aiSlot) {
          // rivalGap is how many segments ahead of the player a duel rival holds, chosen by its
          // weapon kind.
          if (isDuelRival && rivalMode != 2) {
            switch (weapon.kind) {
              case 1:
              case 2:
                rivalGap = -2;
                break;
              case 3:
                rivalGap = -3;
                break;
              case 4:
                rivalGap = -4;
                break;
              case 5:
              case 6:
                rivalGap = -4;
                break;
              case 7:
              case 8:
                rivalGap = -5;
                break;
              case 9:
                rivalGap = -5;
                break;
              case 10:
                rivalGap = -1;
                break;
              case 11:
                rivalGap = -5;
                break;
              default:
                break;
            }
          }
          int prevSpeed = speed;
          int gap = relativeTrackDistance(Game.player);
          int lastSlot = Game.standings.length - 1;
          // A lower number is a faster lerp. Cars ahead of the player use 2, and others 5 +
          // (lastSlot - racePosition). Example: 6 standings and position 3 give 7.
          int approachRate = racePosition < Game.player.racePosition ? 2 : 5 + (lastSlot - racePosition);
          int desiredSpeed;
          // gap is the player's segment distance minus this car's, so a negative gap means the
          // player is behind. carType 4 waits at 3/4 of the player's speed when it is more than
          // rivalGap ahead, matches the player inside that, and chases at 4/3 when the player
          // leads, never under minSpeed.
          if (raceOver) {
            desiredSpeed = 0;
          } else if (carType == 4) {
            if (gap < 0 && !finished) {
              if (gap < rivalGap) {
                desiredSpeed = Game.player.speed * 3 / 4;
              } else {
                desiredSpeed = Game.player.speed;
              }
            } else {
              desiredSpeed = (Game.player.speed << 2) / 3;
            }
            if (desiredSpeed < minSpeed) {
              desiredSpeed = minSpeed;
            }
            approachRate = 40;
          } else if (isDuelRival) {
            if (gap <= 0 && !finished) {
              if (gap < rivalGap) {
                desiredSpeed = Game.player.speed * 3 / 4;
              } else if (gap > rivalGap) {
                desiredSpeed = Game.player.speed * 5 / 3;
              } else {
                desiredSpeed = Game.player.speed;
              }
            } else {
              desiredSpeed = Game.player.speed * 5 / 3;
            }
          } else if (Game.gameMode == 3) {
            if (Game.player.racePosition - racePosition > 2) {
              if (onTrack) {
                desiredSpeed = Game.player.speed * 5 / 3;
              } else {
                desiredSpeed = Game.player.speed;
              }
            } else if (racePosition - Game.player.racePosition > 2) {
              if (onTrack) {
                desiredSpeed = Game.player.speed * 3 / 4;
              } else {
                desiredSpeed = Game.player.speed;
              }
            } else if (gap >= 0) {
              desiredSpeed = Game.player.speed * 6 / 3;
            } else if (gap < startSlot) {
              desiredSpeed = Game.player.speed / 2;
            } else if (gap > startSlot) {
              desiredSpeed = (Game.player.speed << 2) / 3;
            } else {
              desiredSpeed = Game.player.speed;
            }
          } else {
            desiredSpeed = aiBaseSpeed + aiSpeedBonus;
          }
          // When the player is one or two segments behind, the speed is held between minSpeed and
          // the player's speed times aiAggression, a percentage from 120..150.
          if (gap < 0 && gap > -3 && carType != 4) {
            int speedCap = minSpeed > Game.player.speed * aiAggression / 100 ? minSpeed : Game.player.speed * aiAggression / 100;
            desiredSpeed = desiredSpeed < minSpeed ? minSpeed : (desiredSpeed > speedCap ? speedCap : desiredSpeed);
          }
          speed = MathUtil.lerp(speed, desiredSpeed, approachRate);
          // A drafting car ignores the plan and runs at the player's forward speed, sin(heading) *
          // speed >> 12.
          if (drafting) {
            speed = MathUtil.sin(1024 - Math.abs(Game.player.lateralOffset)) * Game.player.speed >> 12;
            speed = speed < minSpeed ? minSpeed : (speed > topSpeed ? topSpeed : speed);
          }
          // Below minSpeed a car that was above it is held at minSpeed. One that is not speeding
          // up jumps to 4/3 of its last speed, at least 102. Example: 300 falling to 280 becomes
          // 400.
          if (speed < minSpeed && !raceOver) {
            if (prevSpeed > minSpeed) {
              speed = minSpeed;
            } else if (speed <= prevSpeed) {
              speed = (prevSpeed << 2) / 3 > 102 ? (prevSpeed << 2) / 3 : 102;
            }
          }
          // With no ammo the refill countdown runs. Otherwise mode 1 fires when the player is 2..6
          // segments behind and mode 0 when 4..6 behind. Mode 0 also needs rivalInRange whenever
          // canReleaseRival holds.
          if (rivalMode != 2 && raceActive && onTrack && hasRival) {
            if (rivalCooldown > 0) {
              rivalCooldown -= dt;
            } else {
              int rivalDistance = relativeTrackDistance(Game.player);
              // With no ammo, the countdown refills ammo to rivalAmmo every rivalCountdownReset
              // ms.
              if (weapon.ammo <= 0) {
                rivalCountdown -= dt;
                if (rivalCountdown <= 0) {
                  rivalCountdown = rivalCountdownReset;
                  weapon.ammo = rivalAmmo;
                }
              } else if (rivalDistance < 0) {
                if (rivalMode == 1 && rivalDistance > -7 && rivalDistance < -1) {
                  releaseRival();
                  weapon.trigger(false);
                }
                if (rivalMode == 0 && rivalDistance > -7 && rivalDistance < -3) {
                  boolean fire = true;
                  if (Game.canReleaseRival(weapon)) {
                    fire = Game.rivalInRange(this);
                  }
                  if (fire) {
                    releaseRival();
                    weapon.trigger(false);
                  }
                }
              }
            }
          }
          // Drafting starts once the player is within half a segment (512 units), a pass is
          // counted, and no other car is drafting. activeRivals is shared, so each car that sets
          // drafting must lower it again when it stops.
          if (carType != 4) {
            int distance = relativeDistance(Game.player);
            if (Game.gameMode != 3 && passCount + passPending >= 1 && aiTargetSegment == -1 && collisionCooldown <= 0
                && distance <= 512 && distance >= -512) {
              if (Game.activeRivals <= 1) {
                if (draftRoll == -1) {
                  draftRoll = MathUtil.randomRange(0, 100);
                }
                if (draftRoll <= 50) {
                  if (!drafting) {
                    drafting = true;
                    Game.activeRivals++;
                  }
                  aiChangeTimer -= dt;
                  if (aiChangeTimer < 0) {
                    // The target is the lane one past the player on the far side. Example: player
                    // in lane 2 and this car in lane 1 aims for lane 3, and it re-aims every 2000
                    // ms.
                    setLane(Game.player.laneIndex + (Game.player.laneIndex > laneIndex ? 1 : -1), false);
                    aiChangeTimer = 2000;
                  }
                }
              }
            } else {
              if (drafting) {
                drafting = false;
                Game.activeRivals--;
              }
              draftRoll = -1;
              aiChangeTimer = 2000;
            }
          }
          updateAiLane(dt);
          followPlayer(dt);
          // The pose leans toward the target lane by ±3, against the curve by 5 and by the probe
          // value. lateralAdjust moves at most one step per frame toward that goal.
          if (slideMode == 0 && segment < Game.lapSegments[0] && Game.isSegmentLoaded(segment)) {
            int playerGap = relativeTrackDistance(Game.player);
            int steerBias = 0;
            if (targetLane < laneIndex) {
              steerBias = -3;
            } else if (targetLane > laneIndex) {
              steerBias = 3;
            }
            if (Game.steerInputs[0][segment] > 0) {
              steerBias -= 5;
            } else if (Game.steerInputs[0][segment] < 0) {
              steerBias += 5;
            }
            Game.updateCarLane(this);
            int probe;
            if (Game.steerInputs[0][segment] != 0) {
              probe = trackProbeX >> 10;
            } else {
              probe = trackProbeX >> 8;
            }
            int desiredAdjust = steerBias - probe;
            if (lateralAdjust != desiredAdjust) {
              lateralAdjust += desiredAdjust - lateralAdjust < 0 ? -1 : (desiredAdjust - lateralAdjust > 0 ? 1 : 0);
            }
            // The lean is limited to ±lateralSpeed. When the player is two or more segments behind
            // it may reach ±(lateralSpeed + 2).
            if (playerGap > -2) {
              lateralAdjust = lateralAdjust < -lateralSpeed ? -lateralSpeed : (lateralAdjust > lateralSpeed ? lateralSpeed : lateralAdjust);
            } else {
              lateralAdjust = lateralAdjust < -(lateralSpeed + 2) ? -(lateralSpeed + 2)
                  : (lateralAdjust > lateralSpeed + 2 ? lateralSpeed + 2 : lateralAdjust);
            }
            setPose(lateralAdjust);
          }
        } else {
          followPlayer(dt);
        }
      }
    }
    // Gear is the highest i + 1 with speed at or above gearSpeeds[i], from 0 to gearCount - 1.
    // Example: gearSpeeds {500, 1000, 1500} at speed 1200 gives gear 2.
    int prevGear = gear;
    gear = 0;
    for (int i = gearCount - 2; i >= 0; i--) {
      if (speed >= gearSpeeds[i]) {
        gear = i + 1;
        break;
      }
    }
    // An upshift jolts the player's sprite 3 pixels for a frame.
    if (aiFlag == 0 && prevGear < gear) {
      shakeOffset = 3;
    }
    if (wobbleTimer > 0) {
      if (aiFlag == 0) {
        shakeOffset = MathUtil.randomRange(-1, 1);
      }
      wobbleTimer -= dt;
    }
    frameTime = dt;
    // speedTarget eases speed by |speedRate| per second and lands exactly on it, then clears to
    // -1. Example: 3000 toward 2500 at rate 1000 with dt 50 takes ten frames of -50.
    if (speedTarget != -1 && speed != speedTarget) {
      int direction = speedTarget - speed < 0 ? -1 : (speedTarget - speed > 0 ? 1 : 0);
      int delta = direction * Math.abs(speedRate) * dt / 1000;
      speed += delta;
      if ((speedTarget - speed < 0 ? -1 : (speedTarget - speed > 0 ? 1 : 0)) != direction) {
        speed = speedTarget;
        speedTarget = -1;
      }
    }
    // Each frame burns boostPending * dt / boostDuration, a share of what is left rather than a
    // fixed amount. Example: 81920 at dt 50 burns 2048 first. Whatever is left when the 2000 ms
    // end is burned at once.
    if (state == 3) {
      boostTimer += dt;
      if (boostTimer < boostDuration) {
        int nitroBurn = boostPending * dt / boostDuration;
        consumeBoost(nitroBurn);
        boostPending -= nitroBurn;
        shakeOffset = MathUtil.randomRange(0, 4);
        Game.camera.shake = 3;
      } else {
        consumeBoost(boostPending);
        boostPending = 0;
        resetToDriving();
      }
    }
    // Slide height rises linearly to slideTotal over 500 ms, falls over 750 ms, then smokes for
    // 500 ms. Example: slideTotal 500 is 250 high at 250 ms. Speed loses 1/64 per frame above 20
    // km/h.
    if (slideMode == 0) {
      heightOffset = MathUtil.lerp(heightOffset, 0, 40);
    } else {
      slideTimer += dt;
      switch (slideMode) {
        case 1:
          if (slideTimer < 500) {
            setPose(11);
            heightOffset = slideTimer * slideTotal / 500;
            slideSmoke = heightOffset >> 1;
            if (getSpeedKmh() > 20) {
              speed = speed * 63 >> 6;
            }
            break;
          }
          slideTimer = 0;
          slideMode = 2;
          break;
        case 2:
          if (slideTimer < 750) {
            setPose(12);
            heightOffset = slideTotal - slideTimer * slideTotal / 750;
            slideSmoke = heightOffset >> 1;
            if (getSpeedKmh() > 20) {
              speed = speed * 63 >> 6;
            }
            break;
          }
          slideTimer = 0;
          heightOffset = 0;
          slideMode = 3;
          setPose(0);
          break;
        case 3:
          if (slideTimer < 500) {
            if (aiFlag == 0) {
              slideSmoke = MathUtil.randomRange(0, 500 - slideTimer) >> 3;
              emitTireSmoke(0);
              emitTireSmoke(1);
            }
            break;
          }
          slideSmoke = 0;
          slideTimer = 0;
          slideMode = 0;
          break;
        default:
          break;
      }
      if (aiFlag == 0) {
        Game.camera.bounce = slideSmoke;
      }
    }
    // Recoil is applied a quarter per frame and the remainder once under 11. Example: 400 gives
    // steps of 100, 75, 56 and so on. Steering recoil below uses thirds.
    if (recoilLateral != 0 && this == Game.player) {
      int recoilStep = recoilLateral / 4;
      recoilLateral -= recoilStep;
      lateralOffset += recoilStep;
      if (Math.abs(recoilLateral) < 11) {
        lateralOffset += recoilLateral;
        recoilLateral = 0;
      }
      lateralOffset = lateralOffset < curLateralMin ? curLateralMin : (lateralOffset > curLateralMax ? curLateralMax : lateralOffset);
    }
    if (recoilSteer != 0 && this == Game.player) {
      int recoilStep = recoilSteer / 3;
      recoilSteer -= recoilStep;
      steerAngle += recoilStep;
      if (Math.abs(recoilSteer) < 11) {
        steerAngle += recoilSteer;
        recoilSteer = 0;
      }
      steerAngle = steerAngle < minSteer ? minSteer : (steerAngle > maxSteer ? maxSteer : steerAngle);
    }
  }

  /**
   * gear counts from 0, and the returned value counts from 1.
   */
  public final int getGear() {
    return gear + 1;
  }

  /**
   * Unit 1 gives km/h (speed * 36 / 1024, so 2048 is 72). Unit 2 converts through 1.609344 km per
   * mile, so 2048 is 44 mph. Any other unit returns the raw speed.
   */
  public final int getSpeedKmh() {
    switch (Game.unitSystem) {
      case 1:
        return speed * 36 >> 10;
      case 2:
        return (int) (speed * 36L * 1000000L / 1609344L) >> 10;
      default:
        return speed;
    }
  }

  /**
   * Always km/h, whatever unitSystem is set.
   */
  public final int getTopSpeedKmh() {
    return topSpeed * 36 >> 10;
  }

  /**
   * Puts the car at the start of segment seg and recomputes laneIndex from trackX.
   */
  public final void setTrackPosition(int x, int offset, int seg) {
    this.trackX = x;
    trackProgress = 0;
    this.segment = seg;
    laneIndex = Game.laneForTrackPos(this.trackX);
  }

  /**
   * Puts the car on segment 0 at trackX 0 with no speed and no slide, and returns the HUD colour
   * to its start value. The stored boost lock is cleared so the first jump pad fires again.
   */
  public final void resetToStart() {
    shrinking = false;
    Game.hudColor = 0xFF00FF00;
    Game.hudColorTimer = 0;
    setTrackPosition(0, 0, 0);
    lapCount = 0;
    inputFlags = 4;
    prevInputFlags = 4;
    speed = 0;
    pose = centerPose;
    slideMode = 0;
    boostLockSegment = -1;
    boostLockLap = -1;
    activeWeapon = weapon;
    resetToDriving();
    animState = -1;
    spareWeapon.setMode((byte) 0);
  }

  /**
   * Starts the raised slide (slideMode 1) at most once per segment and lap, only above 20 km/h and
   * only when not already sliding. For the player it also ends a spin in progress.
   */
  public final void startBoost(int strength) {
    if (segment == boostLockSegment && lapCount == boostLockLap) {
      return;
    }
    if (getSpeedKmh() < 20) {
      return;
    }
    if (slideMode != 0) {
      return;
    }
    // Example: strength 8 at speed 3000 gives 24000 >> 6 = 375. The peak height is kept within
    // 250..1000.
    slideTotal = strength * speed >> 6;
    slideTotal = slideTotal < 250 ? 250 : (slideTotal > 1000 ? 1000 : slideTotal);
    slideTimer = 0;
    slideMode = 1;
    boostLockLap = lapCount;
    boostLockSegment = segment;
    if (aiFlag == 0) {
      clearSpinOut();
    }
  }

  /**
   * Source 0 adds 5 units, sources 1 and 2 add 30, source 3 adds 1, and source 4 is the per-frame
   * trickle. The HUD is flagged only when the whole-unit count changes.
   */
  public final void addNitro(byte source) {
    int previousUnits = nitro >> 12;
    switch (source) {
      case 0:
        nitro += 20480;
        break;
      case 1:
        nitro += 122880;
        break;
      case 2:
        nitro += 122880;
        break;
      case 3:
        nitro += 4096;
        break;
      case 4:
        if (nitroMark == nitro) {
          nitroMark = nitro += 256;
        }
        break;
      default:
        break;
    }
    if (nitro >= 409600) {
      nitro = 409600;
    }
    if (previousUnits != nitro >> 12) {
      Game.redrawFlags |= 4;
    }
  }

  /**
   * Puffs appear only when not sliding (3 puffs) or in the smoke phase (1 puff). Side 0 uses
   * attachment point 2 and particle type 3, side 1 uses point 3 and type 1.
   */
  private void emitTireSmoke(int side) {
    if (slideMode != 0 && slideMode != 3) {
      return;
    }
    int puffs = 3;
    if (slideMode == 3) {
      puffs = 1;
    }
    Game.setCarFrame(this, side + 2);
    int smokeX = project(spriteOffsets[0], screenX);
    int smokeY = project(spriteOffsets[1], screenY) + shakeOffset;
    if (side == 0) {
      for (int i = 0; i < puffs; i++) {
        Game.effects.spawnParticles(smokeX, smokeY, (byte) 3);
      }
      return;
    }
    for (int i = 0; i < puffs; i++) {
      Game.effects.spawnParticles(smokeX, smokeY, (byte) 1);
    }
  }

  /**
   * -1 stops the icons. Other states also restart flashTimer from animFrameTable.
   */
  private void setAnimState(int newState) {
    animState = newState;
    if (animState != -1) {
      EffectManager.flashTimer = animFrameTable[newState];
    }
  }

  /**
   * Maps seg from track onto track 0, wrapping by the lap length or using segmentBounds. Example:
   * lap 100 with seg 103 on track 0 gives 3. It then moves forward to the first segment whose lane
   * scans as -1.
   */
  private void placeOnTrack(int track, int seg) {
    laneIndex = Game.laneForTrackPos(trackX);
    if (seg >= Game.lapSegments[track]) {
      if (track == 0) {
        seg -= Game.lapSegments[track];
      } else {
        seg = Game.segmentBounds[track][1] + (seg - Game.lapSegments[track]);
        track = 0;
      }
    } else if (seg < 0) {
      if (track == 0) {
        seg += Game.lapSegments[track];
      } else {
        seg = Game.segmentBounds[track][0] + seg;
        track = 0;
        if (seg < 0) {
          seg += Game.lapSegments[0];
        }
      }
    }
    segment = seg;
    // Look ahead for the first segment whose lane is free.
    int ahead = 0;
    while (ahead < 15) {
      Game.scanAhead(this, ahead);
      if (Game.laneOccupancy[laneIndex] == -1) {
        segment = seg + ahead;
        return;
      }
      ahead++;
      // When the scan reaches lap end it goes on from the first segment of the lap. If no lane
      // is ever free, the loop does not end.
      if (seg + ahead >= Game.lapSegments[track]) {
        if (track == 0) {
          seg += ahead - Game.lapSegments[track];
        } else {
          seg = Game.segmentBounds[track][1];
          track = 0;
        }
        segment = seg;
        ahead = 0;
      }
    }
  }

  /**
   * Computer cars lose 600 fuel at once. The player instead enters state 5 and glides to the
   * lane's trackX and a quarter of the segment before update ends the sequence.
   */
  public final void explode(int lane) {
    if (aiFlag != 0) {
      applyDamageWithScaling(-600, (byte) 3, false);
      return;
    }
    state = 5;
    targetX = Game.trackPosForLane(lane);
    targetProgress = 256;
  }

  /**
   * Read only as boostReady, which lets counter-steering into a curve of 272 or more start a spin.
   * This needs a player car at or above lowSpeedLimit that is not already spinning.
   */
  public final boolean canUseBoost() {
    if (aiFlag == 1) {
      return false;
    }
    if (speed < lowSpeedLimit) {
      return false;
    }
    if (state == 2) {
      return false;
    }
    if (Math.abs(Game.steerInputs[0][segment]) >= 272) {
      return true;
    }
    return false;
  }

  /**
   * Mode 3 ignores spins until game over. spunOut false marks the building phase that update works
   * through.
   */
  public final void startSpinOut(int direction) {
    if (Game.gameMode == 3 && Game.gameState != Game.STATE_OVER) {
      return;
    }
    state = 2;
    spinDirection = direction;
    spunOut = false;
    Game.camera.addShake(64, 4, 8, 60);
    if (animState != -1) {
      setAnimState(2);
    }
    yawRate = 0;
  }

  /**
   * Only a spinning car is marked as recovering. update returns it to state 1 later.
   */
  private void clearSpinOut() {
    if (state != 2) {
      return;
    }
    spunOut = true;
    Game.camera.zoomOffset = 0;
  }

  /**
   * laneDelta is both the segment offset and the lane. Example: player on segment 99 of 100 with
   * laneDelta 2 gives segment 2 (wrapped) in lane 2. The car then leans 4 poses toward the
   * player's lane.
   */
  final void respawnNear(int laneDelta) {
    segment = Game.player.segment + 1 + laneDelta;
    if (segment >= Game.lapSegments[0]) {
      segment -= Game.lapSegments[0];
    } else if (segment < 0) {
      segment += Game.lapSegments[0];
    }
    setLane(laneDelta, true);
    setTrackPosition(Game.trackPosForLane(laneIndex), 0, segment);
    if (laneIndex < Game.player.laneIndex) {
      setPose(4);
      return;
    }
    if (laneIndex > Game.player.laneIndex) {
      setPose(-4);
    }
  }

  /**
   * Straight-line motion for computer cars: progress += speed * dt / 1000 with a lap wrap.
   * Drafting pulls toward the player by up to 512 / 8 = 64 units per frame. raceOver is set after
   * lapTotal(5) laps once the car is off screen.
   */
  private void followPlayer(int delta) {
    prevTrackX = trackX;
    prevProgress = trackProgress;
    prevSteerInput = steerInput;
    steerTowardLane(targetLane);
    prevSegment = segment;
    trackProgress += speed * delta / 1000;
    if (drafting) {
      int draft = relativeDistance(Game.player);
      int pull = draft < -512 ? -512 : (draft > 512 ? 512 : draft);
      trackProgress += pull >> 3;
    }
    if (trackProgress >= 1024) {
      trackProgress -= 1024;
      segment++;
      if (segment >= Game.lapSegments[0]) {
        segment = 0;
        lapCount++;
      }
    }
    if (lapCount >= Game.lapTotal(5) && !onTrack) {
      raceOver = true;
    }
  }

  /**
   * Moves the weapon 24 or 40 pixels toward rivalTargetX. Crossing the target re-aims it through
   * resetRivalTarget. Kind 4 shifts with the player's sideways movement. The cooldown is raised to
   * at least rivalWaitMin.
   */
  private void releaseRival() {
    if (rivalMode == 2) {
      return;
    }
    switch (weapon.kind) {
      case 1:
      case 2:
        if (weapon.cooldown <= 0) {
          int previousX = weapon.x;
          weapon.x += weapon.x < rivalTargetX ? 24 : -24;
          if ((weapon.x - rivalTargetX < 0 ? -1 : (weapon.x - rivalTargetX > 0 ? 1 : 0))
              != (previousX - rivalTargetX < 0 ? -1 : (previousX - rivalTargetX > 0 ? 1 : 0))) {
            resetRivalTarget();
          }
          rivalCooldown = rivalCooldown > rivalWaitMin ? rivalCooldown : rivalWaitMin;
        }
        break;
      case 3:
        if (weapon.cooldown <= 0) {
          int previousX = weapon.x;
          weapon.x += weapon.x < rivalTargetX ? 40 : -40;
          if ((weapon.x - rivalTargetX < 0 ? -1 : (weapon.x - rivalTargetX > 0 ? 1 : 0))
              != (previousX - rivalTargetX < 0 ? -1 : (previousX - rivalTargetX > 0 ? 1 : 0))) {
            resetRivalTarget();
          }
          rivalCooldown = rivalCooldown > rivalWaitMin ? rivalCooldown : rivalWaitMin;
        }
        break;
      case 4:
        weapon.x -= 64 * (Game.player.trackX - Game.player.prevTrackX) / 2048;
        rivalCooldown = rivalCooldown > rivalWaitMin ? rivalCooldown : rivalWaitMin;
        break;
      case 5:
      case 6:
        if (weapon.cooldown <= 0) {
          int previousX = weapon.x;
          weapon.x += weapon.x < rivalTargetX ? 40 : -40;
          if ((weapon.x - rivalTargetX < 0 ? -1 : (weapon.x - rivalTargetX > 0 ? 1 : 0))
              != (previousX - rivalTargetX < 0 ? -1 : (previousX - rivalTargetX > 0 ? 1 : 0))) {
            resetRivalTarget();
          }
          rivalCooldown = rivalCooldown > rivalWaitMin ? rivalCooldown : rivalWaitMin;
        }
        break;
      case 7:
      case 8:
        rivalCooldown = rivalCooldown > rivalWaitMin ? rivalCooldown : rivalWaitMin;
        break;
      default:
        break;
    }
    // The weapon stays within -64..192, up to 64 pixels beyond each side of the 128-pixel view.
    weapon.x = weapon.x < -64 ? -64 : (weapon.x > 192 ? 192 : weapon.x);
  }

  /**
   * Empties the ammo so the refill countdown restarts. It places the weapon 64 pixels beside the
   * car on the side away from the player, aimed 96 pixels back across. Example: car at x 80,
   * player at 50 puts the weapon at 144 aimed at 48.
   */
  final void resetRivalTarget() {
    if (rivalMode == 2) {
      return;
    }
    weapon.ammo = 0;
    rivalCountdown = 0;
    switch (weapon.kind) {
      case 1:
      case 2:
        weapon.y = Game.player.screenY;
        weapon.x = screenX > Game.player.screenX ? screenX + 64 : screenX - 64;
        rivalTargetX = screenX > Game.player.screenX ? weapon.x - 96 : weapon.x + 96;
        rivalWaitMin = 0;
        return;
      case 3:
      case 5:
      case 6:
        weapon.y = Game.player.screenY;
        weapon.x = screenX > Game.player.screenX ? screenX + 64 : screenX - 64;
        rivalTargetX = screenX > Game.player.screenX ? weapon.x - 96 : weapon.x + 96;
        rivalWaitMin = 500;
        return;
      case 4:
        weapon.y = Game.player.screenY;
        weapon.x = Game.player.screenX;
        rivalWaitMin = 1500;
        return;
      case 7:
      case 8:
        weapon.y = Game.player.screenY;
        weapon.x = screenX < 64 ? screenX + 60 : screenX - 60;
        rivalWaitMin = 3000;
        return;
      case 9:
      case 11:
        rivalWaitMin = 2500;
        break;
      default:
        break;
    }
  }

  /**
   * A computer car behind the player and off screen snaps to a lane offset from the player by the
   * gap in places. Otherwise, with blockInterval set, it picks a new random lane every
   * blockInterval ms, unless it is drafting, slow, raised or recovering from a hit.
   */
  private void updateAiLane(int delta) {
    if (aiFlag != 0 && racePosition > Game.player.racePosition && !onTrack && !rivalPassed) {
      setLane(Game.player.laneIndex + (Game.player.laneIndex < Game.laneSlots >> 1
          ? racePosition - Game.player.racePosition + 1 : Game.player.racePosition - racePosition - 1), true);
      return;
    }
    if (!onTrack) {
      return;
    }
    if (aiTargetSegment != -1) {
      return;
    }
    if (blockInterval != -1 && !drafting && collisionCooldown <= 0) {
      if (speed < 102) {
        return;
      }
      if (heightOffset != 0) {
        return;
      }
      blockTimer -= delta;
      if (blockTimer < 0) {
        blockTimer = blockInterval;
        rivalPassed = false;
        int previousLane = targetLane;
        // setLane is repeated until the random lane differs from the current target.
        while (previousLane == targetLane) {
          setLane(MathUtil.randomRange(0, Game.laneSlots - 1), false);
        }
        laneCooldown = 12;
      }
    }
  }

  /**
   * laneCooldown is the lerp rate: 12 after a chosen change, 25 after a hit, and back to 6 once
   * the lane is reached, which also ends the collision cooldown. Cars in state 4 are not clamped
   * to the bounds.
   */
  private void steerTowardLane(int lane) {
    int laneX = Game.trackPosForLane(lane);
    trackX = MathUtil.lerp(trackX, laneX, laneCooldown);
    laneIndex = Game.laneForTrackPos(trackX);
    if (laneIndex == targetLane) {
      laneCooldown = 6;
      collisionCooldown = 0;
    }
    if (state != 4) {
      trackX = trackX < leftBound ? leftBound : (trackX > rightBound ? rightBound : trackX);
    }
  }

  /**
   * Segments from this car to other across laps, positive when other is ahead. Example: lap 100,
   * this car on lap 1 segment 5 and other on lap 0 segment 98 gives 98 - 105 = -7.
   */
  final int relativeTrackDistance(RaceCar other) {
    return other.lapCount * Game.lapSegments[0] + other.segment - (lapCount * Game.lapSegments[0] + segment);
  }

  /**
   * The same gap in progress units, 1024 per segment plus the difference within the segment.
   */
  final int relativeDistance(RaceCar other) {
    return (relativeTrackDistance(other) << 10) + (other.trackProgress - trackProgress);
  }

  /**
   * Puts a computer car back in the race: full fuel, state 1, speed 0, placed at seg on the first
   * free lane, with a new start slot.
   */
  final void startAiRace(int seg, int unused) {
    spareWeapon.setMode((byte) 0);
    shrinking = false;
    fuel = 600;
    raceActive = true;
    state = 1;
    placeOnTrack(0, seg);
    speed = 0;
    startSlot = -Game.pickStartSlot(this, Game.gameMode == 3 ? 2 : 0, 4);
  }

  /**
   * The lane is clamped to 0..laneSlots - 1. snap moves trackX at once, otherwise steerTowardLane
   * eases toward it.
   */
  final void setLane(int lane, boolean snap) {
    targetLane = lane;
    targetLane = targetLane < 0 ? 0 : (targetLane > Game.laneSlots - 1 ? Game.laneSlots - 1 : targetLane);
    if (snap) {
      laneIndex = targetLane;
      prevTrackX = trackX;
      trackX = Game.trackPosForLane(laneIndex);
    }
  }

  /**
   * Widths depend on pose, and getLaneWidth gives the mirrored side, so a leaning car is wider on
   * one side.
   */
  private boolean overlapsOpponent(RaceCar other) {
    int myWidth = trackWidths[pose];
    int myMirrorWidth = getLaneWidth(pose);
    int otherWidth = other.trackWidths[other.pose];
    int otherMirrorWidth = other.getLaneWidth(other.pose);
    int myX = this.trackX;
    int otherX = other.trackX;
    if (myX == otherX) {
      return true;
    }
    // Two cars overlap when they swapped sides since the last frame, or when the edges touch.
    // Example: this car at 300 with width 100 and the other at 150 with mirror width 80 touch
    // because 200 < 230.
    if (myX > otherX && (prevTrackX < other.prevTrackX || myX - myWidth < otherX + otherMirrorWidth)) {
      return true;
    }
    if (myX < otherX && (prevTrackX > other.prevTrackX || myX + myMirrorWidth > otherX - otherWidth)) {
      return true;
    }
    return false;
  }

  /**
   * gapNow is this car's distance ahead of other in progress units. One branch runs, chosen by
   * whether this car was ahead or behind and whether it was already within the other's
   * contactRange. Side contact calls resolveSideCollision, and a car closing in from behind is a
   * rear hit.
   */
  final void handleCollision(RaceCar other) {
    if (state == 4 || state == 5) {
      return;
    }
    if (!onTrack || !other.onTrack) {
      return;
    }
    int avgSpeed = (speed + other.speed) / 2;
    int myRange = this.contactRange;
    int otherRange = other.contactRange;
    int gapNow = wrapTrackDelta(segment, trackProgress, other.segment, other.trackProgress);
    int gapBefore = wrapTrackDelta(prevSegment, prevProgress, other.prevSegment, other.prevProgress);
    // A jump of over two segments in one frame, as after a respawn, is not treated as contact.
    if (Math.abs(gapNow - gapBefore) > 2048) {
      return;
    }
    if (Math.abs(gapNow - gapBefore) > Game.lapSegments[0] - 1 << 10) {
      gapNow = -gapNow;
    }
    if (gapBefore >= 0 && gapBefore - otherRange < 0 && gapNow - otherRange < 0) {
      if (overlapsOpponent(other)) {
        resolveSideCollision(other);
        if (prevTrackX < other.prevTrackX) {
          other.reactToHit(1);
          reactToHit(2);
          return;
        }
        other.reactToHit(2);
        reactToHit(1);
        return;
      }
    } else if (gapBefore >= 0 && gapNow - otherRange < 0) {
      if (overlapsOpponent(other)) {
        advanceTrackDistance(otherRange - gapNow);
        other.speed = (avgSpeed << 3) / 10;
        speed = avgSpeed * 14 / 10;
        other.reactToHit(0);
        reactToHit(3);
        if (other.aiFlag == 0) {
          applyDamageWithScaling(-50, (byte) 1, true);
          Game.camera.addShake(-64, 4, 8, 0);
          return;
        }
      }
    } else if (gapBefore <= 0 && gapBefore > -myRange && gapNow > -myRange) {
      if (overlapsOpponent(other)) {
        resolveSideCollision(other);
        if (prevTrackX < other.prevTrackX) {
          other.reactToHit(1);
          reactToHit(2);
          return;
        }
        other.reactToHit(2);
        reactToHit(1);
        return;
      }
    } else if (gapBefore <= 0 && gapNow > -myRange && overlapsOpponent(other)) {
      advanceTrackDistance(-gapNow - myRange);
      speed = avgSpeed * 9 / 10;
      other.speed = avgSpeed * 11 / 10;
      other.reactToHit(3);
      reactToHit(0);
    }
  }

  public final int trackWidthAt(int frame) {
    return trackWidths[frame];
  }

  /**
   * Poses under 11 use the mirrored pose around centerPose. Example: with centerPose 5, pose 3
   * reads trackWidths[7].
   */
  public final int getLaneWidth(int frame) {
    if (frame < 11) {
      return trackWidths[2 * centerPose - frame];
    }
    return trackWidths[frame];
  }

  /**
   * Kinds 0 and 3 only wobble the sprite for 500 ms. Kind 1 falls into kind 2, so the steering is
   * halved toward 0 twice. Kind 3 also ends drafting, with the shared count kept in step. Kinds 5
   * and 6 quarter the speed and cost 50 fuel.
   */
  private void reactToHit(int kind) {
    switch (kind) {
      case 0:
        wobbleTimer = 500;
        return;
      case 1:
        steerAngle = MathUtil.lerp(steerAngle, 0, 50);
        wobbleTimer = 500;
        // fall through
      case 2:
        steerAngle = MathUtil.lerp(steerAngle, 0, 50);
        wobbleTimer = 500;
        break;
      case 3:
        wobbleTimer = 500;
        if (drafting) {
          Game.activeRivals--;
        }
        drafting = false;
        return;
      case 5:
        speed >>= 2;
        applyDamageWithScaling(-50, (byte) 3, true);
        return;
      case 6:
        speed >>= 2;
        applyDamageWithScaling(-50, (byte) 3, true);
        return;
      case 7:
        return;
      default:
        break;
    }
  }

  /**
   * Goes the short way round the lap. Example: a lap of 100 with A on segment 2 and B on 98 gives
   * +4 segments (4096) rather than -96.
   */
  private static int wrapTrackDelta(int segmentA, int progressA, int segmentB, int progressB) {
    int delta;
    if (Math.abs(delta = segmentA - segmentB) > Game.lapSegments[0] >> 1) {
      if (delta > 0) {
        delta -= Game.lapSegments[0];
      } else {
        delta += Game.lapSegments[0];
      }
    }
    return (delta << 10) + progressA - progressB;
  }

  /**
   * Steps of more than one segment are ignored. Progress is kept within 0..1023, a forward wrap
   * past the lap end counts a lap, and a wrap below segment 0 puts the car on the last segment.
   */
  private void advanceTrackDistance(int distance) {
    if (distance > 1024) {
      return;
    }
    trackProgress += distance;
    while (trackProgress >= 1024) {
      trackProgress -= 1024;
      segment++;
    }
    if (segment >= Game.lapSegments[0]) {
      segment = 0;
      lapCount++;
      if (aiFlag == 0) {
        Game.refreshStandings();
      }
    }
    while (trackProgress < 0) {
      trackProgress += 1024;
      segment--;
    }
    if (segment < 0) {
      segment = Game.lapSegments[0] - 1;
    }
  }

  final void applyDamage(int delta, byte varType) {
    applyDamageWithScaling(delta, varType, true);
  }

  final void applyDamageWithScaling(int delta, byte varType, boolean scale) {
    applyDamageInternal(delta, varType, scale, false);
  }

  /**
   * Nothing happens on an unloaded segment unless forceReset is set. The damage field is a
   * percentage of armour: with scale, 150 damage at damage 50 costs 75, never less than 1.
   */
  final void applyDamageInternal(int delta, byte varType, boolean scale, boolean forceReset) {
    if (!forceReset && !Game.isSegmentLoaded(segment)) {
      return;
    }
    if (delta < 0) {
      int damageAmount = Math.abs(delta);
      if (scale) {
        damageAmount = 1 > damageAmount * (100 - damage) / 100 ? 1 : damageAmount * (100 - damage) / 100;
      }
      // Cars with isDuelRival take a tenth of the damage, and none at all from type 3.
      if (isDuelRival) {
        if (varType != 3) {
          damageAmount = 1 > damageAmount / 10 ? 1 : damageAmount / 10;
        } else {
          damageAmount = 0;
        }
      }
      fuel -= damageAmount;
    } else {
      fuel += delta;
    }
    // carType 4 can never be wrecked: fuel is kept at 150 or above.
    if (carType == 4) {
      if (fuel < 150) {
        fuel = 150;
        Game.refreshStandings();
      }
      Game.redrawFlags |= 0x10;
      return;
    }
    // Fuel at 0 takes one life and parks the car in state 4. A wrecked computer car gives the
    // player 30 nitro units and a score that depends on varType: 0 and 1 count as side hits, 2 as
    // a front hit, and 3 scores nothing.
    if (fuel <= 0 && state != 4) {
      remainingLives--;
      speed = 0;
      state = 4;
      if (aiFlag == 0) {
        Game.playCrash(-1);
        Game.showPopup(30, this);
      } else {
        boolean crashScored = false;
        Game.playCrash(1);
        if (varType != 3) {
          Game.showPopup(50, this);
        }
        speed = 0;
        Game.player.addNitro((byte) 2);
        int message = 148;
        switch (varType) {
          case 0:
            message = 148 + (MathUtil.randomRange(0, 2) << 1);
            Game.player.totalHits++;
            Game.player.sideHits++;
            Game.player.sideHitsTotal++;
            crashScored = true;
            Game.score += Game.awardBonus(0);
            Game.points += 1000;
            if (Game.gameMode == 3) {
              Game.redrawFlags |= 0x13;
            }
            break;
          case 1:
            message = 152;
            Game.player.totalHits++;
            Game.player.sideHits++;
            Game.player.sideHitsTotal++;
            Game.score += Game.awardBonus(0);
            Game.points += 1000;
            crashScored = true;
            if (Game.gameMode == 3) {
              Game.redrawFlags |= 0x13;
            }
            break;
          case 2:
            message = 154;
            Game.player.totalHits++;
            Game.player.frontHits++;
            Game.player.frontHitsTotal++;
            Game.score += Game.awardBonus(0);
            Game.points += 1000;
            if (Game.gameMode == 3) {
              Game.redrawFlags |= 0x13;
            }
            crashScored = true;
            break;
          case 3:
            message = -1;
            EffectManager.addTargetPopup(5, this);
            break;
          default:
            break;
        }
        Game.refreshStandings();
        // Combo messages are checked in order and the later ones win. Example: a fifth scored
        // wreck shows 162 even if it is also the third side hit.
        if (Game.player.frontHits + Game.player.sideHits == 2 && crashScored) {
          Game.score += Game.awardBonus(1);
          message = 156;
        }
        if (Game.player.sideHits == 3 && crashScored) {
          Game.score += Game.awardBonus(2);
          message = 158;
        }
        if (Game.player.frontHits == 3 && crashScored) {
          Game.score += Game.awardBonus(2);
          message = 160;
        }
        if (Game.player.frontHits + Game.player.sideHits == 5 && crashScored) {
          message = 162;
          Game.score += Game.awardBonus(3);
        }
        if (message != -1) {
          EffectManager.spawnEffect(message, 300, 1000, 0, 0);
        }
      }
    } else if (fuel > 600) {
      fuel = 600;
    }
    // A computer car hit with varType 2 in mode 3 holds its fire for 2000 ms.
    if (aiFlag != 0 && varType == 2 && Game.gameMode == 3) {
      rivalCooldown = 2000;
    }
    if (this == Game.player) {
      if (Game.gameMode == 4) {
        Game.redrawFlags |= 0x2c;
        return;
      }
      Game.redrawFlags |= 8;
      return;
    }
    if (Game.gameMode == 4 && this == Game.cars[0]) {
      Game.redrawFlags |= 0x10;
    }
  }

  /**
   * The other car is the striker when it steers toward this one, and otherwise this car is. When
   * the player is involved and the struck car's last trackX was within 4 of 0, the contact is soft
   * and only nudges the player's steering.
   */
  private void resolveSideCollision(RaceCar other) {
    int myWidth = trackWidths[pose];
    int myMirrorWidth = getLaneWidth(pose);
    boolean otherSteersIn = other.steerInput == 1 && other.prevTrackX < prevTrackX
        || other.steerInput == -1 && other.prevTrackX > prevTrackX;
    RaceCar struck = otherSteersIn ? this : other;
    RaceCar striker = otherSteersIn ? other : this;
    boolean hard = true;
    if ((struck == Game.player || striker == Game.player) && Math.abs(struck.prevTrackX) < 4) {
      hard = false;
    }
    if (hard) {
      int direction = struck.prevTrackX - striker.prevTrackX < 0 ? -1 : (struck.prevTrackX - striker.prevTrackX > 0 ? 1 : 0);
      if (struck.aiFlag != 0) {
        struck.setLane(struck.targetLane + direction * 2, false);
        struck.collisionCooldown = 30;
        struck.laneCooldown = 25;
        if (striker.aiFlag == 0) {
          striker.recoilLateral = -direction * 227;
          Game.camera.shake = 10;
          struck.emitTireSmoke(struck.prevTrackX < striker.prevTrackX ? 1 : 0);
        } else {
          striker.setLane(struck.targetLane - direction * 2, false);
          striker.collisionCooldown = 30;
        }
      } else {
        Game.camera.shake = 10;
        striker.emitTireSmoke(struck.prevTrackX < striker.prevTrackX ? 0 : 1);
        striker.collisionCooldown = 30;
        setLane(striker.laneIndex, false);
        crashDrift = direction * 10;
        struck.recoilLateral = direction * 113;
        struck.recoilSteer = direction * 227;
      }
    } else if ((struck.aiFlag == 0 || striker.aiFlag == 0) && Game.player.steerInput != 0) {
      Game.player.lateralOffset += (Game.player.steerInput < 0 ? -1 : (Game.player.steerInput > 0 ? 1 : 0)) * 113;
    }
    // The player striking costs the struck car 150, the player being struck costs 60, and a soft
    // contact costs 1. Between two computer cars it is 1 with varType 3, which scores nothing.
    if (striker == Game.player) {
      if (hard) {
        struck.applyDamageWithScaling(-150, (byte) 0, true);
      } else {
        struck.applyDamageWithScaling(-1, (byte) 0, true);
      }
    } else if (struck == Game.player) {
      if (hard) {
        struck.applyDamageWithScaling(-60, (byte) 0, true);
      } else {
        struck.applyDamageWithScaling(-1, (byte) 0, true);
      }
    } else {
      struck.applyDamageWithScaling(-1, (byte) 3, true);
    }
    if (struck == Game.player) {
      struck.emitTireSmoke(struck.prevTrackX < striker.prevTrackX ? 1 : 0);
    } else if (striker == Game.player) {
      striker.emitTireSmoke(struck.prevTrackX > striker.prevTrackX ? 1 : 0);
      striker.addNitro((byte) 3);
    }
    int startX = struck.trackX;
    // Example: widths 100 and 100 with the cars 50 apart on the same sides as last frame give 200
    // - 50 = 150, pushing the struck car 150 away from the striker.
    int push = myWidth + myMirrorWidth + ((struck.prevTrackX - striker.prevTrackX < 0 ? -1 : (struck.prevTrackX - striker.prevTrackX > 0 ? 1 : 0))
        == (struck.trackX - striker.trackX < 0 ? -1 : (struck.trackX - striker.trackX > 0 ? 1 : 0)) ? -1 : 1)
        * Math.abs(struck.trackX - striker.trackX);
    struck.trackX += push * (struck.prevTrackX - striker.prevTrackX < 0 ? -1 : (struck.prevTrackX - striker.prevTrackX > 0 ? 1 : 0));
    struck.trackX = struck.trackX < struck.leftBound ? struck.leftBound : (struck.trackX > struck.rightBound ? struck.rightBound : struck.trackX);
    // If the struck car hit the track edge, the rest of the push goes to the other car.
    if (Math.abs(struck.trackX - startX) - Math.abs(push) != 0) {
      if (struck == Game.player) {
        struck.emitTireSmoke(struck.prevTrackX < striker.prevTrackX ? 0 : 1);
      }
      if (striker.aiFlag == 0 || struck.aiFlag == 0) {
        struck.applyDamageWithScaling(-2, (byte) 0, true);
      }
      // The part of the push the struck car could not take is applied to the striker the other
      // way. Example: a push of 150 with only 60 taken moves the striker 90 back.
      striker.trackX += (Math.abs(struck.trackX - startX) - Math.abs(push))
          * (struck.prevTrackX - striker.prevTrackX < 0 ? -1 : (struck.prevTrackX - striker.prevTrackX > 0 ? 1 : 0));
    }
    striker.trackX = striker.trackX < striker.leftBound ? striker.leftBound : (striker.trackX > striker.rightBound ? striker.rightBound : striker.trackX);
  }

  /**
   * A square test in screen pixels, with the edges included.
   */
  public final boolean isNear(int x, int y, int radius) {
    if (x >= screenX - radius && x <= screenX + radius && y >= screenY - radius && y <= screenY + radius) {
      return true;
    }
    return false;
  }

  /**
   * Setting nitroMark restarts the per-frame trickle in addNitro. An overdraw ends the boost
   * through resetToDriving, which sets nitro back to 0.
   */
  private void consumeBoost(int amount) {
    nitroMark = nitro -= amount;
    if (nitro < 0) {
      resetToDriving();
    }
    Game.redrawFlags |= 4;
  }

  /**
   * Ends any boost. If speed is over topSpeed, it is eased down through speedTarget at brakeForce
   * / 2 per second instead of being cut.
   */
  final void resetToDriving() {
    state = 1;
    if (animState != -1) {
      setAnimState(2);
    }
    boostTimer = 0;
    nitroLevel = -1;
    if (nitro < 0) {
      nitro = 0;
    }
    if (speed > topSpeed) {
      speedTarget = topSpeed;
      speedRate = brakeForce / 2;
    }
  }

  public final int getX() {
    return screenX;
  }

  public final int getY() {
    return screenY;
  }

  /**
   * True only for an active, visible car that is not in state 4 while the game is not paused.
   */
  public final boolean isRacing() {
    if (state != 4 && !Game.paused) {
      if (raceActive && onTrack) {
        return true;
      }
      return false;
    }
    return false;
  }

  final void loadCarData() {
    loadCarStats(true);
  }

  /**
   * Values are read in the fixed order of the car_data record, so any change to the layout must be
   * made here too. The two unassigned reads skip fields. carData is read again only when carType
   * differs from the cached one.
   */
  final void loadCarStats(boolean fixedTopSpeed) {
    if (carType != loadedCarType || carData == null) {
      Game.loadDataFile("/car_data", true);
      carData = Game.readFileBytes(carStats[carType][0], false);
      loadedCarType = carType;
    }
    Game.setDataStream(carData);
    topSpeed = Game.readInt();
    topSpeed += topSpeed * Game.difficulty[0] / 100;
    // 2275 is about 79 km/h by getTopSpeedKmh.
    if (Game.gameMode == 3 && fixedTopSpeed) {
      topSpeed = 2275;
    }
    gearCount = Game.readInt();
    gearSpeeds = Game.readIntArray();
    accelTable = Game.readIntArray();
    brakeForce = Game.readInt();
    speedRate = brakeForce / 2;
    lateralSpeed = Game.readInt();
    minSteer = Game.readInt();
    maxSteer = Game.readInt();
    speedCurveKeys = Game.readIntArray();
    speedCurveValues = Game.readIntArray();
    steerReturnRate = Game.readInt();
    counterSteer = Game.readInt();
    minLateral = Game.readInt();
    maxLateral = Game.readInt();
    curLateralMin = minLateral;
    curLateralMax = maxLateral;
    gearKeys = Game.readIntArray();
    gearValues = Game.readIntArray();
    maxGearValue = 0;
    for (int i = 0; i < gearValues.length; i++) {
      if (gearValues[i] > maxGearValue) {
        maxGearValue = gearValues[i];
      }
    }
    shiftWindow = Game.readIntArray();
    shiftLow = Game.readIntArray();
    shiftHigh = Game.readIntArray();
    // Stored in km/h and converted to internal units: speed = kmh·1024/36. Example: 72 km/h gives
    // 2048.
    lowSpeedLimit = (Game.readInt() << 10) / 36;
    steerLimit = Game.readInt();
    spinAccel = Game.readInt();
    spinDecel = Game.readInt();
    maxDrift = Game.readInt();
    Game.readInt();
    trackWidths = Game.readIntArray();
    contactRange = Game.readInt();
    Game.readIntArray();
    assistFrom = Game.readInt();
    assistTo = Game.readInt();
    assistLimit = Game.readInt();
    Game.closeStream();
    if (garageData == null) {
      Game.loadDataFile("/garage", true);
      garageData = Game.readFileBytes(0, false);
    }
    Game.setDataStream(garageData);
    // Each garage entry is 8 skipped bytes and a 4-byte int. The car's entry gives the damage
    // percentage, raised by difficulty[2] and kept within 0..100.
    for (int car = 0; car < 8; car++) {
      Game.skipBytes(8);
      if (car == carStats[carType][0]) {
        damage = Game.readInt();
        damage += damage * Game.difficulty[2] / 100;
        damage = damage < 0 ? 0 : (damage > 100 ? 100 : damage);
        break;
      }
      Game.skipBytes(4);
    }
    Game.closeStream();
  }

  /**
   * Puts a car back on the track after a wreck. It moves one segment on to the first free lane
   * with full fuel, no speed and no boost. blinkTimer 20 makes paint hide it on every other frame
   * of STATE_BLINK.
   */
  final void resetRace() {
    if (aiFlag == 0) {
      if (Game.gameMode == 3) {
        Game.showRivals = true;
        Game.showNames = false;
      } else {
        Game.showRivals = false;
        Game.showNames = false;
      }
      Game.redrawFlags = 255;
    }
    resetToDriving();
    nitroLevel = -1;
    shrinking = false;
    gear = 0;
    speed = 0;
    lateralOffset = 0;
    steerAngle = 0;
    inputFlags = 0;
    raceActive = true;
    lateralAdjust = 0;
    fuel = 600;
    trackX = 0;
    targetLane = laneIndex = Game.laneForTrackPos(trackX);
    blinkTimer = 20;
    state = 1;
    placeOnTrack(0, ++segment);
    sideHits = 0;
    frontHits = 0;
    activeWeapon = weapon;
    spareWeapon.setMode((byte) 0);
    speedKick = 0;
    blockTimer = 3000;
    Game.refreshStandings();
  }

  /**
   * Game.player must exist before any computer car is built, since its speed limits are
   * percentages of the player's topSpeed. The player gets blockInterval 2000, lane 3 and armour
   * 50. A carType 4 computer car is a duel rival with double topSpeed, and so is every computer
   * car in mode 4.
   */
  RaceCar(int aiMode, int carType, int slot) {
    if (aiFlag == 0) {
      if (Game.gameMode == 3) {
        Game.showRivals = true;
        Game.showNames = false;
      } else {
        Game.showRivals = false;
        Game.showNames = false;
      }
    }
    shrinking = false;
    sideHitsTotal = 0;
    frontHitsTotal = 0;
    totalHits = 0;
    this.carType = carType;
    laneBase = slot % carStats[carType][2];
    aiFlag = aiMode;
    state = 0;
    gear = 0;
    inputFlags = 0;
    raceActive = true;
    racePosition = 0;
    centerPose = carType == 4 ? 2 : 5;
    lateralAdjust = 0;
    spareWeapon = new CarBody();
    spareWeapon.setMode((byte) 0);
    if (aiFlag == 0) {
      if (Game.gameMode == 3) {
        weapon = new CarBody();
        secondWeapon = new CarBody();
        thirdWeapon = new CarBody();
        weapon.setMode((byte) 1);
        secondWeapon.setMode((byte) 0);
        thirdWeapon.setMode((byte) 0);
      } else {
        weapon = new CarBody(Game.defaultWeapon);
        secondWeapon = new CarBody(Game.defaultSecondWeapon);
        thirdWeapon = new CarBody(Game.defaultThirdWeapon);
      }
    } else {
      weapon = new CarBody();
      secondWeapon = new CarBody();
      thirdWeapon = new CarBody();
      weapon.setMode((byte) 0);
      secondWeapon.setMode((byte) 0);
      thirdWeapon.setMode((byte) 0);
    }
    activeWeapon = weapon;
    if (aiFlag == 1) {
      setLane(carType % Game.laneSlots, true);
      prevTrackX = trackX;
      rivalMode = -1;
      aiTargetSegment = -1;
      collisionCooldown = 0;
      laneCooldown = 6;
      MathUtil.randomRange(0, 10);
      // minSpeed and topSpeed come from per-level percentage tables. Mode 3 adds a fifth to the
      // top speed.
      minSpeed = Game.player.topSpeed * Game.difficultyMinPct[Game.difficultyLevel] / 100;
      topSpeed = Game.player.topSpeed * Game.difficultyMaxPct[Game.difficultyLevel] / 100;
      aiAggression = MathUtil.randomRange(120, 150);
      if (Game.gameMode == 3) {
        topSpeed += topSpeed / 5;
      }
      blockInterval = -1;
      rivalCountdown = 0;
      aiChangeTimer = 0;
      blockTimer = 3000;
      drafting = false;
      rivalPassed = false;
      finished = false;
      startSlot = -Game.pickStartSlot(this, Game.gameMode == 3 ? 2 : 0, 4);
      if (Game.gameMode != 4 && carType != 4) {
        isDuelRival = false;
      } else {
        isDuelRival = true;
      }
      if (carType != 4) {
        damage >>= 1;
      }
      if (carType == 4) {
        topSpeed = topSpeed * 200 / 100;
      }
    } else {
      setAnimState(-1);
      trackX = Game.trackPosForLane(laneIndex);
      prevTrackX = trackX;
      blockInterval = 2000;
      setLane(3, true);
    }
    if (aiFlag == 0) {
      damage = 50;
    }
    fuel = 600;
    nitro = 102400;
    nitroMark = 102400;
    nitroLevel = -1;
    activeWeapon.x = 64;
    activeWeapon.y = 85;
    blinkTimer = 0;
    spinTimer = 0;
    raceOver = false;
    remainingLives = 3;
    this.aiSlot = slot;
  }

  /**
   * Drops the tuning arrays and weapon references. loadCarStats must run again before this car is
   * updated.
   */
  final void releaseResources() {
    activeWeapon = null;
    weapon = null;
    secondWeapon = null;
    gearKeys = null;
    gearValues = null;
    gearSpeeds = null;
    accelTable = null;
    shiftWindow = null;
    shiftLow = null;
    shiftHigh = null;
    trackWidths = null;
    speedCurveKeys = null;
    speedCurveValues = null;
  }

  /**
   * other must be a RaceCar or the cast throws. Java's % keeps the sign, so a car behind gives a
   * negative result.
   */
  public final int distanceTo(Hittable other) {
    return relativeTrackDistance((RaceCar) other) % Game.lapSegments[0];
  }
}
