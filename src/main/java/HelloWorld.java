import cail.emulator.EmulCharA;
import cail.emulator.EmulatorConfig;
import cail.emulator.KeyInput;
import cail.emulator.tandem6530.Processor6530;

import java.awt.event.KeyEvent;
import java.util.Scanner;

/**
 * Console driver for one 6530 emulator session: it connects, starts Tedit on a file, then lets the
 * user read Tedit options, read screen lines or replace them. Every failure path ends the JVM
 * through System.exit(0), so no helper ever returns an error to its caller.
 */
public class HelloWorld {
	/**
	 * Shared by every helper below and assigned once in main before connecting, so no helper may
	 * be called before that assignment.
	 */
	private static Processor6530 m_proc = null;
	
	public static void main(String[] args) {
		boolean isReady;

		int ntimeoutMSLong = 10000;
		
		String usr = "jdoe";
		String sUnusedText = "1BSo0G3UUqQScOSVv+7eeg==";

		// ------ Init and connect -------
		EmulatorConfig cfg = new EmulatorConfig();
		cfg.loadFile("C:\\Temp\\ncrtest.ini");
		cfg.afterLoad();		
		// The config is loaded and finished with afterLoad before it is passed to the processor.
		m_proc = new Processor6530(cfg);		
		//-- Connect --
		System.out.println("Connecting...!!!");
		// connectToHost returns false only after polling for about 10 seconds.
		if (connectToHost() == false) {
		    System.out.println("Connection didn't complete - exiting program!!!");
		    System.exit(0);
		} else {
		    System.out.println("Connection completed!!!");
		}

		//-- Wait for the TACL prompt --
        isReady = waitForString("$DAT17B JDOE 1> ", ntimeoutMSLong);
		
		// ------ run tedit cailtst command to have a file loaded -------
		if (isReady == true) {
		    sendString("tedit cailtst\r");				
			// Waiting for the lock first shows the host has taken the command. Only then does the
			// unlock check mean the reply has arrived, rather than reflecting the state from
			// before the send.
			waitKeyboardLock();
			if (isKeyboardUnlocked() == false) {
			    System.out.println("Keyboard didn't unlock after trying to start Tedit - exiting program!!!");
			    System.exit(0);
			}
		} else {
			System.out.println("Didn't get logged on TACL prompt - exiting program!!!");
			System.exit(0);
		}
		
		//Now let's make sure Tedit started
		if (waitForString("12", ntimeoutMSLong) == true) {
			System.out.println("Tedit started and visible!!!");
		} else {
			System.out.println("Not in Tedit or incorrect screen while in Tedit!!!\n\nExiting program.");
		    // disconnectSessionAndExit never returns, so control does not reach the menu below.
		    disconnectSessionAndExit();
		}
		// ------ run tedit cailtst command to have a file loaded -------

		// ------ Start A, B, or C routine -------
		Scanner scan = new Scanner(System.in);
			
		System.out.println("Enter:");
		System.out.println("A to get a Tedit setting");
		System.out.println("B to get a line from the edit file");
		System.out.println("C to change a line in the edit file");
		System.out.println("X to exit the program");
		// Only one choice is read. Anything other than A, B or C, including X or an empty line,
		// just leaves Tedit.
		String sUserAnswer = scan.nextLine();
				
		if (sUserAnswer.equalsIgnoreCase("A")) {
			handleAAnswer();
		}		
		else if (sUserAnswer.equalsIgnoreCase("B")) {
			handleBAnswer();
		}
		else if (sUserAnswer.equalsIgnoreCase("C")) {
			handleCAnswer();
		}
		else {
			//Get Tedit back to "normal" - aka just like we found it
			exitTedit();
		}

		//-- Close the scanner and disconnect and exit --
		scan.close();
		// Only the A path and the exit path get here; the B and C handlers end the program
		// themselves.
		disconnectSessionAndExit();
	} // main

	// -----------------------------------------------------------------------------------------
	// ==========================================================================================
	// ======== MISC METHODS
	// ==========================================================================================
	// =======================================================================================
	
	//Connect function
	//Use this function to initiate a host connection. We then wait up to 10 seconds for the
	// connection - if it doesn't complete within the 10 seconds, we return false
	public static boolean connectToHost() {
		// onConnect only starts the connection; completion is seen by polling isConnected.
		m_proc.onConnect();
		
		//Wait up to 10 seconds for the connection to complete
		long endTime = System.currentTimeMillis() + 10000;
		// Checks every 300 ms and returns as soon as the session reports connected.
		while (System.currentTimeMillis() < endTime) {
			if (m_proc.isConnected() == true) {
				return true;
			} else {
				doPause(300); //pause a bit before checking again
			}			
		} //while
		
		return false;
	} //connectToHost()

	//Disconnect from host and exit
	//Use this when you connect and something goes wrong and/or when the program is over
	public static void disconnectSessionAndExit() {
		System.out.println("Closing session and exiting program!!!");
		// Disconnects before closing the processor, then ends the JVM, so this method never
		// returns.
		m_proc.doDisconnect();
		m_proc.close();
		System.exit(0);
	} //disconnectSessionAndExit()

	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	// Get out of Tedit
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	// Get out of Tedit
	// Check to make sure keyboard isn't locked after sending keys and close Tedit (assuming no changes)
	public static void exitTedit() {
		System.out.println("Exiting Tedit!!!");
		// F16 is sent as Ctrl+F6, so with bShift the key sent is Shift+Ctrl+F6.
		sendSpecialKey(true, "F16"); //SF16
		waitKeyboardLock();
		if (isKeyboardUnlocked() == false) {
			System.out.println("Keyboard didn't unlock after hitting SF16 in Tedit in exitTedit(). Exiting program!!!");
			System.exit(0);
		}		
		
		//Answer 'y' to the exit confirmation prompt
		sendString("y");
		// sendString has already waited for the unlock after SF16, so the "y" goes to the
		// confirmation prompt, and this Enter submits it.
		sendSpecialKey(false, "ENTER");
		waitKeyboardLock();
		if (isKeyboardUnlocked() == false) {
			System.out.println("Keyboard didn't unlock after pressing y to exit Tedit in exitTedit(). Exiting program!!!");
			System.exit(0);
		}			
		System.out.println("Exited Tedit!!!");
	}//exitTedit

	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	// A) Need to get something from Tedit Options
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	public static void handleAAnswer() {
		int nLoop = 1;
		String sUserAnswer;
		String sSendGoodbyeText = "";

		// Closing a Scanner on System.in also closes System.in, which the Scanner in main shares.
		Scanner scan2 = new Scanner(System.in);
		
		//------------------------------------------------------
		//We need to go to F1 and then type in "RECON OPTIONS" to get the right screen for this
		sendSpecialKey(false, "F1"); //F1
		waitKeyboardLock();
		if (isKeyboardUnlocked() == false) {
		    System.out.println("Keyboard didn't unlock after hitting F1 in Tedit in handleAAnswer(). Exiting program!!!");
		    System.exit(0);
		}
		// Typed at the prompt that F1 brought up.
		sendString("recon options");
		sendSpecialKey(false, "ENTER");
		waitKeyboardLock();
		if (isKeyboardUnlocked() == false) {
		    System.out.println("Keyboard didn't unlock after typing 'recon options' at F1 prompt in Tedit in handleAAnswer(). Exiting program!!!");
		    System.exit(0);
		}		

		// nLoop is set to 0 only in the exit branch; every other choice shows the menu again.
		while (nLoop != 0) {

			// ***** Start Asking user for what section they want to go to *****
			System.out.println("Enter one of the following letters (A, B, C...) to get that setting, or 'X' to exit: ");
			System.out.println("A - Remarks");
			System.out.println("B - Align Width");
			System.out.println("C - Auto Word Wrap");
			System.out.println("D - Overlap");
			System.out.println("E - Exit Confirmation");
			
			System.out.println("F - Paragraph Lines");
			System.out.println("G - Auto Renumber");
			System.out.println("H - Printer Page Size");
			System.out.println("I - Return Function");
			System.out.println("J - Tab Stops");
			
			System.out.println("K - Word Stops");
			System.out.println("L - Sentence Stops");
			System.out.println("M - Format Stops");				
			System.out.println("Any other key - Exit this Program");
			sUserAnswer = scan2.nextLine();
			// ***** End Asking user for what section they want to go to *****
			
			//------------------------------------------------------------------------
			if (sUserAnswer.equalsIgnoreCase("A")) {
				// Reads from whatever screen is currently shown. No key is sent between choices,
				// so the options screen stays up across loop passes.
				String sUserAnswerRespond = m_proc.getDataFromField(-1, 5);
				System.out.println("Remarks = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				// This is only a pause until Enter. The text is discarded and overwritten by the
				// next menu read.
				sUserAnswer = scan2.nextLine();
			}
			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("B")) {
				String sUserAnswerRespond = m_proc.getDataFromField(-1, 9);
				System.out.println("Align Width = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();
			}
			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("C")) {

				String sUserAnswerRespond = m_proc.getDataFromField(-1, 12);
				System.out.println("Auto Word Wrap = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("D")) {
								
				String sUserAnswerRespond = m_proc.getDataFromField(-1, 15);
				System.out.println("Overlap = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("E")) {
									
				String sUserAnswerRespond;
				sUserAnswerRespond = m_proc.getDataFromField(-1, 18);
				System.out.println("Exit Confirmation = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("F")) {
										
				String sUserAnswerRespond;
				sUserAnswerRespond = m_proc.getDataFromField(-1, 21);
				System.out.println("Paragraph Lines = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("G")) {
										
				String sUserAnswerRespond;
				sUserAnswerRespond = m_proc.getDataFromField(-1, 24);
				System.out.println("Auto Renumber = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("H")) {
										
				String sUserAnswerRespond;
				sUserAnswerRespond = m_proc.getDataFromField(-1, 27);
				System.out.println("Printer Page Size = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("I")) {
										
				String sUserAnswerRespond;
				sUserAnswerRespond = m_proc.getDataFromField(-1, 30);
				System.out.println("Return Function = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("J")) {
										
				String sUserAnswerRespond;
				sUserAnswerRespond = m_proc.getDataFromField(-1, 36);
				System.out.println("Tab Stops = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("K")) {
										
				String sUserAnswerRespond;
				sUserAnswerRespond = m_proc.getDataFromField(-1, 38);
				System.out.println("Word Stops = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("L")) {
										
				String sUserAnswerRespond;
				sUserAnswerRespond = m_proc.getDataFromField(-1, 40);
				System.out.println("Sentence Stops = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}			
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("M")) {
										
				String sUserAnswerRespond;
				sUserAnswerRespond = m_proc.getDataFromField(-1, 42);
				System.out.println("Format Stops = " + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();

			}	
			//------------------------------------------------------------------------
			else if (sUserAnswer.equalsIgnoreCase("O")) {
										
				String sUserAnswerRespond;

				sUserAnswerRespond = getTextAtRowCol(3, 26, 17);
				System.out.println("Returned text =" + sUserAnswerRespond);
				System.out.println("Press 'Enter' to continue");
				sUserAnswer = scan2.nextLine();
			}
			
			//------------------------------------------------------------------------
			else {
				//We'll assume the user hit 'anything else' and get back to Tedit
				sendSpecialKey(false, "F1"); //F1
				// F1 leaves the options screen before exitTedit sends SF16.
				waitKeyboardLock();
			    if (isKeyboardUnlocked() == false) {
				    System.out.println("Keyboard didn't unlock after hitting F1 in Tedit in handleAAnswer(). Exiting program!!!");
					System.exit(0);
				}
				
				//----------------------------------------------------------
				//exit Tedit and break out of the loop
				exitTedit();
				nLoop = 0;
			}

		} //this is where we keep looping until the user says they are done

		scan2.close();
	} // handleAAnswer
	
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	// B) Need to get a line from the edit file
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	public static void handleBAnswer() {
		Scanner scanB;
		scanB = new Scanner(System.in);
		
		String sUserAnswer;
		String sSendGoodbyeText = "";
		int nLoop = 1;
			
			while (nLoop != 0) {
				
				System.out.println("Enter a number between 1 and 24 to get that line from the edit file, or any other alpha key to exit: ");
				sUserAnswer = scanB.nextLine();
				
				// An empty line shows the prompt again without leaving.
				if (sUserAnswer.equals("")) {
					//do nothing!
				}
				else if (sUserAnswer.chars().allMatch(Character::isDigit)) { //if there all digits then we'll get the line they want from the file
					// Only digit strings reach parseInt. A digit string larger than
					// Integer.MAX_VALUE throws NumberFormatException, which nothing here catches.
					int nUserAnswer = Integer.parseInt(sUserAnswer);
					// User line N maps to field index N-1, so 1 reads field 0 and 24 reads field
					// 23.
					if ((nUserAnswer >= 1) && (nUserAnswer <= 24)){
						//Get the file line
						String sUserAnswerRespond = m_proc.getDataFromField(-1, nUserAnswer-1);				 
						System.out.println("Line " + sUserAnswer + " = " + sUserAnswerRespond);						
					}
					else {
						System.out.println("Invalid line number!!!");						
					}
				}
				else { // need to get back to regular Tedit session when the user is done with it
					// disconnectSessionAndExit never returns, so this branch is the only way out
					// of the loop.
					scanB.close();
					
					//exit Tedit
					exitTedit();
					
					//exit the program
					disconnectSessionAndExit();
				}
			} //this is where we keep getting line 1-24 from file and skip anything that isn't an integer
		
		scanB.close();
	} //handleBAnswer()
	
	
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	// C) Need to change a line from the edit file
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	//===========================================================================================
	public static void handleCAnswer() {		
		Scanner scanC;
		scanC = new Scanner(System.in);

		String sUserAnswer;
		String sSendGoodbyeText = "";
		int nLoop = 1;
			
			while (nLoop != 0) {
				
				System.out.println("Enter a number between 1 and 24 to change that line in the edit file, or 'X' to exit: ");
				sUserAnswer = scanC.nextLine();
				
				if (sUserAnswer.equals("")) {
					//do nothing!
				}
				else if (sUserAnswer.chars().allMatch(Character::isDigit)) { //if there all digits then we'll replace the line they want from the file
					int nUserAnswer = Integer.parseInt(sUserAnswer);
					if ((nUserAnswer >= 1) && (nUserAnswer <= 24)){
						//Get the file line
						String sUserAnswerRespond = m_proc.getDataFromField(-1, nUserAnswer-1);				 
						// Shows the current text so the user sees what will be replaced.
						System.out.println("Enter up to 80 characters to replace line: " + sUserAnswerRespond);
						String sUserNewline = scanC.nextLine();
						
						System.out.println("Before change to line: " + Integer.toString(nUserAnswer));
						// With breaks, each 80-column row ends in CRLF so the dump prints as 24
						// lines.
						System.out.println(getScreen(true));
						
						// Same mapping as the read: line N is written to field index N-1.
						m_proc.putDataToField(sUserNewline, -1, nUserAnswer-1); 
						
						System.out.println("After change to line: " + Integer.toString(nUserAnswer));
						System.out.println(getScreen(true));
					}
					else {
						System.out.println("Invalid line number!!!");						
					}
				}
				else {
					//We'll assume the user hit 'anything else' and get back to Tedit
					scanC.close();
					//exit Tedit and break out of the loop
					exitTedit();

					//exit the program
					disconnectSessionAndExit();
				}
			} //this is where we keep getting line 1-24 from file and skip anything that isn't an integer
		
			scanC.close();
	} //handleCAnswer()

	
	//=========================================================================================== 
	//=========================================================================================== 
	//=========================================================================================== 
	//=========================================================================================== 
	//Wait and check for keyboard lock to be set
	public static void waitKeyboardLock() {
		// This has no timeout. If the host never locks the keyboard, it keeps printing and polling
		// every 100 ms indefinitely.
		while (m_proc.m_bKbdLock != true) {
			System.out.println("Waiting for keyboard to lock!!!");
			doPause(100);
		}		
		System.out.println("Keyboard locked!!!");
	}//waitKeyboardLock()

	//=========================================================================================== 
	//=========================================================================================== 
	//=========================================================================================== 
	//=========================================================================================== 
	//Check for Keyboard unlocked after locking
	public static boolean isKeyboardUnlocked() {
		// Gives up after 5 seconds, polling every 100 ms.
		long endTime = System.currentTimeMillis() + 5000; //5 seconds
		while (System.currentTimeMillis() < endTime) {
			// Both flags must be clear. The keyboard can read as unlocked while the emulator is
			// still parsing host output.
			if (m_proc.m_bParsing == false && m_proc.m_bKbdLock == false) { //The keyboard unlocked after locking and Processing complete
				System.out.println("Finished parsing and keyboard unlocked!!!");
				return true;
			}
			doPause(100);
		}
		return false;	
	}//isKeyboardUnlocked
	
	//===========================================================================================
	//===========================================================================================
	//WAIT FOR STRING TO CONFIRM PROPER SCREEN
	//Do a lookup for the string in the passed parameter until that value is detected on the screen or we get a timeout
	// return true once we find the string
	// return false if we time out
	public static boolean waitForString(String sTextToFind, int ntimeoutMS) {
		long endTime = System.currentTimeMillis() + ntimeoutMS;
		while (System.currentTimeMillis() < endTime) { //wait until ntimeoutMS to see if there's text on the screen that matches sTextToFind
			// The screen is read without breaks, so a match can span the end of one row and the
			// start of the next.
			if (getScreen(false).contains(sTextToFind)) {
				return true; //if we found it - return true
			}
			doPause(150); //wait 150 ms and check again
		}
		return false; //if we didn't find our text by time out - return false
	} //waitForString
	
	
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//EMULATOR METHODS
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//Get the screen as a string
	// Note: we are getting the lines once and then going through each character
	// and appending it to builder from there.
	public static String getScreen(boolean bWithBreaks) {
		// Reads all 24 rows; the loops below assume 80 columns per row.
		EmulCharA[][] lines = m_proc.getEmulCharScreen().getLines(0, 24);
		StringBuilder b = new StringBuilder();
		for (int row = 0; row < 24; row++) {
			for (int col = 0; col < 80; col++) {
				// If no lines come back, the result is "" rather than a partial screen.
				if (lines == null) {
					return "";
				}
				int ch = lines[row][col].charValue;
				// Keeps 0x20 through 0x7F and writes a blank for anything else, so every row stays
				// exactly 80 characters. getTextAtRowCol relies on those offsets.
				if (ch > 0x1f && ch < 0x80)
					b.append((char)ch); //if char is printable ASCII - then send it
				else
					b.append(' '); //else just send a blank
			} //for - cols		
			if (bWithBreaks) {
				b.append('\r');
				b.append('\n');
			} 
		} //for - rows
		return b.toString();
	} //getScreen

	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//getTextAtRowCol(nRow, nColumn, nLength)
	//Get nLength amount of text at nRow, nColumn
	public static String getTextAtRowCol(int nRow, int nColumn, int nLength) {
		// Row, column and length are 1-based. Any value out of range returns null.
		if ((nRow <= 24) && (nRow >= 1)) {
			if ((nColumn <= 80) && (nColumn >= 1)) {
				if ((nLength <= 80) && (nLength >= 1)) {
					// Row 3, column 26, length 17 gives start (2*80)+25 = 185 and end 202.
					int nStartIndex = (((nRow-1) * 80) + (nColumn-1)); 
					int nEndIndex = nStartIndex + nLength;
					// The screen is one flat string, so a span past column 80 continues into the
					// next row. A span ending beyond character 1920 makes substring throw.
					return getScreen(false).substring(nStartIndex, nEndIndex);
				}
			}
		}
		return null;	

	} //getTextAtRowCol
	
	
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//Send String
	static void sendString(String s) {
		// type the string into the emulator once the keyboard is unlocked
		
		System.out.println("Sending " + s);
		
		//wait for the keyboard to unlock - if it doesn't just fail on out
		boolean keyboardLock = isKeyboardUnlocked();
		// keyboardLock holds the result of isKeyboardUnlocked, so false here means the keyboard
		// stayed locked for 5 seconds.
		if (keyboardLock == false) {
			System.out.println("Keyboard didn't unlock in 'sendString(String str)'. Exiting program!!!");
			System.exit(0);
		}
		// Typing happens only after the unlock, so keystrokes are not sent while the host still
		// has the keyboard locked.
		m_proc.typeString(s);
	} //sendString()
	
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//doPause
	//Busy-wait for a set period of time. This is useful in providing timed
	// pauses between command processing.
	static void doPause(int millis){
		long endTime;
		endTime = System.currentTimeMillis() + millis;
		// This is a spin loop: it keeps a CPU busy for the whole pause and follows the wall clock.
		while (System.currentTimeMillis() < endTime) {
			; //busy-wait
		}
	} //doPause()
	
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================
	//=========================================================================================	
	//send a special key by its label
	static void sendSpecialKey(boolean bShift, String sKeyLabel) {	
		
		if (bShift == true) {
			System.out.println("Sending key Shift-" + sKeyLabel);
		} else {
			System.out.println("Sending key " + sKeyLabel);
		}
		// Starts with no modifiers and code 0. A label matched by no branch below is still sent in
		// this state.
		KeyInput keyInfo = new KeyInput(0, 0, 0, '\0');

		if (sKeyLabel == "F1") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F1);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}
		else if (sKeyLabel == "F2") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F2);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}
		else if (sKeyLabel == "F3") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F3);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}		
		else if (sKeyLabel == "F4") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F4);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}		
		else if (sKeyLabel == "F5") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F5);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}		
		else if (sKeyLabel == "F6") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F6);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}		
		else if (sKeyLabel == "F7") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F7);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}		
		else if (sKeyLabel == "F8") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F8);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}	
		else if (sKeyLabel == "F9") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F9);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}	
		else if (sKeyLabel == "F10") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F10);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}	
		else if (sKeyLabel == "F11") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F11);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}	
		else if (sKeyLabel == "F12") {
			keyInfo.Shift = bShift;
			keyInfo.setKeyCode(KeyEvent.VK_F12);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "F13") {
			keyInfo.Shift = bShift;
			// F13 through F16 are sent as Ctrl plus F3 through F6, with bShift applied on top.
			keyInfo.Ctrl = true;
			keyInfo.setKeyCode(KeyEvent.VK_F3);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "F14") {
			keyInfo.Shift = bShift;
			keyInfo.Ctrl = true;
			keyInfo.setKeyCode(KeyEvent.VK_F4);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "F15") {
			keyInfo.Shift = bShift;
			keyInfo.Ctrl = true;
			keyInfo.setKeyCode(KeyEvent.VK_F5);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "F16") {
			keyInfo.Shift = bShift;
			keyInfo.Ctrl = true;
			keyInfo.setKeyCode(KeyEvent.VK_F6);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "TAB") {
			keyInfo.setKeyCode(KeyEvent.VK_TAB);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}		
		else if (sKeyLabel == "BACKTAB") {
			// BACKTAB is always shifted. Apart from the F keys, no label uses bShift.
			keyInfo.Shift = true;
			keyInfo.setKeyCode(KeyEvent.VK_TAB);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}
		else if (sKeyLabel == "ENTER") {
			keyInfo.setKeyCode(KeyEvent.VK_ENTER);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "INSERT") {
			keyInfo.setKeyCode(KeyEvent.VK_INSERT);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "INSERTMODE") {
			keyInfo.Alt = true;
			keyInfo.setKeyCode(KeyEvent.VK_INSERT);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "INSERTLINE") {
			keyInfo.Ctrl = true;
			keyInfo.setKeyCode(KeyEvent.VK_INSERT);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "BREAK") {
			keyInfo.Ctrl = true;
			keyInfo.setKeyCode(KeyEvent.VK_CANCEL);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "DELETE") {
			keyInfo.setKeyCode(KeyEvent.VK_DELETE);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "DELETELINE") {
			keyInfo.Ctrl = true;
			keyInfo.setKeyCode(KeyEvent.VK_DELETE);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "BACKSPACE") {
			keyInfo.setKeyCode(KeyEvent.VK_BACK_SPACE);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "CURSOREOL_EOF") {
			keyInfo.Ctrl = true;
			// This is Ctrl+Enter, the same code as ENTER with Ctrl added.
			keyInfo.setKeyCode(KeyEvent.VK_ENTER);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "HOME") {
			keyInfo.setKeyCode(KeyEvent.VK_HOME);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "END") {
			keyInfo.setKeyCode(KeyEvent.VK_END);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "LEFT") {
			keyInfo.setKeyCode(KeyEvent.VK_LEFT);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "RIGHT") {
			keyInfo.setKeyCode(KeyEvent.VK_RIGHT);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "UP") {
			keyInfo.setKeyCode(KeyEvent.VK_UP);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "DOWN") {
			keyInfo.setKeyCode(KeyEvent.VK_DOWN);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "PAGEUP") {
			keyInfo.setKeyCode(KeyEvent.VK_PAGE_UP);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "PAGEDOWN") {
			keyInfo.setKeyCode(KeyEvent.VK_PAGE_DOWN);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "ERASEEOL_EOF") {
			keyInfo.Alt = true;
			// This is Alt+2; ERASEEOS below adds Shift to the same key.
			keyInfo.setKeyCode(KeyEvent.VK_2);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			
		else if (sKeyLabel == "ERASEEOS") {
			keyInfo.Alt = true;
			keyInfo.Shift = true;
			keyInfo.setKeyCode(KeyEvent.VK_2);
			keyInfo.setKeyChar(KeyEvent.CHAR_UNDEFINED);
		}			

		m_proc.processKeyInput(keyInfo);

	} //sendSpecialKey()
	
} //HelloWorld
