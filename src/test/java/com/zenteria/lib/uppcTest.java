/*
 * Runs uppc end to end under Robolectric, with a shadow AudioRecord that reads from the Microphone
 * below, fed with DSPTest frames. Tests start uppc and poll getLocation and getLocationUUID until
 * they match. They also check silence, a stop followed by a restart, and a stop when no samples
 * arrive.
 */
package com.zenteria.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class uppcTest {

	/** Plays a repeating frame, or silence, at the real sample rate, and keeps the recorder.
	 * Unplugged, it gives no samples. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * These fields are volatile because the recording thread reads them while the test thread
		 * sets or polls them.
		 */
		volatile short[] frame;
		volatile boolean unplugged;
		volatile AudioRecord recorder;
		volatile int reads;
		private int position;

		@Override
		public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
			try {
				// Sleeps as long as the samples would take at 48 kHz, so 4096 shorts take 85 ms
				// and reads run in real time; an interrupt returns no samples.
				Thread.sleep(sizeInShorts * 1000L / 48000);
			} catch (InterruptedException e) {
				return 0;
			}
			reads++;
			if (unplugged) return 0;
			short[] in = frame;
			for (int i = 0; i < sizeInShorts; i++, position++)
				audioData[offsetInShorts + i] = in == null ? 0 : in[position % in.length];
			return sizeInShorts;
		}
	}

	private final Microphone mic = new Microphone();
	private final uppc positioning = new uppc();

	@Before
	public void setUp() {
		// Keeps the AudioRecord that uppc creates, so that tests can check its format and its
		// state.
		ShadowAudioRecord.setSourceProvider(record -> {
			mic.recorder = record;
			return mic;
		});
	}

	@After
	public void tearDown() {
		positioning.stop();
	}

	private static void await(String what, BooleanSupplier condition) {
		// Polls every 10 ms for up to 30 s and fails on timeout.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until getLocation gives the position of (x, y) at depth, in metres, to 3 cm. */
	private void awaitLocation(double x, double y, double depth) {
		int[] xyz = new int[3];
		// x and y are in centimetres, and z is a height of 267 cm minus the depth.
		await("location " + x + ", " + y + ", " + depth, () -> positioning.getLocation(xyz)
				&& Math.abs(xyz[0] - x * 100) <= 3 && Math.abs(xyz[1] - y * 100) <= 3
				&& Math.abs(xyz[2] - (267 - depth * 100)) <= 3);
	}

	private void startWith(short[] frame) {
		mic.frame = frame;
		positioning.init();
		positioning.start();
	}

	@Test
	public void locatesAndFlagsTheUpdate() {
		startWith(DSPTest.frame(1.0, 2.5, 1.2));
		awaitLocation(1.0, 2.5, 1.2);

		AudioRecord recorder = mic.recorder;
		assertEquals(48000, recorder.getSampleRate());
		assertEquals(1, recorder.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, recorder.getAudioFormat());

		int[] id = new int[1];
		await("update flag", () -> positioning.getLocationUUID(id));
		assertEquals(1, id[0]);
	}

	@Test
	public void silenceAfterAResultKeepsNothing() {
		startWith(DSPTest.frame(3.0, 1.0, 1.5));
		awaitLocation(3.0, 1.0, 1.5);

		mic.frame = null;
		int silentFrom = mic.reads;
		// Waits for 48 reads, counted as six frames of eight reads each, so that uppc has heard
		// only silence since.
		await("six silent frames", () -> mic.reads >= silentFrom + 6 * 8);
		assertFalse(positioning.getLocation(new int[3]));
		int[] id = {7};
		assertFalse(positioning.getLocationUUID(id));
		// A failed getLocationUUID is expected to zero the id rather than leave it at 7.
		assertEquals(0, id[0]);
	}

	@Test
	public void stopReleasesRecorderAndRestartLocatesAgain() {
		startWith(DSPTest.frame(1.0, 2.5, 1.2));
		awaitLocation(1.0, 2.5, 1.2);

		positioning.stop();
		AudioRecord first = mic.recorder;
		// Once stopped, the recorder is expected to be released and no longer recording; the same
		// uppc is then started again.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, first.getRecordingState());

		startWith(DSPTest.frame(3.0, 1.0, 1.5));
		awaitLocation(3.0, 1.0, 1.5);
	}

	/** Its own uppc, so that tearDown can't hang on it when stop() does. */
	@Test
	public void stopReturnsWhenNoFrameCame() throws InterruptedException {
		mic.unplugged = true;
		uppc waiting = new uppc();
		waiting.init();
		waiting.start();
		await("reads", () -> mic.reads > 8);
		// Stopping on another thread with a 5 s join lets a stop() that never returns fail the
		// assertion instead of blocking.
		Thread stopping = new Thread(waiting::stop);
		stopping.start();
		stopping.join(5000);
		assertFalse("stop() still waits", stopping.isAlive());
	}
}
