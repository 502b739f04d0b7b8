/*
 * Adapts a 6530 session's processor for the adapter layer. Field reads and writes address fields
 * by number through Processor6530, and block mode is read as the opposite of conversational mode.
 * The key names F13 to F16 are remapped before the base class handles them.
 */
package cail.adapter.tandem6530;

import cail.adapter.AdapterAccessA;
import cail.adapter.AdapterConfig;
import cail.emulator.ProcessorA;
import cail.emulator.tandem6530.Processor6530;

import java.awt.Point;

public class AdapterAccess6530 extends AdapterAccessA
  {
  public AdapterAccess6530(ProcessorA processor,
                           AdapterConfig config,
                           String sessionId)
    {
    super(processor, config, sessionId);
    }

  public void badAddressOrPort()
    { }

  public void badLicence(String message)
    { }

  /**
   * A null result or any failure gives an empty string, so callers can use the text without a null
   * check.
   */
  public String getDataFromField(int fieldNum)
    {
    String sDataField = null;
    try
      { sDataField = ((Processor6530) getProcessor()).getDataFromField(-1, fieldNum); }
    catch(Exception e)
      { handleException(e);  }
    return (sDataField != null) ? sDataField : "";
    }

  public boolean isBlockMode()
    {
    boolean bBlockMode = false;
    try
      { bBlockMode = !((Processor6530) getProcessor()).isConversationalMode(); }
    catch(Exception e)
      { handleException(e);  }
    return bBlockMode;
    }

  /**
   * Clears the field, puts the cursor at its start and types the data. The length of the cleared
   * field's text sets the limit: data as long or longer is cut to one character less. For example,
   * a field text of 10 characters and 12 characters of data types only the first 9. Null data
   * leaves the field cleared.
   */
  public void putDataToField(String data, int fieldNum)
    {
    try
      {
      ((Processor6530) getProcessor()).putDataToField("", -1, fieldNum);
      if (data != null)
        {
        Point pPos= getProcessor().screenToBuffer(((Processor6530) getProcessor()).findFieldStartBlock(-1, fieldNum));
        getProcessor().setCursor(pPos.x, pPos.y);
        String sDataOld = ((Processor6530) getProcessor()).getDataFromField(-1, fieldNum);
        if (data.length() >= sDataOld.length())
          data = data.substring(0, sDataOld.length() - 1);

        getProcessor().typeString(data);
        }
      }
    catch(Exception e)
      { handleException(e);  }
    }

  /**
   * The Shift variants map to Ctrl+Shift, and any name not listed passes through unchanged.
   */
  public void doKey(String key)
    {
    if (key.compareTo("F13") == 0)
      super.doKey("Ctrl+F3");
    else if (key.compareTo("Shift+F13") == 0)
      super.doKey("Ctrl+Shift+F3");
    else if (key.compareTo("F14") == 0)
      super.doKey("Ctrl+F4");
    else if (key.compareTo("Shift+F14") == 0)
      super.doKey("Ctrl+Shift+F4");
    else if (key.compareTo("F15") == 0)
      super.doKey("Ctrl+F5");
    else if (key.compareTo("Shift+F15") == 0)
      super.doKey("Ctrl+Shift+F5");
    else if (key.compareTo("F16") == 0)
      super.doKey("Ctrl+F6");
    else if (key.compareTo("Shift+F16") == 0)
      super.doKey("Ctrl+Shift+F6");
    else
      super.doKey(key);
    }
  }
