import java.util.Properties;
import java.util.concurrent.TimeUnit;

import v.common.unit.VExecutor;
import v.common.unit.VFastDateFormat;
import v.plugin.annotation.VResource;
import v.plugin.annotation.VResourceConfig;
import v.plugin.resource.HatchFactoryResourceMgr;
import v.server.unit.InvitationCode;

/**
 * Wires two resources through HatchFactoryResourceMgr, then has them do some work with the library.
 * Run: mvn -B -q -DskipTests package && java -cp "target/classes:target/lib/*" example/Example.java
 */
public class Example {
	/** Bound from the "code." properties. */
	@VResourceConfig("code")
	public static class CodeConfig {
		int seed;
		String pattern;
	}

	/** Gets the config injected by type. */
	public static class Worker {
		@VResource
		CodeConfig config;

		void work() throws Exception {
			VExecutor executor = new VExecutor(2);
			InvitationCode codes = new InvitationCode(config.seed);
			String code = executor.submit(() -> codes.encode(20261210)).get(5, TimeUnit.SECONDS);
			System.out.println("code of 20261210: " + code + " -> " + codes.decode(code));
			System.out.println("time: " + new VFastDateFormat(config.pattern).format(System.currentTimeMillis()));
			executor.shutdown();
			executor.awaitTermination(5, TimeUnit.SECONDS);
		}
	}

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		props.setProperty("code.seed", "7");
		props.setProperty("code.pattern", "yyyy-MM-dd HH:mm:ss");

		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(props);
		mgr.addCell(Worker.class);
		mgr.addCell(CodeConfig.class);
		System.out.println("init: " + mgr.init());
		mgr.getResource(Worker.class).work();
		mgr.destory();
	}
}
