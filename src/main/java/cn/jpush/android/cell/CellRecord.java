/*
 * Holds one CDMA cell's values, filled through setters and rendered by toString with a format
 * string decoded once at class load. toString passes seven values in a fixed order: base station,
 * country, network, system id, label, latitude, longitude. CellMonitor parses this text as a JSON
 * object.
 */
package cn.jpush.android.cell;

public final class CellRecord
{
  private static final String FORMAT = decode("");

  private int baseStationId;
  private int countryCode;
  private double latitude;
  private String label;
  private double longitude;
  private int networkId;
  private int systemId;

  // XORs each character with a five-step repeating key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0:
        // The key follows index % 5 with its own five values, separate from CellMonitor's table.
        key = 105;
        break;
      case 1:
        key = 42;
        break;
      case 2:
        key = 44;
        break;
      case 3:
        key = 60;
        break;
      default:
        key = 41;
        break;
      }
      chars[index] = (char)(chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public final int getBaseStationId()
  {
    return this.baseStationId;
  }

  public final void setBaseStationId(int baseStationId)
  {
    this.baseStationId = baseStationId;
  }

  public final void setCountryCode(int countryCode)
  {
    this.countryCode = countryCode;
  }

  public final void setSystemId(int systemId)
  {
    this.systemId = systemId;
  }

  public final void setNetworkId(int networkId)
  {
    this.networkId = networkId;
  }

  public final void setLabel(String label)
  {
    this.label = label;
  }

  @Override
  public final String toString()
  {
    try
    {
      // The format's specifiers must match these seven arguments in order and type.
      return String.format(FORMAT, new Object[] { Integer.valueOf(this.baseStationId), Integer.valueOf(this.countryCode), Integer.valueOf(this.networkId), Integer.valueOf(this.systemId), this.label, Double.valueOf(this.latitude), Double.valueOf(this.longitude) });
    }
    catch (Exception exception)
    {
    }
    // If formatting throws, the empty string is returned; getCellJson then fails to parse it and
    // keeps its neighbour array.
    return "";
  }
}
