/*
 * Checks RulesHelper.recordProceededAndFailedFiles for three flows. One is a test flow, one has a
 * null forTest flag, and one has no file_processing_status row. In all three cases the table must
 * be left as it was.
 */
package com.quarotix.premediation.helpers;

import static com.quarotix.Programs.cql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quarotix.Flows;
import com.quarotix.premediation.beans.FlowDetails;
import com.quarotix.premediation.model.FlowTypeConfig;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The file_processing_status record: kept for test flows, and only on an existing row. */
class RulesHelperTest {

	static void record(String code, Boolean forTest) {
		FlowTypeConfig config = new FlowTypeConfig(code);
		config.setFileType("csv");
		config.setForTest(forTest);
		// The file name holds the code and sequence 7, in the same form as the loader's input
		// files.
		RulesHelper.recordProceededAndFailedFiles(new FlowDetails(config, new File("G_" + code + "_I_V_CAD_202601010000_7.csv"), "grd"));
	}

	@Test
	void statusIsLeftAloneForTestFlowsAndMissingRows() {
		Flows.status("RULESTEST");
		Flows.status("RULESNULL");
		// Removes any RULESNONE row left behind, so the last check really tests the case where no
		// row exists.
		cql().execute("DELETE FROM grd.file_processing_status WHERE code = 'RULESNONE'");

		record("RULESTEST", true);
		record("RULESNULL", null);
		record("RULESNONE", false);

		assertEquals("NEW", cql().execute("SELECT status FROM grd.file_processing_status WHERE code = 'RULESTEST'").one().getString(0));
		// A null forTest flag also leaves the NEW status in place.
		assertEquals("NEW", cql().execute("SELECT status FROM grd.file_processing_status WHERE code = 'RULESNULL'").one().getString(0));
		assertNull(cql().execute("SELECT status FROM grd.file_processing_status WHERE code = 'RULESNONE'").one());
	}
}
