/*
 * Checks when AntennaAsynchronousActionThread reports completion. It must report it both when
 * onActionEnded arrives while the action is still running and when it arrives afterwards. An
 * interrupted thread must report neither completion nor timeout.
 */
package com.quaritor.smartantenna.communication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntennaAsynchronousActionThreadTest {
	private final List<String> outcomes = new ArrayList<>();

	private AntennaAsynchronousActionThread thread(Runnable action) {
		return new AntennaAsynchronousActionThread("Test", action, TimeoutDuration.Short,
				new AntennaAsynchronousActionListener() {
					@Override
					public void onTimeout() {
						outcomes.add("timeout");
					}

					@Override
					public void onComplete() {
						outcomes.add("complete");
					}
				});
	}

	@Test
	public void anActionThatEndsCompletesEvenWhenItEndsDuringTheAction() throws Exception {
		// A one-slot array lets the action reach its own thread, which is only assigned after the
		// lambda is built.
		AntennaAsynchronousActionThread[] self = new AntennaAsynchronousActionThread[1];
		self[0] = thread(() -> {
			// Ends the action from another thread while the action itself is still sleeping for
			// 100 ms.
			new Thread(() -> self[0].onActionEnded()).start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
			}
		});
		self[0].start();
		self[0].join(5000);
		assertEquals(List.of("complete"), outcomes);

		AntennaAsynchronousActionThread later = thread(() -> {});
		later.start();
		// The action here returns at once, so onActionEnded arrives well after it.
		Thread.sleep(100);
		later.onActionEnded();
		later.join(5000);
		assertEquals(List.of("complete", "complete"), outcomes);
	}

	@Test
	public void anInterruptedActionTellsNothing() throws Exception {
		AntennaAsynchronousActionThread thread = thread(() -> {});
		thread.start();
		Thread.sleep(100);
		// Interrupted while it waits for an onActionEnded that never comes.
		thread.interrupt();
		thread.join(5000);
		assertEquals(List.of(), outcomes);
	}
}
