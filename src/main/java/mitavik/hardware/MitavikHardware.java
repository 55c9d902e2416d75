/*
 * Gives access to device hardware through sysfs and kernel module parameter files. Each read runs
 * "cat" on a path with Runtime.exec and parses the first line of output as an integer, returning
 * -1 when that fails. Each write opens the path with FileOutputStream and writes decimal digits.
 * The object comes from getInstance and has no instance fields, so every call stands alone. The
 * int constants are zero-based pin indexes that become part of file names, and the keyboard
 * backlight goes through reflection on PowerManager.
 */
package mitavik.hardware;

import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

public final class MitavikHardware {
		
	
	public static final String TAG = "MitavikHardware";
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MitavikHardware _instance = null;
	
	private static final int CURRENT_MH_API_VERSION = 16;
	
	
	
	
	public static MitavikHardware getInstance()
	{
		if(_instance == null)
		{
			_instance = new MitavikHardware();
		}
		
		return _instance;
	}
	
	public int getVersion()
	{
		// Returns the constant 16, whatever the device.
		return CURRENT_MH_API_VERSION;
	}
	
	
	/**
	 * Groups semicolon-separated key=value parameter strings. It is a non-static inner class, so
	 * it holds only these constants.
	 */
	public final class AudioRouting 
	{
		public static final String KEY_MDT_AUDIO_TO_INT_SPKR = "routing=2";
		public static final String KEY_MDT_AUDIO_TO_EXT_SPKR = "routing=16777216";
		public static final String KEY_MDT_AUDIO_FROM_INT_MIC = "input_source=1;routing=262144";
		public static final String KEY_MDT_AUDIO_FROM_EXT_MIC = "input_source=1;routing=524288";
		public static final String KEY_CRADLE_AUDIO_FROM_AUX = "routing=33554432";
		public static final String KEY_CRADLE_AUDIO_FROM_MDT = "routing=67108864";  
	}
	
	
	public static final String KEYGUARD_SCREEN_OFF_TIMEOUT = "keyguard_screen_off_timeout";
	
	public static final String SHUTDOWN_KEYPAD_ENABLE = "shutdown_keypad_enable";
	public static final String SUSPEND_KEYPAD_ENABLE = "suspend_keypad_enable";
	
	public static final String ENABLE_IGNITION = "enable_ignition";
	public static final String IGNITION_ON_TIMEOUT = "ignition_on_timeout";
	public static final String IGNITION_OFF_POWER_DOWN_TIMEOUT = "ignition_off_power_down_timeout";
	public static final String IGNITION_TIMEOUT = "ignition_timeout";
	
	public static final String CALAMP_DEVICE = "calamp_device";
	public static final String ENABLE_CALAMP = "enable_calamp";
	
	public static final String SHUTDOWN_DEVICE = "shutdown";

	
	

	/**
	 * These share values with the input indexes below: TYPE_IGNITION equals TYPE_INPUT1,
	 * TYPE_CRADLE equals TYPE_INPUT3, and TYPE_PWR_CABLE_CON equals TYPE_INPUT4. So
	 * getInputState(TYPE_CRADLE) reads in2_input.
	 */
	public static final int TYPE_CRADLE = 2;
	public static final int TYPE_IGNITION = 0;
	public static final int TYPE_PWR_CABLE_CON = 3;  // power cable connected
	/**
	 * The input indexes are zero-based and go straight into the file name, so TYPE_INPUT1 reads
	 * in0_input and TYPE_INPUT11 reads in10_input.
	 */
	public static final int TYPE_INPUT1 = 0;
	public static final int TYPE_INPUT2 = 1;
	public static final int TYPE_INPUT3 = 2;
	public static final int TYPE_INPUT4 = 3;
	public static final int TYPE_INPUT5 = 4;
	public static final int TYPE_INPUT6 = 5;
	public static final int TYPE_INPUT7 = 6;
	public static final int TYPE_INPUT8 = 7;
	public static final int TYPE_INPUT9 = 8;
	public static final int TYPE_INPUT10 = 9;
	public static final int TYPE_INPUT11 = 10;
	
	/**
	 * Same value as AUTOMOTIVE_IN_SENSOR_ID.
	 */
	public static final int TYPE_SENSOR_AUTOMOTIVE = 14;
	
	
	/**
	 * The output indexes are zero-based like the inputs, so TYPE_OUTPUT3 maps to out2_output.
	 */
	public static final int TYPE_OUTPUT1 = 0;
	public static final int TYPE_OUTPUT2 = 1;
	public static final int TYPE_OUTPUT3 = 2;
	public static final int TYPE_OUTPUT4 = 3;
	public static final int TYPE_OUTPUT5 = 4;
	public static final int TYPE_OUTPUT6 = 5;
	public static final int TYPE_OUTPUT7 = 6;

	public static final int RTC_POWER_UP = 2 * 2;
	public static final int AUTOMOTIVE_IN_SENSOR_ID = 14;
	
	/**
	 * The analog indexes are one-based, unlike the pin indexes. getAnalogInput maps 1 to its own
	 * file and 2 to 4 to in0 through in2.
	 */
	public static final int TYPE_ANALOG_INPUT1 = 1;
	public static final int TYPE_ANALOG_INPUT2 = 2;
	public static final int TYPE_ANALOG_INPUT3 = 3;
	public static final int TYPE_ANALOG_INPUT4 = 4;
	
	/**
	 * Returns the integer on the first line of the signature file, or -1 if the read fails or the
	 * line is missing or not a number.
	 */
	public int getSignatureMode()
	{
			String cmd = "cat /sys/devices/platform/omap2_mcspi.1/spi1.0/signature";
			int signatureMode = -1;
			
			Process p;
			try
			{
				// Reads through a child "cat" process instead of opening the file, so the value
				// comes from the process's standard output.
				p = Runtime.getRuntime().exec(cmd);
			}
			catch (IOException e)
			{
				p=null;
				e.printStackTrace();
			}
			
			String results = null;
			try
			{
				// The second argument only sets the reader's buffer size. Here it is the length of
				// the command string.
				BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()),
						cmd.length());
				
				results = output.readLine();
				
				// A missing line gives null, and parseInt(null) throws NumberFormatException. The
				// catch below takes it and -1 is returned.
				signatureMode = Integer.parseInt(results);
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return signatureMode;
	}
	
	public void setSignatureMode(boolean set)
	{
		// When the signature file does not exist, nothing is written and no error is reported.
		if((new File("/sys/devices/platform/omap2_mcspi.1/spi1.0/signature")).exists())
			try
			{
				FileOutputStream fs = new FileOutputStream(
						"/sys/devices/platform/omap2_mcspi.1/spi1.0/signature");
						// Adding the 0 or 1 to '0' gives the ASCII digit, so set=true writes the
						// two bytes "1\n" and set=false writes "0\n".
						char onOrOff = 0;
						if(set)
							onOrOff = 1;
						else
							onOrOff = 0;
				byte[] c = new byte[] 
						{ 
						    (byte)(onOrOff + '0'), 
						    '\n' 
						};
					
				fs.write(c);
				fs.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		
	}

	public int getInputDebouncetime(int input)
	{
		// Accepts 0 through 9 (TYPE_INPUT1 to TYPE_INPUT10), one index fewer than getPinState
		// allows for inputs.
		if (input < TYPE_INPUT1 || TYPE_INPUT10 < input)
			return -1;
			
			// For example, input 3 reads in3_debounce_time.
			String cmd = "cat sys/devices/virtual/input/input1/in" + input + "_debounce_time";
			int debouncetime = -1;
			
			Process p;
			try
			{
				p = Runtime.getRuntime().exec(cmd);
			}
			catch (IOException e)
			{
				p=null;
				e.printStackTrace();
			}
			
			String results = null;
			try
			{
				BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()),
						cmd.length());
				
				results = output.readLine();
				// A reply containing "NO" leaves -1. A null reply throws here and is caught, which
				// also gives -1.
				if (!results.contains("NO"))
				{
					debouncetime = Integer.parseInt(results);
				}
				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		
	
			return debouncetime;
		}
	
	/**
	 * Returns true only when the file exists and both the write and the close complete. A bad
	 * index, a missing file or an I/O error returns false.
	 */
	public boolean setInputDebouncetime(int input, int debounceTimeMs)
	{
		boolean changed = false;
		if (input < TYPE_INPUT1 || TYPE_INPUT10 < input)
			return changed;
		
		String cmd="/sys/devices/virtual/input/input1/in" + input+"_debounce_time";
				
		if(!(new File(cmd)).exists())
		{
			return changed;
		}
		else
		{
			try
			{
				FileOutputStream fs = new FileOutputStream(
					cmd);
				// Writes the value as decimal text and a newline, so 50 becomes "50\n". The value
				// itself is not range-checked.
				fs.write((debounceTimeMs + "\n").getBytes());
				fs.close();
				changed = true;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return changed;
	}
	
	/**
	 * Capitalised alias that gives the same result as getInputState.
	 */
	public  int GetInputState(int type)
	{
		return getInputState(type);
	}

	public int getInputState(int type)
	{
		return getPinState(type, true);
	}
	
	public int getOutState(int index)
	{
		return getPinState(index, false);
	}
	
	
	
	/**
	 * Inputs read in<n>_input for n from 0 to 10, and outputs read out<n>_output for n from 0 to
	 * 6. Out-of-range indexes, a "NO" reply and a failed read (no line, no number) return -1.
	 */
	private int getPinState(int type, boolean aInputPin){
		String cmd = null;
		if(aInputPin){
			if (type < TYPE_INPUT1 || TYPE_INPUT11 < type)
				return -1;
			
			cmd = "cat sys/devices/virtual/input/input1/in" + type + "_input";
		}
		else{
			if (type < TYPE_OUTPUT1 || TYPE_OUTPUT7 < type)
				return -1;
			
			cmd = "cat sys/devices/virtual/input/input1/out" + type + "_output";
		}
		int position = -1;
		
		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(cmd);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		String results = null;
		try
		{
			BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()),
					cmd.length());

			results = output.readLine();
			                   

			// Logs every raw reply at error level, including null.
			Log.e(TAG,"getPinState(" +type+"):"+ " got - " + results);
			// The "NO" check comes before parsing, so that reply gives -1 without an exception.
			if (results.contains("NO"))
			{
				return -1;
			}
			position = Integer.parseInt(results);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// Starts a second process for the product parameter. Its reply never changes position.
			p = Runtime.getRuntime().exec("cat /sys/module/device/parameters/product");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()),
					cmd.length());

			// The product check has no effect on the returned state. Without the product file
			// readLine gives null, which must not lose the state read above.
			output.readLine().contains("A-317");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		return position;
	}
	
	              
	/**
	 * Reads analog input 1 only.
	 */
	public int GetAnalogInput(){
		return getAnalogInput(TYPE_ANALOG_INPUT1);
	}
	
	public  int getAnalogInput(int type)
	{
		
		Process proc;
		String cmd = null;
		int lvl = -1;
		
		// For types 2 to 4 the file index is type-2, so type 3 reads in1_input. Any other type
		// returns -1 before a process is started.
		switch(type)
		{
		case TYPE_ANALOG_INPUT1:
			cmd = "cat /sys/devices/platform/omap/omap_i2c.1/i2c-1/1-004a/twl4030_madc/adcin0_analog_in_mv";
			break;
		case TYPE_ANALOG_INPUT2:
		case TYPE_ANALOG_INPUT3:
		case TYPE_ANALOG_INPUT4:
			cmd = "cat /sys/devices/platform/omap/omap_i2c.3/i2c-3/3-0049/in"+(type-2)+"_input";
			break;
			default:
				return lvl;		
		}				
			
			try
			{
				proc = Runtime.getRuntime().exec(cmd);
			}
			catch (IOException e)
			{
				proc=null;
				e.printStackTrace();
			}
			
			String results = null;
			try
			{
				BufferedReader output = new BufferedReader(new InputStreamReader(proc.getInputStream()),
						cmd.length());
				
				results = output.readLine();
				
				// Both catches give -1, so a null or non-numeric reply and an I/O error all end
				// the same way.
				lvl = Integer.parseInt(results);
				
			}
			catch (IOException e)
			{
				lvl = -1;
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				lvl = -1;
			};
	
		return lvl;
	}
		

	
	public void SetOutputState(int index, int state)
	{
			
			// Only 0 and 1 are accepted. Any other state is logged and ignored before the index is
			// checked.
			if (state == 0 || state == 1)
			{
				
			}
			else
			{
				Log.e(TAG,"SetOutputState Bad value:" + state);
			
				return;
			}
			
			// Valid indexes run from 0 to 6. Others return without logging.
			if (index < TYPE_OUTPUT1 || TYPE_OUTPUT7 < index)
				return;
			
			String cmd = "sys/devices/virtual/input/input1/out" + index + "_output";
			
			// Makes the ASCII digit: state 1 gives '1' (49). write(int) sends only the low byte,
			// so exactly one character goes out with no newline, unlike setSignatureMode.
			int cmdChar = '0' + state;
			
			if(!(new File(cmd)).exists())
			{
				Log.e(TAG,"File not found"+cmd);
				return;
			}
			try
			{
				FileOutputStream fs = new FileOutputStream(
						cmd);
				
				fs.write(cmdChar);
				
			}catch(Exception e)
			{
				e.printStackTrace();
				Log.e(TAG,"Failed to set automotive output file:" + cmd,e);
			}
	}
	
	
	public void SetDelayedPowerDownTime(int time)
	{
		// Values below 7 are ignored, so 7 is the smallest time that can be written.
		if (time < 7)
			return;
		
		// Decimal text with no newline, so 10 writes "10". Digits are ASCII, which makes the
		// string length equal to the byte count passed to write.
		String level = String.valueOf(time);
		
		String cmd = "/sys/module/twl_core/parameters/hold_down_time";
		if ((new File(cmd)).exists())
		{
			try
			{
				FileOutputStream fs = new FileOutputStream(
						cmd);
				fs.write(level.getBytes(), 0, level.length());
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	       
	/**
	 * Returns the hold-down time parsed from the parameter file, or -1 when it cannot be read or
	 * parsed.
	 */
	public int GetDelayedPowerDownTime()
	{
		String cmd = "cat /sys/module/twl_core/parameters/hold_down_time";
		int time = -1;
		
		Process p;
		try
		{
			p = Runtime.getRuntime().exec(cmd);
		}
		catch (IOException e)
		{
			p=null;
			e.printStackTrace();
		}
		
		String results = null;
		try
		{
			BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()),
					cmd.length());
			
			results = output.readLine();
			
			time = Integer.parseInt(results);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return time;
	}
	
	
	
	public void setKeyboardBacklight(PowerManager power, int level){
		// The int is boxed into the varargs array, and Method.invoke unboxes it for the int
		// parameter.
		invokePowerManager(power, "setKeyboardBacklight", new Class<?>[] { int.class }, level);
	}
	
	
	public int getKeyboardBacklight(PowerManager power){
		// The reflective call returns the int boxed. The cast to Integer unboxes it back to the
		// return type.
		return (Integer) invokePowerManager(power, "getKeyboardBacklight", new Class<?>[0]);
	}
	
	/**
	 * The keyboard backlight methods exist only on the vendor firmware's PowerManager, not in the
	 * SDK, so they are called by reflection. Errors are not handled here, as with a direct call: a
	 * firmware without them gives NoSuchMethodError, and what they throw reaches the caller.
	 */
	private static Object invokePowerManager(PowerManager power, String name, Class<?>[] types, Object... args){
		try {
			// getMethod finds only public methods, searching the runtime class of the PowerManager
			// and its superclasses.
			return power.getClass().getMethod(name, types).invoke(power, args);
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			// The code unwraps the target's own exception so the caller sees the original
			// RuntimeException or Error. A checked cause is wrapped in a RuntimeException.
			throw new RuntimeException(e.getCause());
		}
	}
	
	
	
	/**
	 * Returns the integer read from powerupsrc. A reply containing "NO", no reply, a non-numeric
	 * reply or an I/O error gives -1.
	 */
	public int getPowerUpIgnitionState()
	{
		String cmd = "cat /sys/module/device/parameters/powerupsrc";
		int level = -1;
		
		Process p;
		try
		{
			p = Runtime.getRuntime().exec(cmd);
		}
		catch (IOException e)
		{
			p=null;
			e.printStackTrace();
		}
		
		String results = null;
		try
		{
			BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()),
					cmd.length());
			
			results = output.readLine();
						
			// Logs the raw reply at error level before the "NO" check.
			Log.e(TAG,"getPowerUpIgnitionState: got - " + results);
			
			if (!results.contains("NO"))
			{
				level = Integer.parseInt(results);
			}
			else
			{
				level = -1;
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return level;
	}
}
