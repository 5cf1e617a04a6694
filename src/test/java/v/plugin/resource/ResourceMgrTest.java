/*
 * Drives HatchFactoryResourceMgr through registration, dependency waiting, property binding,
 * builder-made resources, lifecycle callbacks and priority order. Each test registers classes with
 * addCell and plain objects with addResource, then calls init. init returns false until every
 * injected dependency can be met, and it can simply be called again after more cells or objects
 * are added. Lifecycle hooks append to the shared EVENTS list so the order can be asserted.
 * destory is then expected to run the destroy hooks, call the handler's onDestory last, and drop
 * the resources.
 */
package v.plugin.resource;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.jupiter.api.Test;

import v.Destoryable;
import v.Initializable;
import v.ObjBuilder;
import v.plugin.annotation.VBuilderResource;
import v.plugin.annotation.VIgnore;
import v.plugin.annotation.VResource;
import v.plugin.annotation.VResourceConfig;

class ResourceMgrTest {
	/**
	 * Shared by every test class here through static hooks, so each test clears it first.
	 */
	static final List<String> EVENTS = new ArrayList<>();

	public interface Dao {
	}

	@VResourceConfig("db")
	public static class DbConfig {
		String url;
		int size;
		@VIgnore
		String secret = "kept";
		Dao dao;

		public void setDao(Dao dao) {
			this.dao = dao;
		}
	}

	public static class Conn {
		final String url;

		Conn(String url) {
			this.url = url;
		}
	}

	/**
	 * build reads the injected DbConfig, so with the test's properties the connection url is
	 * "mem:test#4".
	 */
	public static class ConnBuilder implements ObjBuilder<Conn> {
		@VResource
		DbConfig config;

		@Override
		public Conn build() {
			return new Conn(config.url + "#" + config.size);
		}

		@Override
		public Class<Conn> getType() {
			return Conn.class;
		}
	}

	@VResource("repo")
	public static class Repo implements Initializable, Destoryable {
		@VResource
		DbConfig config;

		@Override
		public void init() {
			EVENTS.add("repo.init:" + config.url);
		}

		@Override
		public void destory() {
			EVENTS.add("repo.destory");
		}
	}

	public static class Service {
		@VResource("repo")
		Repo repo;
		@VBuilderResource(value = ConnBuilder.class, name = "conn")
		Conn conn;

		@PostConstruct
		void start() {
			EVENTS.add("service.start:" + conn.url);
		}

		@PreDestroy
		void stop() {
			EVENTS.add("service.stop");
		}
	}

	/**
	 * Depends on a resource named "absent" that exists only after the test adds it by name, which
	 * keeps init failing until then.
	 */
	public static class Waiting {
		@VResource("absent")
		Object absent;
	}

	/**
	 * As an initializer it receives the manager, and the test expects "second" to be already built
	 * when priority 3 runs.
	 */
	@VResource(value = "first", priority = 3)
	public static class First implements VPResourceInitializer {
		@Override
		public void init(VPResourceMgr mgr) {
			EVENTS.add("3 sees " + mgr.getResource("second"));
		}
	}

	@VResource(value = "second", priority = 2)
	public static class Second implements Initializable {
		@Override
		public void init() {
			EVENTS.add("2");
		}

		@Override
		public String toString() {
			return "second";
		}
	}

	@VResource(value = "third", priority = 1)
	public static class Third implements Initializable {
		@Override
		public void init() {
			EVENTS.add("1");
		}
	}

	@VResource(priority = -5)
	public static class Early implements Initializable {
		@Override
		public void init() {
			EVENTS.add("early");
		}
	}

	public static class Late implements Initializable {
		@Override
		public void init() {
			EVENTS.add("late");
		}
	}

	@Test
	void resourcesAreWiredBoundInitialisedAndDestroyed() {
		EVENTS.clear();
		Properties props = new Properties();
		props.setProperty("db.url", "mem:test");
		props.setProperty("db.size", "4");
		props.setProperty("db.secret", "overwritten");
		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(props);
		List<String> handled = new ArrayList<>();
		// Records each resource name passed to onResource, and "destory" on teardown. Returning
		// null is what the test uses, and it still expects the builder-made "conn" to be
		// registered.
		mgr.setResourceHandler(new VPResourceHandler() {
			@Override
			public Object onResource(VPResourceMgr m, VPResourceEntity0 resource) {
				handled.add(resource.getName());
				return null;
			}

			@Override
			public void onDestory(VPResourceMgr m) {
				handled.add("destory");
			}
		});
		mgr.addCell(Service.class);
		mgr.addCell(Repo.class);
		mgr.addCell(Waiting.class);
		mgr.addResource("lock", new Object());
		// Service needs Repo and Repo needs DbConfig, which is not registered yet, so nothing is
		// built and Service is still absent.
		assertFalse(mgr.init(), "a resource still waits for DbConfig");
		assertNull(mgr.getResource(Service.class));

		mgr.addCell(DbConfig.class);
		assertFalse(mgr.init(), "a resource still waits for 'absent'");
		mgr.addResource("absent", "here");
		assertTrue(mgr.init());

		Service service = mgr.getResource(Service.class);
		DbConfig config = mgr.getResource(DbConfig.class);
		assertSame(mgr.getResource("repo"), service.repo);
		assertSame(config, service.repo.config);
		assertEquals("mem:test", config.url);
		assertEquals(4, config.size);
		assertEquals("kept", config.secret);
		assertEquals("mem:test#4", service.conn.url);
		assertSame(service.conn, mgr.getResource("conn"));
		assertEquals("here", ((Waiting) mgr.getResource(Waiting.class)).absent);
		// Only Repo and Service have hooks among the wired cells, so exactly two events are
		// expected, in either order.
		assertEquals(2, EVENTS.size());
		assertTrue(EVENTS.containsAll(List.of("repo.init:mem:test", "service.start:mem:test#4")));
		assertTrue(handled.contains("conn"));
		assertEquals(1, mgr.getResources(Repo.class).size());
		int count = 0;
		for (Enumeration<VPResourceEntity> e = mgr.enumeration(); e.hasMoreElements(); e.nextElement()) count++;
		// Seven entries: Service, Repo, Waiting, "lock", DbConfig, "absent" and the builder-made
		// "conn".
		assertEquals(7, count);

		mgr.destory();
		assertTrue(EVENTS.containsAll(List.of("repo.destory", "service.stop")));
		assertEquals("destory", handled.get(handled.size() - 1));
		assertNull(mgr.getResource("repo"));
	}

	@Test
	void resourcesAreInitialisedLowestPriorityFirst() {
		EVENTS.clear();
		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(new Properties());
		mgr.addCell(First.class);
		mgr.addCell(Late.class);
		mgr.addCell(Second.class);
		mgr.addCell(Early.class);
		mgr.addCell(Third.class);
		assertTrue(mgr.init());
		// Expected order is -5, then 1, 2, 3, then the unprioritised Late, regardless of the order
		// of addCell calls.
		assertEquals(List.of("early", "1", "2", "3 sees second", "late"), EVENTS);

		EVENTS.clear();
		// With only the two extremes, Late is added first yet still runs after Early.
		HatchFactoryResourceMgr extremes = new HatchFactoryResourceMgr(new Properties());
		extremes.addCell(Late.class);
		extremes.addCell(Early.class);
		assertTrue(extremes.init());
		assertEquals(List.of("early", "late"), EVENTS);
	}
}
