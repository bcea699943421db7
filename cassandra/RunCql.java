import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Connects to Cassandra on 127.0.0.1:9042 (it fails while CQL does not answer) and runs each
 * statement of the argument, a CQL file or CQL text, printing the rows that come back. Run by
 * bin/cassandra.sh on Cassandra's own classpath.
 */
public class RunCql {
	public static void main(String[] args) throws Exception {
		try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(9042)
				.withoutJMXReporting().build(); Session session = cluster.connect()) {
			if (args.length > 0) {
				String cql = Files.isRegularFile(Paths.get(args[0])) ? Files.readString(Paths.get(args[0])) : args[0];
				for (String statement : cql.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\n|$)")) {
					if (!statement.isBlank()) {
						for (Row row : session.execute(statement)) {
							System.out.println(row);
						}
					}
				}
			}
		}
	}
}
