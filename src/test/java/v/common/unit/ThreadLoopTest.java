package v.common.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadLoopTest {
	@Test
	void loopRunsTasksInOrderAndFiresTimers() throws Exception {
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		List<String> order = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch gate = new CountDownLatch(1);
		loop.execute(() -> {
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {}
		});
		loop.execute(() -> order.add("b"));
		loop.execute(() -> order.add("c"));
		loop.executeFirst(() -> order.add("a"));
		gate.countDown();
		assertEquals(3, loop.execute(() -> order.size()).get(10, TimeUnit.SECONDS));
		assertEquals(List.of("a", "b", "c"), order);

		CountDownLatch once = new CountDownLatch(1);
		CountDownLatch repeated = new CountDownLatch(3);
		List<String> cancelled = Collections.synchronizedList(new ArrayList<>());
		VThreadLoop.VTimerTask never = loop.schedule(() -> cancelled.add("ran"), 50);
		assertTrue(never.cancel());
		assertFalse(never.cancel());
		loop.schedule(once::countDown, 30);
		loop.schedule(() -> {
			repeated.countDown();
			if (repeated.getCount() == 0) VThreadLoop.cancelTask();
		}, 10, 10);
		assertTrue(once.await(10, TimeUnit.SECONDS));
		assertTrue(repeated.await(10, TimeUnit.SECONDS));
		assertEquals("done", loop.execute(() -> {}, "done").get(10, TimeUnit.SECONDS));
		assertTrue(cancelled.isEmpty());

		loop.schedule(() -> {}, 60000);
		loop.destory();
		loop.join(10000);
		assertFalse(loop.isAlive());
		assertTrue(loop.isDestory());
	}

	@Test
	void tasksFromAnotherThreadWakeALoopWaitingForAFarTimer() throws Exception {
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		loop.schedule(() -> {}, 600000);
		for (int i = 0; i < 50000; i++) {
			CountDownLatch ran = new CountDownLatch(1);
			loop.execute(ran::countDown);
			assertTrue(ran.await(10, TimeUnit.SECONDS), "hand-off " + i + " was not run");
		}
		loop.destoryNow();
	}

	@Test
	void workerLoopHandsItemsToItsHandler() throws Exception {
		List<Integer> items = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch done = new CountDownLatch(3);
		VWorkerLoop<Integer> worker = new VWorkerLoop<>(true, n -> { items.add(n); done.countDown(); });
		worker.start();
		worker.execute(2);
		worker.execute(3);
		worker.execute(1);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(List.of(2, 3, 1), items);
		worker.destory();
		worker.join(10000);
		assertFalse(worker.isAlive());
	}

	@Test
	void threadLocalValuesAreDestroyedWhenTheirVThreadEnds() throws Exception {
		List<String> destroyed = Collections.synchronizedList(new ArrayList<>());
		VThread.VThreadLocal<String> local = new VThread.VThreadLocal<String>() {
			@Override
			protected String initialValue() {
				return "init";
			}

			@Override
			protected void destory(String value) {
				destroyed.add(value);
			}
		};
		List<String> seen = new ArrayList<>();
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		loop.execute(() -> {
			seen.add(local.get());
			seen.add(local.set("v1"));
			seen.add(local.get());
			seen.add(local.remove());
			seen.add(local.get());
			local.set("last");
		}, null).get(10, TimeUnit.SECONDS);
		loop.destory();
		loop.join(10000);
		assertEquals(java.util.Arrays.asList("init", "init", "v1", "v1", null), seen);
		assertEquals(List.of("last"), destroyed);

		assertEquals("init", local.get());
		local.set("main");
		assertEquals("main", local.get());
	}
}
