/*
 * A plain holder for one IOIO pin. IsInput, IsOutput and InputType tell the looper which
 * peripheral to open and store in the matching handle field. AppValue carries the value to write,
 * and InputValue receives the value read back.
 */
package ioio;

import ioio.lib.api.AnalogInput;
import ioio.lib.api.DigitalInput;
import ioio.lib.api.DigitalOutput;
import ioio.lib.api.PwmOutput;

public class beIOIOPin {
	
	/**
	 * Chooses both the input kind and the output kind. For outputs, ANALOG means a PWM output.
	 */
	public enum enumInputType {
		DIGITAL(1),
		ANALOG(2);

		public int signal = 1;
		private enumInputType(int signal) {
			this.signal = signal;
		}
	}
	
	public enum enumSignalType {
		CONTINUOS(1),
		PULSE(2);
		
		public int signal = 1;
		private enumSignalType(int signal) {
			this.signal = signal;
		}
	}
	
	public int PinNumber;
	public enumInputType InputType = enumInputType.DIGITAL;
	public enumSignalType SignalType = enumSignalType.CONTINUOS;
	public Boolean IsInput = false;
	public Boolean IsOutput = false;
	/**
	 * For digital outputs, "1" means high. For PWM outputs, it holds an integer pulse width.
	 */
	public String AppValue = "";
	public String InputValue = "";
	public AnalogInput AInput;
	public DigitalInput DInput;
	public PwmOutput AOutput;
	public DigitalOutput DOutput;
	public boolean Configured = false;
	
	
	
}
