/*
 * Each test starts a race through Device.startRace, which ends any running game and waits for
 * gameState 2. Because a new race replaces the scene, the race, player and opponents are read
 * again by reflection on every access. Some tests hold or press keys and compare fields before and
 * after, with sleeps that give the game loop time to act. Others first pause with '#' so the loop
 * leaves the cars alone, then set fields and call the race's or cars' methods directly, checking
 * laps, bounds, collisions and lane changes with exact numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.Test;

// Races run in MicroEmulator, driven with the device's keys
public class RaceTest
{
	/**
	 * Player.STARTED in the Mobile Media API: the state of a player while it plays.
	 */
	private static final int STARTED = 400;

	private Object canvas;

	private Object race() throws Exception
	{
		// Null while no race runs, as after choosing Main Menu.
		return Device.get(canvas, "rsScene");
	}

	private Object player() throws Exception
	{
		return Device.get(race(), "player");
	}

	private float number(Object target, String name) throws Exception
	{
		return ((Number)Device.get(target, name)).floatValue();
	}

	/**
	 * States used here: 2 is racing, which Device.startRace waits for, and 4 is the pause menu.
	 */
	private void waitForGameState(final int state) throws Exception
	{
		Device.waitFor("game state " + state, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Object race = race();
				return race != null && ((Integer)Device.get(race, "gameState")).intValue() == state;
			}
		});
	}

	// '#' then the pause menu's item 0 "Back", 1 "Main Menu" or 2 "Exit"
	private void pauseAndChoose(int item) throws Exception
	{
		Device.press('#');
		waitForGameState(4);
		for(int i = 0; i < item; i++)
		{
			Device.press(Device.DOWN);
		}
		Device.press(Device.SELECT);
	}

	@Test
	public void musicOnPlaysLoopedUntilTheRaceIsLeft() throws Exception
	{
		canvas = Device.startRace(true, 1, 1);
		Object music = Device.get(canvas, "music");
		Object player = Device.get(music, "player");
		// the intro outlasts the 3 s tune: still playing means it loops
		assertEquals(STARTED, Device.call(player, "getState"));
		// The volume starts at index 2, and each '0' steps it: from 2 to 3, then off, then playing
		// again.
		assertEquals(2, Device.get(music, "volumeLevelIndex"));
		Device.press('0');
		assertEquals(3, Device.get(music, "volumeLevelIndex"));
		Device.press('0');
		assertNotEquals(STARTED, Device.call(player, "getState"));
		Device.press('0');
		assertEquals(STARTED, Device.call(player, "getState"));
		pauseAndChoose(1);
		Device.waitForMenu(canvas, "Music OFF");
		assertNull(Device.get(canvas, "music"));
		// The player fetched before leaving is no longer started: leaving the race stops it.
		assertNotEquals(STARTED, Device.call(player, "getState"));
		// a tune that cannot be had stays silent when the volume is stepped
		Object silent = music.getClass().getConstructor(String.class).newInstance("/none.mid");
		Device.call(silent, "cycleVolume");
		assertNull(Device.get(silent, "player"));
	}

	@Test
	public void aChosenRaceLoadsItsOwnTrack() throws Exception
	{
		canvas = Device.startRace(false, 3, 1);
		assertEquals(3, Device.get(canvas, "level"));
		assertEquals(20, Device.get(race(), "segmentCount"));
		assertEquals(10, Device.get(race(), "opponentCount"));
	}

	@Test
	public void everyQualityLoadsAndReachesTheRace() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Everything printed during the loads is captured; the old stream is restored in finally
		// even when an assertion fails.
		System.setOut(new PrintStream(printed, true));
		try
		{
			// For each quality: reflections, shadows and alternate shading. Quality 2 turns on all
			// three and quality 3 none, but only quality 3 has a translucent border.
			boolean[][] flags = {{false, false, false}, {true, true, false}, {true, true, true}, {false, false, false}};
			for(int quality = 0; quality < 4; quality++)
			{
				canvas = Device.startRace(false, 1, quality);
				Thread.sleep(500);
				assertEquals(true, Device.get(race(), "useBorderMesh"));
				assertEquals(flags[quality][0], Device.get(race(), "useReflections"));
				assertEquals(flags[quality][1], Device.get(race(), "useShadows"));
				assertEquals(flags[quality][2], Device.get(race(), "useAltShading"));
				assertEquals(quality == 3, Device.get(race(), "translucentBorder"));
			}
		}
		finally
		{
			System.setOut(out);
		}
		// Any of these strings in the captured output fails the test, with the whole output as the
		// message.
		String[] errors = {"Loader:", "LoaderCar:", "ReadError", "wheel:", "qwe", "Paint error"};
		for(int i = 0; i < errors.length; i++)
		{
			assertFalse(printed.toString(), printed.toString().contains(errors[i]));
		}
	}

	@Test
	public void theCarDrivesOffSteersAndBrakes() throws Exception
	{
		canvas = Device.startRace(false, 1, 0);
		Object car = player();
		// Cloned so the comparison below is made with a copy, not with the same array read again
		// later.
		float[] start = ((float[])Device.get(car, "position")).clone();
		Thread.sleep(500);
		float[] moved = (float[])Device.get(car, "position");
		// No key is pressed: within 500 ms the car must cover more than 1 unit in x and z
		// together.
		assertTrue(Math.abs(moved[0] - start[0]) + Math.abs(moved[2] - start[2]) > 1);

		float heading = number(car, "heading");
		Device.hold(Device.LEFT, 400);
		float afterLeft = number(car, "heading");
		Device.hold(Device.RIGHT, 800);
		float afterRight = number(car, "heading");
		assertTrue(afterLeft < heading);
		assertTrue(afterRight > afterLeft);

		float speed = number(car, "speed");
		Device.hold(Device.DOWN, 1500);
		assertTrue(number(car, "speed") < speed);
	}

	@Test
	public void opponentsMoveAlongTheTrack() throws Exception
	{
		canvas = Device.startRace(false, 1, 0);
		Object[] opponents = (Object[])Device.get(race(), "opponents");
		int[] segments = new int[opponents.length];
		for(int i = 0; i < opponents.length; i++)
		{
			segments[i] = ((Integer)Device.get(opponents[i], "segment")).intValue();
		}
		Thread.sleep(4000);
		int moved = 0;
		for(int i = 0; i < opponents.length; i++)
		{
			if(((Integer)Device.get(opponents[i], "segment")).intValue() != segments[i])
			{
				moved++;
			}
		}
		assertTrue(moved > 0);
	}

	@Test
	public void starStepsTheCameraModes() throws Exception
	{
		canvas = Device.startRace(false, 1, 0);
		Object camera = Device.get(race(), "chaseCamera");
		// Each '*' steps the mode: 0, then 1, then 3, then back to 0; mode 2 is not reached in
		// this cycle.
		int[] modes = {0, 1, 3, 0};
		for(int i = 0; i < modes.length; i++)
		{
			if(i > 0)
			{
				Device.press('*');
			}
			assertEquals(modes[i], Device.get(camera, "mode"));
		}
	}

	@Test
	public void pauseMenuResumesReturnsAndExits() throws Exception
	{
		canvas = Device.startRace(false, 1, 0);
		Device.press('#');
		waitForGameState(4);
		assertArrayEquals(new String[] {"Back", "Main Menu", "Exit"}, (String[])Device.get(Device.get(race(), "menu"), "labels"));
		float[] frozen = ((float[])Device.get(player(), "position")).clone();
		Thread.sleep(300);
		// Delta 0: while paused, the player's position must not change at all in 300 ms.
		assertArrayEquals(frozen, (float[])Device.get(player(), "position"), 0);
		Device.press(Device.SELECT);
		waitForGameState(2);

		pauseAndChoose(1);
		Device.waitForMenu(canvas, "Music OFF");
		assertNull(race());

		canvas = Device.startRace(false, 1, 0);
		pauseAndChoose(2);
		Device.waitFor("the MIDlet to end", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !Device.running();
			}
		});
	}

	@Test
	public void oneLapReturnsToTheMainMenu() throws Exception
	{
		canvas = Device.startRace(false, 4, 0);
		// Kept so that raceFinished can still be read after the canvas drops its scene.
		final Object race = race();
		Device.waitFor("the lap's end", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return Device.get(canvas, "rsScene") == null || ((Integer)Device.get(race, "gameState")).intValue() == 11;
			}
		});
		Device.waitForMenu(canvas, "Music OFF");
		assertEquals(true, Device.get(race, "raceFinished"));
	}

	// A race held in its pause menu, so that only the test moves its cars
	private Object pausedRace() throws Exception
	{
		// Paused before anything is set, so the game loop does not move the cars while the test
		// places them.
		canvas = Device.startRace(false, 1, 0);
		Device.press('#');
		waitForGameState(4);
		return race();
	}

	private float midpoint(int axis, int segment) throws Exception
	{
		// Axis 0 is used as x and axis 2 as z, matching position[0] and position[2].
		return ((Float)Device.call(race(), "segmentMidpoint", axis, segment)).floatValue();
	}

	@Test
	public void updateOnTrackMovesOnCountsTheLapAndPushesTheCarBack() throws Exception
	{
		pausedRace();
		Object car = player();
		// Starting from segment 0 and lap 0, the car is put 20% of the way from segment 1's
		// midpoint to segment 2's; updateOnTrack must then move it to segment 1 and count lap 1.
		Device.set(car, "segmentIndex", 0);
		Device.set(car, "lapCount", 0);
		float x = midpoint(0, 1) + (midpoint(0, 2) - midpoint(0, 1)) * 0.2f;
		float z = midpoint(2, 1) + (midpoint(2, 2) - midpoint(2, 1)) * 0.2f;
		Device.call(car, "updateOnTrack", x, z);
		assertEquals(1, Device.get(car, "segmentIndex"));
		assertEquals(1, Device.get(car, "lapCount"));

		// 40 out from the centre line, past the road edge (about 23)
		float outX = midpoint(0, 1) * (1 + 40 / (float)Math.hypot(midpoint(0, 1), midpoint(2, 1)));
		float outZ = midpoint(2, 1) * (1 + 40 / (float)Math.hypot(midpoint(0, 1), midpoint(2, 1)));
		Device.set(car, "posX", outX);
		// posZ holds the negated world z, so -outZ is set here and posZ is negated again when read
		// below.
		Device.set(car, "posZ", -outZ);
		Device.call(car, "updateOnTrack", outX, outZ);
		assertEquals(true, Device.get(car, "outOfBounds"));
		float[] nearest = (float[])Device.get(car, "nearestPoint");
		float pushedX = number(car, "posX"), pushedZ = -number(car, "posZ");
		// The push must leave the car closer to the nearest track point than it was.
		assertTrue(Math.hypot(pushedX - nearest[0], pushedZ - nearest[2]) < Math.hypot(outX - nearest[0], outZ - nearest[2]));
	}

	// Puts a racer at rest just ahead of the player, who drives into it at the given speed
	private Object collide(float speed) throws Exception
	{
		Object car = player();
		Object other = ((Object[])Device.get(race(), "opponents"))[0];
		float[] at = (float[])Device.get(car, "position");
		// World forward is (sin, -cos) in x and z: the other car sits 3.5 ahead, and velocityZ =
		// cos * speed gives a world velocity along that direction.
		float sin = (float)Math.sin(number(car, "heading")), cos = (float)Math.cos(number(car, "heading"));
		Device.set(other, "position", new float[] {at[0] + sin * 3.5f, at[1], at[2] - cos * 3.5f});
		Device.set(other, "heading", new float[] {sin, 0, -cos});
		Device.set(other, "velocityX", 0f);
		Device.set(other, "velocityZ", 0f);
		Device.set(car, "velocityX", sin * speed);
		Device.set(car, "velocityZ", cos * speed);
		Device.call(race(), "checkCollision", other);
		return other;
	}

	@Test(timeout = 180000)
	public void aCollisionExchangesVelocitiesByMassAndCanKnockTheRacerOut() throws Exception
	{
		pausedRace();
		Object car = player();
		// cars that overlap at rest: rewinding cannot part them, and the check still ends
		collide(0);
		Object other = collide(20);
		float playerMass = number(car, "mass"), otherMass = number(other, "mass");
		float sin = (float)Math.sin(number(car, "heading")), cos = (float)Math.cos(number(car, "heading"));
		// momentum is kept: the player's world velocity is (velocityX, -velocityZ)
		assertEquals(playerMass * sin * 20, playerMass * number(car, "velocityX") + otherMass * number(other, "velocityX"), 0.5f);
		assertEquals(playerMass * -cos * 20, playerMass * -number(car, "velocityZ") + otherMass * number(other, "velocityZ"), 0.5f);
		assertTrue(number(car, "velocityX") * sin - number(car, "velocityZ") * cos < 20);
		// Worked: 1.85 - 20/60 = 1.5167, with a tolerance of 0.01.
		assertEquals(1.85f - 20 / 60f, number(other, "health"), 0.01f);
		assertEquals(0, Device.get(other, "phase"));

		// A hit at 120 must take health below zero, set phase 2 and give the racer upward vertical
		// velocity.
		collide(120);
		assertTrue(number(other, "health") < 0);
		assertEquals(2, Device.get(other, "phase"));
		assertTrue(number(other, "verticalVelocity") > 0);
	}

	@Test
	public void aRacerChangesLaneWhenAnotherHoldsItsLaneAtTheNextSegment() throws Exception
	{
		Object race = pausedRace();
		Object[] opponents = (Object[])Device.get(race, "opponents");
		// count is twice the number of opponents and segment is half of count. Every opponent but
		// the first two is moved 5 segments on, wrapping at count, out of the way.
		int count = opponents.length * 2, segment = count / 2;
		for(int i = 2; i < opponents.length; i++)
		{
			Device.set(opponents[i], "segment", (segment + 5) % count);
		}
		Object racer = opponents[0], blocker = opponents[1];
		Device.set(blocker, "lane", 2);
		for(int blocked = 0; blocked < 2; blocked++)
		{
			// In pass 0 the blocker is 5 segments ahead; in pass 1 it sits at segment+1, the
			// segment the racer enters.
			Device.set(blocker, "segment", blocked == 1 ? segment + 1 : segment + 5);
			Device.set(racer, "segment", segment);
			Device.set(racer, "lane", 2);
			Device.set(racer, "direction", 1);
			Device.set(racer, "phase", 0);
			Device.set(racer, "velocityX", 0f);
			Device.set(racer, "velocityZ", 0f);
			float[] past = new float[3];
			for(int axis = 0; axis < 3; axis++)
			{
				// The position is midway between the lane-2 points of segments +1 and +2, so one
				// update carries the racer to segment+1.
				past[axis] = (((Float)Device.call(race, "getLaneCoord", axis, segment + 1, 2)).floatValue() + ((Float)Device.call(race, "getLaneCoord", axis, segment + 2, 2)).floatValue()) / 2;
			}
			Device.set(racer, "position", past);
			Device.call(racer, "update", true);
			assertEquals(segment + 1, Device.get(racer, "segment"));
			// Lane 3 only when blocked; otherwise the racer stays in lane 2.
			assertEquals(blocked == 1 ? 3 : 2, Device.get(racer, "lane"));
		}
	}
}
