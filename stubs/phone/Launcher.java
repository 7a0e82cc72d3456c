/*
 * Stand-in for the phone's own launcher: the project's host is a MIDP 2.0 phone, emulated here by
 * MicroEmulator, which lacks a memory card, the user's "always allow" file permission setting and
 * two JSR-75 behaviours (FileConnection.setFileConnection does nothing, and getURL of a folder
 * made by mkdir has no "/"). This launcher gives it those and starts the MIDlet in it. It is not
 * part of the MIDlet.
 */
package phone;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import org.microemu.app.Headless;
import org.microemu.app.Main;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystem;
import org.microemu.cldc.file.FileSystemRegistryDelegate;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Starts the MIDlet in the emulated phone, with a folder of this machine as the memory card.
 */
public final class Launcher {
    /** The MIDlet the phone starts. */
    public static final String MIDLET = "com.tortenia.kkbox.togo.KKTogoApp";
    /** The JAD whose properties the MIDlet reads. */
    public static final String JAD = "src/main/jad/player.jad";

    private Launcher() {
    }

    /**
     * Arguments: [--headless] [card folder]. The card folder defaults to "card"; the phone's RMS
     * is kept in files under user.home.
     */
    public static void main(String[] args) {
        boolean headless = false;
        String card = "card";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--headless")) {
                headless = true;
            } else {
                card = args[i];
            }
        }
        start(new File(card), headless, "file");
    }

    /**
     * Makes the folder card the phone's only file root, "card/", named as its memory card, allows
     * file reading and writing, and starts the MIDlet in the Swing window or headless. rms is
     * "file" or "memory".
     */
    public static void start(File card, boolean headless, String rms) {
        card = card.getAbsoluteFile();
        Map config = new HashMap();
        config.put("fsRoot", card.getParent() + File.separator);
        config.put("fsSingle", card.getName());
        new FileSystem().registerImplementation(config);
        // Replacing the "file" connector unloads the emulator's file system registry; it is put back.
        Object registry = ImplFactory.getImplementation(FileSystemRegistry.class, FileSystemRegistryDelegate.class);
        ImplFactory.registerGCF("file", new CardConnector(ImplFactory.getCGFImplementation("file:///")));
        ImplFactory.register(FileSystemRegistryDelegate.class, registry);
        System.setProperty("fileconn.dir.memorycard", "file:///" + card.getName() + "/");
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.write", 1);
        String[] args = {"--appclassloader", "system", "--propertiesjad", JAD, "--rms", rms, MIDLET};
        if (headless) {
            Headless.main(args);
        } else {
            Main.main(args);
        }
    }

    /**
     * Opens the emulator's file connections behind a FileConnection that keeps its own URL:
     * setFileConnection(name) moves it to name in the current folder, and getURL gives the URL it
     * stands on, as JSR-75 says. Every other call goes to the emulator's connection.
     */
    private static final class CardConnector extends ConnectorAdapter {
        private final ConnectorDelegate files;

        CardConnector(ConnectorDelegate files) {
            this.files = files;
        }

        public Connection open(final String name, final int mode, final boolean timeouts) throws IOException {
            final FileConnection first = (FileConnection) files.open(name, mode, timeouts);
            return (Connection) Proxy.newProxyInstance(Launcher.class.getClassLoader(), new Class[] {FileConnection.class},
                    new InvocationHandler() {
                        private String url = name;
                        private FileConnection fc = first;

                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("getURL")) {
                                return url;
                            }
                            if (method.getName().equals("setFileConnection")) {
                                fc.close();
                                url = url + args[0];
                                fc = (FileConnection) files.open(url, mode, timeouts);
                                return null;
                            }
                            try {
                                return method.invoke(fc, args);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                        }
                    });
        }
    }
}
