/*
 * Round-trips FlowTypeConfigDAO and FileProcessingStatusDAO on the grd keyspace. Each test saves a
 * record, updates it, reads it back by key, finds it in getAll, deletes it, and checks that it is
 * gone.
 */
package com.quarotix.premediation.flows.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarotix.premediation.model.FailureReason;
import com.quarotix.premediation.model.FileProcessingStatus;
import com.quarotix.premediation.model.FlowTypeConfig;

import java.util.Date;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/** The DAOs of flow_types_config and file_processing_status against the schema. */
class FlowDaosTest {

	@Test
	void flowTypeConfigRoundTrip() {
		FlowTypeConfigDAO dao = new FlowTypeConfigDAO("grd");
		FlowTypeConfig config = new FlowTypeConfig("DAOFLOW");
		config.setFileType("csv");
		config.setForTest(true);
		dao.save(config);
		config.setProcess("{}");
		dao.update(config);

		// A new FlowTypeConfig that carries only the code is enough to look the record up. The
		// read must reflect the update made after the save.
		FlowTypeConfig read = dao.get(new FlowTypeConfig("DAOFLOW"));
		assertEquals("{}", read.getProcess());
		// isForTest returns a Boolean, so the comparison uses Boolean.TRUE.
		assertEquals(Boolean.TRUE, read.isForTest());
		assertTrue(StreamSupport.stream(dao.getAll().spliterator(), false).anyMatch(c -> c.getCode().equals("DAOFLOW")));
		dao.delete(read);
		assertNull(dao.get(new FlowTypeConfig("DAOFLOW")));
	}

	@Test
	void fileProcessingStatusRoundTrip() {
		FileProcessingStatusDAO dao = new FileProcessingStatusDAO("grd");
		FileProcessingStatus status = new FileProcessingStatus();
		status.setCode("DAOSTATUS");
		status.setStatus("NEW");
		// The nested FailureReason must survive the save and come back on the read.
		FailureReason reason = new FailureReason();
		reason.setCode("E1");
		reason.setMessage("bad header");
		status.setFailureReason(reason);
		dao.save(status);
		status.setFileSeq(4L);
		status.setCreationDate(new Date());
		dao.update(status);

		// The same object serves as the lookup key. After the delete, getByCode must find nothing.
		FileProcessingStatus read = dao.get(status);
		assertEquals(4L, read.getFileSeq());
		assertEquals("bad header", read.getFailureReason().getMessage());
		assertTrue(StreamSupport.stream(dao.getAll().spliterator(), false).anyMatch(s -> s.getCode().equals("DAOSTATUS")));
		dao.delete(read);
		assertNull(dao.getByCode("DAOSTATUS"));
	}
}
