/*
 * Collects board identity and firmware versions from device parameter files, /proc/version and the
 * getprop command. getInstance builds a snapshot, and the getters return its fields. Each source
 * is read on its own, so one failing read only leaves its own fields as "Unavailable", null or
 * "NULL".
 */
package mitavik.hardware;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Info {
    // Device properties that usually cannot be changed by user
    private static final String FILENAME_PROUCT_TYPE = "/sys/module/device/parameters/product";
    private static final String FILENAME_MNFR_PARAMS = "/sys/module/device/parameters/mnfrparams";

    private static final String FILENAME_XLDR_VERSION = "/sys/module/device/parameters/xldrver";
    private static final String FILENAME_UBOOT_VERSION = "/sys/module/device/parameters/ubootver";
    private static final String FILENAME_PROC_VERSION = "/proc/version";

    /**
     * Returns only the first line of the file, or null if the file is empty. The reader is closed
     * even when reading fails.
     */
    private static String readLine(String filename) throws IOException {

        BufferedReader reader = new BufferedReader(new FileReader(filename), 256);
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    private String ProductName;
    private String Board;
    private String Device;
    private String SerialNumber;
    private String Xloader;
    private String Uboot;
    private String Kernel;
    private String AndroidBuild;

    /**
     * Blanks out '|' and removes the labels without trimming. For example, "U-Boot|Ver:1.2"
     * becomes "U-Boot Ver:1.2", then " Ver:1.2", and finally " 1.2". An unreadable file gives
     * "Unavailable".
     */
    private static String getFormattedVersion(String versionSource){
        String retVal = "Unavailable";
        try{
            String line = readLine(versionSource);
            line = line.replace('|', ' ');
            line = line.replace("U-Boot", "");
            line = line.replace("Ver:", "");
            line = line.replace("XLoader", "");
            retVal = line;
        }catch (IOException e){
            //Soft exception do nothing, leave as default unavailable
        }

        return retVal;
    }

    private static String getFormattedKernelVersion(){
        String retVal = "Unavailable";
        try{
            // The same path as the class constant, declared again locally.
            final String FILENAME_PROC_VERSION = "/proc/version";
            String line = readLine(FILENAME_PROC_VERSION);
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" + /* ignore: Linux */
                            "\\w+\\s+" + /* ignore: version */
                            "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                            "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+" + /* group 3: #26 */
                            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                            "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(line);
            // matches() requires the regex to cover the whole first line, not just part of it.
            if (!m.matches()) {
                // no match, leave as default unavailable
            } else if (m.groupCount() < 4) {
                // incomplete match, leave as default unavailable
            } else {
                StringBuilder retval = new StringBuilder(64);
                // Only the release is kept. For example, "Linux version 3.0.8 (u@h) (gcc x) #1
                // PREEMPT Mon" gives "3.0.8".
                retval.append(m.group(1));

                retVal = retval.toString();
            }
        }catch (IOException e){
            //Soft exception do nothing, leave as default unavailable
        }
        return retVal;
    }

    public static Info getInstance() {
        // The string "null" is used as the default so that the matcher still gets a non-null input
        // and finds nothing when the file cannot be read.
        String mnfrParams = "null";
        Info info = new Info();

        try {
            info.ProductName = readLine(FILENAME_PROUCT_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
            info.ProductName = "Unavailable";
        }

        try {
            mnfrParams = readLine(FILENAME_MNFR_PARAMS);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Finds entries of the form "p05_01<ABC-1>": an id, a second number that is ignored, and a
        // value in angle brackets.
        Pattern pattern = Pattern.compile("(p+\\d{2})(_+\\d{2})(<+[A-Z0-9.-]+>)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(mnfrParams);
        while (matcher.find()) {

            StringBuilder pinNumber = new StringBuilder(64);
            // Removing the lowercase p leaves the digits. For example, "p05" becomes "05", which
            // parses to 5.
            pinNumber.append(matcher.group(1).replaceAll("p",""));
            StringBuilder pinValue = new StringBuilder(64);
            pinValue.append(matcher.group(3).replaceAll("(>)|(<)",""));

            // Only ids 0, 3 and 5 are used, and any other id is ignored. If an id repeats, the
            // last match wins. Board, Device and SerialNumber stay null when there is no match.
            switch(Integer.parseInt(pinNumber.toString())){

                case 0:
                    info.Board = pinValue.toString();
                    break;

                case 3:
                    info.Device = pinValue.toString();
                    break;

                case 5:
                    info.SerialNumber = pinValue.toString();
                    break;
            }

        }

        info.Xloader = getFormattedVersion(FILENAME_XLDR_VERSION);
        info.Uboot = getFormattedVersion(FILENAME_UBOOT_VERSION);
        info.Kernel = getFormattedKernelVersion();

        //Android Build Version
        info.AndroidBuild = "NULL";
        try{
            // Keeps the first line of getprop's output. If starting the command fails, the field
            // stays "NULL".
            Process p = Runtime.getRuntime().exec("getprop ro.build.display.id");
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            info.AndroidBuild = in.readLine();
        }catch (IOException e){
        }

        return info;
    }

    /**
     * Leaves every field null. getInstance fills them in.
     */
    public Info(){}

    /**
     * Each getter returns the value stored by getInstance, which may be null or a placeholder
     * string.
     */
    public String GetAndroidBuildVersion() {return AndroidBuild;}
    public String GetKernelVersion() {return Kernel;}
    public String GetUbootVersion() {return Uboot; }
    public String GetXloaderVersion() {return Xloader;}

    public String GetDevice(){ return Device;}
    public String GetSerialNumber() {return SerialNumber;}
    public String GetProduct() {return  ProductName;}
    public String GetBoard() {return Board;}
}
