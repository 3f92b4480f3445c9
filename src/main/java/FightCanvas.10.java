import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener
{
	// -----------------------------------------------------------------
	// Fighter roster names.
	// -----------------------------------------------------------------
	public static final String[] fighterNames = {
		"ryu", "ken", "ehonda", "chunli", "blanka", "zangief",
		"guile", "dhalsim", "balrog", "vega", "sagat", "bison"
	};

	public static int	frame2 = 0;
	public static int		FRAMES = 20;
	public static int		roundCount = 11;
	public static int		exp_count = 12;

	public static final byte[] KMA = { 3,9,6 };
	public static final byte[] SEQ = { 5,8,7 };
	public static final byte[] WAIT = { 5,8,7 };

	public static final byte[] byteValues;
	public static final short[][] shortGrid;
	public static final short[][] shortMatrix;
	public static final char[][] charGrid;
	public static final char[][] charMatrix;
	public static final byte[] byteList;
	public static final byte[] byteSequence;
	public static final byte[][] spriteTable;
	public static final byte[][] byteGrid;
	public static final int[][] moveAttributes;
	public static final short[][][] frameData;
	public static final short[] shortValues;

	public Runtime sys = Runtime.getRuntime();
	public boolean statusFlag;
	public byte backdropType;
	public byte mapIndex;
	public int mode;

	/** Engine frame counter. */
	public long tickCounter;

	public int FIELD_Y;

	/** Tick at which a hit last landed. */
	public long lastHitFrame;

	public int gameFlags;

	// hit results filled by resolveHit and handed on to applyHit
	public int[] pushbackOut = new int[1];
	public int[] pushbackOutY = new int[1];
	public int[] damageOut = new int[1];
	public int[] hitstunOut = new int[1];
	public int[] pushbackIn = new int[1];
	public int[] pushbackInY = new int[1];
	public int[] damageIn = new int[1];
	public int[] hitstunIn = new int[1];

	// candidate AI move indices
	public byte[] moves = new byte[30];

	private void applyHit(Fighter fighter, int damage, int hitId, int curX, int curY)
	{
		// A zero damage leaves the fighter untouched, with no flags, effect or knockback. A
		// negative damage means a blocked contact (checkAttack passes -2).
		if (damage == 0) return;

		int horizontalForce;
		int verticalForce;

		fighter.inHitstun = false;
		fighter.hitLanded = true;
		fighter.hitReceived = true;

		applyDamage(fighter, (short) damage);

		// hit ids above 100 keep their strength in the last two digits
		int strength = hitId;
		if (hitId > 100)
		{
			// For example, hit id 312 gives strength 12, which gives effect size 3.
			strength %= 100;
		}

		switch (fighter.sprite)
		{
			case 7:
				// a hit cuts this fighter's running move 6 or 7 over to move 8
				if ((fighter.moveInfo.frameIndex != 127) &&
					((fighter.moveInfo.moveId == 7) || (fighter.moveInfo.moveId == 6)))
				{
					fighter.moveInfo.moveId = 8;
					fighter.moveInfo.frameIndex = 0;
					fighter.moveInfo.subFrame = 0;
					fighter.moveInfo.frameTimer = 0;
				}
				break;
			default:
				break;
		}

		// hit effect at the contact point; size follows the hit strength
		if (curX != (-1))
		{
			fighter.hitEffect.startFrame = 0;
			fighter.hitEffect.x = curX;
			fighter.hitEffect.y = curY;
			if (damage < 0)
			{
				fighter.hitEffect.spriteId = 9;
				fighter.hitEffect.size = 4;
			}
			else
			{
				fighter.hitEffect.spriteId = 10;
				if (strength <= 8)
				{
					fighter.hitEffect.size = 2;
				}
				else if (strength <= 12)
				{
					fighter.hitEffect.size = 3;
				}
				else
				{
					fighter.hitEffect.size = 4;
				}
			}
		}

		// A blocked hit with health left only clears the flag and falls through to the plain-hit
		// path. Anything else launches the fighter, with state 7 if health is gone and 8
		// otherwise.
		if (fighter.knockedDown)
		{
			if ((damage >= 0) || (fighter.health <= 0))
			{
				action(fighter, (byte)(0x1D));
				fighter.speedX = 12000;
				fighter.speedY = -1172;
				fighter.animState = (byte)((fighter.health <= 0 ? 7 : 8));
				return;
			}
			else
			{
				fighter.knockedDown = false;
			}
		}
		if (fighter.thrown)
		{
			if ((damage >= 0) || (fighter.health <= 0))
			{
				action(fighter, (byte)(0x1D));
				fighter.speedX = 12000;
				fighter.speedY = -1172;
				fighter.animState = (byte)((fighter.health <= 0 ? 7 : 8));
				return;
			}
			else
			{
				fighter.thrown = false;
			}
		}
		if (fighter.blown)
		{
			if ((damage >= 0) || (fighter.health <= 0))
			{
				action(fighter, (byte)(0x1D));
				fighter.speedX = 12000;
				fighter.speedY = -1172;
				fighter.animState = (byte)((fighter.health <= 0 ? 7 : 8));
				return;
			}
			else
			{
				fighter.blown = false;
			}
		}

		// Only exactly zero health reaches this. Launched fighters were already handled above with
		// the slower 12000 push.
		if (fighter.health == 0)
		{
			fighter.speedY = -1562;
			fighter.speedX = 14000;
			fighter.animState = 7;
			action(fighter, (byte)(0x1D));
			return;
		}

		if (fighter.hitStun > 0)
		{
			// Ids above 300 use the slower push and state 8. Lower ids use 14000 and state 5.
			if (hitId > 300)
			{
				verticalForce = -1172;
				horizontalForce = 12000;
				fighter.speedY = verticalForce;
				fighter.speedX = horizontalForce;
				action(fighter, (byte)(0x1D));
				fighter.animState = 8;
			}
			else
			{
				verticalForce = -1172;
				horizontalForce = 14000;
				fighter.speedY = verticalForce;
				fighter.speedX = horizontalForce;
				action(fighter, (byte)(0x1D));
				fighter.animState = 5;
			}
			return;
		}

		// A long combo that takes more than 2 damage launches the fighter and resets the combo.
		if ((fighter.comboCount >= 32) && (damage > 2))
		{
			verticalForce = -1172;
			horizontalForce = 12000;
			fighter.speedY = verticalForce;
			fighter.speedX = horizontalForce;
			action(fighter, (byte)(0x1D));
			fighter.animState = 8;
			fighter.comboCount = 0;
			fighter.comboFlag = 1L;
			return;
		}

		// Both id ranges are exclusive, so 500, 600, 200 and 300 fall through to the plain hit.
		if ((damage > 0) && (hitId > 500) && (hitId < 600))
		{
			verticalForce = -1172;
			horizontalForce = 12000;
			fighter.speedY = verticalForce;
			fighter.speedX = horizontalForce;
			action(fighter, (byte)(0x1D));
			fighter.animState = 8;
			return;
		}

		if ((damage > 0) && (hitId > 200) && (hitId < 300))
		{
			verticalForce = -1719;
			horizontalForce = 10000;
			fighter.speedY = verticalForce;
			fighter.speedX = horizontalForce;
			fighter.animState = 6;
			action(fighter, (byte)(0x1D));
			return;
		}

		// plain hit: knockback grows with the hit strength
		if (hitsLightly(fighter.opponent))
		{
			verticalForce = -1800;
		}
		else if (strength < 12)
		{
			verticalForce = -1800;
		}
		else if (strength < 16)
		{
			verticalForce = -2400;
		}
		else
		{
			verticalForce = -3000;
		}

		fighter.speedY = verticalForce;
		fighter.speedX = 0;

		fighter.sparks[0].state = 0;
		fighter.sparks[0].startFrame = tickCounter;
		// Sparks sit at the horizontal middle of hitbox 0.
		fighter.sparks[0].x = fighter.posX + (fighter.hitboxes[0][2] >> 1);
		fighter.sparks[0].y = FIELD_Y + 192 - 10 - 10;
		fighter.sparks[0].spriteId = 7281;
		fighter.sparks[0].frame = 0;

		// second spark starts 100 ticks later, slightly offset
		fighter.sparks[1].state = 0;
		fighter.sparks[1].startFrame = tickCounter + 100L;
		fighter.sparks[1].x = fighter.posX + (fighter.hitboxes[0][2] >> 1);
		// The second spark drifts 0 to 7 away in the facing direction.
		if (fighter.facing == 0)
			fighter.sparks[1].x -= (nextRand() & 7);
		else
			fighter.sparks[1].x += (nextRand() & 7);
		fighter.sparks[1].y = FIELD_Y + 192 - 10 - 10;
		fighter.sparks[1].spriteId = 7281;
		fighter.sparks[1].frame = 0;

		if (damage > 0)
		{
			// This reads the state before it is overwritten with 5 below.
			if (fighter.animState == 1)
			{
				action(fighter, (byte)(0x1C));
			}
			else
			{
				action(fighter, (byte)(0x1B));
			}
		}
		fighter.animState = 5;
		// Unless kicking, the fighter loses control until something else sets canAct again.
		if (!isKicking(fighter.input))
			fighter.canAct = false;
	}

	private void checkHit(Fighter attacker, Fighter defender)
	{
		// Bit 0x200 of gameFlags turns off all hit, attack and clash checks, and it changes how
		// chooseAiMove works.
		if ((gameFlags & 0x200) != 0) return;

		if (((attacker.animState == 6) || (defender.animState == 6)) ||
			((attacker.animState == 7) || (defender.animState == 7)) ||
			((attacker.animState == 8) || (defender.animState == 8)))
		{
		}
		else if ((attacker.action == 29) || (defender.action == 29) ||
			(attacker.action == 30) || (defender.action == 30) ||
			(attacker.action == 31) || (defender.action == 31) ||
			(attacker.action == 44) || (defender.action == 44))
		{
		}
		else if ((attacker.animState == 5) && (attacker.hitStun > 0)
						|| ((defender.animState == 5) && (defender.hitStun > 0)))
		{
		}
		else
		{
			// resolve both directions first, then apply both results
			resolveHit(attacker, defender, pushbackIn, pushbackInY, damageIn, hitstunIn);
			// Both directions are resolved before either is applied, so neither result sees the
			// other's changed state. The attacker is applied the Out arrays, which were filled
			// with the roles swapped.
			resolveHit(defender, attacker, pushbackOut, pushbackOutY, damageOut, hitstunOut);

			applyHit(attacker, pushbackOut[0], pushbackOutY[0], damageOut[0], hitstunOut[0]);
			applyHit(defender, pushbackIn[0], pushbackInY[0], damageIn[0], hitstunIn[0]);
			// A nonzero first result on either side counts as contact.
			if (pushbackOut[0] != 0 || pushbackIn[0] != 0)
			{
				lastHitFrame = tickCounter;
			}
		}
	}

	private void checkAttack(Fighter attacker, Fighter defender)
	{
		if ((gameFlags & 0x200) != 0) return;

		// no active strike
		if (attacker.moveInfo.frameIndex == 127) return;

		// This is an exact match, not a bit test.
		if (gameFlags == 0x482) return;

		// Strikes more than 32768 away from the defender are ignored.
		if (absValue(attacker.moveInfo.heading - defender.worldX) > 32768) return;

		if (defender.animState == 6 || defender.animState == 7 || defender.animState == 8)
		{
			return;
		}
		if (defender.action == 29 || defender.action == 30 || defender.action == 31 || defender.action == 44)
		{
			return;
		}
		if ((defender.animState == 5) && (defender.hitStun > 0)) return;

		int hitId = moveAttributes[attacker.moveInfo.moveId][2];

		if (hitId == 0) return;

		// a guarding defender switches into its guard action
		if (defender.guardType == 2)
		{
			if (defender.animState == 0 || (defender.animState == 5 && defender.action == 27))
			{
				action(defender, (byte) 7);
				defender.speedY = 0;
			}
			else if (defender.animState == 1 || (defender.animState == 5 && defender.action == 28))
			{
				action(defender, (byte) 6);
				defender.speedY = 0;
			}
		}

		// 0 = no contact, 1 = hit, -2 = blocked
		int damage = 0;
		int strikeY = attacker.moveInfo.y + frameData[attacker.moveInfo.moveId][attacker.moveInfo.frameIndex][5];
		short strikeHeight = frameData[attacker.moveInfo.moveId][attacker.moveInfo.frameIndex][3];
		int strikeWidth;
		int strikeX;
		if (attacker.moveInfo.moveId != 7)
		{
			// strike spans from its origin to the centre of the current frame
			int edge = attacker.moveInfo.x +
				frameData[attacker.moveInfo.moveId][attacker.moveInfo.frameIndex][
						attacker.moveInfo.side == 0 ? 4 : 6] +
				frameData[attacker.moveInfo.moveId][attacker.moveInfo.frameIndex][2] / 2;

			strikeWidth = absValue(attacker.moveInfo.originX - edge);
			strikeX = minInt(attacker.moveInfo.originX, edge);
		}
		else
		{
			strikeX = attacker.moveInfo.x +
				frameData[attacker.moveInfo.moveId][attacker.moveInfo.frameIndex][
						attacker.moveInfo.side == 0 ? 4 : 6];
			strikeWidth = frameData[attacker.moveInfo.moveId][attacker.moveInfo.frameIndex][2];
		}

		short idx = defender.frames[defender.action][defender.frame];

		// The entry count sits in slot 4 after the box indices, so a frame lists at most 4 boxes.
		for (int i = 0; i < defender.hitboxIndex[idx][4]; i++)
		{
			byte bi = defender.hitboxIndex[idx][i];
			if (
					defender.hitboxes[bi][6] == 3 ||
					defender.hitboxes[bi][6] == 4 ||
					defender.hitboxes[bi][6] == 5
				) continue;
			int bwid = defender.hitboxes[bi][2];
			int bhet = defender.hitboxes[bi][3];

			// When facing is not 0, the box offset is mirrored inside the sprite width.
			int hx = ((defender.facing == 0) ? (defender.posX + defender.hitboxes[bi][4]) :
					(defender.posX - defender.hitboxes[bi][4] + spriteTable[defender.sprite][2] - defender.hitboxes[bi][2]));

			int hy = defender.posY - defender.hitboxes[bi][3] + defender.hitboxes[bi][5];

			if (rectsOverlap(strikeX, strikeY, strikeWidth, strikeHeight, hx, hy, bwid, bhet))
			{
				// hitbox types 2 and 10 block
				if (defender.hitboxes[bi][6] == 2 || defender.hitboxes[bi][6] == 10)
				{
					damage = -2;
				}
				else if (damage != -2)
				{
					damage = 1;
				}
				// Knockdown is flagged on any contact with moves 4 or 7, blocked or not.
				if (attacker.moveInfo.moveId == 4 || attacker.moveInfo.moveId == 7)
				{
					defender.knockedDown = true;
				}
			}
		}

		if (damage == 0) return;

		if (
			(defender.action == 7) ||
			(defender.action == 6)
		)
		{
			damage = -2;
		}
		// Ids 101 to 300 lose 100 and ids above 300 lose 300. For example, 312 gives 12. Ids up to
		// 100 keep a damage of 1.
		if (damage == 1)
		{
			if (hitId > 300)
			{
				damage = hitId - 300;
			}
			else if (hitId > 100)
			{
				damage = hitId - 100;
			}
		}

		applyHit(defender, damage, hitId, -1, -1);

		if (damage > 0) lastHitFrame = tickCounter;

		defender.wasHit = true;
		attacker.hasHit = true;

		// Move 7 keeps running through contact. A block cuts it to its last hit.
		if (attacker.moveInfo.moveId == 7)
		{
			if (damage == -2)
			{
				attacker.hitCount = attacker.maxHits - 1;
			}
			return;
		}

		// strike landed: advance to the next move
		attacker.moveInfo.frameIndex = 0;
		attacker.moveInfo.subFrame = 0;
		attacker.moveInfo.frameTimer = 0;
		// moveId+1 must have its own rows in moveAttributes and frameData.
		attacker.moveInfo.moveId++;
	}

	private void checkClash(Fighter fighter0, Fighter fighter1)
	{
		if ((gameFlags & 0x200) != 0) return;

		// either side has no active strike
		if ((fighter0.moveInfo.frameIndex == 127 || fighter1.moveInfo.frameIndex == 127)) return;
		// both moves must be able to clash
		if ((moveAttributes[fighter0.moveInfo.moveId][3] & 0x01) != 0
				&& (moveAttributes[fighter1.moveInfo.moveId][3] & 0x01) != 0)
		{
			int a0 = fighter0.moveInfo.x + (
					fighter0.moveInfo.side == 0 ?
						frameData[fighter0.moveInfo.moveId][fighter0.moveInfo.frameIndex][4] :
						frameData[fighter0.moveInfo.moveId][fighter0.moveInfo.frameIndex][6]);
			int a1 = frameData[fighter0.moveInfo.moveId][fighter0.moveInfo.frameIndex][2];

			int b0 = fighter1.moveInfo.x + (
					fighter1.moveInfo.side == 0 ?
						frameData[fighter1.moveInfo.moveId][fighter1.moveInfo.frameIndex][4] :
						frameData[fighter1.moveInfo.moveId][fighter1.moveInfo.frameIndex][6]
					);
			int b1 = frameData[fighter1.moveInfo.moveId][fighter1.moveInfo.frameIndex][2];

			// overlapping strikes cancel each other
			if (rectsOverlap(a0, 0, a1, 0, b0, 0, b1, 0))
			{
				fighter0.moveInfo.frameIndex = 0;
				fighter0.moveInfo.subFrame = 0;
				fighter0.moveInfo.frameTimer = 0;
				fighter0.moveInfo.moveId++;

				fighter1.moveInfo.frameIndex = 0;
				fighter1.moveInfo.subFrame = 0;
				fighter1.moveInfo.frameTimer = 0;
				fighter1.moveInfo.moveId++;
			}
		}
	}

	private void chooseAiMove(Fighter ai)
	{
		// lastUpdate is reset to 0 while bit 0x200 is set.
		ai.lastUpdate = tickCounter;

		if ((gameFlags & 0x200) != 0)
		{
			ai.lastUpdate = 0L;

			// This is an exact flags value, not only the 0x200 bit.
			if (gameFlags == 0x879B)
			{
				ai.aiMove = 127;
				return;
			}

			if (ai.worldX > 15000 && ai.hitStun == 0)
			{
				ai.aiMove = 30;
				return;
			}

			if (ai.worldX < 10000 && ai.hitStun == 0)
			{
				ai.aiMove = 31;
				return;
			}
		}

		// react to an incoming strike at medium range
		if (ai.opponent.moveInfo.frameIndex != 127)
		{
			if (ai.opponent.moveInfo.side == 0)
			{
				int diff = ai.worldX - ai.opponent.moveInfo.heading;
				// The bounds are exclusive, so reactions happen only between 15000 and 40000 away.
				if (diff > 15000 && diff < 40000)
				{
					ai.aiMove = 32;
					return;
				}
			}
			else if (ai.opponent.moveInfo.side == 1)
			{
				int diff = ai.opponent.moveInfo.heading - ai.worldX;
				if (diff > 15000 && diff < 40000)
				{
					ai.aiMove = 33;
					return;
				}
			}
		}
		int n = 0;
		int n2 = 0;
		int n3 = absValue(ai.worldX - ai.opponent.worldX);
		for (int i = 0; i < 30; ++i)
		{
			// moves in range; weight tripled when the opponent's state matches
			if (ai.aiTable[i][0] * 1000 >= n3 && (ai.animState != 2 || ai.aiTable[i][1] == 2))
			{
				n += (ai.opponent.animState == ai.aiTable[i][3]) ? (ai.aiTable[i][2] * 3) : (ai.aiTable[i][2]);
				moves[n2] = (byte) i;
				++n2;
			}
		}
		int n4 = nextRand();
		// The table is used with threshold 192 within 15000, 64 up to 40000 and 10 beyond.
		int n5 = (n3 > 40000) ? 10 : (n3 > 15000) ? 64 : 192;

		if (n > 0 && n4 < n5)
		{
			// weighted random pick among the candidates
			int n6 = randomValue() % n;
			int n7 = 0;
			for (int j = 0; j < n2; ++j)
			{
				if (n6 < (n7 += (ai.opponent.animState == ai.aiTable[moves[j]][3]) ? (ai.aiTable[moves[j]][2] * 3) : (ai.aiTable[moves[j]][2])))
				{
					ai.aiMove = moves[j];
					break;
				}
			}
		}
		else
		{
			// aiTable needs at least 33 rows. Weights 30 and 32 must not both be zero, or the
			// modulo below throws.
			int n8 = (ai.opponent.animState == ai.aiTable[30][3]) ?
					(ai.aiTable[30][2] * 3) : ((int) ai.aiTable[30][2]);
			n8 += (ai.opponent.animState == ai.aiTable[30][3]) ? (ai.aiTable[32][2] * 3) : (ai.aiTable[32][2]);

			if (nextRand() % n8 < ((ai.opponent.animState == ai.aiTable[30][3]) ? (ai.aiTable[30][2] * 3) : ((int) ai.aiTable[30][2])))
			{
				ai.aiMove = (ai.worldX > ai.opponent.worldX) ? (byte) 30 : (byte) 31;
			}
			else
			{
				ai.aiMove = (ai.worldX > ai.opponent.worldX) ? (byte) 32 : (byte) 33;
			}

			// sometimes take the opposite direction, more often up close
			int offset2 = (n3 > 40000) ? 0 : (n3 > 15000) ? 64 : 192;

			int n9 = nextRand();
			if (n9 < offset2)
			{
				if (ai.aiMove == 30)
				{
					ai.aiMove = 31;
				}
				else if (ai.aiMove == 31)
				{
					ai.aiMove = 30;
				}
				else if (ai.aiMove == 32)
				{
					ai.aiMove = 33;
				}
				else if (ai.aiMove == 33)
				{
					ai.aiMove = 32;
				}
			}
		}

		// In this mode the early branches return before this point, so this only replaces 30 or 31
		// picked by the general logic.
		if ((gameFlags & 0x200) != 0 && (ai.aiMove == 30 || ai.aiMove == 31))
		{
			ai.aiMove = 127;
		}
	}
}
