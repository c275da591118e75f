package com.miterio.cgfidosdk.model;

/**
 * The RP's reply to a device binding.
 */
public class DeviceBindingOperatorResult extends BaseOperatorResult {
}
