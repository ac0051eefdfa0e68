/*
 * Shows a running simulation in an AWT window. init builds a Simulator from the command-line
 * arguments, and start runs it on its own thread with this applet as its display. paint reads the
 * simulator's bitmap, robots and ray angles, draws them scaled to the window, and then sets the
 * simulator's rendered flag and wakes threads waiting on it. The Pause/Resume button toggles the
 * simulator between paused and running, and main hosts the applet in a Frame.
 */
package simulator;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

import environment.Robot;

/**
 * The live display that Simulator.run(Applet) draws into: the arena, the robots and their IR
 * rays, with a Pause/Resume button.
 */
public class SimulatorApplet extends Applet {

	private String[] args;
	private Simulator simulator;
	private Button pauseButton;

	public SimulatorApplet(String[] args) {
		this.args = args;
	}

	@Override
	public void init() {
		// The simulator exists only after init, so start and paint must not run before it; main
		// keeps that order.
		simulator = new Simulator(args);

		pauseButton = new Button("Pause");
		// The label names the action the next click performs: "Resume" while paused, "Pause" while
		// running.
		pauseButton.addActionListener(e -> {
			if (simulator.isPaused()) {
				simulator.resume();
				pauseButton.setLabel("Pause");
			} else {
				simulator.pause();
				pauseButton.setLabel("Resume");
			}
		});
		setLayout(new BorderLayout());
		add(pauseButton, BorderLayout.SOUTH);
	}

	@Override
	public void start() {
		// Running off the AWT event thread keeps the window responsive, so paint and the button
		// work while the simulation steps.
		new Thread(() -> simulator.run(this)).start();
	}

	@Override
	public void paint(Graphics graphics) {
		byte[][] bitmap = simulator.getEnvironment().getBitmap();
		// Before the simulator sets a bitmap nothing is drawn, but the rendered signal below is
		// still sent.
		if (bitmap != null) {
			Graphics2D g = (Graphics2D)graphics;
			int sizeX = simulator.getEnvironment().getSizeX();
			int sizeY = simulator.getEnvironment().getSizeY();
			// draw in cells, scaled to the area above the button
			double scale = Math.min(getWidth() / (double)sizeX,
					(getHeight() - pauseButton.getHeight()) / (double)sizeY);
			// From here on, drawing is in cell units. For example, a 200-cell-wide arena in a
			// panel 640 pixels wide and 600 pixels high above the button gives min(3.2, 3.0) = 3
			// pixels per cell.
			g.scale(scale, scale);

			// background and walls, one pixel a cell
			BufferedImage image = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_BYTE_GRAY);
			// The & 0xFF turns a signed byte into a gray level from 0 to 255, so -1 shows as
			// white.
			for (int x=0; x<sizeX; x++)
				for (int y=0; y<sizeY; y++)
					image.getRaster().setSample(x, y, 0, bitmap[x][y] & 0xFF);
			g.drawImage(image, 0, 0, null);

			double radius = simulator.getRobotRadius();
			double[] basePhi = simulator.getBasePhi();
			// The first half of the robot list is drawn as prey and the rest as predators. With 5
			// robots, indexes 0–1 are blue and 2–4 orange.
			int subpopSize = simulator.getRobots().size()/2;
			for (int robotIndex=0; robotIndex<simulator.getRobots().size(); robotIndex++) {
				Robot robot = simulator.getRobots().get(robotIndex);
				double x = robot.circle.x;
				double y = robot.circle.y;
				double theta = robot.getTheta();

				// IR rays, the ones that see something in red
				if (basePhi != null) {
					// A fresh array for each robot, one entry per ray angle, filled by
					// getIRInputs.
					double[] infraredInputs = new double[basePhi.length];
					simulator.getIRInputs(robot, infraredInputs);
					for (int k=0; k<basePhi.length; k++) {
						// A ray turns red only when its input equals the maximum input exactly.
						g.setColor(infraredInputs[k] == simulator.getMaxInput() ? Color.RED : Color.LIGHT_GRAY);
						double range = simulator.getRangeRadius();
						// Each ray starts at the robot's centre and points along the heading plus
						// its base angle, with the range radius as its length.
						g.draw(new Line2D.Double(x, y, x + range * Math.cos(theta + basePhi[k]),
								y + range * Math.sin(theta + basePhi[k])));
					}
				}

				// prey in blue, predators in orange, with the heading in black
				g.setColor(robotIndex < subpopSize ? Color.BLUE : Color.ORANGE);
				g.fill(new Ellipse2D.Double(x - radius, y - radius, 2*radius, 2*radius));
				g.setColor(Color.BLACK);
				g.draw(new Line2D.Double(x, y, x + radius * Math.cos(theta), y + radius * Math.sin(theta)));
			}
		}

		// notifyAll may only be called while holding the simulator's monitor. The flag is set
		// first, so a thread woken by the notify finds it true.
		synchronized (simulator) {
			simulator.setRendered(true);
			simulator.notifyAll();
		}
	}

	/**
	 * Shows the display in a window; the arguments are the command line's.
	 */
	public static void main(String[] args) {
		SimulatorApplet applet = new SimulatorApplet(args);
		Frame frame = new Frame("Predator-prey simulator");
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the whole JVM, including the simulation thread.
				System.exit(0);
			}
		});
		frame.add(applet);
		frame.setSize(640, 680);
		// No applet container calls these, so main calls init and then start itself.
		applet.init();
		applet.start();
		frame.setVisible(true);
	}
}
