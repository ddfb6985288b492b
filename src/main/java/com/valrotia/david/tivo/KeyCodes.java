/*
 * Diagnostic HME application that shows the codes of key events on a single screen. ShowCodes lays
 * out three columns for press, repeat and release. Each handler turns the code into a label
 * through getCodeText and replaces the text in its column. getCodeText looks the code up by
 * reflection among the KEY_ constants of V49IHmeProtocol, falls back to a fixed table, and then to
 * a character taken from codes at or above KEY_OPT_ASCII_OFFSET.
 */
package com.valrotia.david.tivo;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class KeyCodes extends V49BApplication
{
  public
  KeyCodes()
  {}

  protected void showFirstPage()
  {
    // ShowCodes is the only screen pushed.
    push(new ShowCodes(this), 0);
  }

  public void debug(String text)
  {
    // Writes to standard output, not to a logger.
    System.out.println(text);
  }

  public static class KeyCodesFactory extends V49BApplicationFactory
  {

  }

  public static class ShowCodes extends BScreen
  {
    public
    ShowCodes(BApplication app)
    {
      super(app);

      // Each column is a third of the width less 200 pixels of margin: with a width of 640, (640 -
      // 200) / 3 = 146, so columns start at x 100, 246 and 392. Each header is 100 tall, and its
      // value view starts at the same y and spans the height less 200.
      new BView(getNormal(), 100, 100, (getWidth() - 200) / 3, 100).setResource(createText("default-15.font", Color.white, "Key Press"));
      _keypress = new BView(getNormal(), 100, 100, (getWidth() - 200) / 3, getHeight() - 200);
      new BView(getNormal(), 100 + _keypress.getWidth(), 100, (getWidth() - 200) / 3, 100).setResource(createText("default-15.font", Color.white, "Key Repeat"));
      _keyrepeat = new BView(getNormal(), 100 + _keypress.getWidth(), 100, (getWidth() - 200) / 3, getHeight() - 200);
      new BView(getNormal(), 100 + _keypress.getWidth() + _keyrepeat.getWidth(), 100, (getWidth() - 200) / 3, 100).setResource(createText("default-15.font", Color.white, "Key Release"));
      _keyrelease = new BView(getNormal(), 100 + _keypress.getWidth() + _keyrepeat.getWidth(), 100, (getWidth() - 200) / 3, getHeight() - 200);
      // Shared by all three handlers when they create text.
      _font = "default-20.font";
      _color = Color.yellow;
    }

    public boolean handleKeyPress(int code, long rawcode)
    {
      String text = getCodeText(code, rawcode);
      com.tivo.hme.sdk.Resource res = _keypress.getResource();
      // The previous text resource is removed before the new one is set, so each column holds one
      // text resource at a time.
      if(res != null)
      {
        res.remove();
      }
      _keypress.setResource(createText(_font, _color, text));

      return super.handleKeyPress(code, rawcode);
    }

    private String getCodeText(int code, long rawcode)
    {
      String strCode = "";
      try
      {

        // Takes the first public static field named KEY_ whose int value equals the code; if
        // several share a value, field order decides.
        for (Field f : V49IHmeProtocol.class.getFields())
        {

          int mods = f.getModifiers();

          if ( Modifier.isStatic(mods) && Modifier.isPublic(mods))
          {
            if (f.getName().startsWith("KEY_"))
            {
              if (f.getInt(null) == code)
              {
                strCode = f.getName();
                break;
              }
            }
          }
        }
      }
      catch (IllegalArgumentException e1)
      {
        // A field that cannot be read as an int throws here, ending the search with no name; the
        // fallbacks below still run.
        e1.printStackTrace();
      }
      catch (IllegalAccessException e1)
      {
        e1.printStackTrace();
      }

      // Fallback labels apply only to codes no KEY_ constant matched.
      if (strCode.length() == 0)
      {
        switch(code)
        {
          case 71:
            strCode = "(Left Shift)";
            break;
          case 72:
            strCode = "(Right Shift)";
            break;
          case 73:
            strCode = "(Left Alt/Win)";
            break;
          case 74:
            strCode = "(Right Alt/Win)";
            break;
          case 75:
            strCode = "(Capslock)";
            break;
          case 70:
            strCode = "(Alt/Win + Enter)";
            break;
          case 65:
            strCode = "(Backspace)";
            break;
          case 56:
            strCode = "KEY_OPT_A";
            break;
          case 57:
            strCode = "KEY_OPT_B";
            break;
          case 58:
            strCode = "KEY_OPT_C";
            break;
          case 59:
            strCode = "KEY_OPT_D";
            break;
          default:
            break;
        }
        // codes from 65536 upward carry an ASCII character offset
        if ( (strCode.length() == 0) && (code >= KEY_OPT_ASCII_OFFSET) )
        {
          // For example, a code of KEY_OPT_ASCII_OFFSET + 65 gives "(ASCII 65 A LATIN CAPITAL
          // LETTER A)"; Character.getName returns null for unassigned code points, shown as
          // "null".
          strCode = "(ASCII " + (code - KEY_OPT_ASCII_OFFSET) +
            " " + ((char) (code - KEY_OPT_ASCII_OFFSET)) +
            " " + Character.getName(code - KEY_OPT_ASCII_OFFSET) + ")";
        }
      }

      System.out.println(strCode + " " + code + " " + rawcode);

      // The code and label go on the first line and the raw code on the second; an unmatched code
      // leaves the label empty.
      return "Code: " + code + " " + strCode +
        "\nRawcode: " + rawcode + "\n";
    }

    public boolean handleKeyRepeat(int code, long rawcode)
    {
      // Holding left deactivates the application while the repeat is also shown.
      if (code == KEY_LEFT)
      {
        getBApp().setActive(false);
      }

      String text = getCodeText(code, rawcode);
      com.tivo.hme.sdk.Resource res = _keyrepeat.getResource();
      if(res != null)
      {
        res.remove();
      }
      _keyrepeat.setResource(createText(_font, _color, text));

      return super.handleKeyRepeat(code, rawcode);
    }

    public boolean handleKeyRelease(int code, long rawcode)
    {

      // Release uses the same replace-then-set steps as key press, in the third column.
      String text = getCodeText(code, rawcode);
      com.tivo.hme.sdk.Resource res = _keyrelease.getResource();
      if(res != null)
      {
        res.remove();
      }
      _keyrelease.setResource(createText(_font, _color, text));

      return super.handleKeyRelease(code, rawcode);
    }


    private BView _keypress;
    private BView _keyrepeat;
    private BView _keyrelease;
    private String _font;
    private Color _color;
  }
}
