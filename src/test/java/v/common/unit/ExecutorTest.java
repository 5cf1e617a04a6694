package v.common.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ExecutorTest {
	private static void waitFor(java.util.function.BooleanSupplier done, String what) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (!done.getAsBoolean()) {
			assertTrue(System.nanoTime() < deadline, what);
			Thread.sleep(20);
		}
	}

	@Test
	void promiseRunsCallbacksAddedBeforeAndAfterItFinishes() throws Exception {
		List<String> calls = new ArrayList<>();
		SimplePromise<String> promise = new SimplePromise<>();
		CountDownLatch called = new CountDownLatch(1);
		promise.addCallback(p -> { calls.add("before:" + p.hr()); called.countDown(); });
		assertFalse(promise.sync(10).isFinish());
		new Thread(() -> promise.succ("ok")).start();
		assertTrue(promise.sync(10000).isSucc());
		assertTrue(called.await(10, TimeUnit.SECONDS));
		promise.addCallback(p -> calls.add("after:" + p.hr()));
		promise.fail(new Exception("late"));
		assertEquals(List.of("before:ok", "after:ok"), calls);
		assertNull(promise.error());

		SimplePromise<String> failed = new SimplePromise<>();
		failed.fail(new IllegalStateException("no"));
		assertFalse(failed.isSucc());
		assertEquals("no", failed.error().getMessage());
	}

	@Test
	void futuresGiveValuesErrorsAndCancellation() throws Exception {
		VFutureCallable<Integer> ok = new VFutureCallable<>(() -> 42);
		assertThrows(TimeoutException.class, () -> ok.get(10, TimeUnit.MILLISECONDS));
		ok.run();
		assertEquals(42, ok.get());

		VFutureCallable<Integer> bad = new VFutureCallable<>(() -> { throw new IllegalStateException("boom"); });
		bad.run();
		assertTrue(bad.isDone());
		assertEquals("boom", assertThrows(ExecutionException.class, bad::get).getCause().getMessage());

		List<Boolean> cancelled = new ArrayList<>();
		VFutureRunner<String> runner = new VFutureRunner<>(() -> fail("cancelled task ran"), "r");
		runner.addCallback(f -> cancelled.add(f.isCancelled()));
		assertTrue(runner.cancel(false));
		assertThrows(CancellationException.class, runner::get);
		runner.run();
		assertEquals(List.of(true), cancelled);
		assertFalse(runner.cancel(false));

		VFutureRunner<String> done = new VFutureRunner<>(() -> {}, "r");
		done.run();
		assertEquals("r", done.get(1, TimeUnit.SECONDS));
	}

	@Test
	void everyPoolSubmitsInvokesAndShutsDown() throws Exception {
		AbsExecutorService[] pools = {new VExecutor(2), new VSimpleExecutor(2), new VStandardExecutor(1, 4)};
		for (AbsExecutorService pool : pools) {
			String name = pool.getClass().getSimpleName();
			assertEquals(6, pool.submit(() -> 2 * 3).get(10, TimeUnit.SECONDS), name);
			Future<?> failing = pool.submit((Callable<Object>) () -> { throw new IllegalArgumentException("bad"); });
			assertEquals("bad", assertThrows(ExecutionException.class, failing::get).getCause().getMessage(), name);

			List<Callable<Integer>> tasks = new ArrayList<>();
			for (int i = 0; i < 5; i++) { int n = i; tasks.add(() -> n * n); }
			List<Integer> squares = new ArrayList<>();
			for (Future<Integer> f : pool.invokeAll(tasks)) squares.add(f.get());
			assertEquals(List.of(0, 1, 4, 9, 16), squares, name);
			Integer any = pool.invokeAny(tasks);
			assertTrue(any >= 0 && any <= 16, name);

			AtomicReference<Throwable> caught = new AtomicReference<>();
			CountDownLatch handled = new CountDownLatch(1);
			pool.setExceptionHandler((t, e) -> { caught.set(e); handled.countDown(); });
			pool.execute(() -> { throw new IllegalStateException("handled"); });
			assertTrue(handled.await(10, TimeUnit.SECONDS), name);
			assertEquals("handled", caught.get().getMessage());

			pool.shutdown();
			assertTrue(pool.isShutdown());
			assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS), name);
			assertTrue(pool.isTerminated(), name);
		}
	}

	@Test
	void invokeAnyTakesASuccessAndTimedInvokeAllCancelsWhatIsLeft() throws Exception {
		VExecutor executor = new VExecutor(1);
		List<Callable<Integer>> tasks = List.of(() -> { throw new IllegalStateException("first fails"); }, () -> 7);
		assertEquals(7, executor.invokeAny(tasks));
		assertEquals("first fails", assertThrows(ExecutionException.class, () -> executor.invokeAny(tasks.subList(0, 1))).getCause().getMessage());

		CountDownLatch release = new CountDownLatch(1);
		List<Future<Integer>> futures = executor.invokeAll(List.of(() -> { release.await(20, TimeUnit.SECONDS); return 1; }, () -> 2), 50, TimeUnit.MILLISECONDS);
		assertTrue(futures.get(1).isCancelled());
		release.countDown();
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
	}

	@Test
	void shutdownEndsAPoolWaitingForAFarTimer() throws Exception {
		VExecutor executor = new VExecutor(1);
		executor.schedule(() -> {}, 60000, 0);
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
	}

	@Test
	void elasticPoolGrowsUnderLoadAndRetiresIdleWorkers() throws Exception {
		VStandardExecutor executor = new VStandardExecutor(1, 1, 6, 500);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch finished = new CountDownLatch(300);
		for (int i = 0; i < 300; i++) {
			executor.execute(() -> {
				try {
					release.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {}
				finished.countDown();
			});
		}
		assertEquals(6, executor.workerSize);
		release.countDown();
		assertTrue(finished.await(20, TimeUnit.SECONDS));
		waitFor(() -> executor.workerSize == 1 && executor.workers.size() == 1, "idle workers were not retired");
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
	}
}
