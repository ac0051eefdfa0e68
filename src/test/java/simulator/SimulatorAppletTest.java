/*
 * Starts the windowed simulator in a child JVM and checks that it runs to its end and writes one
 * result line per robot.
 */
package simulator;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimulatorAppletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void displayRunsSimulationToItsEnd() throws Exception {
		// A machine with no display cannot open the Frame, so the test is skipped there rather
		// than failed.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File properties = tmp.newFile();
		Files.writeString(properties.toPath(), "nrRobots=2\nnrTimeStepsGen=20\nupdatePeriod=1\nbasePhi=0\n"
				+ SimulatorTest.WALLS);

		// run waits for a paint at every step, so it only ends if paint is reached
		Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"simulator.SimulatorApplet", properties.getPath(), tmp.getRoot().getPath())
				.redirectErrorStream(true).start();
		// Reads the child's merged output until a line starts with "Execution time". A null line
		// means the stream ended first.
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = output.readLine()) != null && !line.startsWith("Execution time"));
			assertNotNull("the simulation did not end", line);
		} finally {
			// The child is stopped whether or not the end line was seen.
			process.destroy();
		}
		// The child writes results.txt into the temporary folder passed as its working directory,
		// one line for each of the 2 robots.
		assertEquals(2, Files.readAllLines(new File(tmp.getRoot(), "results.txt").toPath()).size());
	}
}
