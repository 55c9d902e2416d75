package android_serialport_api;

import static org.junit.Assert.*;

import example.GpsSerialModule;

import general.CoreAppInfo;
import general.Registry;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Host;

/** Job 34: the serial ports of an app's module, over a pseudo-terminal standing for the line. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortServiceTest {

    /** Reads what the far end receives, up to and including the given end. */
    static String readUntil(InputStream in, String end) throws Exception {
        StringBuilder s = new StringBuilder();
        while (!s.toString().endsWith(end)) {
            int b = in.read();
            if (b < 0) break;
            s.append((char) b);
        }
        return s.toString();
    }

    @Test
    public void moduleReadsAndWritesItsPort() throws Exception {
        Host.prepare();
        // the far end of the line: a pseudo-terminal in raw mode held by script(1); it prints the device name
        Process line = new ProcessBuilder("script", "-qfc", "stty raw -echo; tty; exec sleep 600", "/dev/null").start();
        try {
            GpsSerialModule.Device = readUntil(line.getInputStream(), "\n").trim();
            assertTrue(GpsSerialModule.Device, GpsSerialModule.Device.startsWith("/dev/pts/"));

            // the app's app-info module names the serial module; start-up opens its ports
            CoreAppInfo info = (CoreAppInfo) Registry.GetInstance().coreAppInfo;
            info.ENABLED_SERIAL_PORT = true;
            info.SERIALPORT_CLASS = GpsSerialModule.class.getName();
            info.ApplySettings();
            // Login's start-up and the sign-in both initialise the app: the port is opened once
            Host.signIn("ops", "metric!9");
            SerialPortService service = SerialPortService.GetInstance();
            GpsSerialModule module = (GpsSerialModule) service.coreSerialPort;

            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < 300; i++) lines.append("$GPRMC,").append(i).append(",A,2541.20,N,10018.97,W\n");
            OutputStream far = line.getOutputStream();
            far.write(lines.toString().getBytes(StandardCharsets.US_ASCII));
            far.flush();
            assertTrue(Host.waitFor(() -> module.Received.length() == lines.length()));
            assertEquals(lines.toString(), module.Received.toString());
            assertEquals("GPS", module.From);

            service.GetSerial("GPS").mOutputStream.write("$PMTK220,1000*1F\r\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("$PMTK220,1000*1F\r\n", readUntil(line.getInputStream(), "\n"));
            service.CloseCommunication();
        } finally {
            line.destroy();
        }
    }
}
