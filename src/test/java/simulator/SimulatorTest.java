/*
 * Tests the simulator through its command line, in two ways. Most cases build and run it
 * in-process through run and capture, so its state and printed output can be inspected afterwards.
 * Cases that end the process with an error status run it in a child JVM through java() instead.
 * Each test writes its property file into a temporary folder, which also serves as the working
 * directory, and reads the results.txt written there.
 */
package simulator;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import environment.Robot;
import neural.NeuralNetwork;

public class SimulatorTest {

	/**
	 * Obstacle lines sit between two marker lines, with four numbers each. These four make walls
	 * 25 units thick along each edge of the arena, and the bitmap test reads them back as black
	 * borders of a 200-cell image.
	 */
	static final String WALLS = "# ---- obstacles ---- #\n0 0 1000 25\n0 975 1000 25\n0 0 25 1000\n"
			+ "975 0 25 1000\n# ---- obstacles ---- #\n";
	/**
	 * In a 600 mm arena every prey and every predator start on one point, (60, 60).
	 */
	static final String SMALL_ARENA = "environmentWidth=600\nenvironmentHeight=600\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Exit status and merged stdout/stderr of a child JVM.
	 */
	record Result(int status, String output) {}

	String write(String text) throws IOException {
		File file = tmp.newFile();
		Files.writeString(file.toPath(), text);
		return file.getPath();
	}

	/**
	 * Argument layout: property file, working directory, then any options.
	 */
	String[] args(String properties, String... options) throws IOException {
		String[] args = new String[options.length + 2];
		args[0] = write(properties);
		args[1] = tmp.getRoot().getPath();
		System.arraycopy(options, 0, args, 2, options.length);
		return args;
	}

	/**
	 * Runs the action and returns what it printed on System.out.
	 */
	static String capture(Runnable action) {
		// System.out is restored in finally, so a failing action does not leave later output going
		// into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Builds and runs the simulator as main does, and returns its output.
	 */
	static String run(Simulator[] simulator, String[] args) {
		return capture(() -> {
			// The simulator is handed back through a one-element array because the lambda cannot
			// assign a local variable.
			simulator[0] = new Simulator(args);
			simulator[0].run();
		});
	}

	List<String> results() throws IOException {
		return Files.readAllLines(new File(tmp.getRoot(), "results.txt").toPath());
	}

	/**
	 * Runs mainClass in a child JVM on the test classpath.
	 */
	static Result java(String mainClass, String... args) throws Exception {
		List<String> command = new java.util.ArrayList<>(List.of("java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		// Merging stderr lets the assertions find error messages. Reading all output before
		// waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		return new Result(process.waitFor(), output);
	}

	@Test
	public void randomGenotypesWriteOneLinePerRobotWithCatches() throws Exception {
		Simulator[] simulator = new Simulator[1];
		String output = run(simulator, args("nrRobots=4\nnrTimeStepsGen=5\n" + SMALL_ARENA));

		assertTrue(output.contains("Contact between prey"));
		assertTrue(output.contains("Execution time"));
		List<String> lines = results();
		// One result line per robot.
		assertEquals(4, lines.size());
		// pairs start together and are caught at step 1: catch distance 0, catch step 1
		for (String line : lines)
			assertTrue(line, line.matches("[0-9.]+ 0\\.000000 1\\.000000 "));
	}

	@Test
	public void robotsFileSetsRobotsAndGenotypes() throws Exception {
		String properties = "nrRobots=10\nnrTimeStepsGen=5\n";
		String genotype = "0 0 0 0 0 0\n";
		Simulator[] simulator = new Simulator[1];
		// The robots file sets the robot count from its genotype lines, here 2, rather than
		// nrRobots=10.
		run(simulator, args(properties, "-f", write(genotype + genotype)));

		assertEquals(2, simulator[0].getRobots().size());
		// zero weights give zero outputs, the middle of the speed range: robots stand still
		assertEquals(List.of("12800.000000 12800.000000 5.000000 ",
				"12800.000000 12800.000000 5.000000 "), results());

		// A second genotype of 3 numbers where 6 are read first is refused with a nonzero exit
		// status.
		Result wrongLength = java("simulator.Simulator",
				args(properties, "-f", write(genotype + "0 0 0\n")));
		assertNotEquals(0, wrongLength.status());
		assertTrue(wrongLength.output().contains("The genome size read from file (3)"));
	}

	@Test
	public void seedMakesRunsRepeatable() throws Exception {
		String properties = "nrRobots=4\nnrTimeStepsGen=50\n";
		// The same seed twice gives identical result files, and a different seed changes them.
		run(new Simulator[1], args(properties, "-s", "7"));
		List<String> first = results();
		run(new Simulator[1], args(properties, "-s", "7"));
		assertEquals(first, results());
		run(new Simulator[1], args(properties, "-s", "8"));
		assertNotEquals(first, results());

		// A seed that is not a long ends the process with an error, so it runs in a child JVM.
		Result notLong = java("simulator.Simulator", args(properties, "-s", "abc"));
		assertNotEquals(0, notLong.status());
		assertTrue(notLong.output().contains("The random seed must be a long value."));
	}

	@Test
	public void verbosePrintsOptions() throws Exception {
		// basePhi is given in degrees and printed in radians: 90 becomes π/2 = 1.570796.
		String output = run(new Simulator[1], args("nrRobots=2\nnrTimeStepsGen=5\nbasePhi=90\n", "-v"));

		assertTrue(output.contains("OPTIONS"));
		assertTrue(output.contains("nrTimeStepsGen: 5"));
		assertTrue(output.contains("basePhi: 1.570796"));
	}

	@Test
	public void badCommandLinesAreRefusedAndHelpRuns() throws Exception {
		String properties = write("nrRobots=2\nnrTimeStepsGen=5\n");
		String workDir = tmp.getRoot().getPath();
		String missing = new File(workDir, "missing").getPath();

		// With only the property file and no working directory, the usage line is printed and the
		// process exits with an error.
		Result noArgs = java("simulator.Simulator", properties);
		assertNotEquals(0, noArgs.status());
		assertTrue(noArgs.output().contains("usage: java -jar Java2dRobotSim.jar"));
		Result noPropertyFile = java("simulator.Simulator", missing, workDir);
		assertNotEquals(0, noPropertyFile.status());
		assertTrue(noPropertyFile.output().contains("The property file does not exist."));
		Result noWorkDir = java("simulator.Simulator", properties, missing);
		assertNotEquals(0, noWorkDir.status());
		assertTrue(noWorkDir.output().contains("The working directory does not exist."));
		Result noRobotsFile = java("simulator.Simulator", properties, workDir, "-f", missing);
		assertNotEquals(0, noRobotsFile.status());
		assertTrue(noRobotsFile.output().contains("The robots file does not exist."));

		// "-?" prints the usage line but does not stop the run, which still writes a result line
		// for each of its 2 robots.
		String output = run(new Simulator[1], new String[] {properties, workDir, "-?"});
		assertTrue(output.contains("usage:"));
		assertEquals(2, results().size());
	}

	@Test
	public void propertyFileSetsFieldsAndWallsHoldRobots() throws Exception {
		Simulator[] simulator = new Simulator[1];
		// Property values override the defaults. The WALLS block adds the obstacles, and seed 3
		// fixes the starting positions.
		run(simulator, args("nrRobots=10\nnrTimeStepsGen=400\ndt=0.2\ntargetBearing=false\n"
				+ "activationFunction=SIGMOID\nbasePhi=0 90\n" + WALLS, "-s", "3"));

		Simulator s = simulator[0];
		assertEquals(400, s.getNrTimeStepsGen());
		assertEquals(0.2, s.getDt(), 0);
		assertFalse(s.targetBearing);
		assertEquals(NeuralNetwork.ActivationType.SIGMOID, s.activationFunction);
		// Degrees become radians: 0 and 90 give 0 and π/2.
		assertArrayEquals(new double[] {0, Math.PI/2}, s.getBasePhi(), 1e-12);
		// Each of the four obstacle lines becomes one obstacle.
		assertEquals(4, s.getObstacles().size());
		// walls are 5 cells thick, robots 7 cells in radius
		for (Robot robot : s.getRobots()) {
			// A 5-cell wall plus a 7-cell radius keeps each centre within 12 to 200 - 12 = 188,
			// with a small tolerance for rounding.
			assertTrue(robot.circle.x >= 12 - 1e-9 && robot.circle.x <= 188 + 1e-9);
			assertTrue(robot.circle.y >= 12 - 1e-9 && robot.circle.y <= 188 + 1e-9);
		}

		Result badObstacle = java("simulator.Simulator",
				args(WALLS.replace("0 0 25 1000", "0 0 25"), "-s", "1"));
		assertNotEquals(0, badObstacle.status());
		assertTrue(badObstacle.output().contains("Obstacle coordinates should be in the format"));
	}

	@Test
	public void infraredRaysSeeWallsAndPartnerPrey() throws Exception {
		// prey at (140, 140) faces a wall 10 cells ahead; the predator at (60, 60) sees nothing
		Simulator[] simulator = new Simulator[1];
		run(simulator, args("nrRobots=2\nnrTimeStepsGen=1\nbasePhi=0\n"
				+ "# ---- obstacles ---- #\n750 0 25 1000\n# ---- obstacles ---- #\n"));
		double[] infrared = new double[1];
		simulator[0].getIRInputs(simulator[0].getRobots().get(0), infrared);
		// A ray that hits something gives the maximum input, and a ray that sees nothing gives the
		// minimum.
		assertEquals(simulator[0].getMaxInput(), infrared[0], 0);
		simulator[0].getIRInputs(simulator[0].getRobots().get(1), infrared);
		assertEquals(simulator[0].getMinInput(), infrared[0], 0);

		// the pair starts on one point, is pushed apart, and then only the predator sees
		String output = run(simulator, args("nrRobots=2\nnrTimeStepsGen=2\n"
				+ "checkRobotCollisions=true\ndebugCollisions=true\n"
				+ "basePhi=0 45 90 135 180 225 270 315\n" + SMALL_ARENA));
		// debugCollisions prints this once the overlapping pair is separated. The prey's eight
		// rays then all read the minimum, while at least one of the predator's rays hits.
		assertTrue(output.contains("HANDLING COLLISON"));
		Robot prey = simulator[0].getRobots().get(0);
		Robot predator = simulator[0].getRobots().get(1);
		assertEquals(196, prey.getDistanceToTarget(), 1e-6);
		infrared = new double[8];
		simulator[0].getIRInputs(prey, infrared);
		for (double input : infrared)
			assertEquals(simulator[0].getMinInput(), input, 0);
		simulator[0].getIRInputs(predator, infrared);
		assertTrue(java.util.Arrays.stream(infrared).anyMatch(input -> input == simulator[0].getMaxInput()));
	}

	@Test
	public void noiseGivesRandomHeadings() throws Exception {
		Simulator[] simulator = new Simulator[1];
		String[] args = args("nrRobots=4\nnrTimeStepsGen=20\nnoiseLevel=0.1\n");
		// Only construction runs here. With noiseLevel set, no robot starts with heading 0.
		capture(() -> simulator[0] = new Simulator(args));
		assertTrue(simulator[0].getRobots().stream().allMatch(robot -> robot.getTheta() != 0));

		capture(simulator[0]::run);
		assertEquals(4, results().size());
	}

	@Test
	public void printNNIOPrintsHeaderAndRows() throws Exception {
		String output = run(new Simulator[1], args("nrRobots=2\nnrTimeStepsGen=3\nbasePhi=0\nprintNNIO=true\n"));

		// The header and then one row per robot per step: 1 + 2*3 = 7 lines.
		List<String> lines = output.lines().filter(line -> line.contains(" -> ")).toList();
		assertEquals("IR_000 distnc bearng -> leftspd rghtspd", lines.get(0));
		assertEquals(1 + 2*3, lines.size());
		// Each value has a sign, one integer digit and four decimals, as formatted with "%+2.4f".
		String value = "[+-]\\d\\.\\d{4}";
		for (String row : lines.subList(1, lines.size()))
			assertTrue(row, row.matches(value + " " + value + " " + value + " -> " + value + " " + value));
	}

	@Test
	public void activationsAndHiddenNodesShapeTheNetwork() throws Exception {
		for (String activation : new String[] {"SIGMOID", "CLIPPED_LINEAR_01"}) {
			Simulator[] simulator = new Simulator[1];
			run(simulator, args("nrRobots=2\nnrTimeStepsGen=5\nbasePhi=0\nnrHiddenNodes=4\n"
					+ "activationFunction=" + activation + "\n"));
			for (Robot robot : simulator[0].getRobots()) {
				// 3 inputs, 4 hidden, 2 outputs: (3+1)*4 + (4+1)*2
				assertEquals(26, robot.getNeuralNetwork().getNrWeights());
				// After a run, every output lies in [0, 1] under both sigmoid and clipped-linear
				// activation.
				for (double output : robot.getNeuralNetwork().getOutputs())
					assertTrue(output >= 0 && output <= 1);
			}
		}
	}

	@Test
	public void saveBitmapWritesTheArena() throws Exception {
		Simulator[] simulator = new Simulator[1];
		run(simulator, args("nrRobots=2\nnrTimeStepsGen=2\n" + WALLS));
		simulator[0].saveBitmap();

		// saveBitmap writes under figs in the process's current directory, not the temporary
		// folder, so the test deletes the file itself.
		File file = new File("figs", "t_2.bmp");
		BufferedImage image = ImageIO.read(file);
		file.delete();
		assertEquals(200, image.getWidth());
		assertEquals(200, image.getHeight());
		// (2, 100) lies in the left wall and (100, 197) in the bottom wall, cells 195 to 199, so
		// both are black; the centre is open floor and white.
		assertEquals(0x000000, image.getRGB(2, 100) & 0xFFFFFF);
		assertEquals(0x000000, image.getRGB(100, 197) & 0xFFFFFF);
		assertEquals(0xFFFFFF, image.getRGB(100, 100) & 0xFFFFFF);
	}
}
