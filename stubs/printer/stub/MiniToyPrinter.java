// Stand-in for the MiniToy 3D printer, a device these machines lack. It answers the SDK's TCP
// commands and its UDP discovery from state of its own: who controls it, a folder as its SD card,
// the print, nozzle temperature, head position, Z offsets and Wi-Fi settings.
// Run: java stubs/printer/stub/MiniToyPrinter.java [tcpPort=8888] [udpAddress=127.0.0.2] [cardDir=card]
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MiniToyPrinter {
	public static final int UDP_PORT = 9999;
	static final int CHUNK = 1024;
	/** M29 as the client sends it, ending an upload early. */
	static final byte[] M29_LINE = "M29\n".getBytes(StandardCharsets.US_ASCII);
	static final long TICK_MS = 100;
	static final long REPLY_PAUSE_MS = 40;
	static final float ROOM = 25, HEAT_STEP = 20, COOL_STEP = 3, PRINT_HEAT = 210;
	static final int LINES_PER_TICK = 2, LOAD_TICKS = 20;

	public final String name;
	public final File card;
	private final ServerSocket server;
	private final DatagramSocket udp;
	private final Thread acceptor;
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;

	// state
	public String controller;
	private Conn controllerConn;
	public String ssid = "", password = "", wifiMode = "AP";
	public float nozzle = ROOM, target = 0;
	public float x, y, z, savedZ = 7.5f;
	private boolean relative;
	private boolean cardPresent;
	public Print print;
	private Conn heatFor, loadFor;
	private int loadTicks;
	public boolean uploading;

	public static class Print {
		public final String path;
		public final List<String> lines;
		public int printed;
		public String stage = "heating";
		public boolean paused;
		final Conn owner;

		Print(String path, List<String> lines, Conn owner) {
			this.path = path;
			this.lines = lines;
			this.owner = owner;
		}
	}

	public MiniToyPrinter(int tcpPort, String udpAddress, File card, String name) throws IOException {
		this.card = card;
		this.name = name;
		cardPresent = card.isDirectory();
		server = new ServerSocket(tcpPort);
		if (udpAddress != null) {
			udp = new DatagramSocket(null);
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(udpAddress, UDP_PORT));
		} else {
			udp = null;
		}
		acceptor = thread("accept", this::accept);
		thread("tick", this::tick);
		if (udp != null) thread("udp", this::discovery);
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() {
		running = false;
		try {
			server.close();
			acceptor.join(); // the port is freed only once the blocked accept returns
		} catch (IOException | InterruptedException e) {
		}
		if (udp != null) udp.close();
		for (Conn c : conns) c.close();
	}

	private static Thread thread(String name, Runnable r) {
		Thread t = new Thread(r, "printer-" + name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void log(String s) {
		System.out.println("[printer] " + s);
	}

	// ---------------------------------------------------------------- network

	private void accept() {
		while (running) {
			try {
				Conn c = new Conn(server.accept());
				conns.add(c);
				thread("conn", c::read);
				thread("write", c::write);
			} catch (IOException e) {
				return;
			}
		}
	}

	private void discovery() {
		byte[] buf = new byte[64];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String cmd = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
				log("udp " + p.getAddress().getHostAddress() + " " + cmd);
				if (cmd.equals("M1004")) {
					byte[] reply = ("BEGUDP" + name + "ENDUDP").getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), UDP_PORT));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	class Conn {
		final Socket socket;
		final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
		}

		/** Queues one reply; the writer pauses before each, as the device takes time to answer, so each lands in its own read. */
		void send(String reply) {
			out.add(reply.getBytes(StandardCharsets.UTF_8));
		}

		void write() {
			try {
				OutputStream os = socket.getOutputStream();
				while (!socket.isClosed()) {
					byte[] b = out.take();
					Thread.sleep(REPLY_PAUSE_MS);
					os.write(b);
					os.flush();
				}
			} catch (Exception e) {
				close();
			}
		}

		void read() {
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				String line;
				while ((line = readLine(in)) != null) {
					line = line.trim();
					if (line.isEmpty()) continue;
					log("tcp " + line);
					if (line.startsWith("M28 ")) {
						upload(line, in);
					} else {
						synchronized (MiniToyPrinter.this) {
							command(this, line);
						}
					}
				}
			} catch (IOException e) {
			}
			close();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
			out.add(new byte[0]);
			conns.remove(this);
			synchronized (MiniToyPrinter.this) {
				if (controllerConn == this) controllerConn = null;
			}
		}

		boolean open() {
			return !socket.isClosed();
		}

		/**
		 * M28 K<len> F<path>: START, then the raw bytes, OK per 1024-byte chunk, STOP at the end. M29 in
		 * place of a chunk ends the upload, and is then read as a command.
		 */
		void upload(String line, InputStream in) throws IOException {
			long len = Long.parseLong(arg(line, 'K'));
			File file;
			synchronized (MiniToyPrinter.this) {
				if (!cardPresent) {
					send("BEGPSFCARDFAILENDPSF");
					return;
				}
				file = onCard(arg(line, 'F'));
				file.getParentFile().mkdirs();
				uploading = true;
			}
			try (FileOutputStream fos = new FileOutputStream(file)) {
				send("BEGFRVSTARTENDFRV");
				byte[] buf = new byte[CHUNK];
				long got = 0;
				while (got < len) {
					int want = (int) Math.min(CHUNK, len - got);
					in.mark(M29_LINE.length);
					boolean stopped = Arrays.equals(in.readNBytes(Math.min(M29_LINE.length, want)), M29_LINE);
					in.reset();
					if (stopped) return; // the read loop answers the M29 as a command
					int have = in.readNBytes(buf, 0, want);
					if (have < want) throw new IOException("upload cut");
					fos.write(buf, 0, have);
					got += have;
					send(got < len ? "BEGFRVOKENDFRV" : "BEGFRVSTOPENDFRV");
				}
				if (len == 0) send("BEGFRVSTOPENDFRV");
			} catch (IOException e) {
				if (socket.isClosed()) throw e;
				send("BEGFRVOPFLENDFRV");
			} finally {
				synchronized (MiniToyPrinter.this) {
					uploading = false;
				}
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') b.write(c);
		if (c == -1 && b.size() == 0) return null;
		return b.toString(StandardCharsets.UTF_8.name());
	}

	/** The text after " <letter>" in a command, up to the next space. */
	private static String arg(String line, char letter) {
		for (String part : line.split(" ")) {
			if (part.length() > 0 && part.charAt(0) == letter) return part.substring(1);
		}
		return "";
	}

	private File onCard(String path) {
		return new File(card, path.trim());
	}

	private static String num(float f) {
		return String.format(Locale.ROOT, "%.2f", f).replaceAll("\\.?0+$", "");
	}

	private void pushAll(String s) {
		for (Conn c : conns) c.send(s);
	}

	// ---------------------------------------------------------------- commands

	void command(Conn c, String line) {
		String cmd = line.split(" ")[0];
		boolean printing = print != null;
		if (cmd.startsWith("M33/")) {
			sendFile(c, line.substring(3));
		} else if (cmd.startsWith("M62")) {
			startPrint(c, line.substring(3));
		} else switch (cmd) {
			case "M37":
				control(c, arg(line, 'S'), arg(line, 'H'));
				break;
			case "M68":
				c.send("BEGPRT " + printState() + " " + (printing && print.paused ? 1 : 0) + " "
						+ (cardPresent ? 1 : 0) + " " + (printing && print.path.startsWith("/receive/") ? 0 : 1)
						+ " " + (printing ? print.path : "NULL") + "ENDPRT");
				break;
			case "M1000":
			case "M1001":
			case "M1002":
			case "M1003":
				if (printing) {
					c.send("BEGPSFPRINTINGENDPSF");
				} else if (cmd.equals("M1000")) {
					ssid = arg(line, 'S');
					c.send("BEGWIFSSIDENDWIF");
				} else if (cmd.equals("M1001")) {
					password = arg(line, 'S');
					c.send("BEGWIFPASSENDWIF");
				} else if (cmd.equals("M1002")) {
					if (ssid.isEmpty() || password.isEmpty()) {
						c.send("BEGWIFSWBADENDWIF");
					} else {
						wifiMode = "STA";
						c.send("BEGWIFSWSTAENDWIF");
					}
				} else {
					wifiMode = "AP";
					c.send("BEGWIFSWAPENDWIF");
				}
				break;
			case "M1005":
				c.send("BEGWIFMD" + wifiMode + "ENDWIF");
				break;
			case "M29":
				c.send("BEGFRVENDENDFRV");
				break;
			case "M35":
				c.send(printing ? "BEGPRG" + print.printed + "/" + print.lines.size() + "ENDPRG"
						: "BEGPRGSD_NOT_PRINTINGENDPRG");
				break;
			case "M25":
				if (printing && !print.paused) {
					print.paused = true;
					c.send("BEGPASPASUEDENDPAS");
				} else {
					c.send("BEGPASPASERRENDPAS");
				}
				break;
			case "M24":
				if (printing && print.paused) {
					print.paused = false;
					c.send("BEGPASRESUMEENDPAS");
				} else {
					c.send("BEGPASRMERRENDPAS");
				}
				break;
			case "M0":
				if (printing) {
					print = null;
					target = 0;
					home(c);
				}
				c.send("BEGPTRENDQPTENDPTR");
				break;
			case "G27":
				home(c);
				break;
			case "G90":
			case "G91":
			case "G0":
			case "G1":
				motion(line);
				break;
			case "M36":
				c.send("BEGTMP" + num(nozzle) + "/" + num(target) + "ENDTMP");
				break;
			case "M851":
				c.send("BEGZPO" + num(savedZ) + "ENDZPO");
				break;
			case "M854":
				c.send("BEGZSO" + num(z) + "ENDZSO");
				break;
			case "M5":
			case "M6":
			case "M9":
				if (printing) {
					c.send("BEGLEVPRINTINGENDLEV");
					break;
				}
				c.send(cmd.equals("M5") ? "BEGLEVWARMUPBENDLEV" : "BEGLEVSTSTORENDLEV");
				if (cmd.equals("M6")) {
					savedZ = z;
				} else {
					z = savedZ;
				}
				c.send(cmd.equals("M5") ? "BEGLEVWARMUPEENDLEV" : "BEGLEVENSTORENDLEV");
				break;
			case "M113":
				target = Float.parseFloat(arg(line, 'S'));
				heatFor = c;
				break;
			case "M108":
				heatFor = null;
				target = 0;
				c.send("BEGKPHABORTEDENDKPH");
				break;
			case "M596":
				c.send(printing ? "BEGLMRPRINTINGENDLMR" : "BEGLMRREADIEDENDLMR");
				break;
			case "M598":
				loadFor = c;
				loadTicks = 0;
				c.send("BEGLDMLOADINGENDLDM");
				break;
			case "M599":
				loadFor = null;
				heatFor = null;
				target = 0;
				c.send("BEGLDMLOADEDENDLDM");
				break;
			default:
				log("unknown command " + line);
		}
	}

	/** M37 S1 claims the printer for H<name>, S0 releases it. Names are told in lower case. */
	private void control(Conn c, String s, String who) {
		if (s.equals("1")) {
			if (controller == null || controller.equalsIgnoreCase(who)) {
				controller = who;
				controllerConn = c;
				c.send("BEGCTL0_ConSucENDCTL");
			} else if (print != null) {
				c.send("BEGCTL6_Con_Fail_" + controller.toLowerCase(Locale.ROOT) + " ctlingENDCTL");
			} else {
				c.send("BEGCTL9_Con_Fai_" + controller.toLowerCase(Locale.ROOT) + " ctlingENDCTL");
			}
		} else if (controller != null && controller.equalsIgnoreCase(who)) {
			Conn was = controllerConn;
			controller = null;
			controllerConn = null;
			c.send("BEGCTL1_DisConSucENDCTL");
			if (was != null && was != c && was.open()) was.send("BEGCTL1_DisConSucENDCTL");
		} else {
			c.send("BEGCTL3_DisConFail_noENDCTL");
		}
	}

	private int printState() {
		if (print == null) return uploading ? 6 : 0;
		switch (print.stage) {
			case "heating":
				return 3;
			case "homing":
				return 4;
			case "leveling":
				return 5;
			default:
				return 1;
		}
	}

	private void startPrint(Conn c, String path) {
		path = path.trim();
		File f = onCard(path);
		if (!cardPresent) {
			c.send("BEGPSFCARDFAILENDPSF");
		} else if (print != null) {
			c.send("BEGPSFPRINTINGENDPSF");
		} else if (!f.isFile()) {
			c.send("BEGPSFOPEN_FILE_FAILENDPSF");
		} else {
			try {
				print = new Print(path, Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1), c);
			} catch (IOException e) {
				c.send("BEGPSFOPEN_FILE_FAILENDPSF");
				return;
			}
			target = PRINT_HEAT;
			c.send("BEGPSFPRINTINGENDPSF");
		}
	}

	private void home(Conn c) {
		c.send("BEGHOMHOMINGENDHOM");
		x = y = z = 0;
		c.send("BEGHOMHOMEDENDHOM");
	}

	/** G90 and G91 set absolute or relative moves, G0 and G1 move X, Y and Z; other lines change nothing. */
	private void motion(String line) {
		String cmd = line.split(" ")[0];
		if (cmd.equals("G90") || cmd.equals("G91")) relative = cmd.equals("G91");
		if (!cmd.equals("G0") && !cmd.equals("G1")) return;
		for (String part : line.split(" ")) {
			if (part.length() < 2 || "XYZ".indexOf(part.charAt(0)) < 0) continue;
			float v;
			try {
				v = Float.parseFloat(part.substring(1));
			} catch (NumberFormatException e) {
				continue;
			}
			if (part.charAt(0) == 'X') x = relative ? x + v : v;
			if (part.charAt(0) == 'Y') y = relative ? y + v : v;
			if (part.charAt(0) == 'Z') z = relative ? z + v : v;
		}
	}

	/** M33/<path>: BEGTXT or BEGPNG with the content, then <file name>ENDTXT or ENDPNG. */
	private void sendFile(Conn c, String path) {
		File f = onCard(path);
		if (!cardPresent) {
			c.send("BEGSFDCARDFAILENDSFD");
		} else if (print != null) {
			c.send("BEGSFDPRINTINGENDSFD");
		} else if (!f.isFile()) {
			c.send("BEGSFDOPENFAILENDSFD");
		} else {
			String type = f.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "PNG" : "TXT";
			try {
				c.send("BEG" + type + new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				c.send("BEGSFDREADFAILENDSFD");
				return;
			}
			c.send(f.getName() + "END" + type);
		}
	}

	// ---------------------------------------------------------------- time

	private void tick() {
		while (running) {
			try {
				Thread.sleep(TICK_MS);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				step();
			}
		}
	}

	private void step() {
		boolean present = card.isDirectory();
		if (present != cardPresent) {
			cardPresent = present;
			pushAll(present ? "BEGSDCINSERTEDENDSDC" : "BEGSDCREMOVEDENDSDC");
		}
		boolean heating = nozzle < target;
		nozzle = heating ? Math.min(target, nozzle + HEAT_STEP) : Math.max(Math.max(target, ROOM), nozzle - COOL_STEP);
		if (heatFor != null) {
			heatFor.send("BEGHOT" + num(nozzle) + "/" + num(target) + "ENDHOT");
			if (nozzle >= target) {
				heatFor.send("BEGKPHHEATEDENDKPH");
				heatFor = null;
			}
		}
		if (loadFor != null && ++loadTicks % 5 == 0) {
			if (loadTicks >= LOAD_TICKS) {
				loadFor.send("BEGLMRTIMEOVERENDLMR");
				loadFor = null;
			} else {
				loadFor.send("BEGLDMLOADINGENDLDM");
			}
		}
		if (print != null) printStep(print);
	}

	private void printStep(Print p) {
		Conn c = p.owner;
		switch (p.stage) {
			case "heating":
				c.send("BEGHOT" + num(nozzle) + "/" + num(target) + "ENDHOT");
				if (nozzle >= target) {
					p.stage = "homing";
					home(c);
				}
				break;
			case "homing":
				p.stage = "leveling";
				c.send("BEGLEVLEVELINGENDLEV");
				break;
			case "leveling":
				p.stage = "printing";
				c.send("BEGPTRPRINTINGENDPTR");
				break;
			default:
				for (int i = 0; i < LINES_PER_TICK && !p.paused && p.printed < p.lines.size(); i++) {
					motion(p.lines.get(p.printed++).trim());
				}
				if (p.printed >= p.lines.size()) {
					print = null;
					target = 0;
					c.send("BEGPTRPRTFNLENDPTR");
				}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
		String udpAddress = args.length > 1 ? args[1] : "127.0.0.2";
		File card = new File(args.length > 2 ? args[2] : "card");
		card.mkdirs();
		MiniToyPrinter p = new MiniToyPrinter(port, udpAddress, card, "MiniToy-" + port);
		log("listening on TCP " + p.port() + ", UDP " + udpAddress + ":" + UDP_PORT + ", card " + card.getAbsolutePath());
		Thread.currentThread().join();
	}
}
