/*
 * Lazily builds one driver Cluster and Session from the configured host and port and shares them
 * through getInstance. The first getInstance call connects, and later calls return the same
 * session. closeSession shuts down both the session and the cluster.
 */
package com.quarotix.premediation.persistance;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.ThreadingOptions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.quarotix.utils.PropertiesHelper;

import java.util.concurrent.ThreadFactory;

/**
 * The process-wide driver session to cassandra.server and cassandra.port.
 */
public class CassandraConnection {

	private static CassandraConnection instance;

	private final Cluster cluster;
	private final Session session;

	private CassandraConnection() {
		// The port property goes through Integer.parseInt, so a non-numeric value throws
		// NumberFormatException while the connection is being built.
		cluster = Cluster.builder().addContactPoint(PropertiesHelper.getPropertyValue(PropertiesHelper.CASSANDRA_DATABASE_HOST))
				.withPort(Integer.parseInt(PropertiesHelper.getPropertyValue(PropertiesHelper.CASSANDRA_DATABASE_PORT)))
				.withoutJMXReporting().withThreadingOptions(new ThreadingOptions() {
					// Daemon threads, so that a run that ends on an error does not keep the JVM alive.
					@Override
					public ThreadFactory createThreadFactory(String clusterName, String executorName) {
						return new ThreadFactoryBuilder().setNameFormat(clusterName + "-" + executorName + "-%d")
								.setDaemon(true).build();
					}
				}).build();
		// connect() opens a session with no default keyspace, and any connection failure is thrown
		// from the getInstance call that builds the instance.
		session = cluster.connect();
	}

	/**
	 * The method is synchronized, so concurrent first calls build only one connection. If the
	 * constructor throws, instance stays null and the next call tries to connect again.
	 */
	public static synchronized CassandraConnection getInstance() {
		if (instance == null) {
			instance = new CassandraConnection();
		}
		return instance;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Closes the session before its cluster. The static instance keeps pointing at the closed
	 * connection, so a later getInstance returns it and does not reconnect.
	 */
	public void closeSession() {
		session.close();
		cluster.close();
	}
}
