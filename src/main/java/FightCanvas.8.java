import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Fight screen canvas. Positions and speeds are fixed point with 256 units per pixel, and
 * per-update changes are scaled by frameDelta / 64, so a frameDelta of 64 applies each speed once.
 */
public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
   public StreetFighterMIDlet midlet;
   public Runtime runtime = Runtime.getRuntime();
   public Random random = new Random();
   public Graphics graphics;
   public Graphics graphics2;
   public Image backBuffer;
   public boolean loading;

   public boolean paused;

   public boolean paused2;

   public boolean redrawNeeded;
   public static final String[] fighterNames = new String[]{"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison"};

   public byte facingRight;

   public byte currentState;


   public byte charWidth;
   public byte aiTargetFlag;

   public byte activeFighterSlot;
   public int screenWidth;
   public long nowMillis;
   public long frameDelta;
   public int stageOffsetX;
   public long hitStopTimer;
   public int gameState;
   public static int stepIndex = 0;
   public static int frameCount = 20;
   public static int introFrames = 11;
   public static int finishFrames = 12;
   public static final byte[] punchFrames = new byte[]{3, 9, 6};
   public static final byte[] comboSteps = new byte[]{5, 8, 7};
   public static final byte[] comboSteps2 = new byte[]{5, 8, 7};
   public static final byte[] frameDelays;
   public static final short[][] hitboxTable;
   public static final short[][] hitboxTable2;
   public static final byte[] animIndexes;
   public static final char[][] nameTable;

   public static final char[][] labelTable;
   public static final byte[] hitSoundIds;
   public static final byte[] spriteDataB;

   public static final byte[] moveFlags;
   public static final byte[] animationTable;

   public static final byte[][] spriteTable;
   public static final short[][] bonusTable;
   public static final byte[][] moveInfo;
   public static final int[][] bodyOffsets;
   public static final int[] facingOffsets;
   public static final int[][] frameOffsets2;
   public static final int[][] colorTable;
   public static final short[][] attackBoxes;
   public static final int[][] jumpTable;
   public static final short[][][] animFrames;
   public static final short[] animTable;
   public static final short[] dizzyThresholds;
   public static final short[] aiAttackChance;
   public static final String[] stageNames;

   // Runs one frame of a fighter's move scripts and jump physics, then the guard choice of a CPU opponent.
   private void updateFighter(Fighter fighter) {
      // While bit 512 of gameState is set, only CPU-controlled fighters update. The others freeze
      // entirely, including hitTimer and the end-of-update flag reset.
      if ((this.gameState & 512) != 0 && !fighter.cpuControlled) {
         return;
      } else {
         if (fighter.hitTimer > 0) {
            // hitTimer drops by 2 per update while above 25 and by 1 otherwise, or by frameDelta /
            // 64 when that is larger. A frameDelta of 192 takes off 3. The clamp below keeps it
            // from going negative.
            fighter.hitTimer = (int)((long)fighter.hitTimer - (long)maxInt(fighter.hitTimer > 25 ? 2 : 1, (int)(this.frameDelta >> 6)));
            fighter.hitTimer = maxInt(fighter.hitTimer, 0);
         }

         // State 3 stops here, after the hit timer but before move scripts, physics and guard
         // handling.
         if (fighter.state == 3) {
            return;
         }

         // State 4 clears downedAt on every update, before any landing code can stamp it.
         if (fighter.state == 4) {
            fighter.downedAt = 0L;
         }

         // These are move scripts keyed by character index, then by action. loopCount == loopLimit
         // marks a move's end. moveTable[action][8] is the amount passed to applyDamage. After
         // each applyDamage, a health of 0 sets state 7, and the launch code sets state 5 only
         // when state is not 7, so a knockout is never overwritten.
         switch(fighter.character) {
            case 0:
            case 1:
               if (fighter.action == 33) {
                  // a projectile frame of 127 means no projectile is in flight
                  if (fighter.projectile.frame == 127 && fighter.loopCount == 0 && fighter.frameStarted) {
                     if (fighter.facing == 0) {
                        fighter.projectile.posX = fighter.posX + 12000;
                        // Addition binds tighter than shift, so this is (posX + offset) << 8 >>
                        // 16. That keeps the low 24 bits of the sum, sign-extends them and divides
                        // by 256. For example, a sum of 25600 gives screen x 100.
                        fighter.projectile.originX = fighter.posX + facingOffsets[fighter.character] << 8 >> 16;
                     } else {
                        fighter.projectile.posX = fighter.posX - 12000;
                        fighter.projectile.originX = fighter.posX + bodyOffsets[fighter.character][0] - facingOffsets[fighter.character] << 8 >> 16;
                     }

                     fighter.projectile.facing = fighter.facing;
                     fighter.projectile.screenX = fighter.projectile.posX << 8 >> 16;
                     fighter.projectile.screenY = (short)(fighter.baseY - 67);
                     fighter.projectile.type = 0;
                     fighter.projectile.frame = 0;
                     fighter.projectile.timer = 0;
                  }

                  if (fighter.loopCount == fighter.loopLimit) {
                     this.changeAction(fighter, (byte)10);
                  }
               } else if (fighter.action == 20 && fighter.state == 4 && fighter.height >= 14000) {
                  this.changeAction(fighter, (byte)35);
                  fighter.height = 14000;
                  fighter.held = true;
                  fighter.fallEnabled = false;
               } else if (fighter.action == 35 && fighter.loopCount == fighter.loopLimit) {
                  this.changeAction(fighter, (byte)20);
                  fighter.height = 14000;
                  // Starting at minus one gravity step makes the fall begin at once instead of
                  // rising first.
                  fighter.speedY = -attackBoxes[fighter.character][5];
                  fighter.fallEnabled = true;
                  fighter.held = false;
               } else if (fighter.action == 37 && fighter.speedX != 0) {
                  if (fighter.speedX < 0) {
                     fighter.speedX = (int)((long)fighter.speedX + ((long)'\u0187' * this.frameDelta >> 6));
                     if (fighter.speedX > 0) {
                        fighter.speedX = 0;
                     }
                  } else if (fighter.speedX > 0) {
                     fighter.speedX = (int)((long)fighter.speedX - ((long)'\u0187' * this.frameDelta >> 6));
                     if (fighter.speedX < 0) {
                        fighter.speedX = 0;
                     }
                  }
               } else if (fighter.action == 37 && fighter.speedY <= 0) {
                  this.changeAction(fighter, (byte)38);
               } else if (fighter.action == 45 && fighter.animFrame == 1 && fighter.opponent.action != 29) {
                  this.changeAction(fighter.opponent, (byte)29);
                  this.toggleFacing(fighter.opponent);
                  this.placeVertical(fighter, fighter.opponent, 4608, 55328);
               } else if (fighter.action == 46 && fighter.opponent.state != 8 && fighter.opponent.state != 7) {
                  fighter.loopLimit = 1;
                  fighter.opponent.state = 8;
                  fighter.opponent.speedY = 8000;
                  fighter.opponent.speedX = -3000;
                  this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                  if (fighter.opponent.health == 0) {
                     fighter.opponent.state = 7;
                  }

                  fighter.opponent.held = false;
               } else if (fighter.action == 46 && fighter.loopCount == fighter.loopLimit) {
                  this.changeAction(fighter, (byte)0);
                  fighter.state = 0;
               }
               break;
            case 2:
               switch(fighter.action) {
                  case 33:
                  case 35:
                     if (fighter.loopCount == fighter.loopLimit) {
                        // Keys 6, 7 and 8 are tried in that order with windows 500, 350 and 250.
                        // The first match restarts the loop with a limit of 2, 3 or 4; with no
                        // match the move ends in action 36.
                        if (this.matchMove((byte)6, (byte)6, (byte)6, (byte)6, fighter.facing, 0, 500)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 2;
                           this.changeAction(fighter, (byte)33);
                        } else if (this.matchMove((byte)7, (byte)7, (byte)7, (byte)7, fighter.facing, 0, 350)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 3;
                           this.changeAction(fighter, (byte)33);
                        } else if (this.matchMove((byte)8, (byte)8, (byte)8, (byte)8, fighter.facing, 0, 250)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 4;
                           this.changeAction(fighter, (byte)35);
                        } else {
                           this.changeAction(fighter, (byte)36);
                        }
                     }
                     break;
                  case 38:
                     // The move ends on the loop limit or on contact, releasing the hold and
                     // launching back with speedX -500 and speedY 8000.
                     if (fighter.loopCount == fighter.loopLimit || fighter.contact) {
                        this.updateFacing(fighter, false);
                        this.changeAction(fighter, (byte)20);
                        fighter.speedX = -500;
                        fighter.speedY = 8000;
                        fighter.height = 0;
                        fighter.held = false;
                     } else if (fighter.frameStarted) {
                        // held keeps the airborne block from moving this fighter, so height stays
                        // at 1 until release.
                        fighter.height = 1;
                        fighter.held = true;
                     }
                     break;
                  case 40:
                     // In this multi-hit grab, each started frame repositions the opponent and
                     // deals damage. The end comes at the loop limit or when the opponent reaches
                     // state 7. It throws the opponent with speedY 13000 and speedX -2000, and
                     // sets state 5 unless the state is already 7.
                     if (fighter.loopCount != fighter.loopLimit && fighter.opponent.state != 7) {
                        if (fighter.frameStarted) {
                           this.placeHorizontal(fighter, fighter.opponent, 16896, 74256);
                           this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                           fighter.spark.frame = 0;
                           fighter.spark.posX = fighter.posX;
                           fighter.spark.posX += fighter.facing == 0 ? 11500 : 2000;
                           fighter.spark.posY = 64000;
                           fighter.spark.duration = 10;
                           fighter.spark.kind = 4;
                           fighter.spark.active = true;
                           if (fighter.opponent.health == 0) {
                              fighter.opponent.state = 7;
                           }
                        } else if (fighter.animFrame != 0) {
                           this.placeHorizontal(fighter, fighter.opponent, 16896, 71184);
                        }
                     } else {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.speedY = 13000;
                        fighter.opponent.speedX = -2000;
                        fighter.opponent.collidable = true;
                        fighter.opponent.knockedBack = true;
                        fighter.opponent.held = false;
                        if (fighter.opponent.state != 7) {
                           fighter.opponent.state = 5;
                        }
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.toggleFacing(fighter);
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                        fighter.opponent.collidable = true;
                     } else if (fighter.frameStarted) {
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.state = 8;
                        fighter.opponent.speedY = 8000;
                        fighter.opponent.speedX = -2500;
                        fighter.opponent.held = false;
                        this.placeVertical(fighter, fighter.opponent, 2048, -1);
                        this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }
                     }
               }
               break;
            case 3:
               switch(fighter.action) {
                  case 33:
                  case 35:
                     if (fighter.loopCount == fighter.loopLimit) {
                        // These checks follow the same pattern with keys 9, 10 and 11.
                        if (this.matchMove((byte)9, (byte)9, (byte)9, (byte)9, fighter.facing, 0, 500)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 2;
                           this.changeAction(fighter, (byte)33);
                        } else if (this.matchMove((byte)10, (byte)10, (byte)10, (byte)10, fighter.facing, 0, 350)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 3;
                           this.changeAction(fighter, (byte)33);
                        } else if (this.matchMove((byte)11, (byte)11, (byte)11, (byte)11, fighter.facing, 0, 250)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 4;
                           this.changeAction(fighter, (byte)35);
                        } else {
                           this.changeAction(fighter, (byte)36);
                        }
                     }
                     break;
                  case 38:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)39);
                        fighter.speedX = 0;
                        fighter.speedY = 0;
                        fighter.height = 0;
                        fighter.held = false;
                        fighter.fallEnabled = true;
                     } else if (fighter.frameStarted) {
                        fighter.height = 1;
                        fighter.held = true;
                        fighter.fallEnabled = false;
                     }
                     break;
                  case 40:
                     // Contact turns the move into a jump in state 2 with speedY 10000.
                     if (fighter.contact) {
                        this.changeAction(fighter, (byte)20);
                        fighter.state = 2;
                        fighter.speedY = 10000;
                        // bounce forward only when the opponent is clear of both screen edges
                        if (fighter.opponent.screenX + this.stageOffsetX >= 3 && this.screenWidth - this.stageOffsetX - fighter.opponent.screenX - spriteTable[fighter.opponent.character][2] >= 3) {
                           fighter.speedX = 2000;
                        } else {
                           fighter.speedX = -2000;
                        }
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)42);
                     } else if (fighter.frameStarted) {
                        this.changeAction(fighter.opponent, (byte)29);
                        this.placeVertical(fighter, fighter.opponent, 15360, 21840);
                     } else if (fighter.animFrame == 1 && fighter.opponent.held) {
                        this.changeAction(fighter.opponent, (byte)44);
                        fighter.opponent.state = 8;
                        fighter.opponent.height = 0;
                        fighter.opponent.speedX = 0;
                        fighter.opponent.speedY = 0;
                        fighter.opponent.held = false;
                        fighter.opponent.collidable = true;
                        fighter.opponent.thrown = true;
                        this.placeVertical(fighter, fighter.opponent, 16640, -1);
                        this.setupSparks(fighter.opponent);
                        this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                        fighter.opponent.spark.frame = 0;
                        fighter.opponent.spark.posX = fighter.posX;
                        fighter.opponent.spark.posX += fighter.facing == 0 ? 16640 : -4096;
                        fighter.opponent.spark.posY = 8000;
                        fighter.opponent.spark.duration = 10;
                        fighter.opponent.spark.kind = 4;
                        fighter.opponent.spark.active = true;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }
                     }
               }
               break;
            case 4:
               switch(fighter.action) {
                  case 32:
                  case 33:
                  case 34:
                     // Facing is refreshed on every update of these actions, not only when they
                     // start.
                     this.updateFacing(fighter, false);
                     if (fighter.loopCount == fighter.loopLimit) {
                        // Here keys 6, 7 and 8 restart as actions 32, 33 or 34 with limits 6, 8 or
                        // 10. With no match the move falls back to action 10.
                        if (this.matchMove((byte)6, (byte)6, (byte)6, (byte)6, fighter.facing, 0, 500)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 6;
                           this.changeAction(fighter, (byte)32);
                        } else if (this.matchMove((byte)7, (byte)7, (byte)7, (byte)7, fighter.facing, 0, 350)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 8;
                           this.changeAction(fighter, (byte)33);
                        } else if (this.matchMove((byte)8, (byte)8, (byte)8, (byte)8, fighter.facing, 0, 250)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 10;
                           this.changeAction(fighter, (byte)34);
                        } else {
                           this.changeAction(fighter, (byte)10);
                        }
                     }
                     break;
                  case 35:
                  case 36:
                  case 37:
                     // Contact with a positive loopLimit starts the rebound. Setting loopLimit to
                     // -1 marks that phase, which keeps this branch from firing again and lets the
                     // third branch decay speedX.
                     if (fighter.contact && fighter.loopLimit > 0) {
                        this.updateFacing(fighter, false);
                        fighter.speedX = -2000;
                        fighter.speedY = 18000;
                        fighter.height = 0;
                        fighter.held = false;
                        fighter.collidable = true;
                        fighter.bouncing = true;
                        fighter.loopLimit = -1;
                     } else if (fighter.loopCount == fighter.loopLimit) {
                        fighter.speedX = 0;
                        fighter.height = 0;
                        fighter.held = false;
                        fighter.collidable = true;
                        this.changeAction(fighter, (byte)10);
                     } else if (fighter.loopLimit < 0 && fighter.speedX != 0) {
                        // '@' is 64. Speed rises toward 0 by 64 per 64 of frameDelta, and the next
                        // line clamps it at 0.
                        fighter.speedX = (int)((long)fighter.speedX + ((long)'@' * this.frameDelta >> 6));
                        fighter.speedX = minInt(fighter.speedX, 0);
                        fighter.bouncing = true;
                     }
                     break;
                  case 39:
                     if (fighter.loopCount != fighter.loopLimit && fighter.opponent.state != 7) {
                        if (fighter.frameStarted) {
                           this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                           // On the first loop, the damage of the preceding action (action - 1) is
                           // dealt as well.
                           if (fighter.loopCount == 0) {
                              this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action - 1][8]);
                           }

                           fighter.spark.frame = 0;
                           fighter.spark.posX = fighter.posX;
                           fighter.spark.posX += fighter.facing == 0 ? 15000 : -2000;
                           // The spark height is the larger of frameOffsets2[opponent
                           // character][2] and 55000.
                           fighter.spark.posY = maxInt(frameOffsets2[fighter.opponent.character][2], 55000);
                           fighter.spark.duration = 10;
                           fighter.spark.kind = 4;
                           fighter.spark.active = true;
                           if (fighter.opponent.health == 0) {
                              fighter.opponent.state = 7;
                           }
                        }
                     } else {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                        fighter.held = false;
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.speedY = 15000;
                        fighter.opponent.speedX = -1000;
                        fighter.opponent.collidable = true;
                        fighter.opponent.knockedBack = true;
                        if (fighter.opponent.state != 7) {
                           fighter.opponent.state = 5;
                        }
                     }
                     break;
                  case 40:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     }
               }
               break;
            case 5:
               switch(fighter.action) {
                  case 32:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount != fighter.loopLimit) {
                        if (fighter.animFrame == 0) {
                           this.changeAction(fighter.opponent, (byte)27);
                           fighter.opponent.state = 4;
                           fighter.opponent.collidable = false;
                           fighter.opponent.held = true;
                           this.placeHorizontal(fighter, fighter.opponent, 21760, -1);
                        } else if (fighter.animFrame == 2) {
                           this.changeAction(fighter.opponent, (byte)29);
                           this.placeVertical(fighter, fighter.opponent, 9984, 64792);
                        } else if (fighter.animFrame == 3) {
                           this.placeVertical(fighter, fighter.opponent, -2560, 55328);
                        } else if (fighter.animFrame == 4 && fighter.opponent.held) {
                           this.toggleFacing(fighter.opponent);
                           this.changeAction(fighter.opponent, (byte)44);
                           fighter.opponent.state = 8;
                           fighter.opponent.height = 0;
                           fighter.opponent.speedX = 0;
                           fighter.opponent.speedY = 0;
                           fighter.opponent.held = false;
                           fighter.opponent.thrown = true;
                           this.placeVertical(fighter, fighter.opponent, -7168, -1);
                           this.setupSparks(fighter.opponent);
                           this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                           this.hitStopTimer = this.nowMillis;
                           fighter.opponent.spark.frame = 0;
                           fighter.opponent.spark.posX = fighter.posX;
                           fighter.opponent.spark.posX += fighter.facing == 0 ? -9000 : 23000;
                           fighter.opponent.spark.posY = 8000;
                           fighter.opponent.spark.duration = 10;
                           fighter.opponent.spark.kind = 4;
                           fighter.opponent.spark.active = true;
                           if (fighter.opponent.health == 0) {
                              fighter.opponent.state = 7;
                           }
                        }
                     } else {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                        fighter.opponent.collidable = true;
                     }
                     break;
                  case 34:
                     if (fighter.animFrame == 0) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.state = 4;
                        fighter.opponent.collidable = false;
                        this.placeHorizontal(fighter, fighter.opponent, 21760, -1);
                     } else if (fighter.animFrame == 2 && !fighter.opponent.held) {
                        fighter.height = 24000;
                        fighter.speedY = 12000;
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.held = true;
                        // A loopLimit of 1 gives a forward drift of 500; any other limit gives a
                        // backward drift of 500.
                        if (fighter.loopLimit == 1) {
                           fighter.speedX = 500;
                        } else {
                           fighter.speedX = -500;
                        }
                     }
                     break;
                  case 36:
                     if (fighter.loopCount == fighter.loopLimit) {
                        fighter.state = 2;
                        this.changeAction(fighter, (byte)20);
                     }
                     break;
                  case 37:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                        fighter.state = 0;
                        fighter.opponent.collidable = true;
                     } else if (fighter.animFrame == 0) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.state = 4;
                        fighter.opponent.collidable = false;
                        fighter.opponent.held = true;
                        this.placeHorizontal(fighter, fighter.opponent, 21760, -1);
                     } else if (fighter.animFrame == 2) {
                        this.changeAction(fighter.opponent, (byte)29);
                        this.placeVertical(fighter, fighter.opponent, 9984, 64792);
                     } else if (fighter.animFrame == 3) {
                        this.placeVertical(fighter, fighter.opponent, 20480, 46592);
                     } else if (fighter.animFrame == 4 && fighter.opponent.held) {
                        this.changeAction(fighter.opponent, (byte)44);
                        fighter.opponent.state = 8;
                        fighter.opponent.height = 0;
                        fighter.opponent.speedX = 0;
                        fighter.opponent.speedY = 0;
                        fighter.opponent.held = false;
                        fighter.opponent.thrown = true;
                        this.placeVertical(fighter, fighter.opponent, 20992, -1);
                        this.setupSparks(fighter.opponent);
                        this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                        this.hitStopTimer = this.nowMillis;
                        fighter.opponent.spark.frame = 0;
                        fighter.opponent.spark.posX = fighter.posX;
                        fighter.opponent.spark.posX += fighter.facing == 0 ? 23000 : -9000;
                        fighter.opponent.spark.posY = 8000;
                        fighter.opponent.spark.duration = 10;
                        fighter.opponent.spark.kind = 4;
                        fighter.opponent.spark.active = true;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }
                     }
                     break;
                  case 39:
                  case 43:
                     if (fighter.loopCount != fighter.loopLimit && fighter.opponent.state != 7) {
                        if (fighter.frameStarted) {
                           if (fighter.action == 43) {
                              this.placeHorizontal(fighter, fighter.opponent, 20736, 60424);
                           } else {
                              this.placeHorizontal(fighter, fighter.opponent, 19200, 56784);
                           }

                           // On the first loop, the damage of the preceding action is added before
                           // this action's own.
                           if (fighter.loopCount == 0) {
                              this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action - 1][8]);
                           }

                           this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                           fighter.spark.frame = 0;
                           fighter.spark.posX = fighter.posX;
                           // posX is offset after posY is set, so the spark ends 18000 ahead for
                           // facing 0 and 2000 behind otherwise.
                           fighter.spark.posY = fighter.action == 39 ? 62000 : 58000;
                           fighter.spark.duration = 10;
                           fighter.spark.kind = 4;
                           fighter.spark.active = true;
                           fighter.spark.posX += fighter.facing == 0 ? 18000 : -2000;
                           if (fighter.opponent.health == 0) {
                              fighter.opponent.state = 7;
                           }
                        } else if (fighter.animFrame == 2) {
                           if (fighter.action == 43) {
                              this.placeHorizontal(fighter, fighter.opponent, 21760, 60424);
                           } else {
                              this.placeHorizontal(fighter, fighter.opponent, 20224, 56784);
                           }
                        }
                     } else {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.speedY = 15000;
                        fighter.opponent.speedX = -1000;
                        fighter.opponent.collidable = true;
                        fighter.opponent.knockedBack = true;
                        fighter.opponent.held = false;
                        if (fighter.opponent.state != 7) {
                           fighter.opponent.state = 5;
                        }
                     }
                     break;
                  case 40:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)41);
                        fighter.loopLimit = 1;
                        this.changeAction(fighter.opponent, (byte)29);
                     } else if (fighter.frameStarted) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.state = 4;
                        fighter.opponent.collidable = false;
                        fighter.opponent.held = true;
                     } else if (fighter.animFrame == 3 && fighter.speedY <= 0) {
                        fighter.speedY = 22000;
                        fighter.speedX = 400;
                     }
                     break;
                  case 41:
                     if (fighter.loopCount == fighter.loopLimit) {
                        // Flipping both facings and negating speedX keeps the fighter drifting the
                        // same way in the world, because -(-speedX) under the new facing equals
                        // the old displacement. Resetting loopCount means the loop limit never
                        // ends action 41. The landing branch for character 5 ends it instead.
                        this.toggleFacing(fighter);
                        this.toggleFacing(fighter.opponent);
                        fighter.loopCount = 0;
                        fighter.speedX = -fighter.speedX;
                     }

                     // grabbing is set only on animation frame 1 while facing is 1.
                     if (fighter.animFrame == 1 && fighter.facing == 1) {
                        fighter.grabbing = true;
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        fighter.opponent.collidable = true;
                        this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }

                        this.changeAction(fighter, (byte)10);
                        fighter.state = 0;
                     } else if (fighter.frameStarted) {
                        this.toggleFacing(fighter.opponent);
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.state = 8;
                        fighter.opponent.speedY = 15000;
                        fighter.opponent.speedX = -2000;
                        this.placeVertical(fighter, fighter.opponent, 9728, 40768);
                     }
               }
               break;
            case 6:
               switch(fighter.action) {
                  case 19:
                     // Action 19 falls through to the break and only clears chargePending at
                     // animation frame 2.
                     if (fighter.chargePending && fighter.animFrame == 2) {
                        fighter.chargePending = false;
                     }
                  case 20:
                  case 21:
                  case 22:
                  case 23:
                  case 24:
                  case 25:
                  case 26:
                  case 27:
                  case 28:
                  case 29:
                  case 30:
                  case 31:
                  case 34:
                  case 35:
                  case 36:
                  case 37:
                  case 38:
                  case 39:
                  case 40:
                  case 41:
                  case 42:
                  case 43:
                  case 44:
                  default:
                     break;
                  case 32:
                     // Unlike the other projectile moves, this one launches on the last loop and
                     // then returns the fighter to action 0 and state 0.
                     if (fighter.projectile.frame == 127 && fighter.loopCount == fighter.loopLimit) {
                        if (fighter.facing == 0) {
                           fighter.projectile.posX = fighter.posX + 11520;
                           fighter.projectile.originX = fighter.posX + facingOffsets[fighter.character] << 8 >> 16;
                        } else {
                           fighter.projectile.posX = fighter.posX - 11520;
                           fighter.projectile.originX = fighter.posX + bodyOffsets[fighter.character][0] - facingOffsets[fighter.character] << 8 >> 16;
                        }

                        fighter.projectile.facing = fighter.facing;
                        fighter.projectile.screenX = fighter.projectile.posX << 8 >> 16;
                        fighter.projectile.screenY = (short)(fighter.baseY - 56);
                        fighter.projectile.type = 2;
                        fighter.projectile.frame = 0;
                        fighter.projectile.timer = 0;
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)20);
                        fighter.state = 2;
                        fighter.inputLocked = true;
                     }
                     break;
                  case 45:
                     if (fighter.animFrame == 0) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.held = true;
                        fighter.opponent.collidable = false;
                        this.placeHorizontal(fighter, fighter.opponent, 2560, 66976);
                     } else if (fighter.animFrame == 1) {
                        this.changeAction(fighter.opponent, (byte)29);
                        this.placeVertical(fighter, fighter.opponent, -3328, 47320);
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.toggleFacing(fighter);
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     } else if (fighter.frameStarted && fighter.opponent.state != 8) {
                        this.changeAction(fighter.opponent, (byte)44);
                        fighter.opponent.state = 8;
                        fighter.opponent.height = 0;
                        fighter.opponent.speedX = 0;
                        fighter.opponent.speedY = 0;
                        this.placeVertical(fighter, fighter.opponent, -6656, -1);
                        this.setupSparks(fighter.opponent);
                        fighter.opponent.spark.frame = 0;
                        fighter.opponent.spark.posX = fighter.posX;
                        fighter.opponent.spark.posX += fighter.facing == 0 ? -9000 : 23000;
                        fighter.opponent.spark.posY = 8000;
                        fighter.opponent.spark.duration = 10;
                        fighter.opponent.spark.kind = 4;
                        fighter.opponent.spark.active = true;
                        this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                        this.hitStopTimer = this.nowMillis;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }

                        fighter.opponent.collidable = true;
                        fighter.opponent.held = false;
                        fighter.opponent.thrown = true;
                     }
               }
               break;
            case 7:
               switch(fighter.action) {
                  case 17:
                     // The speed follows the animation frame: 0 at frames 0 and 4, and peaks at
                     // frame 2. For action 17 that is 0, 1500, 2000, 1500, 0.
                     if (fighter.animFrame != 0 && fighter.animFrame != 4) {
                        if (fighter.animFrame == 1 || fighter.animFrame == 3) {
                           fighter.speedX = 1500;
                        } else if (fighter.animFrame == 2) {
                           fighter.speedX = 2000;
                        }
                     } else {
                        fighter.speedX = 0;
                     }
                     break;
                  case 18:
                     if (fighter.animFrame != 0 && fighter.animFrame != 4) {
                        if (fighter.animFrame == 1 || fighter.animFrame == 3) {
                           fighter.speedX = 2000;
                        } else if (fighter.animFrame == 2) {
                           fighter.speedX = 2500;
                        }
                     } else {
                        fighter.speedX = 0;
                     }
                     break;
                  case 19:
                     if (fighter.animFrame != 0 && fighter.animFrame != 4) {
                        if (fighter.animFrame == 1 || fighter.animFrame == 3) {
                           fighter.speedX = 2500;
                        } else if (fighter.animFrame == 2) {
                           fighter.speedX = 3000;
                        }
                     } else {
                        fighter.speedX = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     } else if (fighter.frameStarted) {
                        if (fighter.facing == 0) {
                           fighter.projectile.posX = fighter.posX + 16000;
                           fighter.projectile.originX = fighter.posX + facingOffsets[fighter.character] << 8 >> 16;
                        } else {
                           fighter.projectile.posX = fighter.posX - 11000;
                           fighter.projectile.originX = fighter.posX + bodyOffsets[fighter.character][0] - facingOffsets[fighter.character] << 8 >> 16;
                        }

                        fighter.projectile.facing = fighter.facing;
                        fighter.projectile.screenX = fighter.projectile.posX << 8 >> 16;
                        fighter.projectile.screenY = (short)(fighter.baseY - 59);
                        fighter.projectile.type = 4;
                        fighter.projectile.frame = 0;
                        fighter.projectile.timer = 0;
                     }
                     break;
                  case 35:
                     if (fighter.loopCount != fighter.loopLimit && !fighter.contact) {
                        // The projectile type switches to 8 once, on the next-to-last loop, and
                        // the type check stops it restarting every update. The first started frame
                        // of loop 0 starts type 6.
                        if (fighter.loopCount == fighter.loopLimit - 1 && fighter.projectile.type != 8) {
                           fighter.projectile.type = 8;
                           fighter.projectile.frame = 0;
                           fighter.projectile.timer = 0;
                        } else if (fighter.loopCount == 0 && fighter.frameStarted) {
                           fighter.projectile.type = 6;
                           fighter.projectile.frame = 0;
                           fighter.projectile.timer = 0;
                        }
                     } else {
                        // Contact or the loop limit ends the move, and frame 127 clears the
                        // projectile.
                        this.changeAction(fighter, (byte)10);
                        fighter.projectile.frame = 127;
                     }
                     break;
                  case 36:
                  case 40:
                     // Actions 36 and 40 force a fixed downward speed on every update, replacing
                     // whatever gravity had built up.
                     fighter.speedY = -4000;
                     break;
                  case 38:
                     if (fighter.loopCount == fighter.loopLimit || fighter.opponent.state == 7) {
                        this.changeAction(fighter, (byte)39);
                        fighter.loopLimit = 1;
                     }

                     if (fighter.frameStarted) {
                        // The 18-point bonus lands only on the first hit, and only when loopLimit
                        // is exactly 5. Every started frame deals 2. Switching to action 39 sets
                        // the limit to 1, so the bonus cannot repeat.
                        if (fighter.loopCount == 0 && fighter.loopLimit == 5) {
                           this.applyDamage(fighter.opponent, (short)18);
                        }

                        this.applyDamage(fighter.opponent, (short)2);
                        fighter.spark.frame = 0;
                        fighter.spark.posX = fighter.posX;
                        fighter.spark.posX += fighter.facing == 0 ? 11000 : 2000;
                        fighter.spark.posY = 60000;
                        fighter.spark.duration = 10;
                        fighter.spark.kind = 4;
                        fighter.spark.active = true;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }
                     }
                     break;
                  case 39:
                     if (fighter.loopCount == fighter.loopLimit || fighter.opponent.state == 7) {
                        this.changeAction(fighter, (byte)10);
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.speedY = 13000;
                        fighter.opponent.speedX = -2000;
                        fighter.opponent.collidable = true;
                        fighter.opponent.knockedBack = true;
                        if (fighter.facing == 0) {
                           // This keeps the opponent at least 100 units past posX in the facing
                           // direction, never on the near side.
                           fighter.opponent.posX = maxInt(fighter.posX + 100, fighter.opponent.posX);
                        } else {
                           fighter.opponent.posX = minInt(fighter.posX - 100, fighter.opponent.posX);
                        }

                        if (fighter.opponent.state != 7) {
                           fighter.opponent.state = 5;
                        }
                     }
                     break;
                  case 45:
                     if (fighter.animFrame == 0) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.held = true;
                        fighter.opponent.collidable = false;
                        this.placeHorizontal(fighter, fighter.opponent, 19456, -1);
                     } else if (fighter.animFrame == 1 && fighter.opponent.action == 27) {
                        this.toggleFacing(fighter.opponent);
                        this.changeAction(fighter.opponent, (byte)29);
                        this.placeVertical(fighter, fighter.opponent, 4096, 59696);
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     } else if (fighter.frameStarted) {
                        if (fighter.opponent.state != 8) {
                           fighter.opponent.state = 8;
                           fighter.opponent.speedX = -3000;
                           fighter.opponent.speedY = 8000;
                           this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                           if (fighter.opponent.health == 0) {
                              fighter.opponent.state = 7;
                           }

                           fighter.opponent.held = false;
                        }
                     }
               }
               break;
            case 8:
               switch(fighter.action) {
                  case 32:
                     // The dash ends early once computeSeparation() falls below 10000. speedX is
                     // zeroed so the follow-up starts in place.
                     if (fighter.loopCount == fighter.loopLimit || this.computeSeparation() < 10000) {
                        this.changeAction(fighter, (byte)33);
                        fighter.loopLimit = 1;
                        fighter.speedX = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     }
                     break;
                  case 34:
                     // As with action 32, but here the threshold is 8000.
                     if (fighter.loopCount == fighter.loopLimit || this.computeSeparation() < 8000) {
                        this.changeAction(fighter, (byte)35);
                        fighter.loopLimit = 1;
                        fighter.speedX = 0;
                     }
                     break;
                  case 35:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     }
                     break;
                  case 36:
                  case 37:
                  case 38:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     } else if (fighter.animFrame == 2 && fighter.speedX <= 0) {
                        this.setupSparks(fighter);
                        fighter.speedX = 3000;
                     } else if (fighter.animFrame == 4) {
                        fighter.speedX = 0;
                     }
                     break;
                  case 39:
                     fighter.grabbing = true;
                     break;
                  case 40:
                     if (fighter.loopCount == fighter.loopLimit || fighter.opponent.state == 7) {
                        this.changeAction(fighter, (byte)41);
                        fighter.loopLimit = 1;
                     }

                     if (fighter.frameStarted) {
                        // As with character 7, the 18-point bonus applies only on the first hit
                        // and only when loopLimit is exactly 7.
                        if (fighter.loopCount == 0 && fighter.loopLimit == 7) {
                           this.applyDamage(fighter.opponent, (short)18);
                        }

                        this.applyDamage(fighter.opponent, (short)2);
                        fighter.spark.frame = 0;
                        fighter.spark.posX = fighter.posX;
                        fighter.spark.posX += fighter.facing == 0 ? 11000 : 2000;
                        fighter.spark.posY = 60000;
                        fighter.spark.duration = 10;
                        fighter.spark.kind = 4;
                        fighter.spark.active = true;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }
                     }

                     if (fighter.animFrame == 0) {
                        this.placeHorizontal(fighter, fighter.opponent, 14336, 50960);
                     } else {
                        this.placeHorizontal(fighter, fighter.opponent, 12800, 59696);
                     }

                     fighter.grabbing = true;
                     break;
                  case 41:
                     if (fighter.loopCount == fighter.loopLimit || fighter.opponent.state == 7) {
                        this.changeAction(fighter, (byte)10);
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.speedY = 13000;
                        fighter.opponent.speedX = -2000;
                        fighter.opponent.collidable = true;
                        fighter.opponent.knockedBack = true;
                        fighter.opponent.held = false;
                        if (fighter.facing == 0) {
                           fighter.opponent.posX = maxInt(fighter.posX + 100, fighter.opponent.posX);
                        } else {
                           fighter.opponent.posX = minInt(fighter.posX - 100, fighter.opponent.posX);
                        }

                        if (fighter.opponent.state != 7) {
                           fighter.opponent.state = 5;
                        }
                     }

                     // The hold is repositioned on every update, including the one that ends the
                     // move.
                     this.placeHorizontal(fighter, fighter.opponent, 14336, 50960);
                     fighter.grabbing = true;
               }
               break;
            case 9:
               switch(fighter.action) {
                  case 19:
                     if (fighter.animFrame == 1) {
                        // setupSparks runs only while speedX is still 0, on the first update of
                        // frame 1. The speed then steps through 3000, 2000 and 1000 down to 0.
                        if (fighter.speedX == 0) {
                           this.setupSparks(fighter);
                        }

                        fighter.speedX = 3000;
                     } else if (fighter.animFrame == 2) {
                        fighter.speedX = 2000;
                     } else if (fighter.animFrame == 3) {
                        fighter.speedX = 1000;
                     } else {
                        fighter.speedX = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)34);
                        fighter.loopLimit = 1;
                        fighter.held = false;
                        fighter.collidable = true;
                        fighter.height = 0;
                        fighter.speedX = 0;
                     } else if (fighter.contact) {
                        fighter.collidable = true;
                     } else if (fighter.frameStarted) {
                        this.setupSparks(fighter);
                        fighter.collidable = false;
                     } else {
                        fighter.speedX = 2000;
                     }
                     break;
                  case 34:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     }
                     break;
                  case 36:
                     // A player triggers the dive with key 6, 7 or 8, and the CPU triggers it once
                     // height falls below 75000. Either way it fires only while descending.
                     if (fighter.speedY <= 0 && (!fighter.cpuControlled && (this.isMoveActive(6) || this.isMoveActive(7) || this.isMoveActive(8)) || fighter.cpuControlled && fighter.height < 75000)) {
                        this.changeAction(fighter, (byte)37);
                        fighter.loopLimit = 1;
                     }
                     break;
                  case 37:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)20);
                     }
                     break;
                  case 45:
                     if (fighter.animFrame == 0) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.held = true;
                        fighter.opponent.collidable = false;
                        this.placeHorizontal(fighter, fighter.opponent, 12800, 56784);
                     } else if (fighter.animFrame == 1) {
                        this.changeAction(fighter.opponent, (byte)29);
                        this.placeVertical(fighter, fighter.opponent, 1536, 64064);
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.toggleFacing(fighter);
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     } else if (fighter.frameStarted && fighter.opponent.state != 8) {
                        this.changeAction(fighter.opponent, (byte)44);
                        fighter.opponent.state = 8;
                        fighter.opponent.height = 0;
                        fighter.opponent.speedX = 0;
                        fighter.opponent.speedY = 0;
                        this.placeVertical(fighter, fighter.opponent, -6656, -1);
                        this.setupSparks(fighter.opponent);
                        fighter.opponent.spark.frame = 0;
                        fighter.opponent.spark.posX = fighter.posX;
                        fighter.opponent.spark.posX += fighter.facing == 0 ? -8000 : 20000;
                        fighter.opponent.spark.posY = 8000;
                        fighter.opponent.spark.duration = 10;
                        fighter.opponent.spark.kind = 4;
                        fighter.opponent.spark.active = true;
                        this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                        this.hitStopTimer = this.nowMillis;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }

                        fighter.opponent.collidable = true;
                        fighter.opponent.held = false;
                        fighter.opponent.thrown = true;
                     }
               }
               break;
            case 10:
               switch(fighter.action) {
                  case 33:
                  case 35:
                     // A projectile launches only when none is in flight, on the first started
                     // frame of loop 0. Action 33 spawns it higher (baseY - 71) than action 35
                     // (baseY - 37).
                     if (fighter.projectile.frame == 127 && fighter.loopCount == 0 && fighter.frameStarted) {
                        if (fighter.facing == 0) {
                           fighter.projectile.posX = fighter.posX + 19456;
                           fighter.projectile.originX = fighter.posX + facingOffsets[fighter.character] << 8 >> 16;
                        } else {
                           fighter.projectile.posX = fighter.posX - 12288;
                           fighter.projectile.originX = fighter.posX + bodyOffsets[fighter.character][0] - facingOffsets[fighter.character] << 8 >> 16;
                        }

                        fighter.projectile.facing = fighter.facing;
                        fighter.projectile.screenX = fighter.projectile.posX << 8 >> 16;
                        if (fighter.action == 33) {
                           fighter.projectile.screenY = (short)(fighter.baseY - 71);
                        } else {
                           fighter.projectile.screenY = (short)(fighter.baseY - 37);
                        }

                        fighter.projectile.type = 15;
                        fighter.projectile.frame = 0;
                        fighter.projectile.timer = 0;
                     }

                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     }
                     break;
                  case 36:
                     // Contact ends the flight in state 2 with input locked and a small upward
                     // speed of 1000.
                     if (fighter.contact) {
                        this.changeAction(fighter, (byte)20);
                        fighter.state = 2;
                        fighter.collidable = true;
                        fighter.inputLocked = true;
                        fighter.speedX = 0;
                        fighter.speedY = 1000;
                     } else {
                        fighter.speedX = 2750;
                        fighter.speedY = 5000;
                     }
                     break;
                  case 37:
                     if (fighter.loopCount != fighter.loopLimit && !fighter.contact) {
                        fighter.speedX = 2750;
                        fighter.speedY = 5000;
                     } else {
                        this.changeAction(fighter, (byte)20);
                        fighter.state = 2;
                        fighter.collidable = true;
                        fighter.inputLocked = true;
                        fighter.speedX = 0;
                        fighter.speedY = 1000;
                     }
                     break;
                  case 38:
                  case 40:
                  default:
                     break;
                  case 39:
                     if (fighter.speedX < 0) {
                        fighter.speedX = (int)((long)fighter.speedX + ((long)'\u0187' * this.frameDelta >> 6));
                        if (fighter.speedX > 0) {
                           fighter.speedX = 0;
                        }
                     } else if (fighter.speedX > 0) {
                        fighter.speedX = (int)((long)fighter.speedX - ((long)'\u0187' * this.frameDelta >> 6));
                        if (fighter.speedX < 0) {
                           fighter.speedX = 0;
                        }
                     }

                     // The friction above runs first; once the fighter stops rising, the move
                     // hands over to action 20 in state 2.
                     if (fighter.speedY <= 0) {
                        this.changeAction(fighter, (byte)20);
                        fighter.state = 2;
                        fighter.inputLocked = true;
                     }
                     break;
                  case 45:
                     // The opponent-action check makes this fire once, because the opponent's
                     // action becomes 29.
                     if (fighter.animFrame == 1 && fighter.opponent.action != 29) {
                        this.changeAction(fighter.opponent, (byte)29);
                        this.toggleFacing(fighter.opponent);
                        this.placeVertical(fighter, fighter.opponent, 11264, 75712);
                        fighter.loopLimit = 1;
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     } else if (fighter.frameStarted) {
                        this.toggleFacing(fighter);
                        fighter.opponent.state = 8;
                        fighter.opponent.speedY = 8000;
                        fighter.opponent.speedX = -3000;
                        this.placeVertical(fighter, fighter.opponent, 15360, 75712);
                        this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }

                        fighter.opponent.held = false;
                     }
               }
               break;
            case 11:
               switch(fighter.action) {
                  case 19:
                     if (fighter.animFrame == 0) {
                        // setupSparks runs only on the first update of frame 0, while speedX is
                        // still 0. The speed then steps down by 1000 per frame, from 4000 to 0.
                        if (fighter.speedX == 0) {
                           this.setupSparks(fighter);
                        }

                        fighter.speedX = 4000;
                     } else if (fighter.animFrame == 1) {
                        fighter.speedX = 3000;
                     } else if (fighter.animFrame == 2) {
                        fighter.speedX = 2000;
                     } else if (fighter.animFrame == 3) {
                        fighter.speedX = 1000;
                     } else {
                        fighter.speedX = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)34);
                        fighter.height = 0;
                        fighter.held = false;
                        fighter.collidable = true;
                        fighter.loopLimit = 1;
                     } else {
                        fighter.collidable = false;
                     }
                     break;
                  case 34:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     }
                     break;
                  case 36:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                        fighter.height = 0;
                        fighter.held = false;
                        fighter.collidable = true;
                     }
                     break;
                  case 37:
                     if (fighter.contact) {
                        this.updateFacing(fighter, false);
                        this.changeAction(fighter, (byte)38);
                        fighter.state = 4;
                        fighter.speedY = 10000;
                        fighter.speedX = -5000;
                        fighter.bouncing = false;
                     }
                     break;
                  case 38:
                  case 39:
                  case 40:
                  case 41:
                  case 42:
                     fighter.speedX = (int)((long)fighter.speedX + ((long)'\u0400' * this.frameDelta >> 6));
                     fighter.speedY = (int)((long)fighter.speedY + ((long)'\u0200' * this.frameDelta >> 6));
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)42);
                        fighter.state = 4;
                        fighter.inputLocked = true;
                     }
                     break;
                  case 45:
                     if (fighter.animFrame == 1 && fighter.facing != fighter.opponent.facing) {
                        this.toggleFacing(fighter.opponent);
                        this.placeHorizontal(fighter, fighter.opponent, 14848, 62608);
                        fighter.loopLimit = 1;
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     } else if (fighter.frameStarted) {
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.state = 8;
                        fighter.opponent.speedY = 8000;
                        fighter.opponent.speedX = -3000;
                        this.placeVertical(fighter, fighter.opponent, 10752, 53872);
                        this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }

                        fighter.opponent.held = false;
                     }
               }
         }

         // Ground bounce at frame 1 of action 44. A thrown fighter gets the larger bounce (-1500,
         // 8000) and leaves rebounded false. Otherwise the smaller bounce (-750, 6000) sets
         // rebounded, which the action 29 landing branches read to settle instead of bouncing
         // again.
         if (fighter.action == 44 && fighter.animFrame == 1 && fighter.height == 0) {
            if (fighter.thrown) {
               fighter.speedX = -1500;
               fighter.speedY = 8000;
               fighter.rebounded = false;
               fighter.thrown = false;
            } else {
               fighter.speedX = -750;
               fighter.speedY = 6000;
               fighter.rebounded = true;
               fighter.collidable = true;
               fighter.fallEnabled = true;
            }
         }

         // airborne: integrate height and apply gravity
         if ((fighter.speedY > 0 || fighter.height > 0) && !fighter.held) {
            fighter.height = (int)((long)fighter.height + ((long)fighter.speedY * this.frameDelta >> 6));
            if (fighter.action != 29 && fighter.action != 44) {
               // Gravity for each character comes from attackBoxes[character][5]. Actions 29 and
               // 44 use a fixed 2000 instead.
               fighter.speedY = (int)((long)fighter.speedY - ((long)attackBoxes[fighter.character][5] * this.frameDelta >> 6));
            } else {
               fighter.speedY = (int)((long)fighter.speedY - (2000L * this.frameDelta >> 6));
            }

            // On landing, height is clamped to the ground and horizontal drift stops before the
            // landing action is chosen. The branches are tested in order, so state 6 takes
            // precedence over all the others.
            if (fighter.height <= 0) {
               fighter.height = 0;
               fighter.speedX = 0;
               byte savedState;
               if (fighter.state == 6) {
                  this.changeAction(fighter, (byte)31);
                  fighter.state = 6;
               } else if (fighter.action == 29 && (fighter.state == 7 || fighter.state == 8) && !fighter.rebounded) {
                  // The state is saved and written back after changeAction, so a 7 or 8 survives
                  // the action change.
                  savedState = fighter.state;
                  this.changeAction(fighter, (byte)44);
                  fighter.state = savedState;
                  this.setupSparks(fighter);
               } else if (fighter.action == 29 && fighter.state == 7 && fighter.rebounded) {
                  this.changeAction(fighter, (byte)30);
                  fighter.rebounded = false;
               } else if (fighter.action == 29 && fighter.state == 8 && fighter.rebounded) {
                  this.changeAction(fighter, (byte)31);
                  fighter.state = 6;
                  fighter.rebounded = false;
                  // downedAt is stamped only when it holds 1. State 4 sets it to 0 at the top of
                  // every update, and a 0 is left alone here.
                  if (fighter.downedAt == 1L) {
                     fighter.downedAt = this.nowMillis;
                  }
               } else if (fighter.character == 5 && (fighter.action == 35 || fighter.action == 41)) {
                  this.applyDamage(fighter.opponent, fighter.moveTable[fighter.action][8]);
                  this.hitStopTimer = this.nowMillis;
                  this.changeAction(fighter, (byte)36);
                  fighter.state = 2;
                  fighter.loopLimit = 1;
                  fighter.speedX = -500;
                  fighter.speedY = 10000;
                  this.changeAction(fighter.opponent, (byte)44);
                  fighter.opponent.state = 8;
                  fighter.opponent.height = 0;
                  fighter.opponent.speedX = 0;
                  fighter.opponent.speedY = 0;
                  fighter.opponent.held = false;
                  fighter.opponent.thrown = true;
                  this.setupSparks(fighter.opponent);
                  fighter.opponent.spark.frame = 0;
                  fighter.opponent.spark.posX = fighter.posX + 8000;
                  fighter.opponent.spark.posY = 8000;
                  fighter.opponent.spark.duration = 10;
                  fighter.opponent.spark.kind = 4;
                  fighter.opponent.spark.active = true;
                  if (fighter.opponent.health == 0) {
                     fighter.opponent.state = 7;
                  }
               } else if (fighter.state == 5) {
                  this.changeAction(fighter, (byte)10);
                  fighter.state = 6;
               } else {
                  this.changeAction(fighter, (byte)10);
               }

               fighter.airAttack = false;
               fighter.bouncing = false;
               fighter.knockedBack = false;
               fighter.airPunch = false;
               fighter.airKick = false;
               fighter.airThrow = false;
               // inputLocked clears only if the fighter's moveKey is no longer active, so holding
               // the key through a landing keeps input locked.
               if (!this.isMoveActive(fighter.moveKey)) {
                  fighter.inputLocked = false;
               }
            }
         }

         // In state 5 knockback, action 29 switches to 20 once speedY turns negative. For actions
         // 28, 6, 27 and 7, speedX rises by 391 per 64 of frameDelta until it reaches 0. Then the
         // fighter returns to state 1 with action 5 (from 28 or 6) or to state 0 with action 0
         // (from 27 or 7). For example, -1000 at frameDelta 64 goes -609, then -218, then ends. A
         // speedX that is already non-negative ends the knockback on the first update.
         if (fighter.state == 5) {
            if (fighter.action == 29) {
               if (fighter.speedY < 0) {
                  this.changeAction(fighter, (byte)20);
               }
            } else if (fighter.action == 28 || fighter.action == 6 || fighter.action == 27 || fighter.action == 7) {
               fighter.speedX = (int)((long)fighter.speedX + ((long)'\u0187' * this.frameDelta >> 6));
               if (fighter.speedX >= 0) {
                  fighter.speedX = 0;
                  if (fighter.action == 28 || fighter.action == 6) {
                     fighter.state = 1;
                     this.changeAction(fighter, (byte)5);
                  } else if (fighter.action == 27 || fighter.action == 7) {
                     fighter.state = 0;
                     this.changeAction(fighter, (byte)0);
                  }

                  fighter.knockedBack = false;
               }
            }
         }

         // speedX is relative to facing. Facing 0 moves toward larger posX and any other facing
         // moves the other way, so a negative speedX pushes the fighter backward from where it
         // faces. speedX 2000 with frameDelta 32 moves 1000 units, about 3.9 pixels.
         if (fighter.facing == 0) {
            fighter.posX += (int)((long)fighter.speedX * this.frameDelta >> 6);
         } else {
            fighter.posX -= (int)((long)fighter.speedX * this.frameDelta >> 6);
         }

         // This runs after posX has moved, so anything placed relative to the fighter uses this
         // update's position.
         switch(fighter.character) {
            case 5:
               switch(fighter.action) {
                  case 34:
                  case 35:
                     if (fighter.opponent.held) {
                        this.placeVertical(fighter, fighter.opponent, 8192, 23296);
                     }
                     break;
                  case 36:
                     fighter.inputLocked = true;
                     break;
                  case 40:
                     if (fighter.opponent.held) {
                        this.placeHorizontal(fighter, fighter.opponent, 21760, 45136);
                     }
                     break;
                  case 41:
                     if (fighter.opponent.held) {
                        if (fighter.animFrame == 0) {
                           this.placeVertical(fighter, fighter.opponent, 8192, 23296);
                        } else {
                           this.placeVertical(fighter, fighter.opponent, 6144, 23296);
                        }
                     }
                  case 38:
                  case 39:
                  case 42:
                  case 43:
                  case 44:
               }
               break;
            case 7:
               switch(fighter.action) {
                  case 35:
                     // For action 35 the projectile is re-anchored to the fighter on every update,
                     // so it travels with the fighter. The case then falls through to the empty
                     // ones.
                     fighter.projectile.posX = fighter.posX;
                     fighter.projectile.posX += fighter.facing == 0 ? 17000 : -12000;
                     fighter.projectile.facing = fighter.facing;
                     fighter.projectile.screenX = fighter.projectile.posX << 8 >> 16;
                     fighter.projectile.screenY = (short)(fighter.baseY - 59);
                  case 33:
                  case 34:
                  case 36:
                  case 37:
                  case 38:
                  case 39:
                  case 40:
                  case 41:
                  case 42:
                  case 43:
                  case 44:
                  default:
               }
         }

         // a CPU-controlled opponent picks its guard reaction
         if (fighter.opponent.cpuControlled) {
            // A CPU opponent drops its guard choice once this fighter's action deals no damage or
            // has just made contact, and only while no projectile is in flight.
            if (fighter.opponent.guardMode != 0 && (fighter.moveTable[fighter.action][8] == 0 || fighter.contact) && fighter.projectile.frame == 127) {
               fighter.opponent.guardMode = 0;
            }

            // The roll happens only while guardMode is 0, so a choice sticks until the reset
            // above. A roll below the threshold gives mode 2, anything else gives 3. On contact
            // the threshold is 75; otherwise it comes from aiAttackChance indexed by
            // countOpponents().
            if (fighter.opponent.guardRequest == 1 && fighter.opponent.guardMode == 0) {
               if (fighter.contact) {
                  fighter.opponent.guardMode = (byte)(this.nextRandomByte() % 100 < 75 ? 2 : 3);
               } else {
                  fighter.opponent.guardMode = (byte)(this.nextRandomByte() % 100 < aiAttackChance[this.countOpponents()] ? 2 : 3);
               }
            } else if (fighter.opponent.guardRequest == 0) {
               fighter.opponent.guardMode = 0;
            }
         }

         if (!fighter.cpuControlled) {
            // A human fighter's guardMode follows guardRequest directly on every update: 1 gives
            // 2, and anything else gives 3.
            fighter.guardMode = (byte)(fighter.guardRequest == 1 ? 2 : 3);
         }

         // contact and frameStarted last for one update only, so every branch above that reads
         // them must stay before this reset. The early returns for gameState bit 512 and for state
         // 3 skip the reset, so both flags carry over until the next full update.
         fighter.contact = false;
         fighter.frameStarted = false;
      }
   }
}
