package nycu.winlab.netconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Runs App against the stand-ins in stubs/: ONOS at 127.0.0.1 with the device calling it home,
// and ONOS at 127.0.0.2 that no device calls.
public class AppTest {
    /**
     * Static so the shutdown hook can reach every started process after the tests finish.
     */
    private static final List<Process> standIns = new ArrayList<>();

    // A command that App waits on for ever fails the test instead of hanging the run.
    @Rule
    public final Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Removed first so the file read in registersTheDeviceThatCalledHome must have been
        // written by this run's device, not left from an earlier run.
        Files.deleteIfExists(Paths.get("/tmp/callhome.json"));
        for (String[] command : new String[][] {{"stubs/onos-server", "127.0.0.1"}, {"stubs/onos-server", "127.0.0.2"},
                {"stubs/netconf-device", "127.0.0.1"}}) {
            standIns.add(new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stand-ins.log"))).start());
        }
        // Also when App calls System.exit in this JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> standIns.forEach(Process::destroy)));
        // Polls until both ONOS instances echo back and the device's port 830 offers an RSA key,
        // giving up after 100 tries with 100 ms sleeps between them.
        for (int i = 0; i < 100 && !(App.executeCommand("onos 127.0.0.1 shell:echo up").contains("up")
                && App.executeCommand("onos 127.0.0.2 shell:echo up").contains("up")
                && App.executeCommand("ssh-keyscan -p 830 127.0.0.1").contains("ssh-rsa")); i++) {
            Thread.sleep(100);
        }
    }

    private static String run(String... lines) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
        // Autoflush makes sure everything App prints has reached captured before it is read.
        System.setOut(new PrintStream(captured, true));
        try {
            App.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return captured.toString();
    }

    /**
     * The limit -1 keeps trailing empty pieces, so the piece count minus one equals the number of
     * matches: "abab" split on "b" gives ["a", "a", ""], which counts 2. Pattern.quote makes
     * characters such as "." or ":" match literally.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void acceptsOnlyDottedIpv4Literals() {
        assertTrue(App.isValidInet4Address("127.0.0.1"));
        assertFalse(App.isValidInet4Address("256.1.1.1"));
        assertFalse(App.isValidInet4Address("localhost"));
        assertFalse(App.isValidInet4Address(""));
    }

    @Test
    public void connectAsksAgainUntilOnosAnswersThenActivatesNetconf() {
        String out = run("1.2.3.999", "127.0.0.3", "127.0.0.1", "exit");
        assertTrue(out.contains("The IP address 1.2.3.999 isn't valid, please try again."));
        assertTrue(out.contains("Connect to ONOS fail, please check ONOS status and try again."));
        assertEquals(3, count(out, "Please enter the ONOS IP address: "));
        assertTrue(App.executeCommand("onos 127.0.0.1 apps -a -s").contains("org.onosproject.netconf"));
    }

    @Test
    public void registersTheDeviceThatCalledHome() throws Exception {
        String out = run("127.0.0.1", "device", "exit");
        String json = new String(Files.readAllBytes(Paths.get("/tmp/callhome.json")));
        // ssh-keyscan prints a line for each of the device's keys; one of them is taken whole.
        List<String> keys = new ArrayList<>();
        for (String type : new String[] {"rsa", "ecdsa", "ed25519"}) {
            // Each .pub file reads "type base64 comment"; only the first two fields are kept to
            // compare with the server-key value.
            String[] key = new String(Files.readAllBytes(Paths.get("/tmp/netconf-device/" + type + ".pub"))).split(" ");
            keys.add(key[0] + " " + key[1]);
        }
        // Takes the text between "server-key": " and the next quote in the JSON.
        assertTrue(keys.contains(json.split("\"server-key\": \"")[1].split("\"")[0]));
        assertTrue(out.contains("id=netconf:0.0.0.1:830"));
        assertTrue(out.contains("local-status=connected") && out.contains("callhome=true"));
    }

    // Runs App in a JVM of its own against ONOS at 127.0.0.2 and expects it to end by itself.
    private static String runAgainstOnosWithoutDevice() throws Exception {
        Process app = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", App.class.getName()).redirectErrorStream(true).start();
        // Closing stdin after one line means App reaches end of input if it asks for more, so the
        // process can finish.
        app.getOutputStream().write("127.0.0.2\n".getBytes());
        app.getOutputStream().close();
        // All output is read before waitFor, so the child cannot block on a full output pipe.
        String out = new String(app.getInputStream().readAllBytes());
        assertEquals(0, app.waitFor());
        assertFalse(out.contains("Please enter the NETCONF command"));
        return out;
    }

    @Test
    public void endsWhenNoDeviceCalledHomeOrItsKeyCantBeHad() throws Exception {
        String out = runAgainstOnosWithoutDevice();
        assertTrue(out.contains("Can't catch the device Callhome message, please check the device status and try again."));
        // A device at 127.0.0.3 calls home, but no SSH server answers ssh-keyscan there.
        try (Socket device = new Socket("127.0.0.2", 4334, InetAddress.getByName("127.0.0.3"), 0)) {
            device.getOutputStream().write("ssh-rsa AAAA\n".getBytes());
        }
        out = runAgainstOnosWithoutDevice();
        assertTrue(out.contains("Can't get the device SSH key, please check the device status and try again."));
    }

    @Test
    public void getCommandsPrintTheDevicesAnswers() {
        String out = run("127.0.0.1", "get", "get-config", "get-cap", "exit");
        assertTrue(out.contains("<current-datetime>"));
        // Both get and get-config answer with a data element, which gives two.
        assertEquals(2, count(out, "<data>"));
        assertTrue(out.contains("urn:ietf:params:netconf:base:1.1"));
    }

    @Test
    public void editConfigSendsTheXmlFile() throws Exception {
        Path xml = Files.createTempFile("edit-config", ".xml");
        // More than a pipe holds, read back by get-config.
        String config = "<hostname>r1</hostname><banner>" + "x".repeat(70000) + "</banner>";
        Files.write(xml, ("<rpc><edit-config><config>" + config + "</config></edit-config></rpc>").getBytes());
        // The second edit-config names a file that does not exist, and the rpc-error asserted
        // below is expected for it.
        String out = run("127.0.0.1", "edit-config", xml.toString(), "get-config", "edit-config", xml + ".missing", "exit");
        Files.delete(xml);
        assertTrue(out.contains("<rpc-reply><ok/></rpc-reply>"));
        assertTrue(out.contains(config));
        assertTrue(out.contains("<rpc-error>"));
    }

    @Test
    public void helpOtherLinesAndExit() {
        String out = run("127.0.0.1", "help", "hello", "exit");
        assertEquals(2, count(out, "help: Display information about NETCONF commands."));
        assertTrue(out.contains("Not supported, please use help command."));
        // endsWith also checks that App prints nothing after the exit message.
        assertTrue(out.endsWith("Exit NETCONF command line application\n"));
    }
}
