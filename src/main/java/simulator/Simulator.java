package simulator;

import environment.Environment;
import environment.Robot;
import environment.shapes.Rectangle;
import environment.shapes.Shape;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

import neural.NeuralNetwork;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.ClassUtils;

import utils.ArrayUtils;
import utils.MathUtils;
import utils.RandUtils;

/**
 * Allows the simulation of a generic robot, whose actual sensing/acting abilities
 * are implemented in the updateRobotControllers and updateRobotPositions methods.
 */
public class Simulator implements Serializable {

	// ****************
	// Class Variables
	// ****************
	private String propertyFile;
	private String workDir;
	private String robotsFile;
	protected long seed;
	private RandUtils randUtils;
	private boolean verbose = false;
	private boolean printNNIO = false;
	private boolean debugCollisions = false;
	private int nrCollisionTrials = 10;
	private boolean checkRobotCollisions = false;


	// ****************
	// Signal Sensing
	// ****************

	// Infrared sensing
	// for both sub-populations (prey and predator):
	// - the range radius does NOT include robot's radius, i.e. the actual amount of sensing is
	// 		rangeRadius - robotRadius
	protected double[] basePhi;
	/**
	 * Each robot's target is its paired opponent.
	 */
	protected boolean targetDistance = true;			// target differs for predator and prey
	protected boolean targetBearing = true;				// target differs for predator and prey


	// ****************
	// Parameters
	// ****************

	// Environment
	protected int nrRobots = 100;
	protected int nrTimeStepsGen = 2400;
	protected double dt = .25;

	// Noise
	protected double noiseLevel = 0;

	// Neural network
	protected NeuralNetwork.NetworkType networkType = NeuralNetwork.NetworkType.FFNN;
	protected NeuralNetwork.ActivationType activationFunction = NeuralNetwork.ActivationType.TANH;
	protected int nrHiddenNodes = 0;
	/**
	 * Input and wheel-output scaling use these bounds, and an IR input takes exactly one of the
	 * two.
	 */
	protected double minInput = -1;					// as a consequence of above activation function
	protected double maxInput = 1;					// as a consequence of above activation function

	// Genotype
	protected double geneMin = -3;
	protected double geneMax = 3;

	// Size of the environment
	// All distances are given in terms of unity = mm (millimeters)
	protected int spatialResolution = 5;
	/**
	 * Given in mm in the property file and divided by spatialResolution in the constructor.
	 */
	protected int environmentWidth = 1000;  		// mm / resolution
	protected int environmentHeight = 1000; 		// mm / resolution
	protected int robotRadius = 35;					// Small wheeled robot - mm / resolution
	protected int rangeRadius = 210; 				// Local infrared: communication range


	// Fine tuning
	protected transient int updatePeriod = 10;
	/**
	 * Per-step sleep of dt * updateDelay ms; 0 or less disables it.
	 */
	protected transient int updateDelay = -1;

	// Phenomenal parameters
	private int colorWalls = 0;
	/**
	 * Colors are stored as bytes and 255 casts to -1, so bitmap reads mask with 0xFF before
	 * comparing.
	 */
	private int colorEmpty = 255;
	/**
	 * Prey k is drawn with colorRobot + k.
	 */
	private int colorRobot = 128;


	// ****************
	// Variables
	// ****************

	private int currentTimeStep;
	private double timeBase ;				// (in seconds)


	// Status
	private transient boolean paused = false;
	private transient boolean running = false;
	private transient boolean rendered = false;



	// ****************
	// Environment variables
	// ****************
	protected Environment environment;
	protected ArrayList<Robot> robots;
	protected ArrayList<Shape> obstacles;

	/**
	 * Snapshot of empty space and obstacles, restored into the live bitmap at the start of every
	 * step.
	 */
	protected transient byte[][] initialBitmap;


	protected transient String inputNameString;
	protected transient String outputNameString;

	protected transient boolean[] collidedRobots;

	private double collisionRangeSquared;
	/**
	 * Squared diagonal, 200^2 + 200^2 = 80000 with defaults.
	 */
	private double maxDistanceSquared;

	private static String obstacleTag = "# ---- obstacles ---- #";

	// Constructor
	protected Simulator(String[] args) {
		// parse command-line arguments
		try {
			parseOptions(args);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// read properties from file
		try {
			// Loaded after the command line, which supplies propertyFile, and before the scaling
			// below, so sizes in the file are in mm. A failure is printed and construction goes
			// on.
			readPropertiesFromFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// print simulation options
		if (verbose)
			printOptions();

		// initialize randUtils with custom seed
		randUtils = new RandUtils(seed);

		// Scale down measured quantities
		this.environmentWidth = environmentWidth / spatialResolution;
		// Integer division: 1000 mm at resolution 5 is 200 cells, 35 mm gives 7 and 210 mm gives
		// 42, with remainders dropped.
		this.environmentHeight = environmentHeight / spatialResolution;
		this.robotRadius = robotRadius / spatialResolution;
		this.rangeRadius = rangeRadius / spatialResolution;
		// Squared catch and collision threshold, compared against squared distances: 35 mm at
		// resolution 5 is 7 cells, so (2*7)^2 = 196.
		this.collisionRangeSquared = 2*this.robotRadius * (2*this.robotRadius);
		// maximum squared distance, used to scale the target distance input
		this.maxDistanceSquared = Math.pow(this.environmentHeight, 2)
				+ Math.pow(this.environmentWidth, 2);

		//initialize environment and robots
		initializeEnvironment();
		// Runs after randUtils is seeded; random genotypes are drawn in robot order, so the same
		// seed reproduces them.
		initializeRobots();

		timeBase = 0;
	}


	protected void parseOptions(String[] args) throws Exception {
		Options options = createOptions ();	
		CommandLineParser parser = new BasicParser();

		// print help if no options specified
		if ((args == null) || (args.length < 2)) {
			// Both positional arguments are required: args[0] is the property file and args[1] the
			// working directory. Any problem ends the process with status -1.
			showHelpMessage(options);
			System.exit(-1);
		}

		// check if property file exists
		if ((!new File(args[0]).exists())) {
			showHelpMessage(options);
			System.err.println("The property file does not exist.");
			System.exit(-1);
		}

		// check if working directory exists
		if ((!new File(args[1]).exists())) {
			showHelpMessage(options);
			System.err.println("The working directory does not exist.");
			System.exit(-1);
		}

		propertyFile = args[0];
		workDir = args[1];

		// A help request prints the help, but the run still goes ahead.
		CommandLine cmd = parser.parse(options, args);

		// print help if requested
		if (cmd.hasOption('?')) 
			showHelpMessage (options);

		// check if verbose option is enabled
		if (cmd.hasOption('v')) 
			verbose = true;

		// check if robotsFile option is enabled
		if (cmd.hasOption("robotsFile")) {
			String robotsFileName = cmd.getOptionValue("robotsFile");
			// check if robotsFile exists
			if ((!new File(robotsFileName).exists())) {
				System.err.println("The robots file does not exist.");
				System.exit(-1);
			}
			robotsFile = robotsFileName;
		}

		// check if custom random seed option is enabled
		if (cmd.hasOption("randSeed")) {
			String seedString = cmd.getOptionValue("randSeed");
			try {
				seed = Long.parseLong(seedString);
			} catch (Exception e) {
				System.err.println("The random seed must be a long value.");
				System.exit(-1);
			}
		} else {
			// Without -s the seed is the clock, so runs are not reproducible.
			seed = System.currentTimeMillis();
		}

	}



	private void showHelpMessage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("java -jar Java2dRobotSim.jar propertyFile workDir [OPTIONS]", options);
	}



	protected Options createOptions () {
		Options options = new Options ();

		// printing help message
		options.addOption("?", "help", false, "print this message");

		// verbose option
		options.addOption("v", "verbose", false, "print simulator options");

		//robots file option
		OptionBuilder.withLongOpt("robotsFile");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("ROBOTS_FILE");
		OptionBuilder.withDescription("robot genotypes to evaluate.");
		OptionBuilder.withType(String.class);
		// OptionBuilder keeps its settings in static state until create(), which consumes and
		// resets them, so each option's calls must stay together before its create.
		options.addOption(OptionBuilder.create("f"));

		//custom random seed option
		OptionBuilder.withLongOpt("randSeed");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("SEED");
		OptionBuilder.withDescription("random seed");
		OptionBuilder.withType(Long.class);
		options.addOption(OptionBuilder.create("s"));

		return options;
	}



	/**
	 * The robot moves in the cell space in general but has to
	 * compute the actual quantities according to the continuous
	 * space of the environment.
	 */
	protected void run(Applet applet) {
		paused = false;
		running = true;
		long t1, t2, time;
		t1 = System.currentTimeMillis ();

		// Per-step order: sensing reads the bitmap and distances from before this step's move;
		// positions and collisions follow, then the catch check.
		currentTimeStep = 0;
		while(currentTimeStep < nrTimeStepsGen) {

			// update environment (non-robot linked)
			updateBitmap();

			// update environment (robot linked)
			updateRobotDistanceToTarget();
			updateRobotControllers();

			// update display
			if ((updatePeriod > 0) && (((currentTimeStep % updatePeriod) == 0) || currentTimeStep == nrTimeStepsGen-1)) 
				updateGui(applet);

			// simulated delay
			if (updateDelay > 0) {
				try {
					// The cast truncates: dt 0.25 with updateDelay 100 sleeps 25 ms, and delays
					// below 4 sleep 0.
					Thread.sleep((long)(dt * updateDelay));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// update robot positions
			updateRobotPositions();

			// handle collisions
			handleCollisions();

			// check if a catch has occurred and store it in the robots viability features
			int subpopSize = nrRobots/2;
			// Robot i (prey) is paired with robot i + nrRobots/2 (predator). An even nrRobots is
			// assumed, since with an odd count the last robot gets no partner here.
			for (int i=0; i<subpopSize; i++) {
				Robot prey = robots.get(i);
				Robot predator = robots.get(i+subpopSize);
				// The catch check uses the squared distance computed at the start of this step,
				// before the move. At step 0 the features are only appended, so a pair starting in
				// range is caught at step 1 at the earliest.
				if (currentTimeStep == 0) {
					// at the first time step, store the initial distances and robot shutdown threshold
					prey.addViabilityFeatures(prey.getDistanceToTarget());
					predator.addViabilityFeatures(predator.getDistanceToTarget());
					// Feature 0 holds the squared distance and feature 1 the catch step,
					// defaulting to nrTimeStepsGen. The set(0) and set(1) calls below rely on
					// these being the first two entries of each list.
					prey.addViabilityFeatures(nrTimeStepsGen);
					predator.addViabilityFeatures(nrTimeStepsGen);
				} else {
					// check robot shutdown threshold
					// if a catch occurs, the time of the catch event replaces the robot shutdown threshold,
					// and the distance at catch time (which is 0 if at least one pair collides) replaces 
					// the distance at initial time
					if (prey.getDistanceToTarget() <= collisionRangeSquared) {
						// The shutdown flag makes the catch record only once. Shut-down robots
						// stop sensing and moving, but obstacle and pair collisions still move
						// them.
						if (!prey.isShutdown()) {
							prey.getViabilityFeatures().set(0, 0.0);
							predator.getViabilityFeatures().set(0, 0.0);
							prey.getViabilityFeatures().set(1, (double)currentTimeStep);
							predator.getViabilityFeatures().set(1, (double)currentTimeStep);

							// shutdown isolated prey and predator
							prey.setShutdown(true);
							predator.setShutdown(true);

							System.out.println("Contact between prey (" + prey + ") and predator (" +
									predator + ") at timestep " + currentTimeStep + "!");
						}
					} else {
						// continuously check that the distance at catch time is by default
						// the minimum distance that has been detected
						double minDistanceToTarget = prey.getViabilityFeatures().get(0);
						// Both partners share one distance, so the two lists stay equal. After a
						// catch feature 0 is 0, and no later distance replaces it.
						if (prey.getDistanceToTarget() < minDistanceToTarget) {
							prey.getViabilityFeatures().set(0, prey.getDistanceToTarget());
							predator.getViabilityFeatures().set(0, predator.getDistanceToTarget());
						}
					}
				}
			}

			timeBase += dt;
			++currentTimeStep;
		}

		// write returned features to file
		try {
			// One line per robot in list order: distance, map-elites features, then viability
			// features, all space-separated. The file in workDir is overwritten on each run.
			String fileName = workDir + File.separator + "results.txt";
			PrintWriter fout = new PrintWriter(fileName);
			for (Robot robot : robots) {
				// flush target distance
				fout.printf("%f ", robot.getDistanceToTarget());

				// flush map-elite features
				ArrayList<Double> mapElitesFeatures = robot.getMapElitesFeatures();
				ArrayList<Double> viabilityFeatures = robot.getViabilityFeatures();
				for (Double feature : mapElitesFeatures) {
					fout.printf("%f ", feature);
				}

				// flush viability features
				for (Double feature : viabilityFeatures) {
					fout.printf("%f ", feature);
				}

				// print new line
				fout.println();
			}
			fout.close();
			fout = null;
			fileName = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		t2 = System.currentTimeMillis ();
		time = (t2 - t1);
		// 1234 ms prints as 1.234. With defaults the simulated time is 2400 * 0.25 = 600 s.
		String endString = "Execution time: " + String.format("%.3f", time/1000.0) + " [s] (" + 
				timeBase + " [s] simulated)";
		if (verbose) {
			int lenString = endString.length();
			char[] sepChars = new char[lenString];
			for (int i=0; i<lenString; i++)
				sepChars[i] = '-';

			System.out.println(sepChars);
			sepChars = null;
		}
		System.out.println(endString);
		endString = null;
	}


	protected void run() {
		run(null);
	}



	private void initializeEnvironment() {
		environment = new Environment(environmentWidth, environmentHeight);
		obstacles = new ArrayList<Shape>();

		try {
			boolean startReadingObstacles = false;
			BufferedReader reader = new BufferedReader( new FileReader(propertyFile));
			String line;
			int i = 1;
			while ((line = reader.readLine()) != null) {
				// Each line containing the tag toggles reading, so obstacles lie between the first
				// and second tag. The tag line itself starts with '#' and is skipped.
				if (line.contains(obstacleTag))
					startReadingObstacles = !startReadingObstacles;

				if (startReadingObstacles) {
					if (!line.startsWith("#") && !line.isEmpty()) {
						// read obstacle coordinates in format "leftX topY widthX widthY"
						String[] coordinates = line.split(" ");
						// Fields are split on single spaces, so a double space produces an empty
						// field and fails this count.
						if (coordinates.length != 4) {
							System.err.println("Error reading line " + i + " from config file.\n" +
									"Obstacle coordinates should be in the format: " +
									"leftX topY widthX widthY");
							System.exit(-1);
						}
						// Coordinates are in mm and divided as doubles: "0 0 1000 25" gives 0, 0,
						// 200 and 5 cells with no truncation.
						double leftX = Double.valueOf(coordinates[0])/spatialResolution;
						double topY = Double.valueOf(coordinates[1])/spatialResolution;
						double widthX = Double.valueOf(coordinates[2])/spatialResolution;
						double widthY = Double.valueOf(coordinates[3])/spatialResolution;

						// create obstacle here
						Rectangle wall = new Rectangle(environment, leftX, topY, widthX, widthY);
						obstacles.add(wall);
					}
				}
				++i;
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}


	private void initializeRobots() {
		robots = new ArrayList<Robot>();

		// Must match the fill order in updateRobotControllers: IR sensors, then distance, then
		// bearing. With no basePhi and both targets on, this is 2.
		int nrInputNodes = (basePhi == null ? 0 : basePhi.length) + 
				(targetDistance ? 1 : 0) +	(targetBearing ? 1 : 0);
		int nrOutputNodes = 2;	// robot's wheels (left and right speed)


		if (robotsFile == null) {
			// generate individuals randomly
			int subpopSize = nrRobots/2;

			for (int i=0; i<nrRobots; i++) {
				// generate starting (x,y) coordinates 
				double startingX; double startingY;
				// Every prey starts at one shared point 300 mm in from the far corner, (140, 140)
				// with defaults; every predator starts at (60, 60).
				if (i < subpopSize) {
					// in the upper right corner
					startingX = environmentWidth - 300/spatialResolution;
					startingY = environmentHeight - 300/spatialResolution;
				} else {
					// in the bottom left corner
					startingX = 300/spatialResolution;
					startingY = 300/spatialResolution;
				}

				// initialize robot
				Robot robot = new Robot(environment, robotRadius, startingX, startingY);
				if (noiseLevel > 0)
					robot.initializeFields(randUtils);
				else
					robot.initializeFields();

				// initialize neural network
				robot.initializeNeuralNetwork(networkType, activationFunction,
						nrInputNodes, nrHiddenNodes, nrOutputNodes);

				// create genotype
				int nrWeights = robot.getNeuralNetwork().getNrWeights();
				double[] genotype = new double[nrWeights];

				// Genes are drawn uniformly in [geneMin, geneMax], [-3, 3] by default.
				for (int j=0; j<nrWeights; j++)
					genotype[j] = randUtils.uniform(geneMin, geneMax);

				// assign samples of phenotypes to robot
				robot.getNeuralNetwork().setRealWeights(genotype);

				robots.add(robot);
			}

		} else {
			// read individuals to be evaluated from robotsFile
			try {
				BufferedReader reader = new BufferedReader( new FileReader(robotsFile));
				String line;
				// count robots read from file
				nrRobots = 0;
				// nrRobots becomes the line count, so the configured value is ignored. Every line
				// counts, so the file must hold no blank lines; the first half become prey and the
				// rest predators.
				while ((line = reader.readLine()) != null)
					nrRobots ++;
				reader.close();
				int subpopSize = nrRobots/2;

				// initialize robots from file
				reader = new BufferedReader( new FileReader(robotsFile));
				int robotIndex = 0;
				while ((line = reader.readLine()) != null) {
					String[] genotypeString = line.split(" ");
					int genotypeLength = genotypeString.length;
					double[] genotype = new double[genotypeLength];
					for (int i=0; i<genotypeLength; i++)
						genotype[i] = Double.valueOf(genotypeString[i]);

					// generate starting (x,y) coordinates 
					double startingX; double startingY;
					if (robotIndex < subpopSize) {
						// in the upper right corner
						startingX = environmentWidth - 300/spatialResolution;
						startingY = environmentHeight - 300/spatialResolution;
					} else {
						// in the bottom left corner
						startingX = 300/spatialResolution;
						startingY = 300/spatialResolution;
					}

					// initialize robot
					Robot robot = new Robot(environment, robotRadius, startingX, startingY);				
					if (noiseLevel > 0)
						robot.initializeFields(randUtils);
					else
						robot.initializeFields();

					// initialize neural network
					robot.initializeNeuralNetwork(networkType, activationFunction,
							nrInputNodes, nrHiddenNodes, nrOutputNodes);

					// assign samples of phenotypes to robot
					int expectedGenomeSize = robot.getNeuralNetwork().getNrWeights();
					int readGenomeSize = genotype.length;
					// Each line must hold exactly the network's weight count, which changes with
					// basePhi, the target inputs or nrHiddenNodes; otherwise the process exits.
					if (readGenomeSize != expectedGenomeSize) {
						System.err.println("Error: The genome size read from file (" + readGenomeSize +
								") " +
								"is different from the expected size (" + expectedGenomeSize + "). " + 
								"Please regenerate the genome files.");
						System.exit(-1);
					}
					robot.getNeuralNetwork().setRealWeights(genotype);

					robots.add(robot);
					++robotIndex;
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}
	}


	private void updateGui(Applet applet) {
		if (applet == null) {
			return;
		} else {
			// update gui
			rendered = false;
			applet.repaint();

			// wait for the physic panel to be rendered
			synchronized(this) {
				// setRendered does not notify, so this thread wakes only when the renderer also
				// calls notify or notifyAll on this simulator.
				while(!rendered) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// this thread has to wait, in case the pause button is pushed
			synchronized (this) {
				// pause() only sets the flag, so the simulation stops here at the next display
				// update; resume() notifies to release it.
				while(paused) {
					try { 
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
			}

		}
	}


	private void updateBitmap() {
		int sizeX = environment.getSizeX();
		int sizeY = environment.getSizeY();
		byte[][] bitmap = environment.getBitmap();

		// The first call draws empty space and obstacles once and snapshots them. Later calls
		// restore the snapshot, which erases the previous step's robot drawings.
		if(bitmap == null) {                                        // Bitmap uninitialized
			// Initialize the bitmap
			bitmap = new byte[sizeX][sizeY];
			environment.setBitmap(bitmap);

			// Redraw environment: obstacles represent walls on a white, empty environment

			// Draw Environment
			environment.draw((byte)colorEmpty);

			// Draw obstacles
			for(Shape obstacle : obstacles) 
				obstacle.draw((byte)colorWalls);


			// Copy into initialBitmap
			if (initialBitmap == null)
				initialBitmap = new byte[sizeX][sizeY];
			for (int i=0; i<sizeX; i++)
				System.arraycopy(bitmap[i], 0, initialBitmap[i], 0, sizeY);
		} else {
			// Copy initialBitmap (initialized with obstacles)
			for(int i=0; i<sizeX; i++)
				for (int j=0; j<sizeY; j++)
					bitmap[i][j] = initialBitmap[i][j];
		}


		// if robot collisions are checked, draw robots on bitmap
		if (checkRobotCollisions) {
			// Redraw robots
			Robot robot;
			for(int robotIndex = 0; robotIndex<nrRobots; robotIndex++) {
				robot = robots.get(robotIndex);
				try {
					// only prey are drawn; drawing errors (e.g. invalid coordinates) are ignored
					int subpopSize = nrRobots/2;
					// Only prey are drawn, so a predator's rays can see prey while prey see walls
					// only. Drawing errors, such as a robot outside the bitmap, are swallowed.
					if (robotIndex < subpopSize) {
						// draw prey
						int colorPrey = colorRobot + robotIndex;
						// The byte cast wraps. Prey index 127 gives 255, the empty color, and
						// index 128 wraps to 0, the wall color, so prey stay distinguishable only
						// up to index 126.
						robot.circle.draw((byte)(colorPrey));
					}
				} catch (Exception ignore) {}
			}
		}

	}


	private void updateRobotControllers() {
		// use robot bitmap to update local sensory inputs
		int envSizeX = environment.getSizeX();
		int envSizeY = environment.getSizeY();
		byte[][] bitmap = environment.getBitmap();

		int nrIRSensors = (basePhi == null ? 0 : basePhi.length);
		double theta;
		double sinPhi, cosPhi;
		double phi, distance;
		int r;
		int pixelX, pixelY;
		int clampedX, clampedY;
		double robotX, robotY;

		// Inputs and outputs are reset for every robot, including shut-down ones, which are then
		// skipped and keep the reset values.
		for(Robot robot : robots) {
			robot.resetInputsOutputs();
		}

		int subpopSize = nrRobots/2;

		for (int robotIndex=0; robotIndex < nrRobots; robotIndex++) {
			Robot robot = robots.get(robotIndex);
			if(robot.isShutdown())
				continue;

			robotX = robot.circle.x;
			robotY = robot.circle.y;


			theta = robot.getTheta();
			double[] inputs = robot.getNeuralNetwork().getInputs();
			int inputIndex = 0;

			// Each IR input is binary. It stays minInput unless a ray from robotRadius+2 out to
			// rangeRadius hits a matching pixel, and the march stops at the first hit; with
			// defaults r runs from 9 to 42 cells.
			for(int k=0; k<nrIRSensors; k++) {
				// initialize sensory input for the current IR sensor
				inputs[inputIndex] = minInput;

				// get sensing angle phi related to the robot
				phi = MathUtils.to360(theta + basePhi[k]);
				// precompute sine and cosine of resulting angle
				sinPhi = Math.sin(phi);
				cosPhi = Math.cos(phi);

				// ask, at current IR sensor, what is inside its local,
				// forward sensing range.
				for(r=robotRadius + 2; r<=rangeRadius && inputs[inputIndex] == minInput; r++) {
					// get pixel coordinates i sensing range
					pixelX = (int)(robotX + r * cosPhi);
					pixelY = (int)(robotY + r * sinPhi);

					// clamp pixel coordinates to not overflow the environment size
					clampedX = Math.max(0, Math.min(pixelX, envSizeX - 1)); 
					clampedY = Math.max(0, Math.min(pixelY, envSizeY - 1));

					// check if the pixel encountered some opponent's robot
					// obstacles are already loaded on robot's bitmap
					// look up the bitmap image at clamped pixel coordinates

					// check if a robot was encountered

					boolean sensorActive = false;

					// A predator matches only its own partner's color (colorRobot plus the prey's
					// index), so other prey are invisible to it.
					if (checkRobotCollisions) {
						// the bitmap contains both robots and obstacles, the simulator does handle robot collisions
						if (robotIndex < subpopSize) {
							// is in prey subpopulation
							// check for walls only
							if((bitmap[clampedX][clampedY]&0xFF) == colorWalls) {
								// setup sensory input value
								sensorActive = true;
							}
						} else {
							// is in predator subpopulation
							int colorPrey = colorRobot + robotIndex - subpopSize;
							// check for prey, read it as walls
							if((bitmap[clampedX][clampedY]&0xFF) == colorWalls
									|| (bitmap[clampedX][clampedY]&0xFF) ==	colorPrey) {
								// setup sensory input value
								sensorActive = true;
							}
						} 
					}
					else {
						// the bitmap contains obstacles only, the simulator does not handle robot collisions
						// check for walls only
						if((bitmap[clampedX][clampedY]&0xFF) == colorWalls) {
							// setup sensory input value
							sensorActive = true;
						}
					}

					if (sensorActive) {
						inputs[inputIndex] = maxInput;
					}

				}

				inputIndex ++;
			}

			// update with orient-to-point behavior

			// get target distance
			if (targetDistance) {
				// The target distance is squared, so it is scaled against maxDistanceSquared: with
				// defaults 0 maps to -1, 20000 to 20000*2/80000 - 1 = -0.5, and the full diagonal
				// 80000 to +1.
				distance = robot.getDistanceToTarget();
				// scale distance from [0, maxDistance] to [minInput, maxInput]
				distance = distance * (maxInput - minInput)/maxDistanceSquared + minInput;
				inputs[inputIndex++] = distance;
			}

			// get target bearing
			if (targetBearing) {
				Robot target;
				if (robotIndex < subpopSize)
					target = robots.get(subpopSize + robotIndex);
				else
					target = robots.get(robotIndex - subpopSize);

				double targetX = target.circle.x;
				double targetY = target.circle.y;
				double deltaX = targetX - robotX;
				double deltaY = targetY - robotY;
				double targetAngle = MathUtils.to360(Math.atan2(deltaY, deltaX));

				// signed difference between robot's theta and targetBearing
				targetAngle = MathUtils.signedAngleDifference(targetAngle, theta);
				// linear scaling to [minInput, maxInput] range
				targetAngle = (targetAngle + Math.PI) * (maxInput - minInput)/(2 * Math.PI) + minInput;

				// The bearing maps linearly, so -π gives minInput, 0 the midpoint and +π maxInput;
				// with bounds [-1, 1], π/2 maps to 0.5.
				inputs[inputIndex++] = targetAngle;
			}

			// compute network outputs
			double[] outputs = robot.getNeuralNetwork().computeOutput(inputs);


			if (printNNIO) {
				// The header is printed once, before robot 0's first row.
				if (currentTimeStep == 0 && robot == robots.get(0))
					System.out.println(getInputNames() + " -> " + getOutputNames());

				System.out.println(ArrayUtils.toString(inputs, "%+2.4f") + " -> " 
						+ ArrayUtils.toString(outputs, "%+2.4f"));
			}
		}
	}


	private void updateRobotPositions() {
		// Sigmoid and clipped-linear-01 outputs are taken as [0,1]; every other activation is
		// treated as [-1,1].
		boolean outputRange01 = ((activationFunction == NeuralNetwork.ActivationType.SIGMOID) ||
				(activationFunction == NeuralNetwork.ActivationType.CLIPPED_LINEAR_01));

		int subpopSize = nrRobots/2;

		for(int robotIndex=0; robotIndex<nrRobots; robotIndex++) {
			Robot robot = robots.get(robotIndex);
			if(robot.isShutdown())
				continue;

			// read wheel speeds from the network outputs
			double[] robotOutputs = robot.getNeuralNetwork().getOutputs();

			// wheel speed limits
			double maxWheelSpeed = 0.129;	// m/s 

			// if robot in predator subpopulation, reduce max linear speed
			double minSpeed = -maxWheelSpeed;
			double maxSpeed = maxWheelSpeed;
			// Predators get half the speed range, ±0.0645 m/s instead of ±0.129.
			if (robotIndex >= subpopSize) {
				// robot in predator population
				minSpeed = minSpeed / 2;
				maxSpeed = maxSpeed / 2;
			}

			double d = 0.053; //m
			double leftSpeed = robotOutputs[0];
			double rightSpeed = robotOutputs[1];

			// Noise is added in network-output units before scaling and is not clipped to the
			// output range.
			if (noiseLevel > 0) {
				leftSpeed += randUtils.gaussian(0, noiseLevel);
				rightSpeed += randUtils.gaussian(0, noiseLevel);
			}

			if (outputRange01) {
				// scale from [0,1] to [minSpeed,maxSpeed]
				leftSpeed = leftSpeed * (maxSpeed - minSpeed) + minSpeed;
				rightSpeed = rightSpeed * (maxSpeed - minSpeed) + minSpeed;
			} else {
				leftSpeed = (leftSpeed + 1) * (maxSpeed - minSpeed)/2 + minSpeed;
				rightSpeed = (rightSpeed + 1) * (maxSpeed - minSpeed)/2 + minSpeed;
			}

			// from wheel speed to (v,w)
			double transSpeed = ((leftSpeed + rightSpeed)/2) * (1000/spatialResolution);	// linear speed
			// 1000/spatialResolution converts meters to cells (200 with defaults): both wheels at
			// 0.129 m/s give 25.8 cells/s, or 6.45 cells per 0.25 s step. Angular speed peaks at
			// 0.258/0.053 ≈ 4.87 rad/s.
			double rotSpeed = (leftSpeed - rightSpeed)/d;                                   // angular speed

			double startX = robot.circle.x; 
			double startY = robot.circle.y;
			double startTheta = robot.getTheta();

			// The heading is updated first, so the step moves along the new heading.
			double endTheta = startTheta + rotSpeed * dt;
			endTheta = MathUtils.to360(endTheta);
			robot.setTheta(endTheta);

			// compute new robot position using actual speeds
			double vX = transSpeed * Math.cos(endTheta);
			double vY = transSpeed * Math.sin(endTheta);
			robot.circle.x = startX + vX * dt;
			robot.circle.y = startY + vY * dt;
		}

	}


	private void updateRobotDistanceToTarget() {
		int subpopSize = nrRobots/2;

		// recompute distance to target
		for(int i=0; i<subpopSize; i++) {
			Robot prey = robots.get(i);
			Robot predator = robots.get(i + subpopSize);

			double preyX = prey.circle.x;
			double preyY = prey.circle.y;
			double predatorX = predator.circle.x;
			double predatorY = predator.circle.y;

			// A squared distance shared by both partners; it is compared against
			// collisionRangeSquared and scaled by maxDistanceSquared.
			double distance = MathUtils.squaredEuclideanDistance(preyX, preyY, predatorX, predatorY);

			// set target distance for both prey and predator
			prey.setDistanceToTarget(distance);
			predator.setDistanceToTarget(distance);
		}
	}


	private void handleCollisions() {
		// Allocated at step 0 only, so nrRobots must not change during a run. Obstacle collisions
		// are resolved for every robot, shut down or not.
		if (currentTimeStep == 0) {
			// allocate array only at first generation
			collidedRobots = new boolean[nrRobots];
		}

		//reset collided array
		for(int i=0; i<nrRobots; i++)
			collidedRobots[i] = false;

		// check collision of robots with obstacles
		for(int i=0; i<nrRobots; i++) {
			Robot robot = robots.get(i);
			for(Shape obstacle : obstacles) {
				if(obstacle instanceof Rectangle) {
					boolean collided =
							handleCollisionWithObstacle((Rectangle)obstacle, robot);

					collidedRobots[i] = (collidedRobots[i] || collided);				
				}
			}
		}

		if (checkRobotCollisions) {
			// check collision of robots with other robots
			// compute trials to ensure a valid post-collision position of both robots.

			boolean collision = true;
			// Each pass re-resolves every pair, because the obstacle pushback in
			// handleCollisionWithRobot can leave a pair overlapping. The loop ends after the first
			// pass with no overlap or after nrCollisionTrials passes.
			for(int n = 0; n<nrCollisionTrials && collision; n++){
				collision = false;

				int subpopSize = nrRobots/2;
				for(int robotIndex=0; robotIndex<subpopSize; robotIndex++){
					Robot r1 = robots.get(robotIndex);
					Robot r2 = robots.get(subpopSize + robotIndex);

					double d = MathUtils.squaredEuclideanDistance(r1.circle.x,r1.circle.y,
							r2.circle.x,r2.circle.y);

					if(d < collisionRangeSquared) {
						if (debugCollisions) {
							System.out.println("HANDLING COLLISON between:\nrobot " + r1 + " " +
									"@(" + r1.circle.x + "," + r1.circle.y + ")" + "\n" +
									"robot " + r2 + " " + "@(" + r2.circle.x + ","
									+ r2.circle.y + ")" + 
									"\n" + "(distance: " + d + "/" + (collisionRangeSquared) + ")");
						}
						collision = true;
						// The pair ends about 2*robotRadius apart, a squared distance near
						// collisionRangeSquared, which the inclusive catch test in run can count
						// as a catch on the next step.
						handleCollisionWithRobot(r1, r2, d, environment);
					}
				}
			}

			if (debugCollisions) {
				int subpopSize = nrRobots/2;
				for(int robotIndex=0; robotIndex<subpopSize; robotIndex++){
					Robot r1 = robots.get(robotIndex);
					Robot r2 = robots.get(subpopSize + robotIndex);

					double d = MathUtils.squaredEuclideanDistance(r1.circle.x,r1.circle.y,
							r2.circle.x,r2.circle.y);

					if(d < collisionRangeSquared) {
						System.out.println("UNHANDLED COLLISION between:\nrobot " + r1 + " " +
								"@(" + r1.circle.x + "," + r1.circle.y + ")" + "\n" +
								"robot " + r2 + " " + "@(" + r2.circle.x + ","
								+ r2.circle.y + ")" + 
								"\n" + "(distance: " + Math.sqrt(d) + "/" + (2*robotRadius) + ")");
					}
				}
			}
		}
	}

	/**
	 * Resolves one robot against one axis-aligned rectangle by moving it, and returns whether it
	 * was moved.
	 */
	private boolean handleCollisionWithObstacle(Rectangle obstacle, Robot robot) {
		// && binds tighter than ||, so each band test below reads: the coordinate plus robotRadius
		// lies inside the rectangle's span, or the coordinate minus robotRadius does.
		boolean collided = false;
		// Collision on left or right
		if( 	(robot.circle.y+robotRadius > obstacle.getTopY()
				&& robot.circle.y+robotRadius < obstacle.getTopY()+obstacle.getWidthY()) ||
				(robot.circle.y-robotRadius > obstacle.getTopY()) 
				&& robot.circle.y-robotRadius < obstacle.getTopY()+obstacle.getWidthY()){
			// A robot is pushed only when its center is outside the rectangle and its rim crosses
			// that edge; it is then placed with its rim on the edge. A center inside the rectangle
			// is left where it is.
			if( (robot.circle.x+robotRadius > obstacle.getLeftX())
					&& (robot.circle.x < obstacle.getLeftX()) ){
				robot.circle.x = obstacle.getLeftX()-robotRadius;
				collided = true;
			}
			if( (robot.circle.x-robotRadius < obstacle.getLeftX()+obstacle.getWidthX())
					&& (robot.circle.x > obstacle.getLeftX()+obstacle.getWidthX()) ){
				robot.circle.x = obstacle.getLeftX()+obstacle.getWidthX()+robotRadius;
				collided = true;
			}
		}
		// Collision on top or bottom
		if( 	(robot.circle.x+robotRadius > obstacle.getLeftX()
				&& robot.circle.x+robotRadius < obstacle.getLeftX()+obstacle.getWidthX()) ||
				(robot.circle.x-robotRadius > obstacle.getLeftX())
				&& robot.circle.x-robotRadius < obstacle.getLeftX()+obstacle.getWidthX()){
			if( (robot.circle.y+robotRadius > obstacle.getTopY())
					&& (robot.circle.y < obstacle.getTopY()) ){
				robot.circle.y = obstacle.getTopY()-robotRadius;
				collided = true;
			}
			if( (robot.circle.y-robotRadius < obstacle.getTopY()+obstacle.getWidthY())
					&& (robot.circle.y > obstacle.getTopY()+obstacle.getWidthY()) ){
				robot.circle.y = obstacle.getTopY()+obstacle.getWidthY()+robotRadius;
				collided = true;
			}
		}

		// Ill defined behavior when corner collision, but that is ok

		return collided;
	}

	private void handleCollisionWithRobot(Robot r1, Robot r2, double distance, Environment e) {
		double r1X = r1.circle.x;
		double r1Y = r1.circle.y;

		double r2X = r2.circle.x;
		double r2Y = r2.circle.y;

		double dist = Math.sqrt(distance); // Actual distance between the two robots

		double dX = r2X - r1X;
		double dY = r2Y - r1Y;
		// For coincident centers atan2(0, 0) is 0, so the robots separate along the x axis.
		double collisionAngle = Math.atan2(dY, dX);
		collisionAngle = MathUtils.to360(collisionAngle);

		// NOTE: no control over equal robot radius

		double minDist = 2*robotRadius;
		// overlap is the distance of interpenetration between two circles
		double overlap = minDist - dist;
		// Each robot moves half the overlap along the line between centers: radius 7 and distance
		// 10 give overlap 4, so each moves 2 and they end 14 apart.
		double toMove = overlap/2;

		double cosAngle = Math.cos(collisionAngle);
		double sinAngle = Math.sin(collisionAngle);

		double newXr1 = r1.circle.x - toMove * cosAngle;
		double newYr1 = r1.circle.y - toMove * sinAngle;

		double newXr2 = r2.circle.x + toMove * cosAngle;
		double newYr2 = r2.circle.y + toMove * sinAngle;

		r1.circle.x = newXr1;
		r1.circle.y = newYr1;

		r2.circle.x = newXr2;
		r2.circle.y = newYr2;


		// check if any of the robots has trespassed an obstacle
		for(Shape obstacle : obstacles) {
			if(obstacle instanceof Rectangle) {
				handleCollisionWithObstacle((Rectangle)obstacle, r1);
				handleCollisionWithObstacle((Rectangle)obstacle, r2);
			}
		}

	}

	protected void readPropertiesFromFile() throws Exception {
		InputStream input = null;

		try {
			input = new FileInputStream(propertyFile);
			Properties properties = new Properties();
			// Obstacle lines in the same file also load as properties, with the first token as key
			// ("0 0 1000 25" gives key "0"). No field name can start with a digit, so they set
			// nothing, and the tag line starts with '#' and is read as a comment.
			properties.load(input);

			// read field values, retrieving them from java reflection

			// retrieve all fields (public, protected, private)
			Class<?> thisClass = this.getClass();
			// getDeclaredFields lists only the fields declared by the runtime class itself, so in
			// a subclass the fields declared in Simulator are not matched here.
			Field[] classFields = thisClass.getDeclaredFields();

			// for each property in the property file, retrieve its value
			Set<String> propertyNames = properties.stringPropertyNames();
			for (String propertyName : propertyNames) {
				String value = (String)properties.get(propertyName);

				Field[] allFields = org.apache.commons.lang3.ArrayUtils.addAll(classFields, new Field[]{});

				for (Field field : allFields) {
					// Names match case-insensitively. Properties with no matching field are
					// ignored.
					if (field.getName().equalsIgnoreCase(propertyName)) {
						// Any field type other than double, int, boolean or enum falls to the last
						// branch, which parses the value as degrees and stores radians: "0 90"
						// becomes {0, π/2}. An empty value leaves the field unchanged.
						if (field.getType() == double.class)
							field.setDouble(this, Double.parseDouble(value));
						else if (field.getType() == int.class)
							field.setInt(this, Integer.parseInt(value));
						else if (field.getType() == boolean.class)
							field.setBoolean(this, Boolean.parseBoolean(value));
						else if (field.getType().isEnum()) {
							// Enum.valueOf is case-sensitive and throws on an unknown name. The
							// exception skips the remaining properties and reaches the
							// constructor, which prints it and carries on with the values set so
							// far.
							field.set(this, Enum.valueOf(field.getType().asSubclass(Enum.class), value)); 
						} else {
							// treat as array
							if (value.isEmpty())
								continue;

							// parse value as an array of doubles
							double[] tmpArray = ArrayUtils.parse(value);
							// convert from degrees into radians
							for (int k = 0; k < tmpArray.length; k++)
								tmpArray[k] = (tmpArray[k] / 180.0) * Math.PI;

							// set field array to parsed array
							field.set(this, tmpArray);
						}
					}
				}

				allFields = null;
			}
			classFields = null;
		} catch (Exception e) {
			throw e;
		} finally {
			if (input != null)
				input.close();
		}
	}



	protected void printOptions() {
		System.out.println("############################## OPTIONS #############################");
		try {
			Class<?> thisClass = this.getClass();
			Field[] allFields = thisClass.getDeclaredFields();
			for (Field field : allFields) {
				// Prints non-private primitive or wrapper fields, all enum fields, and basePhi in
				// radians.
				if ((!Modifier.isPrivate(field.getModifiers()) &&
						ClassUtils.isPrimitiveOrWrapper(field.getType())) ||
						(field.getType().isEnum())) {
					System.out.println(field.getName() + ": " + field.get(this));
				} else if (field.getName().equalsIgnoreCase("basePhi")) {
					System.out.println(field.getName() + ": " + 
							ArrayUtils.toString((double[])field.get(this)));
				}
			}

			allFields = null;
		}catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("############################ SIMULATION ############################");	
	}


	protected void getIRInputs(Robot robot, double[] infraredInputs) {
		// IR readings are the first inputs, so this copies the first infraredInputs.length
		// entries; the array must not be longer than the input vector.
		System.arraycopy(robot.getNeuralNetwork().getInputs(), 0, infraredInputs, 0, infraredInputs.length);
	}


	protected String getInputNames() {
		// Built once and cached; the field is transient, so it is rebuilt after deserialization.
		if (inputNameString == null) {
			ArrayList<String> inputNames = new ArrayList<String>();

			int nrIRSensors = (basePhi == null ? 0 : basePhi.length);
			for (int m=0; m<nrIRSensors; m++)
				inputNames.add("IR_00"+m);
			if (targetDistance) 
				inputNames.add("distnc");
			if (targetBearing)
				inputNames.add("bearng");

			inputNameString = "";
			int nrInputNames = inputNames.size();
			for (int i=0; i<nrInputNames; i++) {
				inputNameString += inputNames.get(i);
				if (i<inputNames.size()-1)
					inputNameString += " ";
			}

			inputNames = null;
		}

		return inputNameString;
	}


	protected String getOutputNames() {
		if (outputNameString == null) {
			ArrayList<String> outputNames = new ArrayList<String>();

			outputNames.add("leftspd");
			outputNames.add("rghtspd");

			outputNameString = "";
			int nrOutputNames = outputNames.size();
			for (int i=0; i<nrOutputNames; i++) {
				outputNameString += outputNames.get(i);
				if (i<outputNames.size()-1)
					outputNameString += " ";
			}

			outputNames = null;
		}

		return outputNameString;
	}


	protected void pause() {
		paused = true;
	}

	protected void resume() {
		synchronized(this) {
			paused = false; 

			// notify waiting() invocations
			notify();
		}
	}


	protected boolean isPaused() {
		return paused;
	}

	protected boolean isRunning() {
		return running;
	}

	protected boolean isRendered() {
		return rendered;
	}


	protected void setRendered(boolean rendered) {
		this.rendered = rendered;
	}


	protected double getMinInput() {
		return minInput;
	}

	protected double getMaxInput() {
		return maxInput;
	}


	protected Environment getEnvironment() {
		return environment;
	}


	protected ArrayList<Shape> getObstacles() {
		return obstacles;
	}


	protected int getNrTimeStepsGen() {
		return nrTimeStepsGen;
	}

	protected int getCurrentTimeStep() {
		return currentTimeStep;
	}

	protected double getDt() {
		return dt;
	}

	protected double[] getBasePhi() {
		return basePhi;
	}


	protected ArrayList<Robot> getRobots() {
		return robots;
	}


	protected int getRobotRadius() {
		return robotRadius;
	}


	protected int getRangeRadius() {
		return rangeRadius;
	}


	protected int getUpdateDelay() {
		return updateDelay;
	}


	protected void setUpdateDelay(int updateDelay) {
		this.updateDelay = updateDelay;
	}


	protected int getUpdatePeriod() {
		return updatePeriod;
	}


	protected void setUpdatePeriod(int updatePeriod) {
		this.updatePeriod = updatePeriod;
	}


	/**
	 * Without an applet, display updates are skipped, so the run needs no GUI.
	 */
	public static void main(String[] args) {
		Simulator simulator = new Simulator(args);
		simulator.run();
	}

	protected void saveBitmap() {
		// check whether folder "figs" exists o not; if not, create it
		File bitmapFolder = new File("figs");

		if (!bitmapFolder.exists()) {
			boolean folderCreated = bitmapFolder.mkdirs();
			if (!folderCreated) {
				System.out.println("Error: impossible to create the folder "
						+ bitmapFolder);
				System.exit(-1);
			}
		}
		bitmapFolder = null;

		String genTime = formatGenerationTime();
		// Written under figs in the process's current directory, not workDir. The name depends
		// only on the step, e.g. t_40.bmp, so later runs overwrite it.
		String fileName = "figs" + File.separator + genTime + ".bmp";

		environment.saveToBitmapFile(fileName);

		fileName = null;
		genTime = null;
	}

	protected String formatGenerationTime() {
		return "t_" + currentTimeStep;
	}


}
