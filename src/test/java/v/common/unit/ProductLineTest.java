package v.common.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import v.ObjBuilder;

class ProductLineTest {
	private static final int ITEMS = 1000;

	private static final ObjBuilder<int[]> HOLDER = new ObjBuilder<int[]>() {
		@Override
		public int[] build() {
			return new int[1];
		}

		@Override
		public Class<int[]> getType() {
			return int[].class;
		}
	};

	private interface Step {
		long take();
	}

	private static Thread consumer(List<Integer> seen, Step take, java.util.function.LongConsumer finish, java.util.function.LongFunction<int[]> item) {
		Thread t = new Thread(() -> {
			long id;
			while ((id = take.take()) >= 0) {
				seen.add(item.apply(id)[0]);
				finish.accept(id);
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void produceAndJoin(java.util.function.LongSupplier product, java.util.function.LongFunction<int[]> item, java.util.function.LongConsumer finish, Runnable destory, List<Thread> threads) throws InterruptedException {
		for (int i = 0; i < ITEMS; i++) {
			long id = product.getAsLong();
			item.apply(id)[0] = i;
			finish.accept(id);
		}
		destory.run();
		for (Thread t : threads) {
			t.join(TimeUnit.SECONDS.toMillis(20));
			assertFalse(t.isAlive(), "a stage did not end");
		}
	}

	private static List<Integer> range() {
		List<Integer> all = new ArrayList<>();
		for (int i = 0; i < ITEMS; i++) all.add(i);
		return all;
	}

	@Test
	void everyThreadOfAProductLineStageSeesEveryItemInOrder() throws Exception {
		ProductLine<int[]> line = new ProductLine<>(HOLDER, 64, 2, 1);
		List<List<Integer>> seen = new ArrayList<>();
		List<Thread> threads = new ArrayList<>();
		int[][] stages = {{0, 0}, {0, 1}, {1, 0}};
		for (int[] s : stages) {
			List<Integer> mine = Collections.synchronizedList(new ArrayList<>());
			seen.add(mine);
			threads.add(consumer(mine, () -> line.consume(s[0], s[1]), id -> line.finishConsume(s[0], id), line::item));
		}
		produceAndJoin(line::product, line::item, line::finishProduct, line::destory, threads);
		for (List<Integer> mine : seen) assertEquals(range(), mine);
		assertEquals(-1, line.product());
	}

	@Test
	void threadsOfASingleProductLineLineShareTheItems() throws Exception {
		SingleProductLine<int[]> line = new SingleProductLine<>(HOLDER, 64, 2);
		List<Integer> first = Collections.synchronizedList(new ArrayList<>());
		List<Integer> last = Collections.synchronizedList(new ArrayList<>());
		List<Thread> threads = new ArrayList<>();
		for (int i = 0; i < 2; i++) threads.add(consumer(first, () -> line.consume(0), id -> line.finishConsume(0, id), line::item));
		threads.add(consumer(last, () -> line.consume(1), id -> line.finishConsume(1, id), line::item));
		produceAndJoin(line::product, line::item, line::finishProduct, line::destory, threads);
		List<Integer> sorted = new ArrayList<>(first);
		Collections.sort(sorted);
		assertEquals(range(), sorted);
		assertEquals(range(), last);
	}
}
