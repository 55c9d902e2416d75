/*
 * A background Android service that drives an IOIO board: it sets pin 33 and pin 36 as digital
 * outputs, opens a UART on pins 5 and 6, and relays serial traffic in both directions. The
 * constructor builds the pin list, and onCreate publishes the static instance and creates the
 * broadcast intent. On each connection, setup opens the UART, starts the read thread and opens a
 * peripheral for each pin. loop then refreshes the pins and sends any pending command.
 * IsConnected, uart, IOIOPins and outputMessage are shared between the looper thread, the read
 * thread and callers of SendCommand.
 */
package ioio;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import exceptions.ExceptionManager;

import gps.CircularBuffer;

import ioio.lib.api.DigitalInput;
import ioio.lib.api.DigitalOutput;
import ioio.lib.api.Uart;
import ioio.lib.api.exception.ConnectionLostException;
import ioio.lib.util.BaseIOIOLooper;
import ioio.lib.util.IOIOLooper;
import ioio.lib.util.android.IOIOService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class IOIOAgent extends IOIOService {


	/**
	 * Set in onCreate, so GetInstance returns null until the service has been created.
	 */
	private static IOIOAgent ioioAgent = null;
	
	
	public static IOIOAgent GetInstance(){
		return ioioAgent;
	}

	/**
	 * Replaced with a fresh instance in every setup before it starts, so this initial thread is
	 * never started in the code shown.
	 */
	Thread readThread = new readDataThread();
	/**
	 * Created once in onCreate and reused for every broadcast, with the JSONParams extra
	 * overwritten for each received line.
	 */
	private Intent broadcastIntent = null;
	
	public static final String BROADCAST_ACTION = "tso.gps.ioioevent";
	/**
	 * Set true in setup and false in disconnected, and read by the read thread as its loop
	 * condition.
	 */
	public boolean IsConnected = false;
	public ArrayList<beIOIOPin> IOIOPins = null;

	private Uart uart = null;
	private CircularBuffer uartCommandsBuffer = null;
	/**
	 * Holds the pending outgoing command, where "" means none. Only the latest value is kept, so
	 * two SendCommand calls before the next loop pass send only the second.
	 */
	private volatile String outputMessage = "";
	
	/**
	 * Both pins are outputs and neither is an input, so setup opens a DigitalOutput for each. Pin
	 * 33 is then driven high ("1") and pin 36 low ("0") on every loop pass.
	 */
	public IOIOAgent () {
		try{
			IOIOPins = new ArrayList<beIOIOPin>();
			beIOIOPin pin = new beIOIOPin();
			pin.PinNumber = 33;
			pin.IsOutput = true;
			pin.AppValue = "1";
			pin.InputType = beIOIOPin.enumInputType.DIGITAL;
			beIOIOPin pin2 = new beIOIOPin();
			pin2.PinNumber = 36;
			pin2.IsOutput = true;
			pin2.AppValue = "0";
			pin2.InputType = beIOIOPin.enumInputType.DIGITAL;
			IOIOPins.add(pin);
			IOIOPins.add(pin2);
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "IOIOAgent");
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// can keep null, necessary for service to exist
		return null;
	}

	@Override
	public void onCreate() {
		try{
			super.onCreate();
			ioioAgent = this;
			broadcastIntent = new Intent(BROADCAST_ACTION);
			uartCommandsBuffer = new CircularBuffer(10);

		} catch(Exception exc){
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate");
		}

	}

	@Override
	protected IOIOLooper createIOIOLooper() {
		return new BaseIOIOLooper() {
			
			
			// Frequency in Hz used when an ANALOG output pin is opened as PWM.
			private final int PWM_FREQ = 100;

			@Override
			protected void setup() throws ConnectionLostException,
					InterruptedException {
				try{
					IsConnected = true;
					DigitalInput.Spec uartRx = new DigitalInput.Spec(5, DigitalInput.Spec.Mode.FLOATING);
					DigitalOutput.Spec uartTx = new DigitalOutput.Spec(6,DigitalOutput.Spec.Mode.NORMAL);
					// The UART runs at 115200 baud with no parity and one stop bit.
					uart = ioio_.openUart(uartRx, uartTx, 115200, Uart.Parity.NONE, Uart.StopBits.ONE);
					// The read thread starts only after uart is assigned, because its run()
					// fetches the UART input stream at once. A thread runs once, so each
					// connection gets a new one.
					readThread = new readDataThread();
					readThread.start();
					// A pin with both IsInput and IsOutput set gets both an input and an output
					// opened. Digital inputs use pull-up, so an unconnected input reads "1".
					for(int i= 0 ; i < IOIOPins.size(); i++){
						beIOIOPin tmp = IOIOPins.get(i);
						if (tmp.IsInput){
							if (tmp.InputType == beIOIOPin.enumInputType.DIGITAL){
								tmp.DInput = ioio_.openDigitalInput(tmp.PinNumber, DigitalInput.Spec.Mode.PULL_UP);
								tmp.Configured = true;
							}
							else{
								tmp.AInput = ioio_.openAnalogInput(tmp.PinNumber);
								tmp.Configured = true;
							}
						}
						if (tmp.IsOutput){
							if (tmp.InputType == beIOIOPin.enumInputType.DIGITAL){
								tmp.DOutput = ioio_.openDigitalOutput(tmp.PinNumber,false);
								tmp.Configured = true;
							}
							else{
								tmp.AOutput = ioio_.openPwmOutput(tmp.PinNumber, PWM_FREQ);
								tmp.Configured = true;
							}
						}
					}
				}catch(Exception exc){
					// Because the whole setup shares one catch, a failure on one pin leaves every
					// later pin unopened while IsConnected is already true.
					ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "IOIOLooper.setup");
				}
			}	
			@Override
			public void disconnected() {
				try{
					super.disconnected();
					// Clearing the flag lets the read thread's outer loop stop once its current
					// read returns.
					IsConnected = false;
					if (uart!=null) uart.close();
				}catch(Exception exc){
					ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "IOIOLooper.disconnected");
				}
			}
			
			@Override
			public void loop() throws ConnectionLostException,
					InterruptedException {
				// reads the digital inputs and writes each output pin from its AppValue
				try{
					for(int i=0; i<IOIOPins.size(); i++){
						beIOIOPin tmp = IOIOPins.get(i);
						// Only DIGITAL inputs are sampled here, so an ANALOG input keeps its old
						// InputValue.
						if (tmp.IsInput == true){
							if(tmp.InputType == beIOIOPin.enumInputType.DIGITAL){
								boolean status = tmp.DInput.read();
								tmp.InputValue = (status) ? "1" : "0";
							}
						}
						if (tmp.IsOutput == true){
							if(tmp.InputType == beIOIOPin.enumInputType.DIGITAL){
								// Only the exact string "1" drives the pin high. Any other value,
								// including "", writes low.
								boolean status = tmp.AppValue.equals("1");
								tmp.DOutput.write(status);
							}
							else{
								// AppValue must hold an integer pulse width. A non-numeric value
								// throws NumberFormatException, which the catch below handles,
								// skipping the UART send and the sleep for that pass.
								int pulseWidth = Integer.parseInt(tmp.AppValue);
								tmp.AOutput.setPulseWidth(pulseWidth);
							}
						}
					}
					// The pending command goes out as bytes in the platform default charset, then
					// a newline byte (10), and is then cleared unless SendCommand replaced it meanwhile.
					String message = outputMessage;
					if (!message.equals("")){	
						OutputStream out = uart.getOutputStream();
						byte[] data = message.getBytes();
						out.write(data);
						out.write(10);
						// Locks the same monitor as SendCommand, so the check and clear cannot
						// interleave with a new assignment.
						synchronized (IOIOAgent.this) {
							if (outputMessage == message) outputMessage = "";
						}
					}
					// about 100Hz loop rate
					Thread.sleep(10);
				}catch(Exception exc){
					ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "IOIOLooper.loop");
				}
			}
		};
	}
	
	/**
	 * Returns true as soon as the command is stored. Transmission happens later on the looper
	 * thread.
	 */
	public boolean SendCommand(String command){
		boolean res = false;
		try{
			synchronized (this) {
				outputMessage = command;
			}
			res = true;
		}catch(Exception exc){
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "SendCommand");
		}
		return res;
	}

	/**
	 * Turns each line arriving on the UART into a broadcast intent for as long as the board stays
	 * connected.
	 */
	public class readDataThread
	extends Thread {


		public void run(){
			InputStream in = uart.getInputStream();
			while(IsConnected) {
				// read data from the UART
				try {
					// readLine splits on \n, \r or \r\n and strips the terminator. For example,
					// the bytes "OK\n" give a broadcast whose JSONParams holds Type "UART",
					// SerialID "1" and Value "OK".
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String strLine;

					while ((strLine = br.readLine()) != null)   {
						JSONObject jsonMsg = new JSONObject();
						jsonMsg.put("Type", "UART");
						jsonMsg.put("SerialID","1");
						jsonMsg.put("Value", strLine);
						Bundle b = new Bundle();
						b.putString("JSONParams", jsonMsg.toString());
						broadcastIntent.putExtras(b);
						sendBroadcast(broadcastIntent);
					}		

					// This point is reached when the stream ends. The outer loop then tries again
					// while IsConnected is still true.
					in.close();
				} catch (IOException e) {
					// Any IOException ends the thread. Other exceptions are printed and the outer
					// loop retries.
					Thread.currentThread().interrupt();
					break;
				} 
				catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
	}
}
