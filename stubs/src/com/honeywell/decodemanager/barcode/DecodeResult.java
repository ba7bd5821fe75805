/*
 * Stand-in for the Honeywell imager's decode result: the text of one decoded barcode.
 */
package com.honeywell.decodemanager.barcode;

public class DecodeResult {

    public String barcodeData;
}
