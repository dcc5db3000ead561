/*
 * Readiness states a device reports through its getState method.
 */
package com.midavo.mobile.bams.device;

public enum DeviceState
{
  Ready, NotPaired, NotReady, NoDeviceSelected;
}
