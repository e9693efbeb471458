/*
 * Writes a throwaway Bonita home once per JVM, then turns a map of connector inputs into
 * setter-named parameters for the embedded engine's executeConnector. The static initializer has
 * to finish first, because it writes the configuration files and sets BONITA_HOME before any
 * engine call; main offers the same run from the command line.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.ow2.bonita.env.generator.DefaultEnvGenerator;
import org.ow2.bonita.identity.auth.DomainOwner;
import org.ow2.bonita.identity.auth.UserOwner;
import org.ow2.bonita.util.AccessorUtil;

/**
 * Starts the Bonita 5.10.1 engine embedded, on in-memory H2 databases, and has it execute the Renamefile connector as Bonita runs
 * a connector. Arguments: the connector's inputs, as name=value.
 */
public class RunInBonita {

	static {
		try {
			final File home = Files.createTempDirectory("bonita-home").toFile();
			final File conf = new File(home, "server/default/conf");
			conf.mkdirs();
			Files.write(new File(conf, "bonita-server.xml").toPath(), new DefaultEnvGenerator().createEnvironmentXml().getBytes("UTF-8"));
			for (final String db : new String[] { "journal", "history" }) {
				// Each database is a named in-memory H2 one that DB_CLOSE_DELAY=-1 keeps alive for
				// the whole JVM, with its schema created at start.
				Files.write(new File(conf, "bonita-" + db + ".properties").toPath(), ("hibernate.dialect org.hibernate.dialect.H2Dialect\n"
						+ "hibernate.connection.url jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1\nhibernate.hbm2ddl.auto create\n"
						+ "hibernate.cache.use_second_level_cache true\n"
						+ "hibernate.cache.region.factory_class net.sf.ehcache.hibernate.EhCacheRegionFactory\n").getBytes("UTF-8"));
			}
			System.setProperty("BONITA_HOME", home.getPath());
			System.setProperty("org.ow2.bonita.api-type", "Standard");
		} catch (final Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static Map<String, Object> execute(final Map<String, String> inputs) throws Exception {
		UserOwner.setUser("admin");
		DomainOwner.setDomain("default");
		final Map<String, Object[]> parameters = new HashMap<String, Object[]>();
		for (final Map.Entry<String, String> input : inputs.entrySet()) {
			final String name = input.getKey();
			// An input such as alfresco_host becomes setAlfresco_host with a single argument; an
			// empty name would throw at charAt(0).
			parameters.put("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), new Object[] { input.getValue() });
		}
		return AccessorUtil.getRuntimeAPI().executeConnector(Renamefile.class.getName(), parameters, RunInBonita.class.getClassLoader());
	}

	public static void main(final String[] args) {
		final Map<String, String> inputs = new HashMap<String, String>();
		for (final String arg : args) {
			final int equals = arg.indexOf('=');
			// Splits at the first '=', so values may contain '='; an argument without one throws.
			inputs.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		try {
			System.out.println(execute(inputs));
			System.exit(0);
		} catch (final Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
