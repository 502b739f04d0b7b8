import cail.adapter.AdapterAccessA;
import cail.adapter.AdapterConfig;
import cail.adapter.tandem6530.AdapterAccess6530;
import cail.emulator.EmulCharA;
import cail.emulator.EmulatorConfig;
import cail.emulator.tandem6530.Processor6530;

/**
 * Opens one 6530 session from test.ini, prints the screen, waits up to 5000 ms for the "Enter
 * Choice>" prompt, then prints the screen again.
 */
public class HelloWorld1 {
    

private static Processor6530 m_proc = null;
private static AdapterConfig m_adaptCFG = null;
private static AdapterAccessA m_adapter = null;

// Main method to run through sequence
public static void main (String[] args) {
    EmulatorConfig procCFG = new EmulatorConfig();
    AdapterConfig adaptCFG = new AdapterConfig("ThisSession");
    procCFG.loadFile("test.ini");
    procCFG.afterLoad();
    
    procCFG.Address = "172.17.197.73";
    procCFG.Port = 23;
    procCFG.MaxPages = 1;
    
    m_proc = new Processor6530(procCFG);
    
    m_adapter = new AdapterAccess6530(m_proc,adaptCFG, "ThisSession");
    m_adapter.setHost("172.17.197.73");
    m_adapter.setPort(23);
    
    // Connect to host
    System.out.println("Connecting to host!!!");
    if (connectToHost()) {
        System.out.println("Connected to host!!!");
    } else {
        System.out.println("Connection failed!!!");
        System.exit(0);
    }
    
    System.out.println(getScreen(true));
    m_adapter.waits(5000, "Enter Choice>");
    
    System.out.println(getScreen(true));
    
    // Disconnect from session and exit
    disconnectSessionAndExit();

} // end main()

/**
 * Connect to the host and wait up to 5 seconds for the connection.
 */
public static boolean connectToHost() {

    // This obviously connects to the host session
    m_adapter.connect();

    // Polls every 100 ms and returns false if the adapter is not connected within 5000 ms of the
    // connect() call.
    long endTime = System.currentTimeMillis() + 5000;

    // Wait until connected
    // Waits for 5 seconds (5000 milliseconds)
    while (System.currentTimeMillis() < endTime) 
    {
        if (m_adapter.isConnected()) {
            return true;
        }
        doPause(100);
    }
    
    // Failed to connect in allotted timed frame.
    return false;
}


/**
*  Disconnect session and close/exit
*/
public static void disconnectSessionAndExit() {

    // Disconnect from session
    System.out.println("Closing session and exiting program!!!");
    m_proc.doDisconnect();
    
    // Close connection
    m_proc.close();

    // Exit program
    System.exit(0);

} // end disconnectSessionAndExit()

/**
* Wait for keyboard to unlock
*/

public static void waitKeyboardUnlock() {

    // Has no timeout, so it returns only once m_bKbdLock is false.
    while (m_proc.m_bKbdLock) {
        // Wait for x (100) ms
        doPause(100);
    }

} // end waitKeyboardUnlock()


/**
* Wait for a string
* Returns whether or not the string was found
*/
public static boolean waitForString(String waitString, int timeout) {

    // Set end time based on timeout
    long endTime = System.currentTimeMillis() + timeout;

    // Wait for the string
    // Loop until the end time
    while (System.currentTimeMillis() < endTime) {
        // Get a copy of the current screen
        String screen = getScreen(false);

        // Rebuilds the whole screen on every pass with no pause, and stops only on a match or once
        // timeout ms have passed.
        if (screen.contains(waitString)) {
            // String found!!!
            return true;
        }
    }

    // String not found in the given amount of time!
    return false;

} // end waitForString()

/**
* Get the current host screen
* Takes an option for including line breaks (\r and \n)
*/
public static String getScreen(boolean withLineBreaks) {
    
    // Reads rows 0 through 23 and assumes each row has at least 80 columns.
    EmulCharA[][] lines = m_proc.getEmulCharScreen().getLines(0,24);
 
    // Read the current host screen into final string
    StringBuilder buffer = new StringBuilder();

    // Loop LineCount screen lines
    for (int line = 0; line < 24; line++) {
        // Loop Columns characters per line
        for (int column = 0; column < 80; column++) {
            // Get character from screen
            if (lines == null) {
                // A null screen gives an empty string, whether or not line breaks were requested.
                return "";
            }
            // Characters below 32 or above 127 become spaces, so every row adds exactly 80
            // characters: 1920 in all without breaks, 1968 with them.
            char c = lines[line][column].charValue;
            
            // Check for control or non-ascii char
            if (c < 32 || c > 127) {
                // Invalid char!!! Convert to space!!!
                c = ' ';
            }

            // Append character to buffer
            buffer.append(c);
        }

        // CR LF follows every row, the last one included.
        if (withLineBreaks) {
            // Append newlines to screen
            buffer.append('\r');
            buffer.append('\n');
        }
    }

    // Return the screen (with or without newlines - depends on param)
    return buffer.toString();

} // end getScreen()

/**
* Get text from screen starting at the given row and column
*/
public static String getTextAtRowCol(int fromRow, int fromColumn, int length) {

    // Verify row <= 24
    // Verify column and length <= 80
    if (fromRow > 24 || fromColumn > 80 ||
        length > 80) {
        // Invalid entry!!!
        return null;
    }

    // Uses no line breaks so the index is row*80+column; row 2, column 5 gives (1*80)+4 = 84.
    String screen = getScreen(false);

    // Column/Row NOT Count/Index
    // Column/Row start at 1 (not at 0)!!!

    // *** 80 is the number of columns per line
    int startIndex = ((fromRow - 1) * 80) + (fromColumn - 1);
    
    // Calculate the end index, at most the end of the screen
    int endIndex = Math.min(startIndex + length, screen.length());

    // Return the string using substring (startindex, endindex)
    return screen.substring(startIndex, endIndex);

} // end getTextAtRowCol()


/**********************************************
 * Help methods      
 *********************************************/

/**
* Pause execution for the given amount of ms (milliseconds)
*/
static void doPause(int ms) {
    // Spins on the clock instead of sleeping, so the calling thread keeps a CPU busy for the whole
    // pause.
    long endTime = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < endTime) {
        // Wait for x ms
    }
} // end doPause()

}
