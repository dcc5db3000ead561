// Stand-in for the "Midavo reader" device library: the reader device as HomeAtmCardReader drives it.
package com.midavo.mobile.bams.homeatm;

import com.midavo.mobile.bams.device.DeviceState;

public interface CardReaderDevice
{
  boolean startCardRead2();

  void stopCardRead2();

  void setListener(HomeAtmListener listener);

  void clearListener();

  DeviceState getState();

  void connect();

  void disconnect();

  void sendCommand(String command);
}
