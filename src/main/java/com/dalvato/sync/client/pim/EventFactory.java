package com.dalvato.sync.client.pim;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.event.BEventList;

import java.io.IOException;
import java.util.Map;

/**
 * Utility class for creating PIMList objects.
 */
public class EventFactory {

  /**
   * Creates an instance of Event list object.
   * 
   * @param a_DbId
   *          database identifier
   * @param a_Param
   *          event parameters
   * @param a_strXMLParam
   *          optional XML parameters
   * @return the new event list
   * @throws IOException
   *           if an error occurs
   * @throws SyncException
   *           if an error occurs
   */
  public static final PIMList getEventList(final int a_DbId, final Object a_Param,
      final Map<String, String> a_strXMLParam) throws IOException, SyncException {
    // Every call builds a new BEventList. There is no platform version branch, unlike contacts.
    return new BEventList(a_DbId, a_Param, a_strXMLParam);
  }
}
