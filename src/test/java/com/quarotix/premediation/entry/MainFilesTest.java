/*
 * Checks Main.retrieveFilesToProcess. It keeps files whose name holds the code, whatever the case,
 * and orders them by CAD part, then date, then sequence, with names missing those parts placed
 * last.
 */
package com.quarotix.premediation.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quarotix.premediation.beans.FileDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The flow files of a LOADING run: name parts and their order. */
class MainFilesTest {

	@Test
	void filesHoldingTheCodeAreSortedByCadDateAndSequenceWithMissingPartsLast(@TempDir Path dir) throws Exception {
		// The OTHER file is left out. The rest are ordered as follows: within CAD01, the file with
		// sequence x comes first because x reads as 0, then sequence 2, then the later date, then
		// the short date "2026", which sorts after the full dates. CAD02 follows, and G_FLOW_I_V,
		// which has no CAD part, comes last.
		for (String name : new String[] { "G_FLOW_I_V_CAD02_202601010000_1.csv", "G_FLOW_I_V_CAD01_202602010000_1.csv",
				"G_FLOW_I_V_CAD01_202601010000_2.csv", "g_flow_i_v_CAD01_202601010000_x.csv", "G_OTHER_I_V_CAD00_202601010000_1.csv", "G_FLOW_I_V.csv",
				"G_FLOW_I_V_CAD01_2026_3.csv" }) {
			Files.writeString(dir.resolve(name), "");
		}

		// The code is passed in lower case, yet the upper-case names still match.
		List<FileDetails> files = Main.retrieveFilesToProcess("flow", dir.toString());

		assertEquals(List.of("g_flow_i_v_CAD01_202601010000_x", "G_FLOW_I_V_CAD01_202601010000_2",
				"G_FLOW_I_V_CAD01_202602010000_1", "G_FLOW_I_V_CAD01_2026_3", "G_FLOW_I_V_CAD02_202601010000_1", "G_FLOW_I_V"),
				files.stream().map(FileDetails::getFileName).collect(Collectors.toList()));
		// The non-numeric sequence "x" is read as 0.
		assertEquals(0, files.get(0).getSequence());
		assertEquals(2, files.get(1).getSequence());
	}
}
