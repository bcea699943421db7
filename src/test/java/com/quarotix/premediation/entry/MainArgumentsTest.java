/*
 * Runs Main with missing, empty, blank or unusable arguments and checks the log text and
 * Programs.exitStatus. Each assertion depends on the exact wording of Main's messages.
 */
package com.quarotix.premediation.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarotix.Programs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main's argument checks log an error and end without a crash. */
class MainArgumentsTest {

	@TempDir
	Path dir;

	@Test
	void missingArgumentsAreLoggedAndEndInFailure() throws Exception {
		// No arguments at all ends with exit status 1. An empty JSON config is reported as having
		// no parameters.
		assertTrue(Programs.run(Main.class).contains("Arguments is obligatory"));
		assertEquals(1, Programs.exitStatus);
		assertTrue(Programs.run(Main.class, "{}").contains("parameters not found"));
		// A code made only of a space counts as empty. It is rejected before the job starts, so
		// "JOB START" must not appear in the log.
		String blank = Programs.run(Main.class, Programs.config(Map.of("code", " ", "tenant", "grd", "mode", "LOADING")));
		assertTrue(blank.contains("cannot be empty"), blank);
		assertFalse(blank.contains("JOB START"), blank);
	}

	@Test
	void unknownModeIsLoggedAndTheJobEnds() throws Exception {
		// An unknown mode is only logged. The job still reaches JOB END, with no exception and
		// exit status 0.
		String out = Programs.run(Main.class, Programs.config(Map.of("code", "NOFLOW", "tenant", "grd", "mode", "REPLAY")));
		assertTrue(out.contains("Treatment mode [key : mode = REPLAY ] is absent"), out);
		assertTrue(out.contains("JOB END"), out);
		assertFalse(out.contains("Exception"), out);
		assertEquals(0, Programs.exitStatus);
	}

	@Test
	void loadingWithoutInputsOrMatchingFileIsLogged() throws Exception {
		// A missing input directory is logged, and the run then reports that there is no file to
		// process.
		String missing = Programs.run(Main.class, Programs.config(Map.of("code", "NOFLOW", "tenant", "grd", "mode",
				"LOADING", "inputs.directory", new File(dir.toFile(), "absent").getPath())));
		assertTrue(missing.contains("doesn't exists"), missing);
		assertTrue(missing.contains("no file to process"), missing);
		// This file's name does not hold NOFLOW, so it is ignored even though the directory now
		// exists.
		Files.writeString(dir.resolve("OTHER_A_B_C_CAD_202601010000_1.csv"), "x");
		String noMatch = Programs.run(Main.class, Programs.config(
				Map.of("code", "NOFLOW", "tenant", "grd", "mode", "LOADING", "inputs.directory", dir.toString())));
		assertTrue(noMatch.contains("no file to process for NOFLOW"), noMatch);
		assertTrue(noMatch.contains("JOB END"), noMatch);
	}
}
