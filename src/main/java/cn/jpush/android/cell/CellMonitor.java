/*
 * Collects serving-cell and neighbour-cell details from the telephony service and exposes them as
 * ints, flags and JSON. The constructor registers a listener only when a permission check passes;
 * otherwise telephonyManager stays null and refresh leaves every value reset. Each getter calls
 * refresh while loaded is false, so values are re-read on each call until describeCell marks them
 * loaded on a CDMA phone. refresh and describeCell both fill the CDMA fields, replace cellHistory
 * with one CellRecord and keep its text in lastCellInfo. getCellJson combines neighbour ids with
 * the operator codes, or uses the CDMA description when a location is known.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.jpush.android.zip.JPushUtils;
import cn.jpush.android.zip.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CellMonitor
{
  /**
   * Resolved once at class load; by use, index 13 is the permission name, 12 the service name, 0
   * and 2 to 5 reflective getter names, 6 to 11 JSON keys and 1 the record label.
   */
  private static final String[] STRINGS = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("") };

  /**
   * Holds at most one record, since each writer clears it before adding.
   */
  private ArrayList<CellRecord> cellHistory = new ArrayList<CellRecord>();
  private int baseStationId;
  private int cellId;
  private int countryCode;
  private boolean gsm;
  private boolean located;
  private int lac;
  /**
   * Package-visible; set only by describeCell on CDMA phones, and while false every getter
   * triggers a fresh refresh.
   */
  boolean loaded;
  private String lastCellInfo;
  private PhoneStateListener listener;
  private int networkCode;
  /**
   * Package-visible; stored in slot 1 of the neighbour array as the value paired with the serving
   * cell id.
   */
  int neighbourPad;
  private int networkId;
  private int systemId;
  private TelephonyManager telephonyManager;
  private double latitude;
  private double longitude;

  // XORs each character with a five-step repeating key
  private static String decode(String encoded)
  {
    // The key follows index % 5, so the character at index 7 is XORed with the key for 2, which is
    // 124; interning lets equal results share one instance.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0:
        key = 32;
        break;
      case 1:
        key = 102;
        break;
      case 2:
        key = 124;
        break;
      case 3:
        key = 76;
        break;
      default:
        key = 105;
        break;
      }
      chars[index] = (char)(chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * If the permission check fails, listener and telephonyManager stay null; describeCell checks
   * for that, and refresh resets everything and returns, so getNeighbourCellIds returns early on
   * cell id 0.
   */
  public CellMonitor(Context context)
  {
    if (!JPushUtils.hasPermission(context, STRINGS[13]))
      return;
    this.listener = new CellStateListener(this);
    this.telephonyManager = ((TelephonyManager)context.getSystemService(STRINGS[12]));
    this.telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
  }

  public final int getBaseStationId()
  {
    if (!this.loaded)
      refresh();
    return this.baseStationId;
  }

  /**
   * Returns the CDMA cell as CellRecord text, or null with no telephony manager, on a non-CDMA
   * phone, for a non-CDMA location or when anything throws, such as a null operator string.
   */
  public final String describeCell()
  {
    if (this.telephonyManager == null)
      return null;
    CellLocation cellLocation = this.telephonyManager.getCellLocation();
    try
    {
      String networkOperator = this.telephonyManager.getNetworkOperator();
      int length = networkOperator.length();
      // A five-digit operator code splits 3 + 2, so "46003" gives country 460 and network 3; other
      // lengths keep the previous codes, and this runs even on non-CDMA phones.
      if (length == 5)
      {
        this.countryCode = Integer.parseInt(networkOperator.substring(0, 3));
        this.networkCode = Integer.parseInt(networkOperator.substring(3, length));
      }
      if (this.telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
        return null;
      // Set before the location check, so after one call on a CDMA phone the getters stop
      // refreshing and return the values cached so far.
      this.loaded = true;
      if (!(cellLocation instanceof CdmaCellLocation) || (cellLocation == null))
        return null;
      CdmaCellLocation cdmaLocation = (CdmaCellLocation)cellLocation;
      // CDMA coordinates are given in quarter seconds
      this.latitude = (cdmaLocation.getBaseStationLatitude() / 14400.0D);
      // 14400 quarter seconds make one degree, so 1728000 gives 120.0.
      this.longitude = (cdmaLocation.getBaseStationLongitude() / 14400.0D);
      this.systemId = cdmaLocation.getSystemId();
      this.baseStationId = cdmaLocation.getBaseStationId();
      this.networkId = cdmaLocation.getNetworkId();
      new StringBuilder().append(this.systemId).toString();
      Logger.verbose();
      new StringBuilder().append(this.baseStationId).toString();
      Logger.verbose();
      new StringBuilder().append(this.networkId).toString();
      Logger.verbose();
      CellRecord cellRecord = new CellRecord();
      cellRecord.setBaseStationId(this.baseStationId);
      cellRecord.setNetworkId(this.networkId);
      cellRecord.setSystemId(this.systemId);
      // An operator string shorter than three characters makes substring throw, which the catch
      // turns into null.
      cellRecord.setCountryCode(Integer.parseInt(networkOperator.substring(0, 3)));
      cellRecord.setLabel(STRINGS[1]);
      this.cellHistory.clear();
      this.cellHistory.add(cellRecord);
      new StringBuilder().append(cellRecord.getBaseStationId()).toString();
      Logger.debug();
      this.lastCellInfo = cellRecord.toString();
      return this.lastCellInfo;
    }
    catch (Exception exception)
    {
      return null;
    }
  }

  /**
   * Builds up to three cell objects from the (id, value) pairs returned by getNeighbourCellIds,
   * each stamped with the current lac, country and network codes.
   */
  public final JSONArray getCellJson()
  {
    JSONArray cells = new JSONArray();
    int[] cellIds = getNeighbourCellIds();
    if (!this.loaded)
      refresh();
    double lac = this.lac;
    if (!this.loaded)
      refresh();
    int mcc = this.countryCode;
    if (!this.loaded)
      refresh();
    int mnc = this.networkCode;
    // An empty or single-id result falls back to one pair of the serving cell id and -60; -60 lies
    // outside 0..31, so its strength becomes 0.
    if ((cellIds == null) || (cellIds.length < 2))
    {
      cellIds = new int[2];
      cellIds[0] = this.cellId;
      cellIds[1] = -60;
    }
    // The array length is always even here, so index + 1 stays in bounds; index <= 4 caps output
    // at pairs 0, 2 and 4.
    for (int index = 0; (index < cellIds.length) && (index <= 4); index += 2)
    {
      try
      {
        int asu = cellIds[index + 1];
        int strength;
        // ASU in 0..31 maps to dBm as 2 * asu - 113, so 10 gives -93; any other value gives 0.
        if ((asu >= 0) && (asu <= 31))
          strength = 2 * asu - 113;
        else
          strength = 0;
        JSONObject cell = new JSONObject();
        cell.put(STRINGS[8], cellIds[index]);
        cell.put(STRINGS[7], lac);
        cell.put(STRINGS[10], mcc);
        cell.put(STRINGS[9], mnc);
        cell.put(STRINGS[11], strength);
        cell.put(STRINGS[6], 0);
        cells.put(cell);
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    }
    // When a CDMA location is known, the result is replaced by the single object parsed from
    // describeCell; a null or unparsable description falls back to the array built above.
    if (isLocated())
    {
      try
      {
        String cdmaCell = describeCell();
        if (cdmaCell == null)
          return cells;
        JSONObject cell = new JSONObject(cdmaCell);
        return new JSONArray().put(cell);
      }
      catch (JSONException jsonException)
      {
        return cells;
      }
    }
    return cells;
  }

  private int getCellId()
  {
    if (!this.loaded)
      refresh();
    return this.cellId;
  }

  /**
   * Returns an empty array with no serving cell and a one-element array with no neighbours;
   * otherwise pairs begin with the serving id and neighbourPad. Serving 1234 with neighbours (55,
   * rssi 12) and (65535) gives [1234, pad, 55, 12].
   */
  public final int[] getNeighbourCellIds()
  {
    if (getCellId() == 0)
      return new int[0];
    // telephonyManager is non-null here because a non-zero cell id needs refresh to get past its
    // null check.
    List<NeighboringCellInfo> neighbours = this.telephonyManager.getNeighboringCellInfo();
    if ((neighbours == null) || (neighbours.size() == 0))
    {
      int[] single = new int[1];
      single[0] = getCellId();
      return single;
    }
    int[] ids = new int[2 + 2 * neighbours.size()];
    ids[0] = getCellId();
    int count = 2;
    ids[1] = this.neighbourPad;
    for (NeighboringCellInfo neighbour : neighbours)
    {
      int cid = neighbour.getCid();
      if ((cid > 0) && (cid != 65535))
      {
        // Writes the cid at count and the rssi at count + 1, then advances count by two.
        int next = count + 1;
        ids[count] = cid;
        count = next + 1;
        ids[next] = neighbour.getRssi();
      }
    }
    // The array was sized for every neighbour; skipped ones leave unused slots that this copy
    // drops.
    int[] trimmed = new int[count];
    System.arraycopy(ids, 0, trimmed, 0, count);
    return trimmed;
  }

  public final boolean isLocated()
  {
    if (!this.loaded)
      refresh();
    return this.located;
  }

  public final boolean isGsm()
  {
    if (!this.loaded)
      refresh();
    return this.gsm;
  }

  /**
   * Returns the same constant on every path; the calls before it only trigger refreshes.
   */
  public final float getSignalQuality()
  {
    if (isLocated())
      return 1.0653532E9F;
    if (isGsm())
      getNeighbourCellIds();
    return 1.0653532E9F;
  }

  /**
   * Resets the GSM fields and codes, but keeps the CDMA ids and coordinates from earlier calls,
   * and never sets loaded itself.
   */
  private void refresh()
  {
    this.gsm = false;
    this.located = false;
    this.cellId = 0;
    this.lac = 0;
    this.countryCode = 0;
    this.networkCode = 0;
    if (this.telephonyManager == null)
      return;
    CellLocation cellLocation = this.telephonyManager.getCellLocation();
    if (cellLocation == null)
      return;
    int phoneType = this.telephonyManager.getPhoneType();
    if ((phoneType == TelephonyManager.PHONE_TYPE_GSM) && (cellLocation instanceof GsmCellLocation))
    {
      this.gsm = true;
      GsmCellLocation gsmLocation = (GsmCellLocation)cellLocation;
      int cid = gsmLocation.getCid();
      // Cell ids of 0 or less, and 65535, leave cellId and lac at 0.
      if ((cid > 0) && (cid != 65535))
      {
        this.cellId = cid;
        this.lac = gsmLocation.getLac();
      }
    }
    try
    {
      String networkOperator = this.telephonyManager.getNetworkOperator();
      int length = networkOperator.length();
      if (length == 5)
      {
        this.countryCode = Integer.parseInt(networkOperator.substring(0, 3));
        this.networkCode = Integer.parseInt(networkOperator.substring(3, length));
      }
      // Only CDMA phones go on to read base station values, so located stays false on all other
      // phone types.
      if (this.telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
        return;
      if (!(cellLocation instanceof CdmaCellLocation))
      {
        // CDMA location of another class: read its values by reflection
        Class<?> locationClass = cellLocation.getClass();
        Class<?>[] noTypes = new Class[0];
        Method baseStationIdMethod = locationClass.getMethod(STRINGS[0], noTypes);
        Method systemIdMethod = locationClass.getMethod(STRINGS[4], noTypes);
        Method networkIdMethod = locationClass.getMethod(STRINGS[2], noTypes);
        Object[] noArgs = new Object[0];
        // The casts unbox Integer results; a missing method or another return type throws, and the
        // catch below leaves located false.
        this.baseStationId = (Integer)baseStationIdMethod.invoke(cellLocation, noArgs);
        this.systemId = (Integer)systemIdMethod.invoke(cellLocation, noArgs);
        this.networkId = (Integer)networkIdMethod.invoke(cellLocation, noArgs);
        Method latitudeMethod = locationClass.getMethod(STRINGS[3], noTypes);
        Method longitudeMethod = locationClass.getMethod(STRINGS[5], noTypes);
        this.latitude = ((Integer)latitudeMethod.invoke(cellLocation, noArgs)).intValue() / 14400.0D;
        this.longitude = ((Integer)longitudeMethod.invoke(cellLocation, noArgs)).intValue() / 14400.0D;
        this.located = true;
        return;
      }
      if (cellLocation == null)
        return;
      CdmaCellLocation cdmaLocation = (CdmaCellLocation)cellLocation;
      // CDMA coordinates are given in quarter seconds
      this.latitude = (cdmaLocation.getBaseStationLatitude() / 14400.0D);
      this.longitude = (cdmaLocation.getBaseStationLongitude() / 14400.0D);
      this.systemId = cdmaLocation.getSystemId();
      this.baseStationId = cdmaLocation.getBaseStationId();
      this.networkId = cdmaLocation.getNetworkId();
      new StringBuilder().append(this.systemId).toString();
      Logger.verbose();
      new StringBuilder().append(this.baseStationId).toString();
      Logger.verbose();
      new StringBuilder().append(this.networkId).toString();
      Logger.verbose();
      CellRecord cellRecord = new CellRecord();
      cellRecord.setBaseStationId(this.baseStationId);
      cellRecord.setNetworkId(this.networkId);
      cellRecord.setSystemId(this.systemId);
      // Unlike describeCell, a short or null operator string leaves the record's country at 0
      // instead of failing.
      if ((networkOperator != null) && (networkOperator.length() >= 3))
      {
        cellRecord.setCountryCode(Integer.parseInt(networkOperator.substring(0, 3)));
      }
      cellRecord.setLabel(STRINGS[1]);
      this.cellHistory.clear();
      this.cellHistory.add(cellRecord);
      new StringBuilder().append(cellRecord.getBaseStationId()).toString();
      Logger.debug();
      this.lastCellInfo = cellRecord.toString();
      // Set only after the record is stored, so an exception above leaves located false.
      this.located = true;
    }
    catch (Exception exception)
    {
      Logger.warn();
    }
  }
}
