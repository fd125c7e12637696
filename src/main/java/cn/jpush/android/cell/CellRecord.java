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

  public final void setBaseStationId(int paramInt)
  {
    this.baseStationId = paramInt;
  }

  public final void setCountryCode(int paramInt)
  {
    this.countryCode = paramInt;
  }

  public final void setSystemId(int paramInt)
  {
    this.systemId = paramInt;
  }

  public final void setNetworkId(int paramInt)
  {
    this.networkId = paramInt;
  }

  public final void setLabel(String paramString)
  {
    this.label = paramString;
  }

  @Override
  public final String toString()
  {
    try
    {
      String str = String.format(FORMAT, new Object[] { Integer.valueOf(this.baseStationId), Integer.valueOf(this.countryCode), Integer.valueOf(this.networkId), Integer.valueOf(this.systemId), this.label, Double.valueOf(this.latitude), Double.valueOf(this.longitude) });
      return str;
    }
    catch (Exception exception)
    {
    }
    return "";
  }
}
