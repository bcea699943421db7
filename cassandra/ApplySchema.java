import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Connects to Cassandra on 127.0.0.1:9042 (it fails while CQL does not answer) and runs each
 * statement of the CQL file given as argument, if any. Run by bin/cassandra.sh on Cassandra's own
 * classpath.
 */
public class ApplySchema {
	public static void main(String[] args) throws Exception {
		try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(9042)
				.withoutJMXReporting().build(); Session session = cluster.connect()) {
			if (args.length > 0) {
				String cql = new String(Files.readAllBytes(Paths.get(args[0]))).replaceAll("(?m)^\\s*--.*$", "");
				for (String statement : cql.split(";")) {
					if (!statement.isBlank()) {
						session.execute(statement);
					}
				}
			}
		}
	}
}
