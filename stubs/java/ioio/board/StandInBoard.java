/*
 * Stand-in for an IOIO board (the device the IOIO library talks to is not on these machines): a plain
 * ioio.lib.api.IOIO that keeps, per pin number, what the app opened on it: digital outputs keep the
 * level last written, PWM outputs the pulse width, digital inputs a level set from outside (the
 * wiring), and the UART keeps two byte streams: what the app wrote on TX and what arrives on RX.
 * An IOIOLooper gets it in setup(IOIO), as from the library's connection thread; disconnect() ends
 * the connection and closes everything opened on it, as a lost board does.
 */
package ioio.board;

import ioio.lib.api.AnalogInput;
import ioio.lib.api.CapSense;
import ioio.lib.api.DigitalInput;
import ioio.lib.api.DigitalOutput;
import ioio.lib.api.IOIO;
import ioio.lib.api.IcspMaster;
import ioio.lib.api.PulseInput;
import ioio.lib.api.PwmOutput;
import ioio.lib.api.Sequencer;
import ioio.lib.api.SpiMaster;
import ioio.lib.api.TwiMaster;
import ioio.lib.api.Uart;
import ioio.lib.api.exception.ConnectionLostException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInBoard implements IOIO {

	private State state = State.INIT;
	/** What is open on each pin in this connection. */
	private final Map<Integer, Object> open = new HashMap<Integer, Object>();
	/** Levels the wiring puts on digital input pins; an unwired pin reads its pull. */
	private final Map<Integer, Boolean> wired = new HashMap<Integer, Boolean>();
	private UartPort uart;

	// ----- the outside: what is wired to the board -----

	/** Puts a level on an input pin. */
	public synchronized void setInput(int pin, boolean level) {
		wired.put(pin, level);
	}

	/** Bytes arriving on the UART's RX pin. */
	public void receive(String text) throws IOException {
		UartPort u;
		synchronized (this) {
			u = uart;
		}
		if (u == null)
			throw new IOException("no UART open");
		u.rx.put(text.getBytes(StandardCharsets.US_ASCII));
	}

	/** Everything the app has sent on the UART's TX pin in this connection. */
	public synchronized String sent() {
		return uart == null ? "" : new String(uart.tx.toByteArray(), StandardCharsets.US_ASCII);
	}

	/** What is open on a pin (a DigitalOutput, PwmOutput, DigitalInput, AnalogInput or Uart), or null. */
	public synchronized Object pin(int pin) {
		return open.get(pin);
	}

	// ----- connection -----

	@Override
	public synchronized void waitForConnect() throws ConnectionLostException {
		if (state == State.DEAD)
			throw new ConnectionLostException();
		state = State.CONNECTED;
	}

	@Override
	public synchronized void disconnect() {
		state = State.DEAD;
		for (Object o : open.values().toArray())
			((ioio.lib.api.Closeable) o).close();
		open.clear();
		notifyAll();
	}

	@Override
	public synchronized void waitForDisconnect() throws InterruptedException {
		while (state != State.DEAD)
			wait();
	}

	@Override
	public synchronized State getState() {
		return state;
	}

	private synchronized void take(int pin, Object what) throws ConnectionLostException {
		if (state != State.CONNECTED)
			throw new ConnectionLostException();
		if (open.containsKey(pin))
			throw new IllegalArgumentException("Pin already open: " + pin);
		open.put(pin, what);
	}

	private synchronized void release(int pin, Object what) {
		if (open.get(pin) == what)
			open.remove(pin);
	}

	private synchronized void check() throws ConnectionLostException {
		if (state != State.CONNECTED)
			throw new ConnectionLostException();
	}

	// ----- pins -----

	@Override
	public DigitalInput openDigitalInput(int pin, DigitalInput.Spec.Mode mode) throws ConnectionLostException {
		InputPin p = new InputPin(pin, mode != DigitalInput.Spec.Mode.PULL_DOWN);
		take(pin, p);
		return p;
	}

	@Override
	public DigitalOutput openDigitalOutput(int pin, boolean startValue) throws ConnectionLostException {
		OutputPin p = new OutputPin(pin, startValue);
		take(pin, p);
		return p;
	}

	@Override
	public PwmOutput openPwmOutput(int pin, int freqHz) throws ConnectionLostException {
		PwmPin p = new PwmPin(pin, freqHz);
		take(pin, p);
		return p;
	}

	@Override
	public AnalogInput openAnalogInput(int pin) throws ConnectionLostException {
		AnalogPin p = new AnalogPin(pin);
		take(pin, p);
		return p;
	}

	@Override
	public Uart openUart(DigitalInput.Spec rx, DigitalOutput.Spec tx, int baud, Uart.Parity parity,
			Uart.StopBits stopbits) throws ConnectionLostException {
		UartPort u = new UartPort(rx.pin, tx.pin);
		take(rx.pin, u);
		try {
			take(tx.pin, u);
		} catch (IllegalArgumentException e) {
			release(rx.pin, u);
			throw e;
		}
		synchronized (this) {
			uart = u;
		}
		return u;
	}

	@Override
	public Uart openUart(int rx, int tx, int baud, Uart.Parity parity, Uart.StopBits stopbits)
			throws ConnectionLostException {
		return openUart(new DigitalInput.Spec(rx), new DigitalOutput.Spec(tx), baud, parity, stopbits);
	}

	/** Level of a digital output pin. */
	public class OutputPin implements DigitalOutput {
		final int number;
		public boolean level;

		OutputPin(int number, boolean level) {
			this.number = number;
			this.level = level;
		}

		@Override
		public void write(boolean val) throws ConnectionLostException {
			check();
			level = val;
		}

		@Override
		public void close() {
			release(number, this);
		}
	}

	/** Pulse width, in microseconds, of a PWM output pin. */
	public class PwmPin implements PwmOutput {
		final int number;
		public final int frequency;
		public float pulseWidthUs;

		PwmPin(int number, int frequency) {
			this.number = number;
			this.frequency = frequency;
		}

		@Override
		public void setPulseWidth(int pulseWidthUs) throws ConnectionLostException {
			setPulseWidth((float) pulseWidthUs);
		}

		@Override
		public void setPulseWidth(float pulseWidthUs) throws ConnectionLostException {
			check();
			this.pulseWidthUs = pulseWidthUs;
		}

		@Override
		public void setDutyCycle(float dutyCycle) throws ConnectionLostException {
			setPulseWidth(dutyCycle * 1000000f / frequency);
		}

		@Override
		public void close() {
			release(number, this);
		}
	}

	/** A digital input: reads what is wired to the pin, or its pull when nothing is. */
	public class InputPin implements DigitalInput {
		final int number;
		final boolean pull;

		InputPin(int number, boolean pull) {
			this.number = number;
			this.pull = pull;
		}

		@Override
		public boolean read() throws InterruptedException, ConnectionLostException {
			check();
			synchronized (StandInBoard.this) {
				Boolean level = wired.get(number);
				return level == null ? pull : level;
			}
		}

		@Override
		public void waitForValue(boolean value) throws InterruptedException, ConnectionLostException {
			while (read() != value)
				Thread.sleep(10);
		}

		@Override
		public void close() {
			release(number, this);
		}
	}

	/** An analog input; nothing is wired to it, so it reads 0 V. */
	public class AnalogPin implements AnalogInput {
		final int number;

		AnalogPin(int number) {
			this.number = number;
		}

		@Override public float getVoltage() throws ConnectionLostException { check(); return 0f; }
		@Override public float getVoltageSync() throws ConnectionLostException { return getVoltage(); }
		@Override public float getReference() { return 3.3f; }
		@Override public float read() throws ConnectionLostException { return getVoltage() / getReference(); }
		@Override public float readSync() throws ConnectionLostException { return read(); }
		@Override public void setBuffer(int capacity) { throw new UnsupportedOperationException(); }
		@Override public int getOverflowCount() { throw new UnsupportedOperationException(); }
		@Override public int available() { throw new UnsupportedOperationException(); }
		@Override public float readBuffered() { throw new UnsupportedOperationException(); }
		@Override public float getVoltageBuffered() { throw new UnsupportedOperationException(); }
		@Override public float getSampleRate() { throw new UnsupportedOperationException(); }

		@Override
		public void close() {
			release(number, this);
		}
	}

	/** The UART: RX bytes wait in a queue for the app to read; TX bytes are kept. */
	public class UartPort implements Uart {
		final int rxPin, txPin;
		final Queue rx = new Queue();
		final ByteArrayOutputStream tx = new ByteArrayOutputStream();

		UartPort(int rxPin, int txPin) {
			this.rxPin = rxPin;
			this.txPin = txPin;
		}

		@Override
		public InputStream getInputStream() {
			return rx;
		}

		@Override
		public OutputStream getOutputStream() {
			return new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					synchronized (StandInBoard.this) {
						if (state != State.CONNECTED || rx.closed)
							throw new IOException("UART closed");
						tx.write(b);
					}
				}
			};
		}

		@Override
		public void close() {
			rx.close();
			release(rxPin, this);
			release(txPin, this);
		}
	}

	/** Bytes that arrived and are not read yet. A read blocks until some arrive and returns what is there. */
	static class Queue extends InputStream {
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		boolean closed;

		synchronized void put(byte[] b) throws IOException {
			if (closed)
				throw new IOException("UART closed");
			pending.write(b, 0, b.length);
			notifyAll();
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			try {
				while (pending.size() == 0 && !closed)
					wait();
			} catch (InterruptedException e) {
				throw new java.io.InterruptedIOException();
			}
			if (pending.size() == 0)
				return -1;
			byte[] all = pending.toByteArray();
			int n = Math.min(len, all.length);
			System.arraycopy(all, 0, b, off, n);
			pending.reset();
			pending.write(all, n, all.length - n);
			return n;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public synchronized int available() {
			return pending.size();
		}

		@Override
		public synchronized void close() {
			closed = true;
			notifyAll();
		}
	}

	// ----- what the app does not use -----

	@Override public void softReset() { throw new UnsupportedOperationException(); }
	@Override public void hardReset() { throw new UnsupportedOperationException(); }
	@Override public String getImplVersion(VersionType v) { return "stand-in"; }
	@Override public DigitalInput openDigitalInput(DigitalInput.Spec spec) throws ConnectionLostException { return openDigitalInput(spec.pin, spec.mode); }
	@Override public DigitalInput openDigitalInput(int pin) throws ConnectionLostException { return openDigitalInput(pin, DigitalInput.Spec.Mode.FLOATING); }
	@Override public DigitalOutput openDigitalOutput(DigitalOutput.Spec spec, boolean startValue) throws ConnectionLostException { return openDigitalOutput(spec.pin, startValue); }
	@Override public DigitalOutput openDigitalOutput(int pin, DigitalOutput.Spec.Mode mode, boolean startValue) throws ConnectionLostException { return openDigitalOutput(pin, startValue); }
	@Override public DigitalOutput openDigitalOutput(int pin) throws ConnectionLostException { return openDigitalOutput(pin, false); }
	@Override public PwmOutput openPwmOutput(DigitalOutput.Spec spec, int freqHz) throws ConnectionLostException { return openPwmOutput(spec.pin, freqHz); }
	@Override public PulseInput openPulseInput(DigitalInput.Spec spec, PulseInput.ClockRate rate, PulseInput.PulseMode mode, boolean doublePrecision) { throw new UnsupportedOperationException(); }
	@Override public PulseInput openPulseInput(int pin, PulseInput.PulseMode mode) { throw new UnsupportedOperationException(); }
	@Override public SpiMaster openSpiMaster(DigitalInput.Spec miso, DigitalOutput.Spec mosi, DigitalOutput.Spec clk, DigitalOutput.Spec[] slaveSelect, SpiMaster.Config config) { throw new UnsupportedOperationException(); }
	@Override public SpiMaster openSpiMaster(int miso, int mosi, int clk, int[] slaveSelect, SpiMaster.Rate rate) { throw new UnsupportedOperationException(); }
	@Override public SpiMaster openSpiMaster(int miso, int mosi, int clk, int slaveSelect, SpiMaster.Rate rate) { throw new UnsupportedOperationException(); }
	@Override public TwiMaster openTwiMaster(int twiNum, TwiMaster.Rate rate, boolean smbus) { throw new UnsupportedOperationException(); }
	@Override public IcspMaster openIcspMaster() { throw new UnsupportedOperationException(); }
	@Override public CapSense openCapSense(int pin) { throw new UnsupportedOperationException(); }
	@Override public CapSense openCapSense(int pin, float filterCoef) { throw new UnsupportedOperationException(); }
	@Override public Sequencer openSequencer(Sequencer.ChannelConfig[] config) { throw new UnsupportedOperationException(); }
	@Override public void beginBatch() { }
	@Override public void endBatch() { }
	@Override public void sync() throws ConnectionLostException { check(); }
}
